/*
 * Shows one playlist of audio tracks and drives a separately running playback service and a
 * download cache service from it. onStart binds both services and registers three local broadcast
 * receivers, and onStop undoes all of that. Playback state, position and now-playing text arrive
 * as broadcasts and are copied into the seek bar, time labels, title and play/pause buttons. The
 * playlist is either built at once from resource arrays or, when expandable, loaded, expanded and
 * saved by Audio63068_PlaylistManager, whose replies come back through PlaylistManagerReceiver.
 * Repeat and shuffle modes are kept in shared preferences and pushed to both the local playlist
 * and the service's playlist, while background tasks reconcile cache entries and fetch track info
 * behind managed dialogs 3 and 2.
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
 * Rows of the track list report taps through onItemClick and long-presses through
 * onCreateItemContextMenu. The transport buttons and the two mode indicators all share onClick,
 * which tells them apart by view id.
 */
public class Audio63068 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
    private static boolean sIsDefault = true;
    /**
     * Static, so every instance of this screen shares one gate; shouldShowAds asks it with the key
     * "none".
     */
    private static AndromoActivity.AdGate adHelper = new AndromoActivity.AdGate();

    /**
     * The trackInfo fields hold what the info dialog (id 2) shows. They are filled either by
     * showTrackInfo or by the TrackInfoTask listener, written out in onSaveInstanceState and read
     * back in onCreate, so an open dialog can be shown again after the activity is recreated.
     */
    String trackInfoDescription;
    String trackInfoShoutcast;
    String trackInfoYear;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoTitle;
    /**
     * Scroll offset of the info dialog's scroll view. It is captured when state is saved,
     * reapplied with a posted scrollTo in onPrepareDialog, and reset to 0 whenever new info
     * arrives.
     */
    int trackInfoScrollY;

    /**
     * Item whose info the progress dialog (id 3) is fetching. It is set before showDialog(3),
     * cleared when the fetch finishes or is cancelled, and saved as a parcelable so that a
     * recreated activity treats the fetch as still pending.
     */
    AudioItem pendingInfoItem;
    /**
     * Running info fetch. MetadataFetchTask, AssetInfoTask and StreamInfoTask instances are all
     * stored here. It is cancelled in onDestroy and when the progress dialog is cancelled.
     */
    TrackInfoTask infoTask;
    /**
     * URL of the last live stream whose metadata fetch reported error -3 or -1. isNewLastBadHtml
     * compares against it so that the same URL is not fetched again. Being volatile, a write made
     * on another thread is visible to the UI thread reading it.
     */
    volatile String lastBadHtml;
    /**
     * True while the info dialog is open. The dialog's OK button and its cancel both clear it.
     * When it is restored as true, onCreate loads the playlist with a maximum age of 0 instead of
     * one day.
     */
    boolean showingTrackInfo;

    /**
     * Last text passed to setTrackTitle, kept even when the title view cannot be found. Several
     * paths compare it with the no_track string to decide whether to overwrite or clear the title.
     */
    private String statusText;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * Set from the binder in AudioServiceConnection and cleared only in onDestroy. Binding
     * completes asynchronously, so nearly every use first checks it for null.
     */
    private AudioService audioService;
    /**
     * Set from the binder when cacheConnection connects. Menu actions fall back to starting
     * AudioCacheService with an intent when it is still null.
     */
    private AudioCacheService cacheService;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Only the newest reconcile pass is kept: syncCache cancels the previous one before starting
     * another, and onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Playlist this screen shows. When the service already plays the same list, this field is
     * replaced by the service's own instance, so both then share one object and one current index.
     */
    private Playlist playlist;
    /**
     * Chooses the load/expand path through Audio63068_PlaylistManager over direct building from
     * resources. It also gates the refresh in onRestart and the save in onStop.
     */
    private boolean playlistExpandable;
    /**
     * Whether the options menu keeps its refresh item; onCreateOptionsMenu removes the item when
     * this is false.
     */
    private boolean needRefreshAction;
    /**
     * Remembers that the refresh spinner should be showing while the menu item does not exist yet.
     * onCreateOptionsMenu starts the spinner once the item is found.
     */
    private boolean refreshAnimating;
    private MenuItem refreshMenuItem;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView trackList;
    private boolean retainingInstance;
    /**
     * Asks for track 0 to be played once both the playlist and the bound service are available. It
     * is cleared after one attempt, whichever of refreshPlaylistView or the service connection
     * comes second.
     */
    private boolean pendingAutoPlay;
    private PlaybackTimer serviceTask;
    private boolean cacheBound;
    private View trackInfoView;
    private int backgroundColor;
    /**
     * Starting tints of the controls. applyThemeColors, which onCreate calls, replaces activeColor
     * whenever it gets a color or finds a toolbar theme, and derives inactiveColor from
     * activeColor.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * Index passed to StationNames.getName when the share text comes out empty.
     */
    int shareTrackIndex = -1;
    /**
     * Which ringtone action is waiting for a permission (1 ringtone, 2 notification, 3 alarm) and
     * for which row. The value -1 means none. Both fields survive the rationale dialog and the
     * trip to the write-settings screen, and are reset after each attempt.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Read again in each onStart from PodcastPreferences.
     */
    private PlayerType preferredStreamType = PlayerType.STREAM;
    /**
     * One toast is reused, so a new mode message replaces the text of the one on screen instead of
     * queueing behind it.
     */
    private Toast toast = null;
    private boolean serviceBound = false;
    /**
     * bindPending stops onStart and playTrack from issuing a second bindService call while one is
     * still outstanding. onStop clears it together with serviceBound after unbinding.
     */
    private boolean bindPending = false;
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareIconEnabled = true;
    /**
     * Phase of the blink timer; it is flipped on every tick.
     */
    private boolean titleBlinkOn = false;
    /**
     * Created with the activity, so posted runnables run on its thread. Fetch callbacks use it to
     * show and remove dialogs.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Row index from the launch intent's "AutoPlayTrack" extra, read only on a fresh start. The
     * value -1 means none. It is consumed once, either in refreshPlaylistView or on service
     * connection.
     */
    private int autoPlayTrack = -1;
    private ServiceConnection playerConnection = new AudioServiceConnection();
    /**
     * On connect, the cache service is pointed at its data file, asked to prefetch this screen's
     * own cache file, and then syncCache runs, so row cache states match the disk as soon as the
     * service is reachable.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the service object; its get() result is cast to
            // the concrete service type.
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            cacheService.selectFile("audio_cache.dat");
            cacheService.prefetch("Audio63068_cache.dat");
            syncCache();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            serviceTask = null;
        }
    };
    /**
     * Each tick toggles the current-time label, not the title view, between visible and hidden;
     * this marks a paused track. Starting from titleBlinkOn false, the first tick hides the label
     * and the second shows it. stopBlinking ends the timer and forces the label visible.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (titleBlinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });
    /**
     * Refreshes the bar and the elapsed time once per second while the service reports playing.
     * refreshPlayerUi starts the loop, and the loop ends on its own at the first tick after
     * playback stops.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Update the seek position indicator
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    // A position of -1 means the service has none. The bar is then given -1, which
                    // ProgressBar clamps to its minimum, and the label shows 0:00.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }
                    // Rescheduling only while playing is what ends the loop after a pause or stop.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * "Audio" in lower case gives "audio", so the result is "audio_event".
     */
    private static String buildEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Picks the icon and tint for a repeat mode. ONE_TRACK gets the repeat-one icon and the active
     * tint; OFF gets the plain icon and the inactive tint. In ALL_TRACKS the colorPrimary filter
     * is followed by the SRC_IN filter set after the switch, and that later call decides the tint
     * shown. Any other constant returns early with the inactive tint.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode mode) {
        final ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int tint = 0;
            switch (mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    tint = inactiveColor;
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    tint = activeColor;
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    tint = activeColor;
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIndicator.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Like the repeat indicator, but SHUFFLE keeps whatever drawable is already set and only
     * changes the tint to the active color.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode mode) {
        final ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int tint = 0;
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    tint = inactiveColor;
                    break;
                case SHUFFLE:
                    tint = activeColor;
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleIndicator.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Both getters prefer the modes saved in preferences over the playlist or service, so the
     * indicators show the persisted choice.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Handles playback broadcasts from the service. Each broadcast is dropped unless the service
     * holds this screen's playlist, so playback from another list never changes these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // If the playlist currently playing is not mine, return
            if (!isCurrentPlaylistPlaying()) {
                return;
            }

            if ("com.brirotec.touba.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName = intent.getStringExtra("com.brirotec.touba.extra.STATE");
                intent.getIntExtra("com.brirotec.touba.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws on a missing or unknown state name, so the service must send
                // one of the PlaybackState constant names.
                final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Preparing shows the new track's text, switches to the pause button and
                    // zeroes the progress before the duration is known.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                    }
                    break;
                    // Stopping clears the title unless it already shows no_track, which keeps that
                    // message visible.
                    case Stopped: {
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }
                    }
                    break;
                    // refreshPlayerUi re-reads duration and position and restarts progressUpdater;
                    // the blinking of a previous pause ends here.
                    case Playing: {
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                    }
                    break;
                    case Paused: {
                        updatePlayPauseButtons(false);
                        startBlinking();
                    }
                    break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change so that each row's playing marker
                // follows the service.
                RecyclerView.Adapter adapterBase = trackList.getAdapter();
                if (adapterBase != null) {
                    adapterBase.notifyDataSetChanged();
                }
            } else if ("com.brirotec.touba.broadcast.POSITION_CHANGED".equals(action)) {
                // Update the seek position indicator
                if (seekBar != null) {
                    // A missing SEEK_POSITION extra moves the bar to 0.
                    final int seekPosition = intent.getIntExtra("com.brirotec.touba.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.brirotec.touba.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Update the now-playing text
                String newText = intent.getStringExtra("com.brirotec.touba.extra.NOW_PLAYING_TEXT");
                // Missing or empty text is shown as the no_track string.
                if (newText == null || newText.length() == 0) {
                    newText = getString(R.string.no_track);
                } else {
                    // If the player is stopped, clear the text
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                newText = "";
                            }
                        }
                    }
                }
                setTrackTitle(newText);
            } else if ("com.brirotec.touba.broadcast.TRACK_CHANGED".equals(action)) {
                // do nothing
            } else if ("com.brirotec.touba.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a broadcast without the extra changes
                // nothing.
                final String error = intent.getStringExtra("com.brirotec.touba.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    /**
     * Reports the result of SetRingtoneService with a long toast. A missing type extra counts as 1
     * (ringtone); getRingtoneTypeName throws for any type other than 1, 2 or 4.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            int type = intent.getIntExtra("com.brirotec.touba.SetRingtoneService.RINGTONE_TYPE", 1);
            if ("com.brirotec.touba.SetRingtoneService.RINGTONE_SET".equals(action)) {
                Toast.makeText(Audio63068.this, getString(R.string.sound_set, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            } else if ("com.brirotec.touba.SetRingtoneService.ERROR".equals(action)) {
                Toast.makeText(Audio63068.this, getString(R.string.unable_to_set_sound, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            }
        }

    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

    /**
     * Handles replies from Audio63068_PlaylistManager: a loaded or expanded playlist replaces the
     * shown one, a missing saved file triggers expansion, and an expansion error stops the refresh
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.brirotec.touba.Audio63068.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced. It is also true when the service has no
                // playlist at all, so the new list is then forced onto it.
                boolean playlistIsPlaying = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                // Modes are read before replacing the field, so the loaded playlist takes the
                // current repeat and shuffle choice instead of whatever it carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Audio63068_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateModeIndicators();

                    // Writes the playlist back to disk with the modes just applied.
                    savePlaylist();

                    if (playlistIsPlaying) {
                        // Force the current state of the playlist to the service
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    refreshPlayerUi();
                    if (audioService != null) {
                        if (isCurrentPlaylistPlaying()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                startBlinking();
                            }
                        }
                    }
                }
            } else if ("com.brirotec.touba.Audio63068.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved file could be used, so the list is rebuilt from resources;
                // expandPlaylist also starts the spinner.
                expandPlaylist();
            } else if ("com.brirotec.touba.Audio63068.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same as the loaded case, except that the playlist is not saved and the spinner
                // is stopped afterwards.
                boolean playlistIsPlaying = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Audio63068_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateModeIndicators();

                    // Do not save the playlist as we just expanded it and it is
                    // already saved

                    if (playlistIsPlaying) {
                        // Force the current state of the playlist to the service
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopProgressAction();
            } else if ("com.brirotec.touba.Audio63068.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                //
            } else if ("com.brirotec.touba.Audio63068.PlaylistManager.broadcast.ERROR".equals(action)) {
                // A missing status extra is ignored, and valueOf throws on an unknown name. Only
                // ERROR_EXPANDING stops the spinner.
                String statusName = intent.getStringExtra("com.brirotec.touba.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);

                    switch (status) {
                        case ERROR_EXPANDING:
                            stopProgressAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Hands the loaded playlist to the service, keeping the current track if the
    // service is already playing the same playlist
    private void syncServicePlaylist(Playlist loaded) {
        // Nothing happens without a bound service or a loaded list. When the service has no
        // playlist, the loaded one is handed over directly.
        if (audioService != null && loaded != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.sync();
                // Callers assign playlist = loaded first, so this compares the service's list with
                // the loaded one. When they do not match and are not even the same playlist, the
                // service is left alone with its own list.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(loaded)) {
                        return;
                    }
                    // The service's current index is kept only while it still points at the
                    // service's current item. Otherwise the item is searched in the loaded list,
                    // first as an item and then by URI; with no current item the index is -1. For
                    // example, a track at index 4 that moved to index 2 in the reloaded list ends
                    // up at 2.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();

                        // Use the item first. If not found, use the URL
                        if (item != null) {
                            index = loaded.indexOf(item);
                            if (index == -1) {
                                index = loaded.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An invalid index such as -1 leaves the loaded list's current index as it
                    // was.
                    if (loaded.isValidIndex(index)) {
                        loaded.setCurrentIndex(index);
                    }
                }
                // The loaded list inherits the service's playback state, so rows show the right
                // marker after the swap.
                loaded.playbackState = audioService.getState();
            }
            audioService.setPlaylist(loaded);
            audioService.startPosition = 0;
        }
    }

    /**
     * Negative row indexes are ignored; any other index plays through playTrack.
     */
    @Override
    public final void onItemClick(int whichTrack) {
        if (whichTrack < 0) {
            return;
        }
        playTrack(whichTrack);
        buildEventName();
        getString(R.string.Audio63068_activity_title);
    }

    /**
     * Stores the bound service, syncs the controls, settles which playlist instance both sides
     * use, and then runs any pending autoplay.
     */
    private class AudioServiceConnection implements ServiceConnection {
        @Override
        public final void onServiceConnected(ComponentName clsName, IBinder iBinder) {
            ServiceBinder binder = (ServiceBinder) iBinder;
            audioService = (AudioService) binder.serviceRef.get();

            serviceBound = true;
            refreshPlayerUi();

            if (audioService != null) {
                // A track paused on this list is shown blinking right after binding.
                if (isCurrentPlaylistPlaying()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // When the service already holds the same non-empty list, its instance is adopted
                // here and in the adapter, so the current index and state are shared. When it
                // holds a different non-empty list, both sides are left as they are.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // We're playing the playlist: use the one that the service is using.
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        // Update the list view
                        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service has no playlist or an empty one: give it ours
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }

                // An explicit autoPlayTrack takes precedence over pendingAutoPlay. Both are
                // cleared so the play happens only once, even though refreshPlaylistView checks
                // the same fields.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }

            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName clsName) {
            serviceBound = false;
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

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio63068_activity_title);
    }

    @Override
    protected final boolean shouldShowAds() {
        // The ad gate is asked with the key "none".
        return adHelper.isAllowed(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public final void reloadAds() {
        super.reloadAds();
        // The content ad is reloaded into the layout after the base class reloads its own ads.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * False without a cache service or with a null or empty name. Otherwise the service maps the
     * cached name to a file path, and the result is whether that file exists.
     */
    private boolean cachedFileExists(String path) {
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getFilePath(path)).exists();
    }

    /**
     * Background pass that lines up the cache service's entries with the files on disk and with
     * what the player is doing. owner must be set before execute. The result tells onPostExecute
     * whether any entry changed.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Audio63068 owner;

        @Override
        protected void onCancelled() {

        }

        @Override
        protected Boolean doInBackground(final Void[] params) {
            Playlist current = owner.playlist;
            boolean changed = false;
            if (current != null && owner.cacheService != null) {
                // Both settings are read once per pass. With caching off, every entry marked
                // downloaded is treated as if its file were missing.
                boolean allowCaching = CacheSettings.isCacheEnabled();
                boolean allowPrefetching = CacheSettings.isAutoDownloadEnabled();
                // Make sure the entries in the cache service match what we have
                if (owner.audioService != null) {
                    // isItemCurrent is only ever used together with isCurrent, so its value does
                    // not matter when the service plays another list.
                    boolean isCurrent = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());

                    AudioItem currentItem = isCurrent ?
                            owner.audioService.getCurrentItem() : AudioItem.empty();
                    final int count = owner.playlist.size();
                    // The loop checks for cancellation before each item, so a pass replaced by
                    // syncCache stops early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        final AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String filename = item.uri;
                            boolean isItemCurrent = item.isSameAs(currentItem);
                            if (owner.cacheService.hasCacheEntry(filename)) {
                                CacheItem cacheItem = owner.cacheService.getItem(filename);

                                // Is the file there?
                                if (cacheItem.downloaded) {
                                    boolean fileExists = allowCaching && owner.cachedFileExists(cacheItem.fileName);
                                    if (!fileExists) {
                                        // The file is no longer there (cache was cleared)
                                        owner.cacheService.setDownloaded(filename, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = allowCaching && owner.cachedFileExists(cacheItem.fileName);
                                    if (fileExists) {
                                        owner.cacheService.setDownloaded(filename, true);
                                    } else {
                                        owner.cacheService.setStatus(filename, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // QUEUED entries start downloading only while prefetching is
                                // allowed, and never for live streams. PLAYING or STREAMING
                                // entries that are not the service's current item on this list are
                                // set to STOPPED.
                                if (allowPrefetching && state == CacheItem.CacheState.QUEUED) {
                                    // Queued while prefetching is allowed: start the download
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        owner.cacheService.downloadFile(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) &&
                                        (!isCurrent || !isItemCurrent)) {
                                    // If it's playing or streaming and it isn't the current item,
                                    // stop it.
                                    owner.cacheService.setStatus(filename, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // If the current item is playing or streaming, make sure the cache
                            // service knows about it.
                            if (isCurrent && isItemCurrent) {
                                // Streaming is checked only while playing. A paused current item
                                // is marked PAUSED, and a stopped one is left as it is.
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.cacheService.setStatus(filename, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        owner.cacheService.setStatus(filename, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (owner.audioService.isPaused()) {
                                    owner.cacheService.setStatus(filename, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the playback service, only the file-presence checks run; no playing,
                    // streaming or queued states are touched.
                    final int count = owner.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        final AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String filename = item.uri;
                            if (owner.cacheService.hasCacheEntry(filename)) {
                                CacheItem cacheItem = owner.cacheService.getItem(filename);

                                // Is the file there?
                                if (cacheItem.downloaded) {
                                    boolean fileExists = allowCaching && owner.cachedFileExists(cacheItem.fileName);
                                    if (!fileExists) {
                                        // The file is no longer there (cache was cleared)
                                        owner.cacheService.setDownloaded(filename, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = allowCaching && owner.cachedFileExists(cacheItem.fileName);
                                    if (fileExists) {
                                        owner.cacheService.setDownloaded(filename, true);
                                    } else {
                                        owner.cacheService.setStatus(filename, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService service = owner.cacheService;
            }
            return changed;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Rows are redrawn only after an uncancelled pass that changed something. AsyncTask
            // calls onCancelled instead of this method for a cancelled task.
            if (!isCancelled() && result && owner.trackList != null) {
                RecyclerView.Adapter adapter = owner.trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Before starting the manager, a playlist carrying this screen's key, source, modes and id is
     * registered as the manager's current playlist. The intent passes the four resource arrays and
     * the file name. SAVE_AFTER_EXPANDING is true, which is why the PLAYLIST_EXPANDED handler does
     * not save again.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.brirotec.touba.Audio63068.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio63068_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio63068/playlist_9";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.playlistId = getClass().getName();

        Audio63068_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.brirotec.touba.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio63068_track_files);
        intent.putExtra("com.brirotec.touba.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio63068_track_titles);
        intent.putExtra("com.brirotec.touba.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio63068_track_descriptions);
        intent.putExtra("com.brirotec.touba.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio63068_track_types);
        intent.putExtra("com.brirotec.touba.PlaylistManager.extra.FILENAME",
                "Audio63068_playlist.json");
        intent.putExtra("com.brirotec.touba.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        startService(intent);

        // Stopped again by PLAYLIST_EXPANDED or by an ERROR_EXPANDING status.
        startProgressAction();
    }

    /**
     * Asks the manager to read the saved playlist file with the given maximum age in milliseconds.
     * The reply arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.brirotec.touba.Audio63068.PlaylistManager.action.LOAD",
                null, this, Audio63068_PlaylistManager.class);
        intent.putExtra("com.brirotec.touba.PlaylistManager.extra.FILENAME", "Audio63068_playlist.json");
        intent.putExtra("com.brirotec.touba.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * The group id encodes the action and the item id is the row index; onContextItemSelected
     * switches on the group. Groups: 6 info, 14 play download, 19 delete, 15 stream, 13 cancel, 11
     * download and play, 12 download, 16 pause, 17 stop, 18 rewind, 1 ringtone, 2 notification, 3
     * alarm, 4 share.
     */
    @Override
    public final void onCreateItemContextMenu(final ContextMenu menu, final int id) {
        final Playlist currentPlaylist = playlist;
        if (currentPlaylist != null) {
            // An invalid row index gives an empty menu.
            if (currentPlaylist.isValidIndex(id)) {
                final AudioItem currentItem = currentPlaylist.getItem(id);

                if (currentItem != null) {
                    menu.setHeaderTitle(currentItem.title);
                    menu.add(6, id, 0, R.string.audio_context_menu_track_info);
                    // Cache entries follow the item's copy: play or delete it, cancel it while it
                    // downloads, otherwise stream or download it.
                    if (cacheService != null && currentItem.isDownloadable() && !currentItem.type.isLiveStream()) {
                        CacheItem cacheItem = cacheService.getItem(currentItem.uri);
                        if (cacheItem.downloaded) {
                            menu.add(14, id, 0, R.string.audio_context_menu_play);
                            menu.add(19, id, 0, R.string.audio_context_menu_delete_download);
                        } else if (cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
                            menu.add(15, id, 0, R.string.audio_context_menu_play_stream);
                            menu.add(13, id, 0, R.string.audio_context_menu_cancel_download);
                        } else {
                            menu.add(15, id, 0, R.string.audio_context_menu_play_stream);
                            menu.add(11, id, 0, R.string.audio_context_menu_download_and_play);
                            menu.add(12, id, 0, R.string.audio_context_menu_download);
                        }
                        // Pause and stop appear only for the row the service is on in this same
                        // list, and pause only while it plays.
                        if (audioService != null && currentPlaylist.isSamePlaylist(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(id)) {
                            if (audioService.isPlaying())
                                menu.add(16, id, 0, R.string.audio_context_menu_pause);
                            menu.add(17, id, 0, R.string.audio_context_menu_stop);
                        }
                        menu.add(18, id, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    // Without an item, the generic title is shown and only the sound and share
                    // entries can be added.
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // The ringtone entry needs a phone radio, as reported by hasTelephony.
                if (ringtoneMenuEnabled && hasTelephony()) {
                    menu.add(1, id, 0, R.string.audio_context_menu_ringtone);
                }

                if (notificationMenuEnabled) {
                    menu.add(2, id, 0, R.string.audio_context_menu_notification_sound);
                }

                if (alarmMenuEnabled) {
                    menu.add(3, id, 0, R.string.audio_context_menu_alarm_sound);
                }

                if (shareMenuEnabled) {
                    menu.add(4, id, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * The item id is the row index from onCreateItemContextMenu. An id of -1 or an unknown group
     * is passed to the base class; every handled group returns true.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        final int position = menuItem.getItemId();

        if (position != -1) {
            switch (menuItem.getGroupId()) {
                case 6: {
                    // Track info
                    if (this.playlist != null) {
                        final AudioItem item = this.playlist.getItem(position);
                        if (item != null) {
                            pendingInfoItem = item;
                            // Showing dialog 3 runs onPrepareDialog, which starts the fetch for
                            // pendingInfoItem.
                            showDialog(3);
                        }
                    }
                }
                break;

                case 1: {
                    // Ringtone
                    if (ringtoneMenuEnabled) {
                        // Each sound action first needs write-settings access, then storage
                        // permission, and only then setAsRingtone. Menu groups 1, 2 and 3 become
                        // types 1, 2 and 4 inside requestStorageForRingtone.
                        if (canWriteSettings()) {
                            requestStorageForRingtone(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                }
                break;

                case 2: {
                    // Notification sound
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStorageForRingtone(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                }
                break;

                case 3: {
                    // Alarm sound
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStorageForRingtone(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                }
                break;

                case 4: {
                    // Share
                    if (shareMenuEnabled) {

                        final Playlist playListPlaying = playlist;
                        Intent sendIntent = null;
                        if (playListPlaying != null) {
                            final AudioItem item = playListPlaying.getItem(position);
                            if (item != null) {
                                String listeningText = buildListeningText(item);
                                if (listeningText.length() == 0) {
                                    // Fall back to the name of the station
                                    listeningText = getString(R.string.listening_to, StationNames.getName(this, shareTrackIndex));
                                }

                                sendIntent = new Intent("android.intent.action.SEND");
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra("android.intent.extra.TEXT", listeningText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (sendIntent != null)
                            startActivity(sendIntent);
                    }
                }
                break;

                case 11: {
                    // Play track through the cache service
                    if (this.playlist != null) {
                        final AudioItem item = this.playlist.getItem(position);
                        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                            // Builds a PendingIntent for the service's PLAY action carrying the
                            // row, playlist id, manager prefix, title and a nested PendingIntent
                            // that reloads the playlist file, and hands it to the cache service so
                            // playback starts once the download ends. Fresh IdGenerator request
                            // codes keep these PendingIntents from matching earlier ones.
                            int requestCode = IdGenerator.next();
                            Playlist sourcePlaylist = this.playlist;
                            String trackName = item.title;
                            Intent intent = new Intent("com.brirotec.touba.audio.action.PLAY", null, this, AudioService.class);
                            intent.putExtra("com.brirotec.touba.extra.TRACK_INDEX", position);
                            intent.putExtra("com.brirotec.touba.extra.PLAYER_TYPE", 0);
                            if (sourcePlaylist != null) {
                                intent.putExtra("com.brirotec.touba.extra.PLAYLIST_ID", sourcePlaylist.id);
                            }
                            intent.putExtra("com.brirotec.touba.extra.PLAYLIST_MANAGER_PREFIX", Audio63068_PlaylistManager.getPrefix());
                            if (trackName != null && !trackName.isEmpty()) {
                                intent.putExtra("com.brirotec.touba.extra.TITLE", trackName);
                            }
                            Intent loadIntent = Audio63068_PlaylistManager.createLoadIntent(this, "Audio63068_playlist.json");
                            intent.putExtra("com.brirotec.touba.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent playTrackIntent = PendingIntent.getService(this, requestCode, intent, 0);
                            if (playTrackIntent != null) {
                                // A bound cache service is called directly. Otherwise it is
                                // started with a DOWNLOAD intent carrying the URI, the autoplay
                                // flag and the play intent.
                                if (cacheService != null) {
                                    cacheService.download(item.uri, false, true, playTrackIntent);
                                } else {
                                    Intent cacheServiceIntent = new Intent("com.brirotec.touba.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);

                                    cacheServiceIntent.putExtra("com.brirotec.touba.extra.FROM_URI", item.uri);
                                    cacheServiceIntent.putExtra("com.brirotec.touba.extra.AUTOPLAY", true);
                                    cacheServiceIntent.putExtra("com.brirotec.touba.extra.AUTOPLAY_INTENT", playTrackIntent);
                                    startService(cacheServiceIntent);
                                }
                                buildEventName();
                                getString(R.string.Audio63068_activity_title);
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;

                case 12: {
                    // Download
                    if (playlist != null) {
                        final AudioItem item = playlist.getItem(position);
                        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {

                            // Download only. Live streams and items that are not downloadable are
                            // skipped.
                            if (cacheService == null) {
                                Intent cacheServiceIntent = new Intent("com.brirotec.touba.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);

                                cacheServiceIntent.putExtra("com.brirotec.touba.extra.FROM_URI", item.uri);
                                cacheServiceIntent.putExtra("com.brirotec.touba.extra.AUTOPLAY", false);
                                startService(cacheServiceIntent);
                            } else {
                                cacheService.downloadFile(item.uri);
                            }
                        }
                    }
                }
                break;

                case 13: {
                    // Cancel
                    if (playlist != null) {
                        // Cancelling needs the bound cache service; without it the entry does
                        // nothing.
                        if (cacheService != null) {
                            AudioItem item = playlist.getItem(position);
                            if (item != null) {
                                cacheService.cancelDownload(item.uri);
                            }
                        }
                    }
                }
                break;

                case 14:
                // Playing a download and streaming both go through playTrack.
                case 15: {
                    playTrack(position);
                    buildEventName();
                    getString(R.string.Audio63068_activity_title);
                }
                break;

                case 16: {
                    // Pause
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;

                case 17: {
                    // Stop
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;

                case 18: {
                    // Restart
                    if (audioService != null && playlist != null) {
                        // On the service's current track, playback seeks to 0 and the cache's
                        // saved progress is zeroed. On any other row, only the saved progress is
                        // zeroed. In both cases rows are redrawn.
                        boolean updateProgress = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(position), 0);
                            }
                            updateProgress = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(position), 0);
                            updateProgress = true;
                        }

                        if (updateProgress) {
                            // Force a refresh
                            RecyclerView.Adapter adapter = trackList.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                break;

                case 19: {
                    // Delete
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {

                            // Without a bound cache service, deletion is requested with a DELETE
                            // intent.
                            if (cacheService == null) {
                                Intent cacheServiceIntent = new Intent("com.brirotec.touba.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);

                                cacheServiceIntent.putExtra("com.brirotec.touba.extra.FROM_URI", item.uri);

                                startService(cacheServiceIntent);
                            } else {
                                cacheService.deleteCachedFile(item.uri);
                            }
                        }
                    }
                }
                break;

                default: {
                    return super.onContextItemSelected(menuItem);
                }
            }
        } else {
            return super.onContextItemSelected(menuItem);
        }

        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    // Start the service to play the audio
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    // Send the start command
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.brirotec.touba.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.brirotec.touba.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    buildEventName();
                    getString(R.string.Audio63068_activity_title);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When another list is playing, only this list's cursor moves and rows are
                // redrawn; the service keeps going.
                if (isCurrentPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step with its own
                // toast.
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
    }

    /**
     * Builds the controls, restores saved dialog and menu state, chooses between loading the
     * playlist through the manager and building it from resources, and then applies theme colors.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Title bar
        setActivityTitle(R.string.Audio63068_activity_title);

        // With NO_ID, the inflated root keeps the id from its own layout instead of taking the
        // stub's, so later lookups by R.id.music_controls find the inflated controls.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                // Hide it
                stub.setVisibility(View.GONE);
            }
        }

        // Hook up the buttons
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }

        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }

        ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            indicatorShuffle.setOnClickListener(this);
        }

        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // playTrack, the receivers and onClick call trackList.getAdapter() without a null check,
        // so the layout must contain this view.
        trackList = (RecyclerView) findViewById(R.id.recycler);
        trackList.setHasFixedSize(true);

        // Use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);

        // Restore the track info and whether the playlist is expandable
        boolean gettingTrackInfo;
        if (savedInstanceState != null) {
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending item means a fetch was running, which counts as getting track info.
            if (pendingInfoItem != null) {
                gettingTrackInfo = true;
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
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            gettingTrackInfo = false;
        }

        Intent intent = getIntent();
        // Launch extras are read only on a fresh start, so a rotation never repeats the autoplay.
        if (intent != null && savedInstanceState == null) {
            // Handle notification launches
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        pendingAutoPlay = false;

        // When the manager is idle, an expandable list is loaded, accepting a saved file up to
        // 86400000 ms old (24 × 60 × 60 × 1000, one day), or 0 when the info dialog is showing or
        // being fetched. A list that is not expandable is built at once from the resource arrays.
        if (!Audio63068_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio63068_track_types,
                    R.array.Audio63068_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
            } else {
                // Populate the playlist
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio63068/playlist_9";
                Playlist.PlaylistExpander withResources = expander.fromResources(this, R.array.Audio63068_track_files,
                        R.array.Audio63068_track_titles,
                        R.array.Audio63068_track_descriptions,
                        R.array.Audio63068_track_types);
                withResources.source = Playlist.PlaylistSource.AUTOMATIC;
                withResources.shuffleMode = getShuffleMode();
                withResources.repeatMode = getRepeatMode();
                withResources.playlistId = getClass().getName();

                playlist = withResources.build();

                refreshPlaylistView();
            }
        } else {
            // While the manager is busy, the flag is recomputed only on a fresh start and the
            // saved value is used otherwise. The spinner is started only if the manager is
            // expanding.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio63068_track_types,
                        R.array.Audio63068_track_files);
            }
            if (Audio63068_PlaylistManager.isExpanding(this)) {
                startProgressAction();
            }
        }

        // Volume control stream
        this.setVolumeControlStream(android.media.AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The rotation is remembered at creation.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // Remember the last rotation
            displayRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to take the color from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * With a title, extras follow in brackets: title "Song", artist "A" and year "1999" without an
     * album give "Song (A, 1999)". A remote item then gets its URI appended after a space. Without
     * a title the URI alone is used, and with neither the text is empty. The result is always
     * passed through the listening_to format.
     */
    private String buildListeningText(AudioItem item) {
        String listeningText = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                listeningText = item.title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean includeArtist = (artist != null) && (artist.length() > 0);
                boolean includeAlbum = (album != null) && (album.length() > 0);
                boolean includeYear = (year != null) && (year.length() > 0);

                if (includeArtist || includeAlbum || includeYear) {
                    listeningText += " (";
                    if (includeArtist) {
                        listeningText += artist;
                        if (includeAlbum) {
                            listeningText += ", " + album;
                        }
                        if (includeYear) {
                            listeningText += ", " + year;
                        }
                    } else if (includeAlbum) {
                        // Include album
                        listeningText += album;
                        if (includeYear) {
                            listeningText += ", " + year;
                        }
                    } else if (includeYear) {
                        listeningText += year;
                    }
                    listeningText += ")";
                }
                // Include the URL of the item if it shows it
                if (item.isRemote()) {
                    if (listeningText.length() > 0) {
                        listeningText += " ";
                    }
                    listeningText += item.uri;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                // Include the url
                listeningText = item.uri;
            }
        }
        return getString(R.string.listening_to, listeningText);
    }

    /**
     * A color of -1 leaves the controls' background as it was; the theme color is applied in every
     * case.
     */
    @Override
    protected final void applyColors(int color, int themeColor) {
        if (color != -1) {
            backgroundColor = color;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(backgroundColor);
            }
        }

        applyThemeColors(themeColor);
    }

    /**
     * With -1, the active color is the toolbar theme's text color; when the theme attribute is
     * missing, activeColor keeps its previous value. The inactive color is the theme's secondary
     * text color derived from the active one, or equal to the active color without a theme.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            // No color given: take it from the toolbar theme
            int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
                activeColor = color;
            }
        } else {
            activeColor = color;
        }
        inactiveColor = activeColor;

        // For the inactive color: derive it from the toolbar theme and the active color
        int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeId), activeColor);
        }

        // Apply the theme colors to each of the following:
        ImageView imgView = (ImageView) findViewById(R.id.play);
        if (imgView != null) {
            imgView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imgView = (ImageView) findViewById(R.id.pause);
        if (imgView != null) {
            imgView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) textView.setTextColor(activeColor);

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) textView.setTextColor(activeColor);

        imgView = (ImageView) findViewById(R.id.prev);
        if (imgView != null) imgView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        imgView = (ImageView) findViewById(R.id.next);
        if (imgView != null) imgView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        imgView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imgView != null) imgView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        imgView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imgView != null) imgView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) textView.setTextColor(activeColor);
    }

    /**
     * readSavedRepeatMode returns null only when the preferences object is null, so the playlist,
     * service and OFF fallbacks apply only then. A stored name that is not a RepeatMode constant
     * makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode() {
        // Get the repeat mode from preferences
        Playlist.RepeatMode mode = readSavedRepeatMode();

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same order as getRepeatMode: saved preference first, then playlist, then service, then
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        // Get the shuffle mode from preferences
        Playlist.ShuffleMode mode = readSavedShuffleMode();

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Keys inside the named preferences file; the shuffle mode is stored under "PLAYLIST_MODE".
     */
    private static final String repeatModePreferenceKeyName = "REPEAT_MODE";
    private static final String shuffleModePreferenceKeyName = "PLAYLIST_MODE";

    /**
     * Modes live in this named file, separate from the activity-private file that holds the list
     * position.
     */
    private SharedPreferences getPrefs() {
        SharedPreferences prefs = getSharedPreferences("com.brirotec.touba.AudioActivity",
                Context.MODE_PRIVATE);
        return prefs;
    }

    /**
     * The new mode goes to the service, then the local playlist, then the indicator, and is then
     * written with a synchronous commit. The toast is skipped for a null or empty message, as the
     * options-menu callers pass.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String toastMsg) {
        // Change the repeat mode on the service
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }
        // Change the repeat mode on the playlist
        if (playlist != null) {
            playlist.repeatMode = newMode;
        }

        // Update the UI
        updateRepeatIndicator(newMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(repeatModePreferenceKeyName, newMode.name());
                editor.commit();
            }
        }

        // Show a toast
        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    private Playlist.RepeatMode readSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        return (prefs != null) ? Playlist.RepeatMode.valueOf(prefs.getString(repeatModePreferenceKeyName,
                Playlist.RepeatMode.OFF.name())) : null;
    }

    /**
     * The local list is reshuffled whenever shuffle is switched on. The service's list is
     * reshuffled only when hasSameOrder says it differs from the local one, or always when there
     * is no local list. Switching to SEQUENTIAL only changes the mode field.
     */
    private void setShuffleMode(Playlist.ShuffleMode newMode, String toastMsg) {
        // Change the shuffle mode on the playlist
        if (playlist != null) {
            playlist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // Change the shuffle mode on the service
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    if (!servicePlaylist.hasSameOrder(playlist)) {
                        servicePlaylist.shuffle();
                    }
                } else {
                    servicePlaylist.shuffle();
                }
            }
        }

        // Update the UI
        updateShuffleIndicator(newMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(shuffleModePreferenceKeyName, newMode.name());
                editor.commit();
            }
        }

        // Show a toast
        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    private Playlist.ShuffleMode readSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        return (prefs != null) ? Playlist.ShuffleMode.valueOf(prefs.getString(shuffleModePreferenceKeyName,
                Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * getPreferences uses a file private to this activity; the saved row index defaults to 0.
     */
    private void restoreListPosition() {
        // Scroll to the last saved position
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Saves the first fully visible row, or 0 when none is, together with the playlist's playback
     * state and current index.
     */
    private void saveListState() {
        // Save the position of the list.
        if (layoutManager != null) {
            int indexToSave = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (indexToSave == RecyclerView.NO_POSITION) {
                indexToSave = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", indexToSave);
                    // Save the state of the current playlist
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
     * The request code is stored first so that the rationale dialog and onRequestPermissionsResult
     * can find it. With storage already granted, codes map to sound types 1→1, 2→2 and 3→4 (alarm
     * group 3 sets type 4), and the pending fields are reset right away.
     */
    private void requestStorageForRingtone(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        // Ask for write permission
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Is there a need to warn the user?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                    // Request permission
                                    ActivityCompat.requestPermissions(Audio63068.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingRequestCode);
                                } else {
                                    // Reset the request code and track index
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Reset the request code and track index
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(Audio63068.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // set the ringtone of the correct type
            switch (requestCode) {
                case 1: //RINGTONE
                    setAsRingtone(trackIndex, 1);
                    break;
                case 2: //NOTIFICATION
                    setAsRingtone(trackIndex, 2);
                    break;
                case 3: //ALARM
                    setAsRingtone(trackIndex, 4);
                    break;
                default:
                    break;
            }
            // Reset the request code and track index
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Before Android M no special access is needed, so the answer is true.
     */
    private boolean canWriteSettings() {
        // Verify the ability to write settings for setting ringtones, notifications, and alarms
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Stores the pending action, then explains the need. OK opens the system write-settings screen
     * for this package with request code 50, and onActivityResult resumes from there. Cancel or
     * dismiss resets the pending fields.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        // Explain why the write settings permission is needed, then open the settings screen
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Request permission
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.brirotec.touba"));
                                startActivityForResult(intent, 50);
                            }
                            break;
                            default: {
                                // Reset the request code and track index
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                            break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Reset the request code and track index
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the settings screen resumes the stored action only if access was granted
        // and both pending fields are set.
        if (requestCode == 50) {
            // Returning from the write settings screen
            if (canWriteSettings()) {
                // Continue with the pending request
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestStorageForRingtone(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                // Just reset the request code and track index
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Accepts only the sound types 1, 2 and 4 and throws IllegalArgumentException for anything
     * else.
     */
    private String getRingtoneTypeName(int typeRequested) {
        int descriptorId = 0;
        switch (typeRequested) {
            case 1:
                descriptorId = R.string.ringtone;
                break;
            case 2:
                descriptorId = R.string.notification_sound;
                break;
            case 4:
                descriptorId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + typeRequested);
        }
        return getString(descriptorId);
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Counts as true when no TelephonyManager is available; otherwise any phone type except
     * PHONE_TYPE_NONE.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            int phoneType = telephonyManager.getPhoneType();
            hasTelephony = (phoneType != TelephonyManager.PHONE_TYPE_NONE);
        }
        return hasTelephony;
    }

    /**
     * Needs mounted external storage, a playlist and a valid row. Live streams are refused, and
     * ringtones are refused without a phone radio. Otherwise SetRingtoneService gets the item, the
     * playlist folder and the type, and replies through SetRingtoneReceiver.
     */
    private void setAsRingtone(int queueIndex, int typeRequested) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem currentItem = null;
                // Get the item to set as ringtone
                if (playlist.isValidIndex(queueIndex)) {
                    currentItem = playlist.getItem(queueIndex);
                }

                if (currentItem != null) {
                    if (currentItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(typeRequested)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && (typeRequested == 1)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                        ringtoneIntent.putExtra("com.brirotec.touba.SetRingtoneService.AUDIO_ITEM", currentItem);
                        ringtoneIntent.putExtra("com.brirotec.touba.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        ringtoneIntent.putExtra("com.brirotec.touba.SetRingtoneService.RINGTONE_TYPE", typeRequested);
                        startService(ringtoneIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(typeRequested)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * For an expandable list, an EXPANDED status triggers a new expansion and a SAVED one a reload
     * with the one-day age limit; other statuses change nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio63068_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * True whenever the service holds this same playlist, whether it is playing, paused or
     * stopped.
     */
    private boolean isCurrentPlaylistPlaying() {
        return (audioService != null) &&
                (playlist != null) &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * The view is looked up lazily and cached; onStop does not clear this one.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * The text is stored even when the view is missing, so it is still saved and restored. onStop
     * and playTrack null the view to force a fresh lookup.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * The local index moves even when nothing plays. Without a bound service or an item from the
     * adapter, no intent is sent. The title view is nulled so that refreshPlayerUi rewrites it
     * with the new now-playing text; when not yet bound, the same play intent is used to bind.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioItem item = null;
        RecyclerView.Adapter adapterBase = trackList.getAdapter();
        PlaylistAdapter adapter = (PlaylistAdapter) adapterBase;
        if (adapter != null) {
            item = adapter.getItem(index);
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.brirotec.touba.extra.TRACK_INDEX", index);
                startService(intent);

                trackTitleView = null;
                if (!serviceBound) {
                    bindPending = true;
                    bindService(intent, playerConnection, BIND_AUTO_CREATE);
                } else {
                    refreshPlayerUi();
                }
            }
        }
    }

    /**
     * The playlist is handed over through the manager's static current playlist, then the SAVE
     * action is started.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.brirotec.touba.Audio63068.PlaylistManager.action.SAVE",
                null, this, Audio63068_PlaylistManager.class);
        intent.putExtra("com.brirotec.touba.PlaylistManager.extra.FILENAME",
                "Audio63068_playlist.json");
        Audio63068_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The adapter is created once and updated afterwards. A pending auto-play runs only when the
     * service is stopped, or paused on another list. autoPlayTrack is cleared even if nothing
     * played.
     */
    private void refreshPlaylistView() {
        if (trackList == null) {
            return;
        }
        if (trackList.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio63068);
            trackList.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Every refresh scrolls back to the saved row and starts a new cache pass.
        restoreListPosition();
        syncCache();

        if (playlist != null && audioService != null) {
            boolean playlistMatches;
            if (autoPlayTrack >= 0) {
                playlistMatches = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistMatches)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (pendingAutoPlay) {
                playlistMatches = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistMatches)) {
                    playTrack(0);
                }
            } else {
                // Without any pending autoplay, the method ends here; pendingAutoPlay is already
                // false.
                return;
            }
            pendingAutoPlay = false;
        }
    }

    /** Restarts the pass that lines the cache entries up with the files and the player. */
    private void syncCache() {
        // cancel(true) may interrupt the running pass. A cancelled task never reaches
        // onPostExecute, so only the newest pass redraws rows.
        if (cacheSyncTask != null)
            cacheSyncTask.cancel(true);
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.owner = this;
        cacheSyncTask.execute();
    }

    /**
     * Enables the bar only while the service holds this list. It then sets the maximum to the
     * duration, refreshes the times, restarts the one-second loop while playing, and installs a
     * listener that seeks only on user drags for this list. Otherwise every control is reset and
     * the title shows no_track.
     */
    private void refreshPlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);
                boolean hasTrack = audioService.hasTrack();

                if (hasTrack) {
                    // Set the limit
                    seekBar.setMax(audioService.getDuration());

                    // Update now-playing
                    if (trackTitleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    // Update the total time text
                    int totalTime = audioService.getDuration();
                    // A duration of -1 is shown as 0:00.
                    setTotalTimeText((totalTime != -1) ?
                            TimeFormatter.format(totalTime) :
                            "0:00");

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });
                // The pause button shows only while the service plays this list.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Exactly one of the two buttons is visible: pause while active and this list is the
     * service's, play otherwise.
     */
    private void updatePlayPauseButtons(boolean active) {
        boolean showPause = active && isCurrentPlaylistPlaying();
        // Show pause while this playlist is playing, play otherwise
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void startBlinking() {
        if (titleBlinker != null) {
            titleBlinker.start();
        }
    }

    /**
     * Acts only once currentTimeView has been looked up; it then stops the timer and leaves the
     * label visible.
     */
    private void stopBlinking() {
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Empty or null messages are ignored; the single toast gets the new text and is shown again.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // Reuse a single toast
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
     * The codes match those passed to requestPermissions, and are mapped to sound types 1, 2 and 4
     * again. A denial shows nothing, and the pending fields are cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: // Ringtone
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, 1);
                }
                break;
            case 2: // Notification
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, 2);
                }
                break;
            case 3: // Alarm
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Reset the request code and track index
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Checks the submenu entries that match the current modes, read through the same getters as
     * the indicators.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        final MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeMenuItem != null) {
            SubMenu shuffleSubMenu = shuffleModeMenuItem.getSubMenu();
            if (shuffleSubMenu != null) {
                MenuItem shuffleSubMenuItem = shuffleSubMenu.findItem(
                        (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ?
                                R.id.shuffle_mode_off
                                : R.id.shuffle_mode_on);
                if (shuffleSubMenuItem != null) {
                    shuffleSubMenuItem.setChecked(true);
                }
            }
        }

        final MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenuItem != null) {
            SubMenu repeatSubMenu = repeatModeMenuItem.getSubMenu();
            if (repeatSubMenu != null) {
                int repeatModeItemId = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ONE_TRACK:
                        repeatModeItemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        repeatModeItemId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }

                MenuItem repeatSubMenuItem = repeatSubMenu.findItem(repeatModeItemId);
                if (repeatSubMenuItem != null) {
                    repeatSubMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The share item is forced into the action bar with its icon, or removed. The refresh item is
     * kept only when needRefreshAction is set, and a spinner requested earlier starts here once
     * the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareIconEnabled) {
            // Set the share action to appear
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                startProgressAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Cancels any running info fetch before the base class tears down.
     */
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

    /**
     * Without the menu item, the request is remembered in refreshAnimating; onCreateOptionsMenu
     * calls this again once the item is found.
     */
    private void startProgressAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            refreshAnimating = false;
        } else {
            // The menu is not ready yet: start once it is
            refreshAnimating = true;
        }
    }

    /**
     * Always clears the remembered request, even without a menu item.
     */
    private void stopProgressAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        refreshAnimating = false;
    }

    /**
     * Saves the list position and playlist state each time the screen leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListState();

        retainingInstance = false;
    }

    /**
     * The same click listener serves OK and Cancel and tells them apart by which; the cancel
     * listener covers back and outside touches.
     */
    private void showConfirmDialog(String prompt, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(prompt)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    @Override
    protected void onUserLeaveHint() {

    }

    /**
     * Binds both services and registers the three receivers, skipping any that are already bound
     * or registered. refreshPlayerUi runs before the connection arrives, so the controls start
     * disabled until AudioServiceConnection refreshes them.
     */
    @Override
    public void onStart() {
        super.onStart();

        preferredStreamType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindPending) {
            bindPending = true;
            // Try to bind the audio service
            Intent intent = new Intent("com.brirotec.touba.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.brirotec.touba.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound)
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);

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
            IntentFilter ringtoneFilter = new IntentFilter("com.brirotec.touba.SetRingtoneService.RINGTONE_SET");

            ringtoneFilter.addAction("com.brirotec.touba.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }


        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.brirotec.touba.Audio63068.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.brirotec.touba.Audio63068.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.brirotec.touba.Audio63068.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.brirotec.touba.Audio63068.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.brirotec.touba.Audio63068.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        // Even if service is active, make sure the correct UI is on the screen
        refreshPlayerUi();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The scroll offset is read only while the info dialog is showing; otherwise no offset is
     * stored and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Remember the item whose track info is being fetched, if any
        if (pendingInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        // Save the info dialog information
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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
        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Mirrors onStart: saves an expandable list unless the manager is already saving, cancels the
     * cache pass, unbinds both services and unregisters the receivers. Receivers are nulled so the
     * next onStart registers new ones, and view references are dropped so they are looked up
     * again.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            // Save the playlist to disk.
            if (!Audio63068_PlaylistManager.isSaving(this)) {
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
            bindPending = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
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
        trackTitleView = null;
        seekBar = null;
        stopProgressAction();
    }

    /**
     * Dialog 2 inflates the info view, which onPrepareDialog fills in. Dialog 3 is an
     * indeterminate progress dialog whose cancel stops the fetch and removes the dialog, so the
     * next request builds a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case 2: {
                // Info
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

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
            }
            break;

            case 3: {
                // Getting track info
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
            }
            break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * For dialog 2, each section's heading, divider and text are shown only when its value is
     * non-empty, and the description restores the saved scroll. For dialog 3 the fetch starts
     * here: metadata for live streams, and tag info for assets or other URIs.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2: {
                // Info
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            textView.setText(trackInfoTitle);
                        } else {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    // Artist heading, line and text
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

                    // Album heading, line and text
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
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

                    // Year heading, line and text
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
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

                    // Shoutcast heading, line and text
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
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

                    // Description: heading, line, text, and saved scroll position
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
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
            }
            break;

            case 3: {
                // Getting track info
                final AudioItem item = pendingInfoItem;
                if (item != null) {
                    // A live stream whose URL is null or matches lastBadHtml is not fetched again;
                    // the dialog shows only the item's own fields.
                    if (item.type.isLiveStream()) {
                        if (isNewLastBadHtml(item.uri)) {
                            pendingInfoItem = item;
                            MetadataFetchTask task = new MetadataFetchTask(new MetadataFetchTask.Listener() {
                                @Override
                                public void onShoutcastInfo(ShoutcastInfo info) {
                                    showTrackInfo(item, info);
                                }

                                @Override
                                public void onError(String url, int errorCode) {
                                    // Only -3 and -1 record the url; any other failure is asked again.
                                    if (errorCode == -3 || errorCode == -1)
                                        lastBadHtml = url;
                                }
                            });
                            infoTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            // Show what we can
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    } else {
                        // Load for asset or streaming
                        pendingInfoItem = item;
                        // The listener posts its work to the handler, and the dialog swap runs
                        // there. The title comes from the item rather than the tags, and the
                        // stream section is left empty.
                        TrackInfoTask.Listener onCompleted = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(final String title, final String album, final String artist, final String year) {
                                infoTask = null;
                                pendingInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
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
                        };
                        // An asset is opened under the playlist folder when one is set: folder
                        // "audio" with URI "a.mp3" opens "audio/a.mp3". A missing asset makes
                        // openFd throw, which closes the progress dialog and shows a toast.
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(onCompleted);
                            infoTask = task;
                            try {
                                String filename = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                String path = folder != null && !"".equals(folder) ? folder + "/" + filename : filename;
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            } catch (IOException ex) {
                                ex.printStackTrace();
                                // Report the error
                                infoTask = null;
                                pendingInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            Toast.makeText(Audio63068.this, R.string.error_could_not_get_selected_item,
                                                    Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        } else {
                            StreamInfoTask task = new StreamInfoTask(onCompleted);
                            infoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // Without a pending item, the progress dialog is closed with an error toast.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                                Toast.makeText(Audio63068.this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
            }
            break;
        }
    }

    /**
     * True only for a non-null URL that differs from the last failed one.
     */
    private boolean isNewLastBadHtml(String url) {
        return (url != null) && (!url.equals(lastBadHtml));
    }

    /**
     * Clears the fetch state, then, on the handler, swaps the progress dialog for the info dialog.
     * Only a non-null info other than the ShoutcastInfo.empty() instance adds the song title after
     * two line separators, and builds the status, listener and bitrate lines; a nonzero status
     * reads as online. Artist, album and year are cleared.
     */
    private void showTrackInfo(final AudioItem item,
                               final ShoutcastInfo info) {
        infoTask = null;
        pendingInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    // Store the information as instance variables to remember between
                    // sessions.
                    String shoutcast = "";
                    if (info != null && (info != ShoutcastInfo.empty())) {
                        // Title
                        String lineSeparator = System.getProperty("line.separator");
                        trackInfoTitle = item.title;
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle += lineSeparator + lineSeparator + info.getSongTitle();
                        }
                        shoutcast = getString(info.status != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline) +
                                lineSeparator +
                                getString(R.string.metadata_current_listeners,
                                        info.currentListeners, info.uniqueListeners) +
                                lineSeparator +
                                getString(R.string.metadata_peak_listeners,
                                        info.peakListeners) +
                                lineSeparator +
                                getString(R.string.metadata_max_listeners,
                                        info.maxListeners) +
                                lineSeparator +
                                getString(R.string.metadata_bitrate,
                                        info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    // Show the dialog
                    showDialog(2);
                    isNewLastBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Shuffle entries return false, so the base class also receives them. Share prefers the
     * service's now-playing text and remote URI, then the local current item, then the
     * station-name fallback. Repeat entries are handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        Intent intent;
        switch (item.getItemId()) {
            // This entry only shows the no_current_track toast.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
            }
            break;

            case R.id.refresh: {
                // Compose the playlist from resources
                saveListState();
                expandPlaylist();
                buildEventName();
                getString(R.string.Audio63068_activity_title);
                handled = true;
            }
            break;

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
            }
            break;

            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
            }
            break;

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
            }
            break;

            case R.id.share: {
                String listeningText = "";
                if (audioService != null && audioService.hasTrack()) {
                    // Create a listening text string for the item being played
                    String currentTitle = audioService.getNowPlayingText();
                    if (currentTitle != null && currentTitle.length() > 0 && !currentTitle.equals(getString(R.string.no_track))) {
                        listeningText = getString(R.string.listening_to, currentTitle);
                    }
                    // Include the URL of the item if it shows it
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (listeningText.length() > 0) {
                            listeningText += " ";
                        }
                        listeningText += currentItem.uri;
                    }
                } else if (playlist != null &&
                        playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    listeningText = buildListeningText(currentItem);
                }
                if (listeningText.length() == 0) {
                    // Fall back to the name of the station
                    listeningText = getString(R.string.listening_to, StationNames.getName(this, shareTrackIndex));
                }
                intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", listeningText);
                startActivity(intent);
                handled = true;
            }
            break;

            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
            }
            break;

            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
            }
            break;

            case R.id.stop: {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
            }
            break;

            default:
                handled = false;
                break;
        }

        // Items not handled here go on to the base class.
        return handled || super.onOptionsItemSelected(item);
    }
}
