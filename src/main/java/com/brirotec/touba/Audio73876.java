/*
 * Drives a playlist screen: a RecyclerView of tracks with play, pause, previous, next, seek,
 * shuffle and repeat controls. A bound AudioService does the playing and a bound AudioCacheService
 * tracks downloads. The playlist is either built at once from string-array resources or requested
 * from the Audio73876_PlaylistManager service, which answers through local broadcasts that
 * PlaylistManagerReceiver turns into a new adapter and a hand-over to the player. Player
 * broadcasts and a one-second polling runnable keep the title, times, seek bar and play/pause
 * buttons in step, while CacheSyncTask reconciles each row's cache state in the background
 * whenever the cache service connects or the list is set up again. A per-row context menu offers
 * track info in managed dialogs, cache and playback actions, sharing, and setting a track as
 * ringtone, notification or alarm sound through a chain of permission steps.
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
 * Acts as its own listener for the control buttons and for the adapter's row-click and
 * context-menu callbacks. The playlist, the service references and the cached views it keeps in
 * fields are shared by the UI thread, the two service connections, the broadcast receivers and the
 * background cache task.
 */
public class Audio73876 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {

    private static boolean firstLaunch = true;
    /**
     * Static, so every instance of this activity shares one gate; shouldShowAds asks it whether
     * ads may be shown, passing the key "none".
     */
    private static AndromoActivity.AdGate adHelper = new AndromoActivity.AdGate();

    /**
     * Background colour last passed to applyColors; a colour of -1 there leaves this value and the
     * control strip's background unchanged.
     */
    private int backgroundColor;
    /**
     * Last text given to setTrackTitle, kept even while the title view cannot be found so it can
     * go into the saved instance state. Several branches compare it with the no_track string to
     * decide whether the title may be overwritten or blanked.
     */
    private String statusText;

    /**
     * Receives the five player actions that onStart registers through the local broadcast manager,
     * and stops receiving once onStop unregisters it, so the controls it touches are the ones of a
     * started activity.
     */
    public class AudioServiceReceiver extends BroadcastReceiver  {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // Broadcasts are dropped whenever the service holds a different playlist from this
            // screen's, or either one is missing, so errors and text changes from another list
            // never reach this title.
            if (isCurrentPlaylistPlaying() == false) {
                return;
            }

            if ("com.brirotec.touba.broadcast.STATE_CHANGED".equals(action)) {

                String state = intent.getStringExtra("com.brirotec.touba.extra.STATE");
                intent.getIntExtra("com.brirotec.touba.extra.PLAYER_TYPE", 0);

                // valueOf throws when the STATE extra is absent or is not the name of a
                // PlaybackState constant, so each STATE_CHANGED broadcast must carry a valid state
                // name.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing: {

                        // A track is about to start, so the now-playing text is shown at once, the
                        // blink is stopped, and the seek bar and elapsed time are reset before the
                        // new duration is known.
                        if (audioService != null) {
                            Audio73876.this.setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }
                    case Playing: {
                        updateControls();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    }
                    // While paused the elapsed time blinks through titleBlinker; the Preparing,
                    // Playing and Stopped branches stop the blink again and force the time
                    // visible.
                    case Paused: {
                        Audio73876.this.updatePlayPauseButtons(false);
                        if (titleBlinker != null) titleBlinker.start();
                        break;
                    }
                    case Stopped: {

                        // onStop clears the cached seekBar, so it is looked up again here before
                        // its progress is reset.
                        if (Audio73876.this.seekBar == null) {
                            Audio73876.this.seekBar = (SeekBar)Audio73876.this.findViewById(R.id.seekbar);
                        }
                        if (Audio73876.this.seekBar != null) {
                            Audio73876.this.seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        Audio73876.this.updatePlayPauseButtons(false);

                        stopTitleBlink();

                        // The title is blanked only when it currently shows something other than
                        // the no_track text, so a "no track" message written by updateControls
                        // survives the stop; a null statusText is also left alone.
                        if (statusText != null && statusText.equals(Audio73876.this.getString(R.string.no_track)) == false) {
                            Audio73876.this.setTrackTitle("");
                        }

                        break;
                    }
                    default: {
                        break;
                    }
                }

                // Every state change redraws all rows so the row of the current track is rebound
                // with the new state. recyclerView is dereferenced without a check; onCreate sets
                // it before onStart registers this receiver.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
            else if ("com.brirotec.touba.broadcast.POSITION_CHANGED".equals(action)) {

                if (Audio73876.this.seekBar != null) {

                    // The position is on the same scale as the seek bar maximum, which
                    // updateControls sets from getDuration; a missing extra moves the bar and the
                    // elapsed time back to 0.
                    int position = intent.getIntExtra("com.brirotec.touba.extra.SEEK_POSITION", 0);
                    Audio73876.this.seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            }
            else if ("com.brirotec.touba.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                String text = intent.getStringExtra("com.brirotec.touba.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes the no_track string. Otherwise, when the
                // service is stopped and the title does not already say no_track, the title is
                // blanked instead, matching the Stopped branch; for example a stopped player that
                // re-announces a track name leaves the title empty rather than showing that name.
                if (text == null || text.length() == 0) {
                    text = Audio73876.this.getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && statusText.equals(Audio73876.this.getString(R.string.no_track)) == false) {
                    text = "";
                }

                Audio73876.this.setTrackTitle(text);
            }
            else if ("com.brirotec.touba.broadcast.TRACK_CHANGED".equals(action)) {

            }
            else if ("com.brirotec.touba.broadcast.ERROR".equals(action)) {

                // A null message leaves the current title in place; any other message replaces it
                // until the next text or state change.
                String msg = intent.getStringExtra("com.brirotec.touba.extra.ERROR_MESSAGE");
                if (msg != null) {
                    Audio73876.this.setTrackTitle(msg);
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
     * Turns the result of SetRingtoneService into a toast. The type defaults to 1 (ringtone) when
     * the extra is missing, and getSoundTypeName throws for any type other than 1, 2 or 4.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            int type = intent.getIntExtra("com.brirotec.touba.SetRingtoneService.RINGTONE_TYPE", 1);
            if ("com.brirotec.touba.SetRingtoneService.RINGTONE_SET".equals(action)) {

                showToast(getString(R.string.sound_set, getSoundTypeName(type)));
            }
            else if ("com.brirotec.touba.SetRingtoneService.ERROR".equals(action)) {

                showToast(getString(R.string.unable_to_set_sound, getSoundTypeName(type)));
            }
        }
    }

    /**
     * Handles the results of the LOAD, EXPAND and SAVE requests sent to
     * Audio73876_PlaylistManager; the playlist itself is taken from the manager's static holder,
     * not from the broadcast.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.brirotec.touba.Audio73876.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Worked out before the playlist field is replaced: true when the service has no
                // playlist or holds the one this screen was showing, in which case the loaded list
                // is handed to the player further down.
                boolean isCurrent = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    isCurrent = servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist);
                }

                // The repeat and shuffle modes come from the stored preferences first, so the
                // user's current modes override whatever modes the loaded file carried.
                Playlist.RepeatMode oldRepeatMode = Audio73876.this.getRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = Audio73876.this.getShuffleMode();

                Playlist loadedPlaylist = Audio73876_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {

                    playlist = loadedPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;

                    // Keeps the player's current track selected in the new list where possible and
                    // gives the list to the service.
                    mergeLoaded(playlist);

                    setupAdapter();
                    updateModeIndicators();
                    // The loaded list, now carrying the current modes, is written back through the
                    // manager.
                    savePlaylist();

                    if (isCurrent) {

                        // isCurrent can only be true when audioService was non-null above, so this
                        // call does not meet a null service.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;

                    }

                    updateControls();

                    // A paused track on this list resumes the blinking time that updateControls
                    // may have stopped while resetting the controls.
                    if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (titleBlinker != null) titleBlinker.start();
                    }
                }
            }
            else if ("com.brirotec.touba.Audio73876.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // No usable saved copy exists, so the list is rebuilt from the resource arrays;
                // the answer comes back as PLAYLIST_EXPANDED or as ERROR with ERROR_EXPANDING.
                expandPlaylist();
            }
            else if ("com.brirotec.touba.Audio73876.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Same hand-over as PLAYLIST_LOADED, but without savePlaylist, because
                // expandPlaylist already asks the manager to save after expanding. The refresh
                // spinner stops whether or not a playlist was produced.
                boolean isCurrent = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    isCurrent = servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist);
                }

                Playlist.RepeatMode oldRepeatMode = Audio73876.this.getRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = Audio73876.this.getShuffleMode();

                Playlist loadedPlaylist = Audio73876_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {

                    playlist = loadedPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;

                    mergeLoaded(playlist);

                    setupAdapter();
                    updateModeIndicators();

                    if (isCurrent) {

                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                stopRefreshSpinner();
            }
            else if ("com.brirotec.touba.Audio73876.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            }
            else if ("com.brirotec.touba.Audio73876.PlaylistManager.broadcast.ERROR".equals(action)) {

                // The STATUS extra names a PlaylistStatus constant, and valueOf throws for any
                // other name. Only ERROR_EXPANDING has an effect: it ends the refresh spinner that
                // expandPlaylist started.
                String status = intent.getStringExtra("com.brirotec.touba.PlaylistManager.extra.STATUS");
                if (status != null) {

                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                        {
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

        /**
         * Fits a freshly loaded list to the player. When the service holds a playlist that differs
         * from this screen's, the new list takes over only if it is the same playlist. Its current
         * index is then set to the player's track: first the service list's own index if that
         * still points at the item being played, otherwise the item's position in the new list,
         * then a search by URI. For example, if the playing track moved from index 4 to 6, indexOf
         * finds 6 and the new list starts there. The service's playback state is copied before the
         * list is handed over.
         */
        private void mergeLoaded(Playlist newPlaylist) {

            if (audioService != null && newPlaylist != null) {

                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null) {

                    Playlist.sync();

                    if (servicePlaylist.matches(playlist) == false) {

                        if (servicePlaylist.isSamePlaylist(newPlaylist) == false) {
                            // A different playlist is playing, so the service keeps it, its start
                            // position is untouched and nothing is handed over.
                            return;
                        }

                        int index = servicePlaylist.getCurrentIndex();
                        if (index == -1 || AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()) == false) {

                            AudioItem track = audioService.getCurrentItem();
                            if (track != null) {

                                index = newPlaylist.indexOf(track);
                                if (index == -1) {
                                    index = newPlaylist.indexOfUri(track.uri);
                                }
                            }
                            else {
                                index = -1;
                            }
                        }

                        // An index of -1 from either search fails this check, leaving the new
                        // list's own current index in place.
                        if (newPlaylist.isValidIndex(index)) {
                            newPlaylist.setCurrentIndex(index);
                        }
                    }

                    newPlaylist.playbackState = audioService.getState();
                }

                // Reached also when the service has no playlist at all, which simply gives it the
                // new one.
                audioService.setPlaylist(newPlaylist);
                audioService.startPosition = 0;
            }
        }
    }

