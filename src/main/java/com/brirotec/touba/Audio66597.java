/*
 * Shows one audio playlist in a RecyclerView with a playback bar, driving a bound AudioService for
 * playback and a bound AudioCacheService for downloads. The list is either built directly from
 * resource arrays or loaded, expanded and saved by Audio66597_PlaylistManager, whose replies
 * arrive as local broadcasts in PlaylistManagerReceiver. AudioServiceReceiver and a one-second
 * poll keep the bar in step with the player. onStart binds both services and registers three
 * receivers, and onStop undoes all of that. The bind callback reconciles this activity's playlist
 * with the service's, and context-menu entries carry the action as group id and the track index as
 * item id.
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

public class Audio66597
        extends AndromoActivity
        implements
            View.OnClickListener,
            PlaylistAdapter.ContextMenuListener,
            PlaylistAdapter.ItemClickListener {

    //
    //  Private fields
    //
    private static boolean                      sVisibleFlag = true;
    /**
     * Static, so every instance of this activity shares one AdGate; shouldShowAds asks it with the
     * key "none" whether ads may appear.
     */
    private static AndromoActivity.AdGate       sHelper = new AndromoActivity.AdGate();
    /**
     * Obtained in onCreate and used by onStart and onStop to register and unregister the three
     * receivers, so it must be set before onStart runs.
     */
    private LocalBroadcastManager               broadcastManager;
    /**
     * A null value means the receiver is not registered: onStart registers only when the field is
     * null and onStop unregisters and nulls it, so each receiver is registered at most once per
     * start/stop cycle.
     */
    private AudioServiceReceiver                audioServiceReceiver;
    private SetRingtoneReceiver                 ringtoneReceiver;
    private PlaylistManagerReceiver             playlistManagerReceiver;
    /**
     * Set when the bind completes and cleared only in onDestroy; almost every method null-checks
     * it because clicks, broadcasts and list refreshes can arrive before the bind has finished.
     */
    private AudioService                        audioService;
    /**
     * Set by cacheConnection; while it is null, the download, download-and-play and delete context
     * actions send intents to AudioCacheService through startService instead of calling it
     * directly.
     */
    private AudioCacheService                   audioCacheService;
    private PlaybackTimer                        cacheWatcher;
    /**
     * The cache pass currently in flight; syncCache cancels it before starting a new one and
     * onStop cancels and clears it, so at most one pass is referenced at a time.
     */
    private CacheSyncTask                       cacheSyncTask;
    /**
     * The list shown by this activity. It can be replaced by the manager's loaded or expanded
     * playlist, or by the service's own instance when the bind finds the same list, in which case
     * the activity and the service share one object.
     */
    private Playlist                            playlist;
    private TextView                            trackTitleView;
    private ImageButton                         playButton;
    private ImageButton                         pauseButton;
    private SeekBar                             seekBar;
    private View                                trackInfoView;
    protected LinearLayoutManager               layoutManager;
    protected RecyclerView                      recyclerView;
    /**
     * True when the list is expandable; onCreateOptionsMenu keeps the refresh item only while this
     * is set, and the flag is carried across recreation in the saved state.
     */
    private boolean                             needRefreshAction;
    private MenuItem                            refreshMenuItem;
    /**
     * Records a spinner request made while refreshMenuItem was still null; onCreateOptionsMenu
     * replays it once the item exists, and it is saved as "StartProgressWhenActionReady" so a
     * spinner survives rotation.
     */
    private boolean                             refreshAnimating;
    private boolean                             playlistExpandable;
    /**
     * Asks for track 0 to be played once both a playlist and the service are present;
     * autoPlayTrack takes priority over it when it is 0 or more.
     */
    private boolean                             autoPlayPending;
    /**
     * Track index from the launch intent extra "AutoPlayTrack", -1 meaning none; whichever of the
     * bind callback and refreshList first sees both a playlist and the service consumes it and
     * resets it to -1.
     */
    private int                                 autoPlayTrack = -1;
    /**
     * Passed to StationNames.getName to build the share text when no track text can be composed.
     */
    int                                         stationIndex = -1;
    private PlayerType                          playerType = PlayerType.STREAM;
    private boolean                             serviceBound = false;
    /**
     * Set before bindService and cleared only in onStop; it stops onStart from binding a second
     * time while the first connection is still on its way and serviceBound is still false.
     */
    private boolean                             bindPending = false;
    private boolean                             cacheBound;
    /**
     * These show flags gate which context-menu and options-menu entries are added, and
     * onContextItemSelected checks them again before acting on a sound or share entry.
     */
    private boolean                             showRingtoneAction = true;
    private boolean                             showNotificationAction = true;
    private boolean                             showAlarmAction = true;
    private boolean                             showShareAction = true;
    private boolean                             showShareMenu = true;
    /**
     * True while info dialog 2 is shown or about to be shown; cleared by the dialog's OK and
     * cancel handlers, saved across recreation, and it makes onCreate ask for a playlist load with
     * a zero max age.
     */
    boolean                                     showingTrackInfo;
    /**
     * The text last written to the title view, kept even when the view is missing so
     * updateControls, the receivers and the saved state can compare it against the no-track
     * string.
     */
    private String                              statusText;
    /**
     * Uri of the last live stream whose metadata fetch failed with code -3 or -1; isNewHtml
     * compares against it so that stream goes straight to the basic info dialog. Declared
     * volatile, so a write on one thread is seen by reads on another.
     */
    volatile String                             lastBadHtml;
    /**
     * Holds the requested sound action, 1 to 3, and the track across a permission prompt or the
     * system settings screen; -1 in both means nothing is pending, and every outcome path resets
     * them.
     */
    private int                                 pendingRequestCode = -1;
    private int                                 pendingTrackIndex = -1;
    private boolean                             retainedInstance;
    /**
     * Decides what the next blink tick does: true makes the time view visible, false hides it, and
     * each tick flips the value.
     */
    private boolean                             pendingTitleBlink = false;
    /**
     * The running track-info task. Listener callbacks return at once while it is null, so nulling
     * it, as the progress dialog's cancel handler and onDestroy do, is what discards a late
     * result.
     */
    TrackInfoTask                               infoTask;
    /**
     * Created without a Looper argument, so it posts to the thread that constructed the activity;
     * task callbacks use it to remove dialog 3 and show dialog 2.
     */
    private final Handler                       mainHandler = new Handler();
    /**
     * shuffleColor is the primary tint for the play controls, labels and any active indicator, and
     * repeatColor the secondary tint for inactive indicators; updateControlColors recomputes both
     * from the theme or from the supplied control color.
     */
    private int                                 shuffleColor = 0xdfffffff;
    private int                                 repeatColor = 0xdfffffff;
    private int                                 barColor;
    private TextView                            currentTimeView;
    private TextView                            totalTimeView;
    /**
     * One Toast reused by showToast, so a new message replaces the visible text instead of queuing
     * behind the previous toast.
     */
    private Toast                               toast = null;
    private int                                 lastRotation = -1;
    /**
     * The item whose info is being fetched. It is saved as "GettingTrackInfo", so after recreation
     * onPrepareDialog(3) can start the fetch again.
     */
    AudioItem                                   pendingInfoItem;
    /**
     * Contents of info dialog 2, filled in before showDialog(2) and read by onPrepareDialog; they
     * are saved and restored so a recreated dialog shows the same text and scroll offset.
     */
    String                                      trackInfoTitle;
    String                                      trackInfoAlbum;
    String                                      trackInfoArtist;
    String                                      trackInfoYear;
    String                                      trackInfoShoutcast;
    String                                      trackInfoDescription;
    int                                         trackInfoScrollY;

    /**
     * Flips the visibility of the current-time view on each BlinkTimer tick; it is started when
     * playback is paused on this list and stopped through stopTitleBlink.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (pendingTitleBlink)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                // Toggled after applying, so ticks alternate: with the flag false the view is
                // hidden and the flag becomes true, and the next tick shows it again.
                pendingTitleBlink = !pendingTitleBlink;
            }
        }
    });

    /**
     * Polls the service position once a second. It reposts itself only while isPlaying() is true,
     * so it ends by itself on pause or stop and is restarted by updateControls.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null)
                return;
            if (seekBar != null) {
                int position = audioService.getPosition();
                // -1 means the service has no position yet, so the label shows 0:00 instead of
                // formatting a negative time.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000L);
            }
        }
    };

    /**
     * On connection it selects "audio_cache.dat", prefetches "Audio66597_cache.dat" and runs a
     * cache sync; a disconnect only clears the bound flag, leaving audioCacheService in place.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.prefetch("Audio66597_cache.dat");
            // The sync pass does nothing while audioCacheService is null, so a pass started
            // earlier by refreshList found nothing to check and has to be run again now.
            syncCache();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheWatcher = null;
        }
    };

    /**
     * Reconciles the activity with the service in a fixed order: fill the controls, restart
     * blinking if paused on this list, merge the playlists, run any pending auto-play, then redraw
     * the mode indicators.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            // Runs before the playlist merge, so when the service still holds another list the bar
            // shows the no-track state.
            updateControls();

            if (audioService != null &&
                isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (titleBlinker != null)
                        titleBlinker.start();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service without tracks is given this list with autoplay off. When the lists
                // differ and the service's list is not empty, the service keeps its list and this
                // activity keeps its own.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // Adopting the service's instance keeps its current index and shuffle order,
                    // and later index changes made on either side are seen by both.
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(servicePlaylist);
                }

                // The explicit track wins over autoPlayPending, and both are cleared, so a later
                // refreshList cannot play the request a second time.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Redrawn last because the modes may have been resolved through the playlist or
            // service that only became available in this callback.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    /**
     * Reports the outcome of SetRingtoneService as a toast. The type extra defaults to ringtone,
     * and soundTypeName throws on any other value than the three RingtoneManager types, so the
     * service must send one of them.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            int type = intent.getIntExtra("com.brirotec.touba.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
            if ("com.brirotec.touba.SetRingtoneService.RINGTONE_SET".equals(action)) {
                showToast(getString(R.string.sound_set, soundTypeName(type)));
            } else if ("com.brirotec.touba.SetRingtoneService.ERROR".equals(action)) {
                showToast(getString(R.string.unable_to_set_sound, soundTypeName(type)));
            }
        }
    }

    /**
     * Maps player broadcasts onto the control bar. Every broadcast is ignored unless the service
     * is playing this activity's list, so a service busy with another list cannot overwrite this
     * screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!Audio66597.this.isPlayingThisPlaylist())
                return;

            if ("com.brirotec.touba.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.brirotec.touba.extra.STATE");
                intent.getIntExtra("com.brirotec.touba.extra.PLAYER_TYPE", 0);

                // Enum.valueOf throws IllegalArgumentException for a string that names no
                // PlaybackState and NullPointerException when the state extra is missing.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        // Preparing resets the bar to 0:00 and already shows the pause button,
                        // because playback is about to begin.
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        // onStop sets seekBar to null, so a Stopped broadcast arriving after a
                        // restart looks the view up again before resetting it.
                        if (seekBar == null)
                            seekBar = ((SeekBar) findViewById(R.id.seekbar));
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        // The title is blanked unless the no-track text is already shown; with
                        // statusText null it is left as it is.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updateControls();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null)
                            titleBlinker.start();
                        break;
                    default:
                        break;
                }

                // Every state change redraws the rows, so each row is rebound from the new player
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.brirotec.touba.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position uses the same units as the seek bar's maximum, which
                    // updateControls sets from getDuration.
                    int pos = intent.getIntExtra("com.brirotec.touba.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.format(pos));
                }
            } else if ("com.brirotec.touba.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.brirotec.touba.extra.NOW_PLAYING_TEXT");

                //  Keep the title cleared while playback is stopped.
                if (text == null || text.length() == 0)
                    text = getString(R.string.no_track);
                else if (audioService != null &&
                    audioService.getState() == AudioService.PlaybackState.Stopped &&
                    statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    text="";
                }
                setTrackTitle(text);
            } else if ("com.brirotec.touba.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            } else if ("com.brirotec.touba.broadcast.ERROR".equals(action)) {
                // An error message replaces the track title; a broadcast without a message changes
                // nothing.
                String msg = intent.getStringExtra("com.brirotec.touba.extra.ERROR_MESSAGE");
                if (msg != null)
                    setTrackTitle(msg);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles the manager's replies: LOADED adopts and re-saves the list, NOT_LOADED starts an
     * expansion, EXPANDED adopts the result and stops the spinner, and ERROR stops the spinner
     * only for ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            //  Playlist loaded
            if ("com.brirotec.touba.Audio66597.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                //  Only hand the loaded playlist to the audio service if it
                //  has no playlist yet or is already playing this one.
                boolean updateService = true;
                // updateService also stays true when the service has no playlist at all; it
                // becomes false only when there is no service or the service holds a different
                // list.
                if (audioService == null ||
                    (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    updateService = false;
                }

                //  Get the loaded playlist
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio66597_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Syncing before the UI refresh carries the service's current track into the
                    // new list, so the adapter and the cache pass already see the right current
                    // item.
                    syncServicePlaylist(playlist);
                    refreshList();  //  Update the UI
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // savePlaylist also registers this list as the manager's current playlist
                    // before the save starts.
                    savePlaylist();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updateControls();

                    // Blinking is restarted here because the reload may have made the service's
                    // paused list count as this activity's list again.
                    if (audioService != null &&
                        isPlayingThisPlaylist() &&
                        audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (titleBlinker != null)
                                titleBlinker.start();
                    }
                }
            }
            //  Playlist not loaded. Expand and save it.
            else if ("com.brirotec.touba.Audio66597.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            }
            //  Playlist expanded and saved
            else if ("com.brirotec.touba.Audio66597.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Handled like PLAYLIST_LOADED except that no save is sent here; the expansion
                // intent already asked the manager to save afterwards.
                boolean updateService = true;
                if (audioService == null ||
                    (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    updateService = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio66597_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // Runs even when the manager returns no playlist, so the spinner never stays on
                // after an expansion ends.
                stopRefreshAnimation();
            }
            //  Playlist saved. Don't need to do anything here.
            else if ("com.brirotec.touba.Audio66597.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            }
            else if ("com.brirotec.touba.Audio66597.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusStr = intent.getStringExtra("com.brirotec.touba.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    // valueOf throws if the status extra names no PlaylistStatus; only
                    // ERROR_EXPANDING changes the UI, and other errors leave the spinner running.
                    switch (PlaylistStatus.valueOf(statusStr)) {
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

    //  Hands a newly loaded playlist to the audio service, carrying over
    //  the current track and playback state when it is the same list.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.sync();
                if (!servicePlaylist.matches((Object) playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                        return;
                    // The service's index is trusted only when it points at the item actually
                    // playing. Otherwise the playing item is searched in the new list, first with
                    // indexOf and then by uri. Example: the service plays uri X, its index 2 now
                    // holds Y, and the new list has X at 5, so index 5 becomes current.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(current.uri);
                        } else {
                            index = -1;
                        }
                    }
                    // A search that finds nothing gives -1, which fails isValidIndex, so the new
                    // list keeps its own current index.
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // Copying the state lets the new list report the same playback state the service
                // is in.
                newPlaylist.playbackState = audioService.getState();
            }
            // The new list is handed over whenever both a service and a list exist; the only early
            // return is for a service holding a different, unrelated list.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * The common gate for broadcasts, buttons and menu entries: false without a service or a
     * playlist, otherwise decided by isSamePlaylist against the service's list.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private void setTrackTitle(String title) {
        // Stored even when no view is found, so updateControls, the receivers and the saved state
        // still see the latest text.
        statusText = title;

        // onStop and playTrack null the cached view, so the next call looks it up again.
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    private void stopTitleBlink() {
        if (titleBlinker == null)
            return;
        if (currentTimeView == null)
            return;
        titleBlinker.stop();
        // The time view is forced visible after stopping, so a blink cannot leave it hidden.
        currentTimeView.setVisibility(View.VISIBLE);
    }

    private void setCurrentTime(String time) {
        // Looked up lazily and kept; onStop does not clear this field, so the view found first is
        // reused.
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(time);
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(time);
    }

    private void updateControls() {
        // Looked up again on each call, since onStop nulls the field and the layout may have been
        // rebuilt.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            // With the service playing this list, the bar is enabled and filled from the service;
            // otherwise every control is reset to the no-track state and the rows are redrawn.
            if (audioService != null && isPlayingThisPlaylist()) {
                int pos;

                seekBar.setEnabled(true);
                if (!audioService.hasTrack()) {
                    seekBar.setProgress(0);
                } else {
                    // The maximum is set before the progress, so the new position is measured
                    // against the new track's duration.
                    seekBar.setMax(audioService.getDuration());
                    // The service's now-playing text is written only when no real title is shown
                    // yet, so a title or error message from a broadcast is not overwritten here.
                    if (trackTitleView == null ||
                        statusText == null ||
                        statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle(audioService.getNowPlayingText());
                    }
                    pos=audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    pos=audioService.getDuration();
                    if (pos != -1)
                        setTotalTime(TimeFormatter.format(pos));
                    else
                        setTotalTime("0:00");

                    // Restarts the once-a-second poll, which stopped by itself when playback last
                    // left the playing state.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only drags by the user act: the service seeks only when it is playing
                        // this list, while the time label follows the thumb in either case.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist())
                                audioService.seekTo(progress);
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
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    private void startRefreshAnimation() {
        // The spinner layout replaces the item's action view. Without a menu item the request is
        // only recorded, and onCreateOptionsMenu replays it once the item exists.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            refreshAnimating = false;
        } else {
            refreshAnimating = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        refreshAnimating = false;
    }

    /**
     * The expander's result reaches the manager through setCurrentPlaylist before the service is
     * started. The track data travels as resource ids. The refresh indicator stops on
     * PLAYLIST_EXPANDED or ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        // Targets the manager service with the EXPAND action; the manager answers with
        // PLAYLIST_EXPANDED or ERROR.
        Intent intent = new Intent("com.brirotec.touba.Audio66597.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio66597_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.key = "Audio66597/playlist_4";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        // The class name as playlist id is also what onCreate uses for the list built from
        // resources, so both paths produce the same id.
        builder.playlistId = getClass().getName();
        Audio66597_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.brirotec.touba.PlaylistManager.extra.FILES_RES_ID", R.array.Audio66597_track_files);
        intent.putExtra("com.brirotec.touba.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio66597_track_titles);
        intent.putExtra("com.brirotec.touba.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio66597_track_descriptions);
        intent.putExtra("com.brirotec.touba.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio66597_track_types);
        // The same file name is used by loadPlaylist, savePlaylist and the reload intent in the
        // download-and-play action.
        intent.putExtra("com.brirotec.touba.PlaylistManager.extra.FILENAME", "Audio66597_playlist.json");
        intent.putExtra("com.brirotec.touba.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Asks the manager to load the saved JSON list if it is no older than maxAge milliseconds; the
     * answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. onCreate and onRestart pass
     * 86400000, which is 24 hours.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.brirotec.touba.Audio66597.PlaylistManager.action.LOAD",
                null, this, Audio66597_PlaylistManager.class);
        intent.putExtra("com.brirotec.touba.PlaylistManager.extra.FILENAME", "Audio66597_playlist.json");
        intent.putExtra("com.brirotec.touba.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.brirotec.touba.Audio66597.PlaylistManager.action.SAVE",
                null, this, Audio66597_PlaylistManager.class);
        intent.putExtra("com.brirotec.touba.PlaylistManager.extra.FILENAME", "Audio66597_playlist.json");

        // Handed to the manager before the service starts, since the SAVE intent carries only the
        // file name.
        Audio66597_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The adapter is created on first use; after that only its list is swapped, then the list
     * scrolls to the saved position. A pending auto-play starts only when the service is stopped or
     * is paused on another list, so a track paused on this list is not restarted here.
     */
    private void refreshList() {
        // Returns before any adapter, cache or auto-play work when the recycler view is missing.
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio66597));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // The saved scroll position is applied after the list is set, then the cache pass checks
        // the new items' cache state.
        restoreListPosition();
        syncCache();

        //  Start a requested track if the service is not busy with
        //  another playlist.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                    playTrack(autoPlayTrack);
                // The request is consumed even when it is not played, so a track asked for while
                // the service is paused on this same list is dropped rather than retried later.
                autoPlayTrack = -1;
            } else if (!autoPlayPending)
                return;
            else {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                    playTrack(0);
            }
            autoPlayPending = false;
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // -1 means no row is fully visible, which is stored as 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1)
                index = 0;

            // getPreferences is this activity's own preferences file, separate from the named file
            // used by getPrefs for the shuffle and repeat modes.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the position is on disk before the activity
                    // is paused or stopped.
                    editor.commit();    //  Save it now
                }
            }
        }
    }

    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }
    }

    private void playTrack(int track) {
        // The current index moves even when the service is missing, so a tap before the bind
        // completes still marks the chosen row.
        if (playlist != null)
            playlist.setCurrentIndex(track);

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item comes from the adapter, so the track index is an adapter position that must
        // line up with the playlist given to the service.
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(track) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent playIntent = new Intent(audioService.getPlayAction(),
                    null, Audio66597.this, audioService.getClass());
            playIntent.putExtra("com.brirotec.touba.extra.TRACK_INDEX", track);
            // Sent through startService rather than a direct call, so the service is started and
            // keeps playing after this activity unbinds.
            startService(playIntent);

            //  Force an update
            trackTitleView = null;
            // When not yet bound, the play intent is also used to bind, and the connection
            // callback then refreshes the controls.
            if (!serviceBound) {
                bindPending = true;
                bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateControls();
            }
        }
    }

    //
    //  updateShuffleIndicator()
    //
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            // Only SHUFFLE gets the primary tint; that case keeps the current image, while every
            // other mode resets the shuffle icon with the secondary tint.
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(repeatColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(repeatColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    //
    //  setShuffleMode()
    //
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            // The shuffle is applied to both this list and the service's list, and the chosen mode
            // is saved under "PLAYLIST_MODE".
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist aService = audioService != null ?
                audioService.getPlaylist() : null;
        if (aService != null) {
            aService.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is shuffled only when its order differs from this list. When
                // the two are the same object, for example after the bind callback adopted the
                // service's list, playlist.shuffle() has already reordered it, hasSameOrder is
                // true and it is not shuffled twice.
                boolean needsShuffle =
                        playlist != null ? !aService.hasSameOrder(playlist) : true;
                if (needsShuffle)
                    aService.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        //  Save the shuffle mode in shared preferences
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();    //  Save it now
            }
        }

        // Options-menu paths pass null, so only the indicator click shows a toast.
        if (message != null && message.length() > 0)
                showToast(message);
    }

    //
    //  updateRepeatIndicator()
    //
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);

        if (view != null) {
            // OFF shows the plain repeat icon with the secondary tint; ONE_TRACK shows the
            // repeat-one icon and ALL_TRACKS the plain icon, both with the primary tint.
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(repeatColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getAttrColor(this,
                            R.attr.colorPrimary));
                    view.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    view.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(repeatColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    //
    //  setRepeatMode()
    //
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // The service keeps its own repeat mode apart from its playlist, so it is set directly,
        // then the activity's list, the indicator and the "REPEAT_MODE" preference follow.
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;
        updateRepeatIndicator(mode);

        //  Save the repeat mode in shared preferences
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();    //  Save it now
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    private void showToast(String msg) {
        // Null or empty messages are ignored, so callers can pass an optional message without
        // checking it.
        if (msg == null || msg.length() == 0)
            return;
        if (toast == null)
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        if (toast != null) {
            toast.setText(msg);
            toast.show();
        }
    }

    private SharedPreferences getPrefs() {
        // A named preferences file, separate from the per-activity file that saveListPosition
        // writes.
        return getSharedPreferences(
                "com.brirotec.touba.AudioActivity",
                Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode() {
        // loadRepeatMode returns null only when there are no preferences; otherwise a missing key
        // reads as OFF, so a playlist set to ALL_TRACKS but with nothing stored still yields OFF.
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        if (repeatMode == null) {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }

        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // As with the repeat mode, the fallback through playlist and service is reached only
        // without preferences; an unset key yields SEQUENTIAL.
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // valueOf throws IllegalArgumentException if the stored string is not a RepeatMode
            // constant name.
            repeatMode = Playlist.RepeatMode.valueOf(
                    prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())
            );
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(
                prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())
            );
        }

        return shuffleMode;
    }

    /**
     * Builds the share text. With title "Song", artist "A" and year "1999" but no album the text
     * is "Song (A, 1999)"; a remote item adds a space and its uri. An untitled item gives just its
     * uri, and the result always goes through the listening_to format string.
     */
    private String getListeningText(AudioItem item) {
        String listeningTo = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                listeningTo = title;
                if (hasArtist || hasAlbum || hasYear) {
                    listeningTo += " (";

                    if (hasArtist) {
                        listeningTo += artist;
                        if (hasAlbum)
                            listeningTo += ", " + album;
                        if (hasYear)
                            listeningTo += ", " + year;
                    }
                    else if (hasAlbum) {
                        listeningTo += album;
                        if (hasYear)
                            listeningTo += ", " + year;
                    }
                    else if (hasYear)
                        listeningTo += year;

                    listeningTo += ")";
                }

                if (item.isRemote()) {
                    if (listeningTo.length() > 0)
                        listeningTo += " ";
                    listeningTo += item.uri;
                }
            }
            // Music item has no title
            else if (item.uri != null && item.uri.length() > 0)
                listeningTo = item.uri;
        }

        return getString(R.string.listening_to, listeningTo);
    }

    private boolean canWriteSettings() {
        // Before API 23 there is no runtime write-settings check, so the answer is always true
        // there.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ?
                Settings.System.canWrite(this) : true;
    }

    /**
     * Keeps the request, then asks the user; OK opens the system write-settings screen for this
     * package with request code 50, and onActivityResult resumes the request from the stored
     * fields.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Any button other than OK clears the stored request, as does cancelling
                        // the dialog.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.brirotec.touba"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * Set the selected item as a sound once storage permission is granted.
     *
     * @param requestCode 1 for ringtone, 2 for notification sound, 3 for alarm sound
     * @param trackIndex  The index of the item to set
     */
    private void setAsSoundWithPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            //  Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                //  Show an explanation first, then request the permission.
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingRequestCode, 1 to 3, doubles as the permission
                                        // request code, so onRequestPermissionsResult can tell
                                        // ringtone, notification and alarm apart.
                                        ActivityCompat.requestPermissions(Audio66597.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                //  No explanation needed; request the permission
                ActivityCompat.requestPermissions(Audio66597.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            //  Permission has already been granted
            switch (requestCode) {
                case 1:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony; only PHONE_TYPE_NONE, a device with no
        // voice radio, makes this false and hides the ringtone entry.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Checks in order: external storage mounted, a playlist present, a valid index, not a live
     * stream, and telephony for ringtones. Then SetRingtoneService gets the item, folder and type,
     * and its result returns through SetRingtoneReceiver.
     */
    private void setAsSound(int index, int ringtoneType) {
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (item != null) {
                    // Live streams are refused, since they cannot be set as a sound.
                    if (item.type.isLiveStream())
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        soundTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.brirotec.touba.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.brirotec.touba.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.brirotec.touba.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast
                .makeText(this, getString(R.string.unable_to_set_no_external_storage,
                        soundTypeName(ringtoneType)),
                        Toast.LENGTH_LONG)
                .show();
        }
    }

    private String soundTypeName(int type) {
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
                // Only the three RingtoneManager types are accepted; any other value is a
                // programming error and throws.
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(resId);
    }

    private void showConfirmDialog(
            String message,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder alertDialogBuilder =
                new android.support.v7.app.AlertDialog.Builder(this);
        // One listener serves both buttons, and the which argument tells BUTTON_POSITIVE from
        // BUTTON_NEGATIVE; dismissing by back or outside touch goes to the cancel listener
        // instead.
        alertDialogBuilder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);
        android.support.v7.app.AlertDialog alert = alertDialogBuilder.create();
        alert.show();
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Playing counts only while the service plays this list. Example: the service is playing
        // another activity's list, so the play button stays visible here.
        isPlaying = isPlaying && isPlayingThisPlaylist();

        // Exactly one of the two buttons is visible after this method, and both are looked up
        // lazily.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (isPlaying)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (isPlaying)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    private boolean isNewHtml(String html) {
        // True for any non-null uri other than the one that last failed, so a failed stream skips
        // the metadata fetch until another stream fails.
        return html != null && !html.equals(lastBadHtml);
    }

    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        // Clearing these first makes any further listener callback for this request return at
        // once.
        infoTask = null;
        pendingInfoItem = null;

        if (mainHandler != null) {
            // All dialog changes are posted to mainHandler, so they run on the thread that created
            // the activity whatever thread the task reports from.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    String shoutcast;
                    // Null or empty info gives just the item title and no stream section;
                    // otherwise the song title, when present, follows the item title after two
                    // line separators.
                    if (info == null || info == ShoutcastInfo.empty()) {
                        trackInfoTitle = item.title;
                        shoutcast = "";
                    } else {
                        String linefeed = System.getProperty("line.separator");
                        trackInfoTitle = info.getSongTitle().length() > 0 ?
                                item.title + linefeed + linefeed + info.getSongTitle() : item.title;
                        // The stream section lists online status, current and unique listeners,
                        // peak, maximum and bitrate, one per line.
                        shoutcast =
                                getString(info.status != 0 ? R.string.metadata_status_online
                                : R.string.metadata_status_offline) + linefeed +
                                getString(R.string.metadata_current_listeners,
                                        info.currentListeners, info.uniqueListeners) +
                                linefeed +
                                getString(R.string.metadata_peak_listeners,
                                        info.peakListeners) + linefeed +
                                getString(R.string.metadata_max_listeners,
                                        info.maxListeners) + linefeed +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    trackInfoShoutcast = shoutcast;
                    // Stream info has no artist, album or year, so those sections of dialog 2 are
                    // hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    // Dialog 3, the progress dialog, was removed just above, so dialog 2 replaces
                    // it.
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Restarts the pass that lines the cache entries up with the files and the player.
     */
    private void syncCache() {
        // cancel(true) may interrupt the old pass; it checks isCancelled() between items and its
        // onPostExecute is skipped once cancelled.
        if (cacheSyncTask != null)
            cacheSyncTask.cancel(true);
        cacheSyncTask = new CacheSyncTask();
        // The task reads and writes the activity's fields directly through this reference.
        cacheSyncTask.audio = this;
        cacheSyncTask.execute();
    }

    /**
     * Returns a boxed boolean telling whether any cache entry changed, so the list is redrawn only
     * when something did.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio66597 audio;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] unusedParams) {
            boolean changed = false;
            Playlist playlist = audio.playlist;

            if (playlist != null && audio.audioCacheService != null) {
                boolean purgeEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();

                // With a service the pass also reconciles playing, streaming and paused states
                // against the player; without one it only checks the files.
                if (audio.audioService != null) {
                    boolean isCurrentPlaylist = audio.playlist.isSamePlaylist(audio.audioService.getPlaylist());
                    // When the service plays another list, items are compared against
                    // AudioItem.empty(), so isCurrentItem is decided by isSameAs against that
                    // item.
                    AudioItem currentItem = isCurrentPlaylist ?
                            audio.audioService.getCurrentItem() : AudioItem.empty();
                    int count = audio.playlist.size();
                    for (int j = 0; j < count && !isCancelled(); ++j) {
                        AudioItem item = audio.playlist.getItem(j);
                        if (item != null) {
                            String fromUri = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);

                            if (audio.audioCacheService.hasCacheEntry(fromUri)) {
                                CacheItem cacheItem = audio.audioCacheService.getItem(fromUri);
                                // A downloaded entry stays so only while purgeEnabled is set, the
                                // file name is non-empty and the file exists. Example: a file
                                // deleted by hand fails exists(), so the flag is cleared and
                                // changed becomes true.
                                if (cacheItem.downloaded) {
                                    if (!(purgeEnabled && audio.audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(audio.audioCacheService.getFilePath(cacheItem.fileName)).exists())) {
                                        audio.audioCacheService.setDownloaded(fromUri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (purgeEnabled && audio.audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(audio.audioCacheService.getFilePath(cacheItem.fileName)).exists()) {
                                        audio.audioCacheService.setDownloaded(fromUri, true);
                                    } else {
                                        audio.audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries start downloading only when auto-download is on
                                // and the item is downloadable and not live.
                                if (autoDownloadEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        audio.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) {
                                    if (!isCurrentPlaylist || !isCurrentItem) {
                                        audio.audioCacheService.setStatus(fromUri,
                                                CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The item now playing is marked STREAMING or PLAYING, or PAUSED; a
                            // stopped player leaves its entry as it is.
                            if (isCurrentPlaylist && isCurrentItem) {
                                if (audio.audioService.isPlaying()) {
                                    audio.audioCacheService.setStatus(fromUri,
                                            audio.audioService.isStreaming() ?
                                                    CacheItem.CacheState.STREAMING :
                                                    CacheItem.CacheState.PLAYING);
                                    changed = true;
                                } else if (audio.audioService.isPaused()) {
                                    audio.audioCacheService.setStatus(fromUri,
                                            CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    int count = audio.playlist.size();
                    for (int j = 0; j < count && !isCancelled(); ++j) {
                        AudioItem item = audio.playlist.getItem(j);
                        if (item != null) {
                            String uri = item.uri;
                            if (audio.audioCacheService.hasCacheEntry(uri)) {
                                //  Check for changes to file cache status since
                                //  files can be deleted by hand
                                CacheItem cacheItem = audio.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    if (!(purgeEnabled && audio.audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(audio.audioCacheService.getFilePath(cacheItem.fileName)).exists())) {
                                        audio.audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (purgeEnabled && audio.audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(audio.audioCacheService.getFilePath(cacheItem.fileName)).exists()) {
                                        audio.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        audio.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }

            return changed;
        }

        @Override
        protected void onPostExecute(Object result) {
            // doInBackground returns a boolean on every path, so the result unboxes to a Boolean
            // here.
            Boolean changed = ((Boolean)result).booleanValue();
            if (!isCancelled() && changed) {
                if (audio.recyclerView != null) {
                    RecyclerView.Adapter adapter = audio.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Bound to one item; callbacks are dropped once infoTask is null, which happens after a cancel
     * or after a result has been shown.
     */
    class MetadataFetchListener implements MetadataFetchTask.Listener {
        private AudioItem pendingItem;

        MetadataFetchListener(AudioItem item) {
            pendingItem = item;
        }

        @Override
        public void onShoutcastInfo(ShoutcastInfo streamInfo) {
            if (infoTask == null || pendingItem == null)
                return;

            showTrackInfo(pendingItem, streamInfo);

            infoTask = null;
            pendingInfoItem = null;
        }

        @Override
        public void onError(String html, int errorCode) {
            if (infoTask == null || pendingItem == null)
                return;
            // -3 and -1 remember the stream, so it is not asked again.
            if (errorCode == -3 || errorCode == -1)
                lastBadHtml = html;
            // On error the dialog still opens, with the basic item info and no stream section.
            showTrackInfo(pendingItem, ShoutcastInfo.empty());

            infoTask = null;
            pendingInfoItem = null;
        }
    }

    /**
     * Shared by AssetInfoTask and StreamInfoTask; it fills the artist, album and year sections and
     * leaves the stream section empty.
     */
    class StreamInfoListener implements TrackInfoTask.Listener {
        private AudioItem pendingItem;

        StreamInfoListener(AudioItem item) {
            pendingItem = item;
        }

        @Override
        public void onTrackInfo(final String title, final String album, final String artist, final String year) {
            if (infoTask == null || pendingItem == null)
                return;

            // Copied into a final local for the posted runnable, and the shared fields are cleared
            // first so later callbacks are ignored.
            final AudioItem item = pendingItem;
            infoTask = null;
            pendingInfoItem = null;
            if (mainHandler != null) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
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
    }

    @Override
    public final String[] getActivityClasses() {
        // Read from the activity_000_classes string array resource.
        return getResources().getStringArray(
            R.array.activity_000_classes);
    }

    /**
     * Return the name of the activity's content.
     *
     * @return      The name of the content.
     */
    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    /**
     * Return the activity's title.
     *
     * @return      The activity's title
     */
    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio66597_activity_title);
    }

    @Override
    protected final boolean shouldShowAds() {
        // The AdGate decides with the key "none" whether this activity shows ads.
        return sHelper.isAllowed(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        // onCreate needs this layout to contain the recycler view, which it uses without a null
        // check, and the music_controls stub.
        setContentView(R.layout.audio_main);
    }

    @Override
    public final void reloadAds() {
        super.reloadAds();
        // Reloads the content ad into contentAdLayout after the base class has reloaded its own
        // ads.
        AdManager.loadContentAd(
            this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    private static String analyticsEventName() {
        // Evaluates to "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected final void applyColors(int backgroundColor, int controlColor) {
        // -1 means no background color was supplied, so the bar keeps its current background.
        if (backgroundColor != -1) {
            barColor = backgroundColor;
            LinearLayout layout =
                    ((LinearLayout) findViewById(R.id.music_controls));
            if (layout != null)
                layout.setBackgroundColor(barColor);
        }
        updateControlColors(controlColor);
    }

    private void updateControlColors(int color) {
        // -1 means take the text color of the toolbar theme when that attribute resolves; if it
        // does not, the previous primary color is kept.
        if (color == -1) {
            int resId = ThemeUtils.getAttrResourceId(this,
                    R.attr.toolbar_theme);
            if (resId != 0) {
                shuffleColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resId));
            }
        } else {
            shuffleColor = color;
        }
        // The secondary tint starts equal to the primary and is replaced by the theme's secondary
        // text color, derived from the primary, when the toolbar theme resolves.
        repeatColor = shuffleColor;
        int resId = ThemeUtils.getAttrResourceId(this,
                R.attr.toolbar_theme);
        if (resId != 0) {
            repeatColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, resId),
                    shuffleColor);
        }

        ImageView v;
        v = (ImageView) findViewById(R.id.play);
        if (v != null)
            v.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);
        v = (ImageView) findViewById(R.id.pause);
        if (v != null)
            v.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);

        TextView t;
        t = (TextView)findViewById(R.id.track_title);
        if (t != null)
            t.setTextColor(shuffleColor);

        t = (TextView)findViewById(R.id.time_current);
        if (t != null)
            t.setTextColor(shuffleColor);

        v = (ImageView) findViewById(R.id.prev);
        if (v != null)
            v.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);
        v = (ImageView) findViewById(R.id.next);
        if (v != null)
            v.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);

        // The indicators get the secondary tint here, and updateShuffleIndicator and
        // updateRepeatIndicator retint them according to the current mode.
        v = (ImageView) findViewById(R.id.indicator_shuffle);
        if (v != null)
            v.setColorFilter(repeatColor, PorterDuff.Mode.SRC_IN);
        v = (ImageView) findViewById(R.id.indicator_repeat);
        if (v != null)
            v.setColorFilter(repeatColor, PorterDuff.Mode.SRC_IN);

        t = (TextView)findViewById(R.id.time_total);
        if (t != null)
            t.setTextColor(shuffleColor);
    }

    //======================================
    //  PlaylistAdapter listener methods
    //======================================

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as a row that no longer has an adapter position, are ignored.
        if (position < 0)
            return;
        playTrack(position);
        analyticsEventName();
        getString(R.string.Audio66597_activity_title);
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Each entry's group id names the action and its item id is the track position;
                // onContextItemSelected decodes both.
                menu.add(6, position, 0,
                        R.string.audio_context_menu_track_info);
                // Cache entries follow the item's copy: play or delete it, cancel it while it
                // downloads, otherwise stream or download it.
                if (audioCacheService != null && item.isDownloadable() && !item.type.isLiveStream()) {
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
                    // Stop is offered whenever this item is current in the service's list, and
                    // Pause only while it is actually playing.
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
            // Ringtone is offered only on devices with telephony. The sound and share entries are
            // added even when the item itself is null.
            if (showRingtoneAction && hasTelephony()) {
                menu.add(1, position, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (showNotificationAction) {
                menu.add(2, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmAction) {
                menu.add(3, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (showShareAction) {
                menu.add(4, position, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    //======================================
    //  OnClickListener methods
    //======================================

    @Override
    public void onClick(View v) {
        if (v == null)
            return;

        switch (v.getId()) {
            case R.id.play:
                if (audioService != null) {
                    // Play hands this list to the service and starts its current index, or 0
                    // without a playlist, through the service's play action.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(),
                            null, Audio66597.this, audioService.getClass());
                    playIntent.putExtra("com.brirotec.touba.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.brirotec.touba.extra.PLAYER_TYPE", 0);
                    startService(playIntent);

                    analyticsEventName();
                    getString(R.string.Audio66597_activity_title);
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(),
                            null, Audio66597.this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, Audio66597.this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            case R.id.prev:
                // When the service plays this list, prev and next go to the service; otherwise
                // only the list's own current index moves and the rows are redrawn, without
                // starting playback.
                if (isPlayingThisPlaylist()) {
                    Intent skipBackIntent = new Intent(audioService.getPrevAction(),
                            null, Audio66597.this, audioService.getClass());
                    startService(skipBackIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(Audio66597.this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.next:
                if (isPlayingThisPlaylist()) {
                    Intent skipIntent = new Intent(audioService.getNextAction(),
                            null, Audio66597.this, audioService.getClass());
                    startService(skipIntent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(Audio66597.this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.indicator_shuffle:
                // The indicator toggles between SEQUENTIAL and SHUFFLE.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }

                break;
            case R.id.indicator_repeat:
                // The indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
                switch (getRepeatMode()) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The item id is the index of the track in the playlist.
        if (id == -1)
            return super.onContextItemSelected(item);

        // For groups 1 to 3 the chain is: without write-settings access, the settings screen and
        // onActivityResult come first; then setAsSoundWithPermission checks storage permission;
        // then setAsSound starts the service.
        switch (item.getGroupId()) {
            case 1:
                if (showRingtoneAction) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(1, id);
                    } else {
                        requestWriteSettingsPermission(1, id);
                    }
                }
                break;
            case 2:
                if (showNotificationAction) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(2, id);
                    } else {
                        requestWriteSettingsPermission(2, id);
                    }
                }
                break;
            case 3:
                if (showAlarmAction) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(3, id);
                    } else {
                        requestWriteSettingsPermission(3, id);
                    }
                }
                break;
            case 4: {
                if (showShareAction) {
                    Intent intent = null;

                    if (playlist != null) {
                        // Example: long-pressing track 3 with title "Song" shares the listening_to
                        // text built from "Song"; if that text is empty, the station name is used
                        // instead.
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            String listeningTo = getListeningText(audioItem);
                            if (listeningTo.length() == 0) {
                                listeningTo = getString(R.string.listening_to,
                                        StationNames.getName(this, stationIndex));
                            }
                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, listeningTo);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }

                    if (intent != null)
                        startActivity(intent);
                }
                break;
            }
            case 6: {
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        // The fetch itself starts in onPrepareDialog(3), which reads
                        // pendingInfoItem.
                        pendingInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            }
            case 11: {
                // Download the track and play it when done
                if (playlist != null) {
                    AudioItem playItem = playlist.getItem(id);
                    if (playItem != null && playItem.isDownloadable() && !playItem.type.isLiveStream()) {
                        // Two request codes from IdGenerator keep the play and reload
                        // PendingIntents apart, since PendingIntents that differ only in extras
                        // would otherwise be treated as the same.
                        int requestID = IdGenerator.next();

                        //  Create the playlist intent
                        Playlist mediaPlaylist = playlist;
                        String title = playItem.title;
                        // The play intent carries the track index, playlist id, manager prefix,
                        // title and a reload intent, so it can run after the download without this
                        // activity.
                        Intent playIntent = new Intent("com.brirotec.touba.audio.action.PLAY",
                                null, Audio66597.this, AudioService.class);
                        playIntent.putExtra("com.brirotec.touba.extra.TRACK_INDEX", id);
                        playIntent.putExtra("com.brirotec.touba.extra.PLAYER_TYPE", 0);
                        if (mediaPlaylist != null)
                            playIntent.putExtra("com.brirotec.touba.extra.PLAYLIST_ID", mediaPlaylist.id);
                        playIntent.putExtra("com.brirotec.touba.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio66597_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty())
                            playIntent.putExtra("com.brirotec.touba.extra.TITLE", title);

                        //  Put an intent to reload the list of tracks into the playlist
                        Intent loadIntent = Audio66597_PlaylistManager.createLoadIntent(this,
                                "Audio66597_playlist.json");
                        PendingIntent loadPendingIntent = PendingIntent.getService(
                                this, IdGenerator.next(), loadIntent, 0);
                        playIntent.putExtra("com.brirotec.touba.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

                        //  Create and start the file download
                        PendingIntent pendingIntent = PendingIntent.getService(
                                this, requestID, playIntent, 0);
                        if (pendingIntent != null) {
                            // A bound cache service is called directly; otherwise a DOWNLOAD
                            // intent with AUTOPLAY true carries the pending play intent to the
                            // cache service.
                            if (audioCacheService != null) {
                                audioCacheService.download(playItem.uri, false, true, pendingIntent);
                            } else {
                                Intent intent = new Intent("com.brirotec.touba.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.brirotec.touba.extra.FROM_URI", playItem.uri);
                                intent.putExtra("com.brirotec.touba.extra.AUTOPLAY", true);
                                intent.putExtra("com.brirotec.touba.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }
                            analyticsEventName();
                            getString(R.string.Audio66597_activity_title);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            case 12: {
                // Download the track
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Without a bound cache service the download goes through a DOWNLOAD
                        // intent with AUTOPLAY false.
                        if (audioCacheService == null) {
                            Intent intent = new Intent("com.brirotec.touba.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.brirotec.touba.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.brirotec.touba.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            audioCacheService.downloadFile(audioItem.uri);
                        }
                    }
                }
                break;
            }
            case 13: {
                // Cancel the download
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }
            case 14:
            case 15: {
                playTrack(id);
                analyticsEventName();
                getString(R.string.Audio66597_activity_title);
                break;
            }
            case 16: {
                // Pause
                boolean isCurrentPlaylist =
                        audioService == null || playlist == null ?
                                false : playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(id);
                if (audioService != null && isCurrentPlaylist) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            }
            case 17: {
                // Stop
                boolean isCurrentPlaylist =
                        audioService == null || playlist == null ?
                                false : playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(id);
                if (audioService != null && isCurrentPlaylist) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            }
            case 18: {
                // Reset the playback position
                if (audioService != null && playlist != null) {
                    // For the current item the player seeks to 0 and the cached progress is reset;
                    // for other items only the cached progress is reset, which needs the cache
                    // service.
                    boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(id);
                    boolean changed = false;
                    if (isCurrentPlaylist) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(id), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(id), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            }
            case 19: {
                // Delete the cached file
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        // Without a bound cache service the delete goes through a DELETE intent
                        // carrying the item's uri.
                        if (audioCacheService == null) {
                            Intent intent = new Intent("com.brirotec.touba.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.brirotec.touba.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        } else {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        }
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }

        // Every handled group returns true; unknown groups and item id -1 go to the base class.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Audio66597_activity_title);

        // The stub is inflated with the music_controls layout; NO_ID keeps the id declared in that
        // layout on the inflated view.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null)
                stub.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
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
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);

        // The recycler view must exist, since it is used without a null check here and in
        // refreshList and playTrack.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        //  True when a track info dialog is showing or being prepared
        boolean trackInfoPending;
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch that was still running also counts as pending info, so the playlist load
            // below gets a zero max age.
            if (pendingInfoItem != null)
                trackInfoPending = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        // The auto-play extra is read only on a fresh launch, so a recreated activity does not
        // play the track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // If the manager is not busy, an expandable list is loaded from its saved file and any
        // other list is built straight from the resource arrays; if it is busy, this activity
        // waits for its broadcast and restores the spinner during an expansion.
        if (!Audio66597_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio66597_track_types,
                    R.array.Audio66597_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86400000 ms is 24 hours; 0 is passed instead when an info dialog is showing or
                // pending.
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.key = "Audio66597/playlist_4";
                Playlist.PlaylistExpander tracksBuilder = builder.fromResources(this,
                        R.array.Audio66597_track_files,
                        R.array.Audio66597_track_titles,
                        R.array.Audio66597_track_descriptions,
                        R.array.Audio66597_track_types);
                tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.playlistId = getClass().getName();
                playlist = tracksBuilder.build();
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio66597_track_types, R.array.Audio66597_track_files);
            }
            if (Audio66597_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();

        // -1 asks updateControlColors to take the tints from the toolbar theme.
        updateControlColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                // The inflated view is kept so onPrepareDialog can refill it each time the dialog
                // is shown, and onSaveInstanceState can read its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                // Clearing the flag stops onPrepareDialog from refilling the
                                // dialog and stops the saved state from reopening it.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the task and clearing infoTask makes any late listener
                        // callback return at once; removing the dialog means the next
                        // showDialog(3) builds a fresh one.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareMenu) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                share.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only for expandable lists, and a spinner requested before the
        // menu existed is applied now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating)
                startRefreshAnimation();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                // This entry only shows the no-current-track toast.
                handled = true;
                Toast.makeText(this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                break;
            }
            case R.id.repeat_mode_off:
                // The repeat entries need a playlist to count as handled; without one the
                // selection falls through to the base class.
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
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            case R.id.refresh: {
                // The scroll position is saved first, so the rebuilt list reopens at the same
                // place.
                saveListPosition();
                expandPlaylist();

                analyticsEventName();
                getString(R.string.Audio66597_activity_title);

                handled = true;
                break;
            }
            case R.id.share: {
                String listeningTo = "";
                // The service's now-playing text is preferred unless it is the no-track text, with
                // the uri added for remote items; otherwise the list's current item is used, and
                // the station name is the last fallback.
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 &&
                        !trackTitle.equals(getString(R.string.no_track))) {
                            listeningTo = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (listeningTo.length() > 0)
                            listeningTo += " ";
                        listeningTo += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    listeningTo = getListeningText(playlist.getCurrentItem());
                }
                if (listeningTo.length() == 0) {
                    listeningTo = getString(R.string.listening_to,
                            StationNames.getName(this, stationIndex));
                }

                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, listeningTo);
                startActivity(intent);
                handled = true;
                break;
            }
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        if (dialogId == 2) {
            // Nothing is filled unless the dialog is meant to be showing and its view exists.
            if (!showingTrackInfo || trackInfoView == null)
                return;

            TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleText != null)
                titleText.setText(
                        trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                trackInfoTitle : getString(R.string.track_has_no_title));

            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
            // Each section's heading, divider line and text are shown together only when the text
            // is non-empty, and hidden together otherwise.
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (artistHeading != null)
                    artistHeading.setVisibility(View.VISIBLE);
                if (artistLine != null)
                    artistLine.setVisibility(View.VISIBLE);
                if (artistText != null) {
                    artistText.setText(trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeading != null)
                    artistHeading.setVisibility(View.GONE);
                if (artistLine != null)
                    artistLine.setVisibility(View.GONE);
                if (artistText != null)
                    artistText.setVisibility(View.GONE);
            }

            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (albumHeading != null)
                    albumHeading.setVisibility(View.VISIBLE);
                if (albumLine != null)
                    albumLine.setVisibility(View.VISIBLE);
                if (albumText != null) {
                    albumText.setText(trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeading != null)
                    albumHeading.setVisibility(View.GONE);
                if (albumLine != null)
                    albumLine.setVisibility(View.GONE);
                if (albumText != null)
                    albumText.setVisibility(View.GONE);
            }

            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (yearHeading != null)
                    yearHeading.setVisibility(View.VISIBLE);
                if (yearLine != null)
                    yearLine.setVisibility(View.VISIBLE);
                if (yearText != null) {
                    yearText.setText(trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeading != null)
                    yearHeading.setVisibility(View.GONE);
                if (yearLine != null)
                    yearLine.setVisibility(View.GONE);
                if (yearText != null)
                    yearText.setVisibility(View.GONE);
            }

            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (shoutcastHeading != null)
                    shoutcastHeading.setVisibility(View.VISIBLE);
                if (shoutcastLine != null)
                    shoutcastLine.setVisibility(View.VISIBLE);
                if (shoutcastText != null) {
                    shoutcastText.setText(trackInfoShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeading != null)
                    shoutcastHeading.setVisibility(View.GONE);
                if (shoutcastLine != null)
                    shoutcastLine.setVisibility(View.GONE);
                if (shoutcastText != null)
                    shoutcastText.setVisibility(View.GONE);
            }

            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descriptionHeading != null)
                    descriptionHeading.setVisibility(View.VISIBLE);
                if (descriptionLine != null)
                    descriptionLine.setVisibility(View.VISIBLE);
                if (descriptionText != null) {
                    descriptionText.setText(trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);

                    final ScrollView scrollView =
                            (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // Posted so the scroll runs after the dialog has been laid out, restoring
                        // the saved offset.
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (descriptionHeading != null)
                    descriptionHeading.setVisibility(View.GONE);
                if (descriptionLine != null)
                    descriptionLine.setVisibility(View.GONE);
                if (descriptionText != null)
                    descriptionText.setVisibility(View.GONE);
            }
        }
        else if (dialogId == 3) {
            final AudioItem item = pendingInfoItem;
            // Without an item, for example after a restore that had none, the progress dialog is
            // closed through a post rather than during its own preparation.
            if (item == null) {
                if (mainHandler != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            } else {
                // Live streams fetch stream metadata unless their uri last failed; other items
                // read tags from an asset or from a stream.
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        pendingInfoItem = item;
                        MetadataFetchListener listener =
                                new MetadataFetchListener(item);
                        MetadataFetchTask task = new MetadataFetchTask(listener);
                        infoTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item,
                                ShoutcastInfo.empty());
                    }
                } else {
                    pendingInfoItem = item;
                    StreamInfoListener listener =
                        new StreamInfoListener(item);

                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        infoTask = task;
                        try {
                            String assetName = item.uri;
                            // Asset names are relative to the playlist's folder when one is set,
                            // so "a.mp3" in folder "music" opens "music/a.mp3".
                            if (playlist != null && playlist.folder != null && !"".equals(playlist.folder))
                                assetName = playlist.folder + "/" + assetName;
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetName)});
                        } catch (IOException exc) {
                            // If the asset cannot be opened, the info dialog still appears with
                            // the title and description only.
                            exc.printStackTrace();
                            infoTask = null;
                            pendingInfoItem = null;
                            if (mainHandler != null) {
                                mainHandler.post(new Runnable() {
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
                        }
                    } else {
                        StreamInfoTask task = new StreamInfoTask(listener);
                        infoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        // Cancelling the task and clearing it ensures no callback reaches this destroyed
        // activity's dialogs.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingInfoItem = null;

        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The list position and player state are written each time the activity leaves the
        // foreground.
        saveListPosition();
        retainedInstance = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Request codes 1 to 3 match the sound groups, and the track comes from pendingTrackIndex;
        // the stored request is cleared after any result.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode,
                        permissions, grantResults);
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Check the current shuffle mode
        MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
        // The checked entries are derived from the saved modes each time the menu is prepared, so
        // they follow changes made through the indicators.
        if (shuffleMode != null) {
            SubMenu shuffleModeItems = shuffleMode.getSubMenu();
            if (shuffleModeItems != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                MenuItem modeItem = shuffleModeItems.findItem(
                        mode == Playlist.ShuffleMode.SEQUENTIAL ?
                                R.id.shuffle_mode_off : R.id.shuffle_mode_on
                );
                if (modeItem != null)
                    modeItem.setChecked(true);
            }
        }

        // Check the current repeat mode
        MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
        if (repeatMode != null) {
            SubMenu repeatModeItems = repeatMode.getSubMenu();
            if (repeatModeItems != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int modeId = R.id.repeat_mode_off;

                switch (mode) {
                    case ONE_TRACK:
                        modeId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        modeId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem modeItem = repeatModeItems.findItem(modeId);
                if (modeItem != null)
                    modeItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable lists are refreshed: an EXPANDED status triggers a fresh expansion,
        // SAVED triggers a load with a 24-hour max age, and any other status does nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio66597_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylist(86400000L);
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
        // Marks that the instance is being retained across a configuration change; onPause clears
        // the mark.
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);

        if (pendingInfoItem != null)
            state.putParcelable("GettingTrackInfo", pendingInfoItem);
        state.putString("LastBad7Html", lastBadHtml);

        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view, since trackInfoScrollY only holds
        // the value restored at creation.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        // These keys mirror the ones onCreate reads back, including "LastBad7Html" exactly as
        // spelled.
        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);

        state.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        state.putBoolean("NeedRefreshAction", needRefreshAction);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        state.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        // The bind uses the START action; the connection callback then sets serviceBound and
        // reconciles the playlists.
        if (!serviceBound && !bindPending) {
            bindPending = true;
            Intent playIntent = new Intent("com.brirotec.touba.audio.action.START",
                    null, Audio66597.this, AudioService.class);
            playIntent.putExtra("com.brirotec.touba.extra.PLAYER_TYPE", 0);
            bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound)
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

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
            IntentFilter filter = new IntentFilter("com.brirotec.touba.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.brirotec.touba.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.brirotec.touba.Audio66597.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.brirotec.touba.Audio66597.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.brirotec.touba.Audio66597.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.brirotec.touba.Audio66597.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.brirotec.touba.Audio66597.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        // The service may not be bound yet, so this first pass can show the no-track state until
        // the connection callback updates the controls.
        updateControls();
    }

    @Override
    public void onStop() {
        super.onStop();

        //  Save the playlist if necessary
        if (playlistExpandable && !Audio66597_PlaylistManager.isSaving(this))
            savePlaylist();

        // Cancel any running cache sync
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // The flags are cleared together so the next onStart binds again.
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindPending = false;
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
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The cached views are cleared so that lookups after a restart find the current views.
        trackTitleView = null;

        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // The settings screen returns no usable result code, so write access is checked again
        // directly and the stored request is resumed only when both fields are set.
        if (requestCode == 50) {
            if (!canWriteSettings()) {
                // Cannot set ringtone
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            } else {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setAsSoundWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }
}