    /**
     * The three receivers double as registration flags: onStart creates and registers each one
     * only while its field is null, and onStop unregisters it and clears the field.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * The running cache pass, if any; syncCache cancels it before starting another and onStop
     * cancels and clears it.
     */
    private CacheSyncTask cacheTask;

    /**
     * Content view of the track-info dialog, inflated each time onCreateDialog builds that dialog
     * and read again by onPrepareDialog and onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * Scroll offset and texts shown in the track-info dialog; onSaveInstanceState stores them and
     * onCreate restores them so the dialog can be refilled after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched while the progress dialog is up; non-null means a fetch
     * is pending. It is saved as a parcelable, and its presence after recreation also changes the
     * max age onCreate passes to loadPlaylist.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running info task, cancelled when the progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask infoTask;
    /**
     * URI of the last stream whose metadata fetch failed; volatile because the failure callback
     * may run off the main thread while onPrepareDialog reads it on the main thread.
     */
    volatile String lastBadHtml;
    /**
     * Whether the resource arrays need expansion by the playlist manager; it decides whether
     * onStop saves the list and whether onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    private boolean retainingConfig;
    /**
     * Set in onCreate and used without null checks by several handlers and receivers.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item once the options menu exists; null before that and when the refresh entry
     * has been removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made before the menu existed, so onCreateOptionsMenu can start the
     * spinner later; it is also saved in the instance state.
     */
    private boolean progressWhenReady;
    /**
     * Whether the options menu keeps its refresh entry; set when the playlist is expandable.
     */
    private boolean needsRefresh;
    /**
     * True while the track-info dialog is, or should be, on screen; both of its dismiss paths
     * clear it.
     */
    boolean showingTrackInfo;

    /**
     * Passed to StationNames.getName to build the share text when no track text is available.
     */
    int selectedIndex = -1;

    /**
     * The sound type (1 ringtone, 2 notification, 3 alarm) and track index waiting on a permission
     * step, kept across the rationale dialog, the system prompt and the write-settings screen; -1
     * means nothing is pending.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;

    /**
     * The playlist this screen shows; onServiceConnected may swap it for the service's own
     * instance of the same playlist so both share one current index and state.
     */
    private Playlist playlist;
    private PlaybackTimer cacheSession;

    private PlayerType playerType = PlayerType.STREAM;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * One Toast is reused, so each new message replaces the text of the same toast.
     */
    private Toast toast = null;

    /**
     * Colours for the controls. applyThemeColors, called from onCreate, replaces these initial
     * values once a theme colour is found, and the mode indicators use secondaryColor for inactive
     * modes.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;

    /**
     * bindPending stops onStart from binding a second time while a bind is in flight; onStop
     * clears both flags when it unbinds.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;

    /**
     * Switches for the sound and share context-menu entries; each handler checks its switch again
     * before acting.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareAsAction = true;

    /**
     * Toggled by each titleBlinker tick; the value decides whether the next tick shows or hides
     * the elapsed time.
     */
    private boolean titleBlinkVisible = false;

    /**
     * Created while the activity is constructed on the main thread, so work posted here from
     * worker callbacks runs on the UI thread.
     */
    private final Handler mainHandler = new Handler();

    private int rotation = -1;

    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 for none. It is consumed
     * once, by whichever of onServiceConnected and setupAdapter first finds both a playlist and a
     * service.
     */
    private int autoPlayTrack = -1;

    private AudioService audioService;
    private AudioCacheService audioCacheService;

    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            // The service object comes from the binder's reference and may be null, which each
            // later step in this callback tolerates.
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceRef.get();
            serviceBound = true;

            // Refreshing before the playlists are reconciled shows the service's state straight
            // away; the mode indicators are updated at the end after the reconciliation.
            updateControls();

            if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {

                if (titleBlinker != null) titleBlinker.start();
            }

            // If the service holds a non-empty list that is the same playlist, this screen adopts
            // the service's instance and points the adapter at it. If the service holds nothing or
            // an empty list, it is given this screen's list. A different non-empty list is left
            // playing untouched.
            if (playlist != null && audioService != null) {

                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {

                    if (playlist.isSamePlaylist(servicePlaylist)) {

                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) adapter.setPlaylist(servicePlaylist);
                    }
                }
                else {

                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }

                // The pending autoplay runs only now that both the playlist and the service exist;
                // serviceBound is already true, so playTrack does not bind again.
                if (autoPlayTrack >= 0) {

                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {

                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

            // audioService keeps its old reference; only the flag changes, which makes the next
            // playTrack bind again.
            serviceBound = false;
        }
    };

    private boolean cacheBound;

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            // The cache file is selected and prefetched before syncCache, whose background pass
            // reads audioCacheService and does nothing while it is null.
            ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService)binder.serviceRef.get();
            cacheBound = true;

            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.prefetch("Audio73876_cache.dat");
            syncCache();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

            // Clearing the flag lets the next onStart bind the cache service again.
            cacheBound = false;
            cacheSession = null;
        }
    };

    /**
     * Removing the action view brings back the refresh icon; the pending flag is cleared too, so a
     * later menu creation does not restart the spinner.
     */
    private void stopRefreshSpinner() {

        if (refreshMenuItem != null) {

            MenuItemCompat.setActionView(refreshMenuItem, null);
        }

        progressWhenReady = false;
    }

    /**
     * Before onCreateOptionsMenu has stored the refresh item the request is only remembered in
     * progressWhenReady; onCreateOptionsMenu calls this again when that flag is set.
     */
    private void startRefreshSpinner() {

        if (refreshMenuItem != null) {

            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            progressWhenReady = false;
        }
        else {

            progressWhenReady = true;
        }
    }

    // toggles the visibility of the current time while playback is paused
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {

        @Override
        public void run() {

            // Does nothing until setCurrentTime has looked up currentTimeView. With
            // titleBlinkVisible starting false, the first tick hides the time, the second shows
            // it, and so on.
            if (currentTimeView != null) {

                if (titleBlinkVisible) {

                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {

                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    /**
     * Reconciles each playlist row's cache entry with the files on disk and, when the player is
     * bound, with what it is playing. doInBackground runs on a worker thread reading the
     * activity's fields directly and returns whether any entry changed, so onPostExecute can
     * redraw the list. The activity field must be set before execute, as syncCache does.
     */
    private class CacheSyncTask extends AsyncTask<Object, Object, Object> {

        Audio73876 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean changed = false;

            if (activity.playlist != null && activity.audioCacheService != null) {

                // With caching off, each entry marked downloaded is cleared and each entry left in
                // the DOWNLOADED state is reset to NONE, because the file check only runs when
                // autocache is true.
                boolean autocache = CacheSettings.isCacheEnabled();
                boolean autodownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {

                    // When the service plays another list, AudioItem.empty() is compared instead,
                    // and the status updates further down also require currentList, so no row of
                    // this list is marked as playing.
                    boolean currentList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem current = currentList ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();

                    for (int i = 0; i < count; i++) {

                        // cancel(true) from syncCache or onStop is noticed here, between items; an
                        // item already being checked is finished first.
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {

                            String uri = item.uri;
                            boolean currentDownload = item.isSameAs(current);

                            // Rows without a cache record skip the file checks and the download
                            // start, but still take the player's state below.
                            if (activity.audioCacheService.hasCacheEntry(uri)) {

                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A downloaded flag survives only if caching is on and the entry's
                                // file name is non-empty and exists at the path the cache service
                                // gives; for example a downloaded entry with an empty fileName is
                                // cleared.
                                if (cacheItem.downloaded) {

                                    boolean cached = autocache;

                                    if (cached) {

                                        cached = false;
                                        if (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {

                                            String path = activity.audioCacheService.getFilePath(cacheItem.fileName);
                                            File file = new File(path);
                                            if (file.exists()) {
                                                cached = true;
                                            }
                                        }
                                    }

                                    if (cached == false) {

                                        activity.audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                }
                                else {

                                    // An entry left in the DOWNLOADED state without the flag is
                                    // repaired: marked downloaded if its file exists, otherwise
                                    // reset to NONE.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {

                                        boolean cached = autocache;

                                        if (cached) {

                                            cached = false;
                                            if (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {

                                                String path = activity.audioCacheService.getFilePath(cacheItem.fileName);
                                                File file = new File(path);
                                                if (file.exists()) {
                                                    cached = true;
                                                }
                                            }
                                        }

                                        if (cached) {
                                            activity.audioCacheService.setDownloaded(uri, true);
                                        }
                                        else {
                                            activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // A queued entry is started only when auto-download is on and the
                                // item is downloadable and not a live stream.
                                if (autodownload && cacheState == CacheItem.CacheState.QUEUED) {

                                    boolean download = item.isDownloadable();

                                    if (download) {
                                        download = !item.type.isLiveStream();
                                    }

                                    if (download) {

                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                }
                                else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {

                                    // The row is not the player's current item on this list, so
                                    // its leftover PLAYING or STREAMING mark becomes STOPPED.
                                    if (currentList == false || currentDownload == false) {

                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The player's current item takes STREAMING or PLAYING while playing
                            // and PAUSED while paused; in any other player state its status is
                            // left alone.
                            if (currentList && currentDownload) {

                                if (activity.audioService.isPlaying()) {

                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                }
                                else if (activity.audioService.isPaused()) {

                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {

                    // Without a player only the file checks run; no playing states are changed.
                    int count = activity.playlist.size();

                    for (int i = 0; i < count; i++) {

                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {

                            String uri = item.uri;

                            if (activity.audioCacheService.hasCacheEntry(uri)) {

                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {

                                    boolean cached = autocache;

                                    if (cached) {

                                        cached = false;
                                        if (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {

                                            String path = activity.audioCacheService.getFilePath(cacheItem.fileName);
                                            File file = new File(path);
                                            if (file.exists()) {
                                                cached = true;
                                            }
                                        }
                                    }

                                    if (cached == false) {

                                        activity.audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                }
                                else {

                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {

                                        boolean cached = autocache;

                                        if (cached) {

                                            cached = false;
                                            if (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {

                                                String path = activity.audioCacheService.getFilePath(cacheItem.fileName);
                                                File file = new File(path);
                                                if (file.exists()) {
                                                    cached = true;
                                                }
                                            }
                                        }

                                        if (cached) {
                                            activity.audioCacheService.setDownloaded(uri, true);
                                        }
                                        else {
                                            activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {

                AudioCacheService service = activity.audioCacheService;
            }

            return changed;
        }

        @Override
        protected void onPostExecute(Object result) {

            // doInBackground returns a Boolean in each path, so the cast holds.
            Boolean changed = (Boolean)result;

            if (isCancelled() == false) {
                // Only a pass that changed something redraws, and only if the task was not
                // cancelled meanwhile.
                if (changed && activity.recyclerView != null) {

                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {

        }
    }

    /**
     * Polls the player once a second and moves the seek bar and elapsed time. It reschedules
     * itself only while the service reports playing, so a pause ends the loop until updateControls
     * posts it again.
     */
    private Runnable progressRunnable = new Runnable() {

        @Override
        public void run() {

            if (audioService != null) {

                if (seekBar != null) {

                    int position = audioService.getPosition();
                    // A position of -1 shows 0:00 on the elapsed-time label.
                    if (position != -1) {

                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else {

                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * Rebuilds the control strip from the service, looking the seek bar up afresh on each call
     * because onStop clears it. Controls are live only when the service holds this screen's
     * playlist: then, with a track loaded, the maximum comes from getDuration, the position, times
     * and title follow, and the polling runnable starts if playing. Otherwise the bar is disabled,
     * both times reset to 0:00, the title set to no_track and the list redrawn.
     */
    private void updateControls() {

        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {

            if (audioService != null && isCurrentPlaylistPlaying()) {

                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {

                    int max = audioService.getDuration();
                    seekBar.setMax(max);

                    // The title is replaced only when no title view is cached, no text is known,
                    // or it shows no_track. playTrack and onStop clear trackTitleView, which
                    // forces this refresh; otherwise a blank or error text written by the receiver
                    // stays.
                    if (trackTitleView == null || statusText == null || statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitle(audioService.getNowPlayingText());
                    }

                    String time;
                    int position = audioService.getPosition();
                    if (position != -1) {

                        seekBar.setProgress(position);
                        time = TimeFormatter.format(position);
                    }
                    else {

                        seekBar.setProgress(0);
                        time = "0:00";
                    }
                    setCurrentTime(time);

                    int totalTime = audioService.getDuration();
                    // An unknown duration of -1 shows 0:00 as the total time.
                    if (totalTime != -1) {

                        time = TimeFormatter.format(totalTime);
                    }
                    else {
                        time = "0:00";
                    }
                    this.setTotalTime(time);

                    if (audioService.isPlaying()) {
                        // Each call that finds the player playing posts another polling tick.
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
                else {

                    seekBar.setProgress(0);
                }

                // A fresh listener is set on each call. Only user drags act: they seek the player
                // only when it holds this list, while the elapsed-time label follows the drag
                // either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar sb, int progress, boolean fromUser) {

                        if (fromUser && audioService != null) {

                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar sb) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar sb) {

                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {

                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();

                // recyclerView is assumed set, as onCreate does before any caller can run.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Asks the playlist manager to write the list to its JSON file. The list travels through the
     * manager's static holder and only the file name goes in the intent, so the holder is set
     * before the service is started.
     */
    private void savePlaylist() {

        Intent intent = new Intent("com.brirotec.touba.Audio73876.PlaylistManager.action.SAVE", null, this, Audio73876_PlaylistManager.class);
        intent.putExtra("com.brirotec.touba.PlaylistManager.extra.FILENAME", "Audio73876_playlist.json");

        Audio73876_PlaylistManager.setCurrentPlaylist(playlist);
    
        this.startService(intent);
    }

    /**
     * Forces the time visible so stopping during the hidden phase does not leave it hidden;
     * nothing happens until currentTimeView has been looked up.
     */
    private void stopTitleBlink() {

        if (titleBlinker != null && currentTimeView != null) {

            titleBlinker.stop();

            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updateModeIndicators() {

        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Builds the share text: the title, then album, artist and year in brackets where present,
     * then the URI for remote items. For example title "Song", album "A", no artist and year
     * "1999" gives "Song (A, 1999)". Without a title the URI alone is used, and with no item the
     * inner text is empty; the result is formatted through listening_to in every case.
     */
    private String buildNowPlayingText(AudioItem item) {

        String nowPlayingText = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                nowPlayingText = item.title;

                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasAlbum || hasArtist || hasYear) {
                    nowPlayingText += " (";
                    if (hasAlbum) {
                        nowPlayingText += album;
                        if (hasArtist) {
                            nowPlayingText += ", " + artist;
                            if (hasYear) {
                                nowPlayingText += ", " + year;
                            }
                        }
                        else if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    }
                    else if (hasArtist) {
                        nowPlayingText += artist;
                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        nowPlayingText += year;
                    }
                    nowPlayingText += ")";
                }
                if (item.isRemote()) {

                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += item.uri;
                }
            }
            else {
                if (item.uri != null && item.uri.length() > 0) {
                    nowPlayingText = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Asks the playlist manager to load the saved list, passing the file name and the maximum age
     * in milliseconds; the result arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
     * handled by PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillisec) {

        Intent intent = new Intent("com.brirotec.touba.Audio73876.PlaylistManager.action.LOAD", null, this, Audio73876_PlaylistManager.class);
        intent.putExtra("com.brirotec.touba.PlaylistManager.extra.FILENAME", "Audio73876_playlist.json");
        intent.putExtra("com.brirotec.touba.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisec);

        this.startService(intent);
    }

    /**
     * Posted when an asset's file descriptor cannot be opened: the progress dialog closes and the
     * info dialog opens with only the item's own title and description.
     */
    private class InfoErrorRunnable implements Runnable {

        AudioItem item;

        InfoErrorRunnable(AudioItem item) {

            this.item = item;
        }

        @Override
        public void run() {

            removeDialog(3);
            fillTrackInfo(item, null);
            trackInfoScrollY = 0;
            showingTrackInfo = true;
            showDialog(2);
        }
    }
    
    /**
     * Posted when the progress dialog is prepared without a pending item, so it simply closes
     * again.
     */
    private class NoInfoRunnable implements Runnable {

        @Override
        public void run() {

            removeDialog(3);
        }
    }

    /**
     * onTrackInfo may arrive off the main thread. Only the task bookkeeping is cleared here,
     * and every field that the dialog reads is written inside the posted runnable.
     */
    private class InfoListener implements TrackInfoTask.Listener {

        AudioItem item;

        InfoListener(AudioItem item) {

            this.item = item;
        }

        @Override
        public void onTrackInfo(final String title, final String album, final String artist, final String year) {

            infoTask = null;
            pendingTrackInfoItem = null;

            if (mainHandler != null) {

                mainHandler.post(new Runnable() {

                    @Override
                    public void run() {

                        removeDialog(3);

                        // An empty fetched title falls back to the item's title; the
                        // stream-metadata section is emptied because this path only has the file's
                        // tags.
                        trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                        trackInfoAlbum = album;
                        trackInfoArtist = artist;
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

    private class MetadataListener implements MetadataFetchTask.Listener {

        AudioItem item;

        MetadataListener(AudioItem item) {

            this.item = item;
        }

        @Override
        public void onShoutcastInfo(ShoutcastInfo info) {

            // Hands the result to showTrackInfo, which clears the task bookkeeping and posts the
            // dialog change to the main thread.
            showTrackInfo(item, info);
        }

        /**
         * The failing stream's URI is recorded, so onPrepareDialog skips a new fetch for the same
         * stream and shows empty metadata directly; the empty info follows in onShoutcastInfo.
         */
        @Override
        public void onError(String url, int errorCode) {

            lastBadHtml = item.uri;
        }
    }

    /**
     * Clears the task bookkeeping on the calling thread, then on the main thread closes the
     * progress dialog before filling the fields and opening the info dialog, so this path never
     * leaves both dialogs open.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {

        infoTask = null;
        pendingTrackInfoItem = null;

        if (mainHandler != null) {

            mainHandler.post(new Runnable() {

                @Override
                public void run() {

                    removeDialog(3);

                    fillTrackInfo(item, info);
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Fills the info fields for a stream. With metadata, the song title follows the item title
     * after two line breaks, so "Radio" and "Tune" give "Radio", a blank line, then "Tune", and a
     * block lists online or offline status (status 0 is offline), listeners, peak, maximum and
     * bitrate. Info that is null or is the very object ShoutcastInfo.empty() returns leaves only
     * the item title. Artist, album and year are emptied so the dialog hides those sections.
     */
    private void fillTrackInfo(AudioItem item, ShoutcastInfo info) {

        String shoutcast = "";
        if (info != null && info != ShoutcastInfo.empty()) {

            String eol = System.getProperty("line.separator");

            if (info.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + eol + eol + info.getSongTitle();
            }
            else {
                trackInfoTitle = item.title;
            }

            shoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.
                    metadata_status_offline) + eol + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) +
                    eol + getString(R.string.metadata_peak_listeners, info.peakListeners) + eol + getString(R.string.metadata_max_listeners, info.maxListeners) +
                    eol + getString(R.string.metadata_bitrate, info.bitrate);
        }
        else {
            trackInfoTitle = item.title;
        }

        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Applies the mode to this screen's list and to the service's list and stores it as
     * PLAYLIST_MODE. When shuffling, the service's list is shuffled only if its order differs from
     * this screen's freshly shuffled list, so a list already in that order is not shuffled again.
     * A null or empty statusText shows no toast, as from the options menu.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String statusText) {

        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {

            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    boolean sameOrder = servicePlaylist.hasSameOrder(playlist);
                    if (sameOrder == false) {
                        servicePlaylist.shuffle();
                    }
                }
                else {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {

                // commit writes synchronously, so the stored mode is what getShuffleMode reads
                // from now on.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (statusText != null && statusText.length() > 0) {
            showToast(statusText);
        }
    }

    /**
     * Shuffle on takes primaryColor and sequential takes secondaryColor; any other mode falls to
     * the default branch, which resets the icon with secondaryColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {

        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {

            int color = secondaryColor;

            switch (mode) {

                case SEQUENTIAL: {
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    break;
                }
                case SHUFFLE: {
                    color = primaryColor;
                    break;
                }
                default: {
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF shows the plain repeat icon in secondaryColor, ONE_TRACK the repeat-one icon and
     * ALL_TRACKS the plain icon, both in primaryColor; the setColorFilter after the switch decides
     * the final tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {

        ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
        if (view != null) {

            int color = secondaryColor;

            switch (repeatMode) {

                case OFF: {
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    break;
                }
                case ONE_TRACK: {
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                }
                case ALL_TRACKS: {
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;
                }
                default: {
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service gets the mode directly, so it takes effect for the playing list even when this
     * screen's list is a different object; the mode is stored as REPEAT_MODE, which getRepeatMode
     * reads first.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String statusText) {

        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {

                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (statusText != null && statusText.length() > 0) {
            showToast(statusText);
        }
    }

    /**
     * Both buttons call okListener, which therefore switches on the button id; cancelListener
     * covers dismissal by back or an outside touch.
     */
    private void showConfirmDialog(String confirmQuestion, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {

        new AlertDialog.Builder(this).setMessage(confirmQuestion).setPositiveButton(android.R.string.ok, okListener).
                setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The pause button shows only when playing is requested and the service holds this list; once
     * both buttons are found, exactly one of the two is visible.
     */
    private void updatePlayPauseButtons(boolean playing) {

        playing = playing && isCurrentPlaylistPlaying();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True when the URI is non-null and is not the last one that failed, which lets a new stream
     * be fetched; a null URI counts as already failed.
     */
    private boolean isNewBadHtml(String url) {

        return url != null && url.equals(lastBadHtml) == false;
    }

    /**
     * Second step of setting a sound, needing external storage write permission. The sound type
     * doubles as the permission request code, so onRequestPermissionsResult can tell 1, 2 and 3
     * apart. With the permission already granted it acts at once, mapping type 3 to setAsSound's
     * alarm type 4; for example the alarm entry calls this with 3 and ends in setAsSound(index,
     * 4).
     */
    private void requestSoundPermission(int soundType, int index) {

        pendingPermissionType = soundType;
        pendingPermissionTrack = index;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // The rationale path asks again with pendingPermissionType, which holds the same sound
            // type; a negative answer or a cancel drops the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // explain why the permission is needed before asking for it
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        switch (which) {

                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Audio73876.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {

                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                            }
                            default: {
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {

                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                });
            } else {

                // Without a rationale the system prompt is shown directly; the answer arrives in
                // onRequestPermissionsResult with soundType as request code.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, soundType);
            }
        }
        else {

            switch (soundType) {

                case 1: {

                    setAsSound(index, 1);
                    break;
                }
                case 2: {

                    setAsSound(index, 2);
                    break;
                }
                case 3: {

                    setAsSound(index, 4);
                    break;
                }
                default: {
                    break;
                }
            }

            // Cleared here because no later callback runs on this path to clear them.
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * Null or empty messages are ignored.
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
     * First step on devices where this app cannot yet write system settings. After confirmation
     * the system's write-settings screen for this package opens with request code 50, and
     * onActivityResult continues with requestSoundPermission if the right was granted; declining
     * or cancelling clears the pending request.
     */
    private void requestWriteSettingsPermission(int soundType, int index) {

        pendingPermissionType = soundType;
        pendingPermissionTrack = index;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                switch (which) {

                    case DialogInterface.BUTTON_NEGATIVE: {

                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                        break;
                    }
                    case DialogInterface.BUTTON_POSITIVE: {

                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.brirotec.touba"));
                        Audio73876.this.startActivityForResult(intent, 50);
                        break;
                    }
                    default: {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {

                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        });
    }

    private void setTotalTime(String time) {

        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Works out the two control colours. With -1 the toolbar theme's text colour becomes
     * primaryColor when the theme attribute exists; otherwise primaryColor keeps its value.
     * secondaryColor derives from primaryColor through the toolbar theme, or equals it without
     * one. Both mode indicators are tinted with secondaryColor here, and updateModeIndicators
     * later gives active modes primaryColor.
     */
    private void applyThemeColors(int color) {

        if (color == -1) {
            int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
                primaryColor = color;
            }
        }
        else {
            primaryColor = color;
        }

        secondaryColor = primaryColor;
        int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeId), primaryColor);
        }

        ImageView play = (ImageView)findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView)findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(primaryColor);
        }
        TextView currentTime = (TextView)findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(primaryColor);
        }
        ImageView prev = (ImageView)findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView)findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView)findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(primaryColor);
        }
    }

    /**
     * Final step of setting a sound; soundType is 1, 2 or 4 here. The checks run in order:
     * external storage mounted, a playlist, a valid index, not a live stream, and for ringtones a
     * telephony-capable device; each failure ends with its own toast. SetRingtoneService receives
     * the item, the playlist folder and the type, and its outcome comes back through
     * SetRingtoneReceiver.
     */
    private void setAsSound(int index, int soundType) {

        if (isExternalStorageMounted()) {

            if (playlist != null) {

                AudioItem item;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                else {
                    item = null;
                }

                if (item != null) {

                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (isPhone() == false && soundType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.brirotec.touba.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.brirotec.touba.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.brirotec.touba.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(intent);
                    return;
                }

                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }

            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
    }

    private void setCurrentTime(String time) {

        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Marks the index current in this screen's list, then, if the adapter has an item there and a
     * service object exists, hands the list to the service and starts it with the play action and
     * the track index. trackTitleView is cleared so updateControls rewrites the title.
     */
    private void playTrack(int index) {

        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        // The adapter's item is checked rather than the list's, so an index the adapter cannot
        // resolve changes only the current index.
        if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {

            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.brirotec.touba.extra.TRACK_INDEX", index);
            startService(intent);

            trackTitleView = null;

            // Reached only when onServiceDisconnected or onStop kept the old service object but
            // cleared the flag; binding with the same intent defers updateControls to
            // onServiceConnected.
            if (serviceBound == false) {

                bindPending = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            updateControls();
        }
    }

    /**
     * statusText is set even when the view cannot be found, so it is still saved and compared by
     * the receivers.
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

    /**
     * Types 1, 2 and 4 map to the ringtone, notification and alarm names; any other value, 3
     * included, throws IllegalArgumentException, so callers convert the alarm menu type 3 to 4
     * first.
     */
    private String getSoundTypeName(int soundType) {

        int resId;
        if (soundType != 4) {
            switch (soundType) {
                case 1:
                    resId = R.string.ringtone;
                    break;
                case 2:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(soundType)));
            }
        }
        else {
            resId = R.string.alarm_sound;
        }

        return getString(resId);
    }

    /**
     * Lower-cases the activity type, giving "audio_event".
     */
    private static String analyticsEventName() {

        return "Audio".toLowerCase() + "_event";

    }

    /**
     * Rebuilds the list from the resource arrays through the playlist manager. The manager's
     * holder is first seeded with an expander-built list carrying this screen's key, id, source
     * and current modes; the resource ids, the file name and the save-after-expanding flag go in
     * the intent. The refresh spinner runs until PLAYLIST_EXPANDED, ERROR_EXPANDING or onStop
     * stops it.
     */
    private void expandPlaylist() {

        Intent intent = new Intent("com.brirotec.touba.Audio73876.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio73876_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio73876/playlist_59";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.playlistId = this.getClass().getName();

        Audio73876_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.brirotec.touba.PlaylistManager.extra.FILES_RES_ID", R.array.Audio73876_track_files);
        intent.putExtra("com.brirotec.touba.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio73876_track_titles);
        intent.putExtra("com.brirotec.touba.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio73876_track_descriptions);
        intent.putExtra("com.brirotec.touba.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio73876_track_types);
        intent.putExtra("com.brirotec.touba.PlaylistManager.extra.FILENAME", "Audio73876_playlist.json");
        intent.putExtra("com.brirotec.touba.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshSpinner();
    }

    /**
     * Restarts the pass that lines the cache entries up with the files and the player.
     */
    private void syncCache() {

        // A running pass is cancelled and a new task created, because an AsyncTask can execute
        // only once.
        if (cacheTask != null) {
            cacheTask.cancel(true);
        }
        cacheTask = new CacheSyncTask();
        cacheTask.activity = this;
        cacheTask.execute();
    }

    /**
     * Shows the current playlist: the adapter is created on the first call and afterwards only
     * given the new list. The saved scroll is restored and the cache pass restarted. A pending
     * autoplay then starts only if the player is stopped, or paused on another list, so a track of
     * this list that is playing or paused is not restarted; the request is consumed either way.
     * For example, AutoPlayTrack 2 with the player paused on this same list plays nothing and
     * resets autoPlayTrack to -1.
     */
    private void setupAdapter() {

        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {

            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio73876));
        }
        else {

            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreScroll();
        syncCache();

        if (playlist != null && audioService != null) {

            if (autoPlayTrack >= 0) {

                boolean newList = playlist.isSamePlaylist(audioService.getPlaylist()) == false;

                if (audioService.isStopped() || (audioService.isPaused() && newList)) {

                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            }
            else if (autoPlayPending) {

                boolean newList = playlist.isSamePlaylist(audioService.getPlaylist()) == false;

                if (audioService.isStopped() || (audioService.isPaused() && newList)) {

                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Modes live in this named preferences file, while the scroll position and playback snapshot
     * use the activity's own getPreferences file.
     */
    private SharedPreferences getPrefs() {

        return getSharedPreferences("com.brirotec.touba.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * loadShuffleMode returns null only if getPrefs does; otherwise the stored name or its
     * SEQUENTIAL default is returned, so the playlist and service modes are consulted only in that
     * case.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        if (shuffleMode == null) {

            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Same order as getShuffleMode, with OFF as the stored default and the final fallback.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        if (repeatMode == null) {

            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * valueOf throws if the stored name is not a RepeatMode constant.
     */
    private Playlist.RepeatMode loadRepeatMode() {

        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {

            String modeStr = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(modeStr);
        }

        return repeatMode;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeStr = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(modeStr);
        }

        return shuffleMode;
    }

    /**
     * Position 0 is used when nothing was saved.
     */
    private void restoreScroll() {
        SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
        if (prefs != null) {

            int pos = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(pos);
            }
        }
    }

    /**
     * Saves the first fully visible row, or 0 when none is fully visible, together with the
     * playlist's playback state and current index, in the activity's own preferences.
     */
    private void saveScroll() {

        if (layoutManager != null) {

            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == -1) {
                pos = 0;
            }

            SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {

                    editor.putInt("listIndex", pos);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Despite the name, true whenever the service holds this screen's playlist, whether it is
     * playing, paused or stopped; false when either side is missing.
     */
    private boolean isCurrentPlaylistPlaying() {

        if (audioService == null || playlist == null)
            return false;

        Playlist servicePlaylist = audioService.getPlaylist();
        boolean currentList = playlist.isSamePlaylist(servicePlaylist);

        return currentList;
    }

    /**
     * Below API 23 writing settings needs no separate grant, so the result is true there.
     */
    private boolean canWriteSettings() {

        boolean canWriteSettings = true;

        if (Build.VERSION.SDK_INT >= 23) {
            canWriteSettings = Settings.System.canWrite(this);
        }

        return canWriteSettings;
    }

    /**
     * A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE rules ringtones out.
     */
    private boolean isPhone() {

        TelephonyManager manager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);

        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * "mounted" is the value of Environment.MEDIA_MOUNTED.
     */
    private static boolean isExternalStorageMounted() {

        if ("mounted".equals(Environment.getExternalStorageState())) {
            return true;
        }

        return false;
    }

    @Override
    protected void onUserLeaveHint() {

    }

    /**
     * A colour of -1 leaves the control background alone; the text colour always goes on to
     * applyThemeColors, where -1 means the theme's colour.
     */
    @Override
    protected final void applyColors(int color, int textColor) {

        if (color != -1) {

            this.backgroundColor = color;

            LinearLayout layout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(backgroundColor);
            }
        }

        applyThemeColors(textColor);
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
        return getString(R.string.Audio73876_activity_title);
    }

    @Override
    protected final boolean shouldShowAds() {
        return adHelper.isAllowed(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Each entry's group id names the action and its item id is the row position, which
     * onContextItemSelected reads back as the track index. Track info is always offered. The cache
     * and playback entries appear only with a bound cache service and a downloadable, non-live
     * item: stop for the player's current row on this list, pause when that row is also playing,
     * rewind for any such item. Sound and share entries follow their switches, and the ringtone
     * entry also needs a phone.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {

        if (playlist != null && playlist.isValidIndex(position)) {

            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                // Cache entries follow the item's copy: play or delete it, cancel it while it
                // downloads, otherwise stream or download it.
                if (audioCacheService != null && item.isDownloadable() && item.type.isLiveStream() == false) {

                    CacheItem cacheItem = audioCacheService.getItem(item.uri);
                    if (cacheItem.downloaded) {
                        menu.add(14, position, 0, R.string.audio_context_menu_play);
                        menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
                    }
                    else if (cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
                        menu.add(15, position, 0, R.string.audio_context_menu_play_stream);
                        menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                    }
                    else {
                        menu.add(15, position, 0, R.string.audio_context_menu_play_stream);
                        menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                        menu.add(12, position, 0, R.string.audio_context_menu_download);
                    }
                    if (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        if (audioService.isPlaying()) {
                            menu.add(16, position, 0, R.string.audio_context_menu_pause);
                        }
                        menu.add(17, position, 0, R.string.audio_context_menu_stop);
                    }
                    menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                }
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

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

    /**
     * Sets up views, restores saved dialog and menu state, reads the autoplay request only on a
     * fresh start, and gets the playlist: built at once from resources when it is not expandable,
     * requested from the manager when it is, or left to the manager's broadcast when a load is
     * already running.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        this.setActivityTitle(R.string.Audio73876_activity_title);

        ViewStub stub = (ViewStub)this.findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated controls keep the id from their own layout.
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = (ImageButton)this.findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)this.findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)this.findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // recyclerView is assumed present in the layout; later handlers use it without checks.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {

            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key must match the one written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            gettingTrackInfo = pendingTrackInfoItem != null;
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
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {

            // Read only on a fresh start, so recreation does not replay the autoplay request.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // When the manager is already loading, its broadcast will deliver the list; otherwise this
        // call starts the work.
        if (Audio73876_PlaylistManager.isLoading(this) == false) {

            playlistExpandable = Playlist.isExpandable(this, R.array.Audio73876_track_types, R.array.Audio73876_track_files);
            if (playlistExpandable) {

                needsRefresh = true;

                // A max age of 0 is passed instead of the usual value while the track-info dialog
                // is showing or being fetched.
                loadPlaylist(showingTrackInfo || gettingTrackInfo ? 0L : 86400000L);
            }
            else {

                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio73876/playlist_59";
                expander = expander.fromResources(this, R.array.Audio73876_track_files, R.array.Audio73876_track_titles, R.array.Audio73876_track_descriptions, R.array.Audio73876_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.playlistId = this.getClass().getName();
                // A non-expandable list needs no service round trip and goes straight to the
                // adapter.
                playlist = expander.build();
                setupAdapter();
            }
        }
        else {

            if (savedInstanceState == null) {

                playlistExpandable = Playlist.isExpandable(this, R.array.Audio73876_track_types, R.array.Audio73876_track_files);
                // After recreation these flags come from the saved state instead.
                needsRefresh = playlistExpandable;
            }

            if (Audio73876_PlaylistManager.isExpanding(this)) {

                startRefreshSpinner();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        applyThemeColors(-1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share entry is forced onto the action bar with its icon, or removed altogether.
        if (shareAsAction) {

            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {

                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {

                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {

            menu.removeItem(R.id.share);
        }

        // Only an expandable playlist keeps the refresh entry; a spinner requested before the menu
        // existed starts now.
        if (needsRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshSpinner();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Checks the submenu entries that match the stored modes each time the menu opens.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu submenu = shuffleItem.getSubMenu();
            if (submenu != null) {

                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                MenuItem item = null;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    item = submenu.findItem(R.id.shuffle_mode_off);
                }
                else {
                    item = submenu.findItem(R.id.shuffle_mode_on);
                }

                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu submenu = repeatItem.getSubMenu();
            if (submenu != null) {

                Playlist.RepeatMode repeatMode = getRepeatMode();

                MenuItem item = null;
                switch (repeatMode) {
                    case ONE_TRACK: {
                        item = submenu.findItem(R.id.repeat_mode_single);
                        break;
                    }
                    case ALL_TRACKS: {
                        item = submenu.findItem(R.id.repeat_mode_all);
                        break;
                    }
                    default: {
                        item = submenu.findItem(R.id.repeat_mode_off);
                        break;
                    }
                }

                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        Playlist.RepeatMode repeatMode;
        Playlist.ShuffleMode shuffleMode;

        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.shuffle_mode_off: {

                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;
            }
            case R.id.shuffle_mode_on: {

                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;
            }
            case R.id.repeat_mode_single: {

                if (playlist != null) {

                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {

                if (playlist != null) {

                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_off: {

                if (playlist != null) {

                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            }
            // Stores the scroll position first, then rebuilds the list from resources.
            case R.id.refresh: {

                saveScroll();
                expandPlaylist();
                analyticsEventName();
                getString(R.string.Audio73876_activity_title);
                handled = true;
                break;
            }
            case R.id.goto_current_track: {

                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.stop: {

                if (audioService != null) {

                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
            case R.id.share: {

                String text = "";
                // Without a loaded track the text comes from this screen's current item. Otherwise
                // it comes from the service's now-playing text, unless that is the no_track
                // string, plus the URI of a remote item. If both yield nothing, a station name is
                // used.
                if (audioService == null || audioService.hasTrack() == false) {

                    if (playlist != null && playlist.getCurrentIndex() != -1) {

                        text = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }
                else {
                    String desc = audioService.getNowPlayingText();
                    if (desc != null && desc.length() > 0) {

                        String noTrackText = getString(R.string.no_track);
                        if (desc.equals(noTrackText) == false) {
                            text = getString(R.string.listening_to, desc);
                        }
                    }

                    AudioItem current = audioService.getCurrentItem();
                    if (current != null && current.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += current.uri;
                    }
                }

                String station;
                if (text.length() == 0) {

                    station = StationNames.getName(this, selectedIndex);
                    text = getString(R.string.listening_to, station);
                }

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(sendIntent);

                handled = true;
                break;
            }
            default: {
                break;
            }
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Managed dialogs: id 3 is the indeterminate progress dialog shown while track info is
     * fetched, id 2 the track-info dialog. Each is created once until removeDialog, while
     * onPrepareDialog runs on every showDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog = null;
        switch(id) {
            case 3: {

                ProgressDialog progressDialog = new ProgressDialog(this);

                dialog = progressDialog;

                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the fetch and clears its bookkeeping, and removing the
                        // dialog makes the next showDialog(3) build and prepare a new one.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingTrackInfoItem = null;

                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            case 2: {

                // The view is kept so onPrepareDialog and onSaveInstanceState can reach its text
                // and scroll views.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {

        super.onPrepareDialog(id, dialog);

        switch (id) {

            case 2: {

                // Each section's heading, line and text show only when its text is non-empty; an
                // empty title shows track_has_no_title.
                if (showingTrackInfo && trackInfoView != null) {

                    TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {

                        String title = trackInfoTitle;
                        if (title == null || title.length() == 0) {

                            title = getString(R.string.track_has_no_title);
                        }
                        textView.setText(title);
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {

                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {

                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = (View) trackInfoView.findViewById(R.id.album_heading);
                    line = (View) trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {

                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {

                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = (View) trackInfoView.findViewById(R.id.year_heading);
                    line = (View) trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0) {

                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {

                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = (View) trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = (View) trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {

                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {

                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = (View) trackInfoView.findViewById(R.id.description_heading);
                    line = (View) trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {

                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {

                                // Scrolling is posted so it happens after the new text has been
                                // laid out; the offset comes from the saved state or is 0 for new
                                // info.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {

                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            case 3: {

                // Preparing the progress dialog is what starts the fetch. Live streams use
                // MetadataFetchTask unless their URI failed last time, in which case empty
                // metadata is shown at once; assets use AssetInfoTask; everything else uses
                // StreamInfoTask.
                AudioItem item = pendingTrackInfoItem;
                if (item != null) {

                    if (item.type.isLiveStream()) {

                        if (isNewBadHtml(item.uri)) {

                            pendingTrackInfoItem = item;
                            MetadataListener listener = new MetadataListener(item);
                            MetadataFetchTask task = new MetadataFetchTask(listener);

                            infoTask = task;
                            task.execute(new String[] { item.uri });
                        }
                        else {

                            this.showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    }
                    else {

                        pendingTrackInfoItem = item;
                        InfoListener listener = new InfoListener(item);

                        if (item.isAsset()) {

                            AssetInfoTask task = new AssetInfoTask(listener);

                            infoTask = task;
                            try {
                                String filename = item.uri;
                                String subdir = this.playlist != null ? this.playlist.folder : null;
                                // The asset path is prefixed with the playlist folder when one is
                                // set; for example folder "music" and URI "a.mp3" open
                                // "music/a.mp3".
                                if (subdir != null && "".equals(subdir) == false) {
                                    filename = subdir + "/" + filename;
                                }

                                AssetFileDescriptor desc = getAssets().openFd(filename);
                                task.execute(new AssetFileDescriptor[] { desc });
                            }
                            catch (IOException e) {

                                // On failure the bookkeeping is cleared and the info dialog still
                                // opens with the item's own fields.
                                e.printStackTrace();
                                infoTask = null;
                                pendingTrackInfoItem = null;

                                if (mainHandler != null) {
                                    mainHandler.post(new InfoErrorRunnable(item));
                                }
                            }
                        }
                        else {

                            StreamInfoTask task = new StreamInfoTask(listener);

                            infoTask = task;
                            task.execute(new String[] { item.uri });
                        }
                    }
                }
                else {
                    // No pending item, so the progress dialog is closed again without fetching.
                    if (mainHandler != null) {
                        mainHandler.post(new NoInfoRunnable());
                    }
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

        // Request codes 1 to 3 are the sound types from requestSoundPermission. A grant continues
        // with setAsSound, turning 3 into alarm type 4, and a denial does nothing further. The
        // pending values are cleared whatever the outcome.
        switch (requestCode) {
            case 1:
            case 2:
            case 3: {

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    if (requestCode == 1) {
                        setAsSound(pendingPermissionTrack, 1);
                    }
                    else if (requestCode == 2) {
                        setAsSound(pendingPermissionTrack, 2);
                    }
                    else {
                        setAsSound(pendingPermissionTrack, 4);
                    }
                }
                break;
            }
            default: {

                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Return from the write-settings screen: with the right granted and both pending values
        // set, the storage permission step follows; otherwise the request is dropped.
        if (requestCode == 50) {

            if (canWriteSettings()) {

                if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {

                    requestSoundPermission(pendingPermissionType, pendingPermissionTrack);
                }
            }
            else {

                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public final void onItemClick(int position) {

        // Negative positions are ignored.
        if (position < 0) return;

        playTrack(position);

        analyticsEventName();
        getString(R.string.Audio73876_activity_title);
    }

    @Override
    public void onClick(View v) {

        if (v != null) {
            switch (v.getId()) {
                case R.id.play: {

                    if (audioService != null) {

                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;

                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        // The service starts at this screen's current index, or 0 when there is no
                        // list.
                        intent.putExtra("com.brirotec.touba.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.brirotec.touba.extra.PLAYER_TYPE", 0);
                        this.startService(intent);

                        analyticsEventName();
                        getString(R.string.Audio73876_activity_title);
                    }
                    break;
                }
                case R.id.pause: {

                    if (audioService != null) {

                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                case R.id.stop: {

                    if (audioService != null) {

                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                case R.id.prev: {

                    // With the player on this list, previous and next go to the service; otherwise
                    // only this list's current index moves and the rows are redrawn, without
                    // starting playback.
                    if (isCurrentPlaylistPlaying()) {

                        Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    else {

                        if (playlist != null) {

                            playlist.previous();

                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                        else {

                            Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                            toast.show();
                        }
                    }
                    break;
                }
                case R.id.next: {

                    if (isCurrentPlaylistPlaying()) {

                        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    else {

                        if (playlist != null) {

                            // Advances with the MANUAL reason, the same path the next button uses
                            // whenever the player is not on this list.
                            playlist.advance(Playlist.AdvanceReason.MANUAL);

                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                        else {

                            Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                            toast.show();
                        }
                    }
                    break;
                }
                case R.id.indicator_shuffle: {

                    Playlist.ShuffleMode shuffleMode = getShuffleMode();

                    // The shuffle button toggles between the two modes, with a toast naming the
                    // new one.
                    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {

                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    }
                    else {

                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                }
                case R.id.indicator_repeat: {

                    Playlist.RepeatMode repeatMode = getRepeatMode();

                    // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a
                    // toast for each.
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
                    break;
                }
                default: {
                    break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        boolean handled = false;

        // The item id carries the row position set in onCreateItemContextMenu, and the group id
        // carries the action.
        int trackIndex = item.getItemId();

        // protect from bogus item ids
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            // Rewind: for the player's current row on this list the player seeks to 0; in both
            // cases the cache service's stored progress for that URI is reset when the service is
            // bound, and the rows redraw.
            case 18: {

                if (audioService != null && playlist != null) {

                    boolean changed = false;

                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {

                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                        }
                        changed = true;
                    }
                    else if (audioCacheService != null) {

                        audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                        changed = true;
                    }

                    if (changed) {

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                handled = true;
                break;
            }
            // Download only: through the bound cache service or, when unbound, by starting it with
            // a DOWNLOAD intent without autoplay; non-downloadable and live items are skipped.
            case 12: {

                if (playlist != null) {
                    AudioItem audioChannel = playlist.getItem(trackIndex);
                    if (audioChannel != null) {

                        if (audioChannel.isDownloadable()) {

                            boolean download = audioChannel.type.isLiveStream() == false;
                            if (download) {

                                Intent intent;

                                if (audioCacheService == null) {

                                    intent = new Intent("com.brirotec.touba.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.brirotec.touba.extra.FROM_URI", audioChannel.uri);
                                    intent.putExtra("com.brirotec.touba.extra.AUTOPLAY", false);

                                    startService(intent);
                                }
                                else {

                                    audioCacheService.downloadFile(audioChannel.uri);
                                }
                            }
                        }
                    }
                }

                handled = true;
                break;
            }
            case 13: {

                if (playlist != null && audioCacheService != null) {
                    AudioItem audioChannel = playlist.getItem(trackIndex);
                    if (audioChannel != null) {

                        audioCacheService.cancelDownload(audioChannel.uri);
                    }
                }

                handled = true;
                break;
            }
            case 19: {

                if (playlist != null) {
                    AudioItem audioChannel = playlist.getItem(trackIndex);
                    if (audioChannel != null) {

                        Intent intent;

                        if (audioCacheService == null) {

                            intent = new Intent("com.brirotec.touba.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.brirotec.touba.extra.FROM_URI", audioChannel.uri);
                            startService(intent);
                        }
                        else {

                            audioCacheService.deleteCachedFile(audioChannel.uri);
                        }
                    }
                }

                handled = true;
                break;
            }
            // Download and play: a PendingIntent for the player's PLAY action, carrying the track
            // index, playlist id, manager prefix, title and a pending reload of the playlist file,
            // is given to the cache service as its autoplay intent. Fresh request codes from
            // IdGenerator keep these PendingIntents distinct from earlier ones, since differing
            // extras alone do not.
            case 11: {

                if (playlist != null) {
                    AudioItem audioChannel = playlist.getItem(trackIndex);
                    if (audioChannel != null) {

                        if (audioChannel.isDownloadable()) {

                            boolean download = audioChannel.type.isLiveStream() == false;
                            if (download) {

                                int id = IdGenerator.next();

                                Playlist playlistCopy = playlist;
                                String name = audioChannel.title;

                                Intent intent = new Intent("com.brirotec.touba.audio.action.PLAY", null, this, AudioService.class);
                                intent.putExtra("com.brirotec.touba.extra.TRACK_INDEX", trackIndex);
                                intent.putExtra("com.brirotec.touba.extra.PLAYER_TYPE", 0);

                                if (playlistCopy != null) {

                                    intent.putExtra("com.brirotec.touba.extra.PLAYLIST_ID", playlistCopy.id);
                                }

                                intent.putExtra("com.brirotec.touba.extra.PLAYLIST_MANAGER_PREFIX", Audio73876_PlaylistManager.getPrefix());

                                if (name != null && name.isEmpty() == false) {
                                    intent.putExtra("com.brirotec.touba.extra.TITLE", name);
                                }

                                Intent playlistLoadIntent = Audio73876_PlaylistManager.createLoadIntent(this, "Audio73876_playlist.json");
                                intent.putExtra("com.brirotec.touba.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), playlistLoadIntent, 0));

                                PendingIntent playIntent = PendingIntent.getService(this, id, intent, 0);
                                if (playIntent != null) {

                                    if (audioCacheService != null) {

                                        audioCacheService.download(audioChannel.uri, false, true, playIntent);
                                    }
                                    else {

                                        intent = new Intent("com.brirotec.touba.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.brirotec.touba.extra.FROM_URI", audioChannel.uri);
                                        intent.putExtra("com.brirotec.touba.extra.AUTOPLAY", true);
                                        intent.putExtra("com.brirotec.touba.extra.AUTOPLAY_INTENT", playIntent);

                                        startService(intent);
                                    }

                                    analyticsEventName();
                                    getString(R.string.Audio73876_activity_title);
                                }
                                else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                }

                handled = true;
                break;
            }
            // Pause and stop act only on the player's current row of this list.
            case 16: {

                boolean isCurrent = false;
                if (isCurrentPlaylistPlaying() && audioService != null) {

                    isCurrent = playlist.isCurrentIndex(trackIndex);
                }

                if (isCurrent) {

                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);

                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                handled = true;
                break;
            }
            case 17: {

                boolean isCurrent = false;
                if (isCurrentPlaylistPlaying() && audioService != null) {

                    isCurrent = playlist.isCurrentIndex(trackIndex);
                }

                if (isCurrent) {

                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);

                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                handled = true;
                break;
            }
            // Play and play-stream both go through playTrack.
            case 14:
            case 15: {

                playTrack(trackIndex);

                analyticsEventName();
                getString(R.string.Audio73876_activity_title);

                handled = true;
                break;
            }
            // Setting a sound first needs the write-settings right, then storage permission; each
            // step resumes the next through the pending fields.
            case 1: {

                if (ringtoneEnabled) {

                    if (canWriteSettings()) {

                        requestSoundPermission(1, trackIndex);
                    } else {

                        requestWriteSettingsPermission(1, trackIndex);
                    }
                }
                handled = true;
                break;
            }
            case 2: {

                if (notificationEnabled) {

                    if (canWriteSettings()) {

                        requestSoundPermission(2, trackIndex);
                    } else {

                        requestWriteSettingsPermission(2, trackIndex);
                    }
                }
                handled = true;
                break;
            }
            case 3: {

                if (alarmEnabled) {

                    if (canWriteSettings()) {

                        requestSoundPermission(3, trackIndex);
                    } else {

                        requestWriteSettingsPermission(3, trackIndex);
                    }
                }
                handled = true;
                break;
            }
            // A missing playlist or item shows an error toast and no chooser.
            case 4: {

                if (shareEnabled) {

                    Intent intent = null;

                    if (playlist != null) {

                        AudioItem audioChannel = playlist.getItem(trackIndex);
                        if (audioChannel != null) {

                            String shareText = buildNowPlayingText(audioChannel);
                            if (shareText.length() == 0) {

                                String station = StationNames.getName(this, this.selectedIndex);
                                shareText = getString(R.string.listening_to, station);
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");

                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        }
                        else {

                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {

                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                handled = true;
                break;
            }
            // Track info: the item is recorded first because preparing dialog 3 starts the fetch
            // for it.
            case 6: {

                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {

                        pendingTrackInfoItem = audioItem;
                        showDialog(3);
                    }
                }

                handled = true;
                break;
            }
            default: {

                handled = super.onContextItemSelected(item);
                break;
            }
        }

        return handled;
    }

    /**
     * Binds the player with the START action unless bound or a bind is pending, binds the cache
     * service, registers the three receivers, then refreshes the controls with whatever service
     * object is already known.
     */
    @Override
    public void onStart() {

        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (serviceBound == false && bindPending == false) {

            bindPending = true;

            Intent intent = new Intent("com.brirotec.touba.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.brirotec.touba.extra.PLAYER_TYPE", 0);

            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        if (cacheBound == false) {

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

                localBroadcastManager.registerReceiver(audioReceiver, filter);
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

            IntentFilter filter = new IntentFilter("com.brirotec.touba.Audio73876.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.brirotec.touba.Audio73876.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.brirotec.touba.Audio73876.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.brirotec.touba.Audio73876.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.brirotec.touba.Audio73876.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {

                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        updateControls();
    }

    /**
     * Undoes onStart: saves an expandable list unless the manager is already saving, cancels the
     * cache pass, unbinds, unregisters, and clears the cached views so they are looked up again
     * next time.
     */
    @Override
    public void onStop() {

        super.onStop();

        if (playlistExpandable && Audio73876_PlaylistManager.isSaving(this) == false) {

            savePlaylist();
        }

        if (cacheTask != null) {

            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindPending = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioReceiver != null) {

            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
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

        stopRefreshSpinner();
    }

    @Override
    public final void reloadAds() {

        super.reloadAds();

        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, layout);
    }

    @Override
    public void onDestroy() {

        // A running info fetch is cancelled and its pending item dropped along with the activity.
        if (infoTask != null) {

            infoTask.cancel(true);
            infoTask = null;
        }
        pendingTrackInfoItem = null;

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

        // The list position is stored each time the screen leaves the foreground, so restoreScroll
        // finds it on the next setup.
        saveScroll();

        retainingConfig = false;
    }

    @Override
    public void onResume() {

        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {

        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only an expandable list is refreshed: an EXPANDED status re-runs the expansion and a
        // SAVED status reloads the file.
        if (playlistExpandable) {

            AdManager.refresh();

            PlaylistStatus status = Audio73876_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {

                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {

                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {

        retainingConfig = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        // The keys mirror those read back in onCreate.
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's live scroll offset is captured only while it is showing.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {

                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);

        outState.putBoolean("NeedRefreshAction", needsRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }
}
