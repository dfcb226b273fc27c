/*
 * Drives an audio playlist screen: it shows a track list, player controls and a seek bar, and
 * passes user actions to a bound playback service and a bound cache service. The playlist comes
 * from a playlist manager service, which loads it from a JSON file or expands it from resource
 * arrays and reports back by local broadcast; a plain playlist is built from those arrays
 * directly. The activity and the playback service each hold a playlist, and these are reconciled
 * whenever the connection completes or a load finishes. onStart binds and registers receivers, and
 * onStop saves, unbinds and unregisters; most redraws need the service reference the connection
 * delivers.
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

public class Audio67592 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
    private static boolean firstStart = true;
    /**
     * Static, so every instance of this activity shares one gate; shouldShowAds asks it whether
     * ads may appear here.
     */
    private static AndromoActivity.AdGate adHelper = new AndromoActivity.AdGate();
    /**
     * Set only by applyColors when it receives a primary color other than -1, and then painted
     * onto the music controls bar.
     */
    private int backgroundColor;
    /**
     * Last text passed to setTrackTitle. It survives recreation under the StatusText key and is
     * compared with the no_track placeholder to decide whether service text may overwrite it.
     */
    private String nowPlayingText;
    /**
     * Set from the player binder in onServiceConnected and cleared in onDestroy. Most methods
     * check it for null because clicks and broadcasts can arrive before the connection completes.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True from the cache connection's onServiceConnected until its disconnect or the unbind in
     * onStop, so onStart binds again only when it is false.
     */
    private boolean cacheBound;
    /**
     * Null until the cache connection completes; while it is null, the context-menu download and
     * delete actions start AudioCacheService with explicit intents instead.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * At most one cache reconciliation runs at a time: syncCache cancels this task before
     * replacing it, and onStop cancels and clears it.
     */
    private CacheSyncTask syncTask;
    /**
     * Content view of the track info dialog, created in onCreateDialog and read by onPrepareDialog
     * to fill rows and by onSaveInstanceState to sample the scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog; it is saved and restored across recreation and reset to
     * 0 whenever fresh info is shown.
     */
    int trackInfoScrollY;
    /**
     * The six trackInfo strings are the dialog contents. onPrepareDialog hides the heading,
     * divider and text of any that is null or empty, and each is saved under a matching TrackInfo
     * key.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. onPrepareDialog reads it when dialog 3 is shown, and it is
     * saved as a parcelable so a recreated activity fetches again.
     */
    AudioItem pendingItem;
    /**
     * Running info fetch, kept so that cancelling the progress dialog or destroying the activity
     * can cancel it.
     */
    TrackInfoTask infoTask;
    /**
     * Last stream URL whose metadata fetch reported an error; isNewBadUrl compares against it so
     * the same failing stream is not queried again straight away. Being volatile, a write from the
     * fetch callback is visible to reads on other threads. It is persisted under the LastBad7Html
     * key.
     */
    volatile String lastBadUrl;
    /**
     * True when the resource arrays describe a playlist the manager must expand; that path loads,
     * saves and refreshes through the manager, while false builds the playlist in place in
     * onCreate.
     */
    private boolean playlistExpandable;
    /**
     * Consumed alongside autoPlayTrack, and each place that acts on it resets it to false.
     */
    private boolean autoPlayPending;
    /**
     * Set when a non-configuration instance is retained, cleared again in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Deferred request to show the refresh progress view. stopRefreshProgress sets it when the
     * options menu does not exist yet, and onCreateOptionsMenu replays it; it is also saved across
     * recreation.
     */
    private boolean startProgressWhenActionReady;
    /**
     * Whether the options menu keeps its refresh item; it follows playlistExpandable.
     */
    private boolean needRefreshAction;
    /**
     * True while the info dialog should be visible. It is saved so a recreated activity refills
     * the dialog, and a restored true also makes onCreate load the playlist with a max age of 0.
     */
    boolean showingTrackInfo;
    /**
     * Activity-side playlist. When onServiceConnected adopts the service's copy, both sides refer
     * to one object, so index and mode changes made here reach the service's list too.
     */
    private Playlist playlist;
    private PlaybackTimer pendingLoader;
    /**
     * Looked up again by each refreshPlayerUi and dropped in onStop; position broadcasts that
     * arrive while it is null leave the display alone.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Passed to StationNames.getName to build fallback share text; it keeps its initial -1 in this
     * class.
     */
    int stationIndex = -1;
    /**
     * Together with pendingTrackIndex, remembers which sound type (1 ringtone, 2 notification, 3
     * alarm) and which row a permission flow is for. -1 means no flow is pending, and the flow
     * clears both when it finishes or is declined.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Reread from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created lazily by showToast and reused, so successive messages go through one Toast object.
     */
    private Toast toast = null;
    /**
     * These starting values stand until applyThemeColors runs from onCreate. primaryColor tints
     * play, pause, prev, next and the title and time text; secondaryColor tints the shuffle and
     * repeat toggles in their inactive state.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * serviceBound turns true only when the connection delivers the service, while serviceBinding
     * marks a bind call in flight so onStart does not bind a second time.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Switches for the sound, share and action-bar menu entries; all start true and are not
     * changed in this class.
     */
    private boolean showRingtoneMenuItem = true;
    private boolean showNotificationMenuItem = true;
    private boolean showAlarmMenuItem = true;
    private boolean showShareMenuItem = true;
    private boolean shareMenuItemInActionBar = true;
    /**
     * Visibility the current time view takes on the blinker's next tick; it flips after each tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so runnables posted to it run there;
     * info-fetch callbacks use it to close and open dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display, recorded once in onCreate and -1 before that.
     */
    private int displayRotation = -1;
    /**
     * Row index from the launching intent's AutoPlayTrack extra, -1 when absent. It is read only
     * on a fresh start and cleared once playback has been requested or judged unnecessary.
     */
    private int autoPlayTrack = -1;

    /**
     * Completes the player binding: it stores the service, redraws the player, reconciles the two
     * playlists, then acts on any pending autoplay. The order matters because playTrack needs
     * audioService set and the service already holding this playlist.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The later steps still check audioService for null before using it.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            refreshPlayerUi();

            // If a track of this playlist is paused in the service, the time display starts
            // blinking again as soon as the screen reconnects.
            if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused && blinker != null) {
                blinker.start();
            }

            if (playlist != null && audioService != null) {
                Playlist svcPlaylist = audioService.getPlaylist();

                // A service with no playlist or an empty one receives the activity's list; a
                // service holding a different non-empty playlist keeps it.
                if (svcPlaylist != null && svcPlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(svcPlaylist)) {
                        // the service is already holding this playlist, so take over its state
                        playlist = svcPlaylist;
                        // Adopting the service's list resets startPosition to 0 and turns service
                        // autoplay off before any explicit play request below.
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        // The adapter is pointed at the shared object so rows read the same list
                        // the service updates.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(svcPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }

                // A requested row takes precedence over the plain autoplay request; both are
                // cleared so a later reconnection does not start playback again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // The toggles are painted from the stored modes once a service is present.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Completes the cache binding. It selects the shared cache data file, prefetches this screen's
     * own file, then starts a reconciliation, since CacheSyncTask changes nothing while
     * audioCacheService is null.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.prefetch("Audio67592_cache.dat");
            syncCache();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            pendingLoader = null;
        }
    };

    // toggles the current time view while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each tick applies the current flag and then flips it, so the time alternates between
            // visible and invisible; with no view the tick does nothing.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service once a second. Each run reads the position, moves the bar and the time
     * label, and reposts itself only while the service reports playing, so pausing or stopping
     * ends the loop until refreshPlayerUi starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    // -1 means the service has no position; the label then shows 0:00 while the
                    // bar receives the raw value.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // The next run is queued on the seek bar one second later; when not
                        // playing nothing is queued.
                        seekBar.postDelayed(this, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Puts the refresh_progress layout in place of the refresh icon. If the options menu has not
     * supplied refreshMenuItem yet, the request is kept in startProgressWhenActionReady and
     * replayed from onCreateOptionsMenu.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenActionReady = false;
        } else {
            // the refresh action is not available yet, so start once the menu is created
            startProgressWhenActionReady = true;
        }
    }

    /**
     * Removes the action view so the plain refresh icon shows again, and drops any deferred
     * request so a later onCreateOptionsMenu does not put the progress view back.
     */
    private void startRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }

        startProgressWhenActionReady = false;
    }

    /**
     * Rebuilds the player widgets from the service. When the service holds this playlist it copies
     * duration, position, title and play state and starts the one-second updater; otherwise it
     * disables the bar, zeroes both times, shows the no_track title, stops the blink and redraws
     * the list. Without a seek bar in the layout nothing changes.
     */
    private void refreshPlayerUi() {
        // Looked up fresh each time because onStop drops the cached reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);
                // With no loaded track the bar is enabled but stays at 0 and gets no duration.
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // Service text replaces the title only when no title view is cached (playTrack
                    // clears it to force this), no title has been set yet, or the placeholder is
                    // showing; otherwise a title set by a broadcast, such as an error, stays.
                    if (trackTitleView == null || nowPlayingText == null || nowPlayingText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    String current;
                    int pos = audioService.getPosition();
                    // A position of -1 puts the bar at 0 and the label at 0:00.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        current = TimeFormatter.format(pos);
                    } else {
                        seekBar.setProgress(0);
                        current = "0:00";
                    }

                    setCurrentTimeText(current);

                    // pos is reused for the duration; -1 again yields 0:00.
                    pos = audioService.getDuration();
                    if (pos != -1) {
                        current = TimeFormatter.format(pos);
                    } else {
                        current = "0:00";
                    }
                    setTotalTimeText(current);

                    if (audioService.isPlaying()) {
                        // Starts the progressUpdater loop one second from now.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener is installed on each refresh of an enabled bar.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Programmatic changes from the updater and broadcasts are skipped, so
                        // only a drag by the user seeks the service.
                        if (!fromUser) return;
                        if (audioService != null) {
                            // Seeks only while the service is on this playlist, but the label
                            // follows the thumb either way.
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // The pause button can only appear here because this branch already requires the
                // service to be on this playlist.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));

                stopBlinking();
                // Rows are redrawn so they reflect that this playlist is not the one the service
                // holds.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Asks the playlist manager to write the playlist to Audio67592_playlist.json. The playlist
     * travels through the static setCurrentPlaylist rather than the intent, so it must be set
     * before startService. The PLAYLIST_SAVED reply matches no branch in PlaylistManagerReceiver,
     * so nothing follows it.
     */
    private void savePlaylist() {
        Intent savePlaylistIntent = new Intent("com.brirotec.touba.Audio67592.PlaylistManager.action.SAVE", null, this, Audio67592_PlaylistManager.class);
        savePlaylistIntent.putExtra("com.brirotec.touba.PlaylistManager.extra.FILENAME", "Audio67592_playlist.json");
        Audio67592_PlaylistManager.setCurrentPlaylist(playlist);
        startService(savePlaylistIntent);
    }

    /**
     * Stops the blink and forces the time visible, because the blinker may have stopped on an
     * invisible tick.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds share text for one item: the title, then whichever of artist, album and year exist in
     * parentheses, then the URI for remote items; an item with no title uses its URI alone.
     * Example: title Song, artist A, no album, year 2001 gives Song (A, 2001), and a remote item
     * adds a space and its URI. The result goes into the listening_to string, so a null item gives
     * that string with an empty name.
     */
    private String describeNowPlaying(AudioItem item) {
        String name = "";

        if (item != null) {
            String title = item.title;

            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean addedArtist = artist != null && artist.length() > 0;
                boolean addedAlbum = album != null && album.length() > 0;
                boolean addedYear = year != null && year.length() > 0;

                // Parentheses appear only when at least one of the three parts is present, so no
                // empty pair is produced.
                if (addedArtist || addedAlbum || addedYear) {
                    title += " (";

                    if (addedArtist) {
                        title += artist;
                        if (addedAlbum) {
                            title += ", " + album;
                        }
                        if (addedYear) {
                            title += ", " + year;
                        }
                    } else if (addedAlbum) {
                        title += album;
                        if (addedYear) {
                            title += ", " + year;
                        }
                    } else if (addedYear) {
                        title += year;
                    }

                    title += ")";
                }

                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }

                name = title;
            } else {
                if (item.uri != null && item.uri.length() > 0) {
                    name = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, name);
    }

    /**
     * Asks the playlist manager to read Audio67592_playlist.json with maxAge in milliseconds. The
     * outcome comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter leads to
     * expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent loadPlaylistIntent = new Intent("com.brirotec.touba.Audio67592.PlaylistManager.action.LOAD", null, this, Audio67592_PlaylistManager.class);
        loadPlaylistIntent.putExtra("com.brirotec.touba.PlaylistManager.extra.FILENAME", "Audio67592_playlist.json");
        loadPlaylistIntent.putExtra("com.brirotec.touba.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadPlaylistIntent);
    }

    /**
     * Fills the dialog fields for a live stream. With real stream info the title gains the current
     * song two line breaks below it, and a status block lists online state, current and unique
     * listeners, peak, maximum and bitrate; with null or the shared empty info only the item title
     * and description remain. Artist, album and year are blanked so onPrepareDialog hides those
     * rows.
     */
    private void setStreamTrackInfo(AudioItem audioItem, ShoutcastInfo shoutcastInfo) {
        String status;
        // The identity test treats the shared ShoutcastInfo.empty() instance as no data.
        if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
            String lineBreak = System.getProperty("line.separator");
            // Example: item title Radio and song Tune give Radio, two line breaks, then Tune; an
            // empty song title leaves just Radio.
            trackInfoTitle = shoutcastInfo.getSongTitle().length() > 0
                    ? audioItem.title + lineBreak + lineBreak + shoutcastInfo.getSongTitle() : audioItem.title;
            status = new StringBuilder()
                    .append(getString(shoutcastInfo.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineBreak)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(shoutcastInfo.currentListeners), Integer.valueOf(shoutcastInfo.uniqueListeners)))
                    .append(lineBreak)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(shoutcastInfo.peakListeners)))
                    .append(lineBreak)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(shoutcastInfo.maxListeners)))
                    .append(lineBreak)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(shoutcastInfo.bitrate)))
                    .toString();
        } else {
            trackInfoTitle = audioItem.title;
            status = "";
        }
        trackInfoShoutcast = status;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * Last step of a stream lookup or a failed asset open. It forgets the task and item at once,
     * then on the main thread closes the progress dialog, fills the fields, resets the scroll and
     * shows the info dialog.
     */
    private void showTrackInfoDialog(final AudioItem audioItem, final ShoutcastInfo shoutcastInfo) {
        infoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog dismisses the progress dialog and drops it from the managed
                    // set, so a later showDialog(3) creates a new one.
                    removeDialog(3);
                    setStreamTrackInfo(audioItem, shoutcastInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadUrl(audioItem.uri);
                }
            });
        }
    }

    /**
     * Tints the shuffle toggle: primary color when shuffling, secondary when sequential; any other
     * mode gets the default icon in the secondary color.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffle) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (shuffle) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
                case SHUFFLE:
                    color = primaryColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to both playlists, repaints the toggle, stores the mode under
     * PLAYLIST_MODE and shows the message if one is given. Choosing SHUFFLE reorders the activity
     * list first; the service's list is reshuffled only when the activity has no playlist or
     * hasSameOrder reports a different order.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffle, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffle;
            if (shuffle == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist svcPlaylist;
        if (audioService != null) {
            svcPlaylist = audioService.getPlaylist();
        } else {
            svcPlaylist = null;
        }

        if (svcPlaylist != null) {
            svcPlaylist.shuffleMode = shuffle;
            if (shuffle == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !svcPlaylist.hasSameOrder(playlist))) {
                svcPlaylist.shuffle();
            }
        }

        updateShuffleIcon(shuffle);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffle.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Shows the repeat state: the single-track icon for ONE_TRACK and the normal icon otherwise.
     * OFF is painted in the secondary color and both repeating modes in the primary color; an
     * unknown mode gets the normal icon in secondary.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeat) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (repeat) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the repeat mode on the service and the activity playlist, repaints the icon and stores
     * the mode under REPEAT_MODE, where getRepeatMode finds it first.
     */
    private void setRepeatMode(Playlist.RepeatMode repeat, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeat);
        }
        if (playlist != null) {
            playlist.repeatMode = repeat;
        }

        updateRepeatIcon(repeat);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeat.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Shows an OK and Cancel dialog that reports both buttons to clickListener, which must tell
     * them apart by the which argument; dismissing with back or an outside touch goes to
     * cancelListener.
     */
    private void showConfirmDialog(
            String message,
            DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Swaps the play and pause buttons. Pause shows only when the flag is true and the service is
     * on this playlist, so playback of another playlist leaves play visible. Both buttons are
     * looked up lazily.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPauseButton = isPlaying && isCurrentPlaylistPlaying();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setVisibility(showPauseButton ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setVisibility(showPauseButton ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * True when the cache service is bound, the name is non-empty and a file exists at the path
     * the service maps that name to.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Example: after a failure on URL X, X gives false and any other URL Y gives true; a null URL
     * also gives false.
     */
    private boolean isNewBadUrl(String testUrl) {
        return testUrl != null && !testUrl.equals(lastBadUrl);
    }

    /**
     * Second stage of the set-sound flow, after write-settings access: it checks external storage
     * write access. If granted, the sound is set at once; otherwise it asks, first through a
     * confirm dialog when the system says a rationale is due, and the answer reaches
     * onRequestPermissionsResult under the same request code.
     */
    private void setAsSoundWithPermission(int requestCode, int index) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;

        // 0 is PackageManager.PERMISSION_GRANTED.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The stored code is used so onRequestPermissionsResult
                                        // can map it back to a sound type and pendingTrackIndex to
                                        // the row.
                                        ActivityCompat.requestPermissions(Audio67592.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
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
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
        } else {
            // Request codes 1, 2 and 3 become the ringtone, notification and alarm types; the
            // context-menu group ids use the same three numbers.
            switch (requestCode) {
                case 1:
                    startSetRingtone(index, android.media.RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    startSetRingtone(index, android.media.RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    startSetRingtone(index, android.media.RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Cleared right after a direct start since no later step needs them.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    // keeps the given playlist in step with what the audio service is currently playing
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist svcPlaylist = audioService.getPlaylist();
            if (svcPlaylist != null) {
                Playlist.sync();
                // If the service's list already matches the activity's, the index search is
                // skipped. Otherwise a service list unrelated to the new one ends the method
                // before setPlaylist, so the service keeps what it has.
                if (!svcPlaylist.matches(playlist)) {
                    if (!svcPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service list's index is trusted only when the item at it is what the
                    // service is playing; otherwise the playing item is looked up in the new list
                    // with indexOf and then by URI. Example: the service plays URI u and the new
                    // list has u at 3, so index 3 becomes current; an item found nowhere leaves
                    // the new list's index as it was.
                    int currIndex = svcPlaylist.getCurrentIndex();
                    if (currIndex == -1 || !AudioItem.areSame(svcPlaylist.getItem(currIndex), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            currIndex = newPlaylist.indexOf(audioItem);
                            if (currIndex == -1) {
                                currIndex = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            currIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currIndex)) {
                        newPlaylist.setCurrentIndex(currIndex);
                    }
                }
                // The service's playback state is copied so rows and saveListState see what is
                // actually happening.
                newPlaylist.playbackState = audioService.getState();
            }
            // Also reached when the service had no playlist, which then receives the new one.
            audioService.setPlaylist(newPlaylist);
            // Every handover to the service resets startPosition to 0, as elsewhere in this class.
            audioService.startPosition = 0;
        }
    }

    /**
     * Null or empty text shows nothing; the single Toast is created with empty text the first time
     * and retexted for each message.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * First stage of the set-sound flow on systems that gate system settings. It remembers the
     * request, asks for confirmation and opens the system page for this package under request code
     * 50; onActivityResult continues with setAsSoundWithPermission if access was granted.
     * Declining or cancelling clears the pending request.
     */
    private void requestWriteSettingsPermission(int requestCode, int index) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.brirotec.touba"));
                                startActivityForResult(intent, 50);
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
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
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
     * Derives the control colors. -1 means take the toolbar theme's text color, and with no
     * toolbar theme primaryColor keeps its earlier value. secondaryColor starts equal to primary
     * and is replaced by the theme's secondary text color when a theme exists; both are then
     * applied to the player widgets.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                primaryColor = color;
            }
        } else {
            primaryColor = color;
        }

        secondaryColor = primaryColor;

        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), primaryColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(primaryColor);
        }
        titleView = (TextView) findViewById(R.id.time_current);
        if (titleView != null) {
            titleView.setTextColor(primaryColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        // shuffle and repeat toggles use the secondary color
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        titleView = (TextView) findViewById(R.id.time_total);
        if (titleView != null) {
            titleView.setTextColor(primaryColor);
        }
    }

    /**
     * Checks and starts setting a track as a system sound. The checks run in order: mounted
     * external storage, a playlist, a valid item, not a live stream, and for ringtones a device
     * with telephony; each failure shows a long toast. Success hands the item, its playlist folder
     * and the type to SetRingtoneService, whose outcome comes back to SetRingtoneReceiver.
     */
    private void startSetRingtone(int index, int soundType) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem audioItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null;

            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                } else {
                    // Notification and alarm sounds are still allowed on devices without
                    // telephony.
                    if (!hasTelephony()) {
                        if (soundType == android.media.RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                            return;
                        }
                    }

                    Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                    setRingtoneIntent.putExtra("com.brirotec.touba.SetRingtoneService.AUDIO_ITEM", audioItem);
                    setRingtoneIntent.putExtra("com.brirotec.touba.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    setRingtoneIntent.putExtra("com.brirotec.touba.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(setRingtoneIntent);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Starts a row through the service. The playlist cursor moves first and the item is taken from
     * the adapter; nothing is sent unless both item and service exist. The service receives this
     * playlist and a play intent with TRACK_INDEX, followed by either a bind when not yet bound or
     * an immediate redraw.
     */
    private void playTrack(int index) {
        PlaylistAdapter adapter;

        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = adapter.getItem(index);
        }

        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            Intent songIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            songIntent.putExtra("com.brirotec.touba.extra.TRACK_INDEX", index);
            startService(songIntent);

            // Clearing the cached view makes refreshPlayerUi take the service's now-playing text
            // for the new track.
            trackTitleView = null;
            if (!serviceBound) {
                // The bind reuses playerConnection, so its callback reconciles playlists and
                // handles autoplay when it fires.
                serviceBinding = true;
                bindService(songIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlayerUi();
            }
        }
    }

    private void setTrackTitle(String trackTitle) {
        // remembered so it can be restored when the title view is recreated
        nowPlayingText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * Maps RingtoneManager types to display names: 1 ringtone, 2 notification, 4 alarm, matching
     * TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM. Any other value throws
     * IllegalArgumentException, so request code 3 must first be turned into TYPE_ALARM, as the
     * callers here do.
     */
    private String getSoundTypeName(int soundType) {
        int resId;
        switch (soundType) {
            case 1:
                resId = R.string.ringtone;
                break;
            case 2:
                resId = R.string.notification_sound;
                break;
            case 4:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(soundType)));
        }
        return getString(resId);
    }

    /**
     * Returns audio_event.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Requests a rebuild of the playlist from the resource arrays. A playlist built from the
     * expander settings alone (key, source, modes, this class name as id) goes to the manager
     * through the static setter, and the intent names the four arrays, the JSON file and a save
     * afterwards. The progress view shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING status
     * clears it.
     */
    private void expandPlaylist() {
        Intent expandPlaylistIntent = new Intent("com.brirotec.touba.Audio67592.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio67592_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio67592/playlist_21";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.playlistId = getClass().getName();

        Audio67592_PlaylistManager.setCurrentPlaylist(expander.build());
        expandPlaylistIntent.putExtra("com.brirotec.touba.PlaylistManager.extra.FILES_RES_ID", R.array.Audio67592_track_files);
        expandPlaylistIntent.putExtra("com.brirotec.touba.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio67592_track_titles);
        expandPlaylistIntent.putExtra("com.brirotec.touba.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio67592_track_descriptions);
        expandPlaylistIntent.putExtra("com.brirotec.touba.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio67592_track_types);
        expandPlaylistIntent.putExtra("com.brirotec.touba.PlaylistManager.extra.FILENAME", "Audio67592_playlist.json");
        expandPlaylistIntent.putExtra("com.brirotec.touba.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandPlaylistIntent);

        stopRefreshProgress();
    }

    /**
     * Points the list at the current playlist, restores the scroll position and starts a cache
     * pass, then handles pending autoplay. Without a list view it returns at once, and autoplay is
     * considered only when both the playlist and the service exist.
     */
    private void setupPlaylistView() {
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio67592));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListScroll();
        syncCache();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
                // Autoplay only interrupts the service when it is stopped, or when it is paused on
                // a different playlist. A paused track of this same playlist is not restarted.
                if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
                    playTrack(autoPlayTrack);
                }
                // Cleared whether or not playback started, so the extra acts once.
                autoPlayTrack = -1;
            } else {
                // Without a pending request the method ends here.
                if (!autoPlayPending) {
                    return;
                }
                boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Shuffle and repeat modes live in this named preferences file, while list position and player
     * state go to getPreferences, which is keyed to this activity class.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.brirotec.touba.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Preference first, then the activity playlist, then the service, then OFF. Since
     * getSavedRepeatMode already defaults to OFF when nothing is stored, the later fallbacks are
     * reached only if getPrefs returns null.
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
     * Same order as getRepeatMode with SEQUENTIAL as the last resort; a readable preferences file
     * makes the stored value or SEQUENTIAL win.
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

    /**
     * Enum.valueOf throws IllegalArgumentException if the stored name matches no RepeatMode
     * constant.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        return (prefs != null) ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }

    /**
     * A stored name matching no ShuffleMode constant makes valueOf throw IllegalArgumentException.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        return (prefs != null) ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * Restarts the pass that lines the cache entries up with the files and the player.
     */
    private void syncCache() {
        // Cancelling with interruption makes the previous pass stop between items, because its
        // loop checks isCancelled, and a cancelled AsyncTask does not run onPostExecute, so only
        // the newest pass redraws the list.
        if (syncTask != null)
            syncTask.cancel(true);
        syncTask = new CacheSyncTask();
        // The task reads the activity's fields directly, so it receives this instance before
        // execute.
        syncTask.activity = this;
        syncTask.execute();
    }

    /**
     * Scrolls to the row saved by saveListState, or to row 0 when nothing is saved.
     */
    private void restoreListScroll() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, 0 when none is fully visible (signalled by -1), plus the
     * playlist's playback state name and current index. Nothing is written without a layout
     * manager.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) listIndex = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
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
    }

    /**
     * True whenever the service holds the same playlist as the activity, whether it is playing,
     * paused or stopped; many UI updates are gated on it.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before Android 6.0 there is no such grant and the check passes; from then on
     * Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    /**
     * A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE means no telephony, which
     * hides the ringtone menu entry and blocks setting a ringtone.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Read-only mounts report a different state and therefore do not count.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Base-activity callback with theme colors. A primary of -1 leaves the control bar background
     * alone, and the accent goes to applyThemeColors, where -1 means derive it from the toolbar
     * theme.
     */
    @Override
    protected final void applyColors(int primaryColor, int accentColor) {
        if (primaryColor != -1) {
            backgroundColor = primaryColor;

            LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(backgroundColor);
            }
        }
        applyThemeColors(accentColor);
    }

    /**
     * Builds a row's context menu. The group id encodes the action and the item id carries the row
     * position: 6 info, 11 download and play, 12 download, 13 cancel download, 14 play, 15 play
     * stream, 16 pause, 17 stop, 18 rewind, 19 delete download, and 1 to 4 ringtone, notification,
     * alarm and share.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem selectedItem = playlist.getItem(position);

            if (selectedItem != null) {
                menu.setHeaderTitle(selectedItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                // Cache entries follow the item's copy: play or delete it, cancel it while it
                // downloads, otherwise stream or download it.
                if (audioCacheService != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                    CacheItem cacheItem = audioCacheService.getItem(selectedItem.uri);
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
                    // Pause, while playing, and stop are offered only for the row that is the
                    // service's current track on this playlist.
                    if (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        if (audioService.isPlaying())
                            menu.add(16, position, 0, R.string.audio_context_menu_pause);
                        menu.add(17, position, 0, R.string.audio_context_menu_stop);
                    }
                    // Rewind is offered for every downloadable non-live row, since it also resets
                    // the cached progress of rows that are not playing.
                    menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                }
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs telephony; notification, alarm and share depend only
            // on their switches.
            if (showRingtoneMenuItem && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationMenuItem) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmMenuItem) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareMenuItem) {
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
     * Negative positions are ignored; any other click plays that row.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);
        getEventName();
        getString(R.string.Audio67592_activity_title);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio67592_activity_title);
    }

    @Override
    protected final boolean shouldShowAds() {
        return adHelper.isAllowed(this, "none");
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

    /**
     * Result of the write-settings page, request code 50. With access now granted and a request
     * still pending, the flow moves on to the storage permission stage; without access the pending
     * request is dropped. Every result then goes to the base class.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setAsSoundWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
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
     * Player control clicks. Play, pause and stop do nothing until the service is connected; prev
     * and next go to the service only when it is on this playlist and otherwise move the local
     * cursor; the shuffle and repeat toggles cycle the stored modes.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int id = view.getId();

        if (id == R.id.play) {
            if (audioService != null) {
                // Play hands over this playlist and resumes at its current index, or 0 without a
                // playlist; unlike playTrack it neither moves the cursor nor binds.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;

                Intent songIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                songIntent.putExtra("com.brirotec.touba.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                songIntent.putExtra("com.brirotec.touba.extra.PLAYER_TYPE", 0);
                startService(songIntent);

                getEventName();
                getString(R.string.Audio67592_activity_title);
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
        } else if (id == R.id.prev) {
            if (isCurrentPlaylistPlaying()) {
                Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(prevIntent);
            } else if (playlist != null) {
                // Without service playback, the cursor moves and rows are redrawn so the new
                // current row shows for the next play.
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isCurrentPlaylistPlaying()) {
                Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(nextIntent);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Sequential becomes shuffle and any other mode becomes sequential.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with its own toast.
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
        }
    }

    /**
     * Runs the row menu actions. The item id is the row position from onCreateItemContextMenu and
     * the group id picks the action; an item id of -1 or an unknown group goes to the base class,
     * and each handled group returns true even when its checks make it do nothing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int menuItemIndex = item.getItemId();

        if (menuItemIndex == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case 6:
                // track info
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(menuItemIndex);
                    if (audioItem != null) {
                        pendingItem = audioItem;
                        // showDialog(3) leads to onPrepareDialog, which starts the fetch for
                        // pendingItem.
                        showDialog(3);
                    }
                }
                break;
            case 1:
                // Each sound entry first needs write-settings access and then storage permission;
                // both stages carry the same request code and row.
                if (showRingtoneMenuItem) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(1, menuItemIndex);
                    } else {
                        requestWriteSettingsPermission(1, menuItemIndex);
                    }
                }
                break;
            case 2:
                if (showNotificationMenuItem) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(2, menuItemIndex);
                    } else {
                        requestWriteSettingsPermission(2, menuItemIndex);
                    }
                }
                break;
            case 3:
                if (showAlarmMenuItem) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(3, menuItemIndex);
                    } else {
                        requestWriteSettingsPermission(3, menuItemIndex);
                    }
                }
                break;
            case 4:
                if (showShareMenuItem) {
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(menuItemIndex);
                        if (audioItem != null) {
                            // The text describes the selected row, whereas the options-menu share
                            // describes the service's current track.
                            String nowPlaying = describeNowPlaying(audioItem);

                            if (nowPlaying.length() == 0) {
                                nowPlaying = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
                            }
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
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
            case 11:
                // download the track, then start playback through a pending intent
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(menuItemIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // The autoplay and playlist-load PendingIntents get separate ids, so the
                        // system keeps them as distinct pending intents.
                        int autoplayRequestCode = IdGenerator.next();
                        Playlist autoplayPlaylist = playlist;
                        String title = audioItem.title;

                        // The play intent targets AudioService by class and carries the row,
                        // player type 0, the playlist id, the manager prefix, the title when
                        // present, and a PendingIntent that reloads the playlist file.
                        Intent autoplayIntent = new Intent("com.brirotec.touba.audio.action.PLAY", null, this, AudioService.class);
                        autoplayIntent.putExtra("com.brirotec.touba.extra.TRACK_INDEX", menuItemIndex);
                        autoplayIntent.putExtra("com.brirotec.touba.extra.PLAYER_TYPE", 0);
                        if (autoplayPlaylist != null) {
                            autoplayIntent.putExtra("com.brirotec.touba.extra.PLAYLIST_ID", autoplayPlaylist.id);
                        }
                        autoplayIntent.putExtra("com.brirotec.touba.extra.PLAYLIST_MANAGER_PREFIX", Audio67592_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            autoplayIntent.putExtra("com.brirotec.touba.extra.TITLE", title);
                        }

                        Intent loadPlaylistIntent = Audio67592_PlaylistManager.createLoadIntent(this, "Audio67592_playlist.json");
                        autoplayIntent.putExtra("com.brirotec.touba.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0));

                        // This PendingIntent is handed to the cache service as the autoplay
                        // action; if none is produced, an error toast shows and no download
                        // starts.
                        PendingIntent autoplayAction = PendingIntent.getService(this, autoplayRequestCode, autoplayIntent, 0);
                        if (autoplayAction != null) {
                            // A bound cache service is called directly; otherwise an explicit
                            // DOWNLOAD intent with AUTOPLAY true carries the same URI and action
                            // to AudioCacheService.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, autoplayAction);
                            } else {
                                Intent intent = new Intent("com.brirotec.touba.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.brirotec.touba.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.brirotec.touba.extra.AUTOPLAY", true);
                                intent.putExtra("com.brirotec.touba.extra.AUTOPLAY_INTENT", autoplayAction);
                                startService(intent);
                            }
                            getEventName();
                            getString(R.string.Audio67592_activity_title);
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                // download for offline use
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(menuItemIndex);
                    // Same checks as download and play but without autoplay; the unbound path
                    // sends DOWNLOAD with AUTOPLAY false.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            Intent intent = new Intent("com.brirotec.touba.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.brirotec.touba.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.brirotec.touba.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            audioCacheService.downloadFile(audioItem.uri);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling needs a bound cache service; otherwise the entry does nothing.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(menuItemIndex);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 14:
            case 15:
                // Both play entries go through playTrack, which also binds the service when
                // needed.
                playTrack(menuItemIndex);
                getEventName();
                getString(R.string.Audio67592_activity_title);
                break;
            case 16:
                // The menu's conditions are checked again at selection time; startPosition is
                // zeroed and autoplay disabled before the pause or stop intent is sent.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemIndex)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemIndex)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case 18:
                // Rewinding the service's current track seeks to 0 and clears its cached progress;
                // any other row only has its cached progress cleared, which needs the cache
                // service. Rows are redrawn only if something changed.
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemIndex)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(menuItemIndex), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(menuItemIndex), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                // Deletion goes to the bound cache service or, when unbound, through a DELETE
                // intent carrying the URI.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(menuItemIndex);
                    if (audioItem != null) {
                        if (audioCacheService == null) {
                            Intent intent = new Intent("com.brirotec.touba.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.brirotec.touba.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        } else {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Sets up the screen: inflates the control bar, wires the buttons, creates the list, restores
     * dialog and menu state, reads autoplay from the intent and obtains a playlist. Binding and
     * receivers wait for onStart, so anything needing the service is deferred to the connection
     * callback or a broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Audio67592_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated layout keeps its own root id instead of taking the
            // stub's.
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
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

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean needMetas = false;

        // Restored values mirror the keys written in onSaveInstanceState; a restored pendingItem
        // means an info fetch was running.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            needMetas = pendingItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            nowPlayingText = savedInstanceState.getString("StatusText");
            if (nowPlayingText != null) {
                setTrackTitle(nowPlayingText);
            }
            startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // Autoplay is read only on a fresh start, so recreation does not start the track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // If the manager is not already loading for this screen, an expandable playlist is loaded
        // from its file with the result arriving by broadcast, and a plain one is built from the
        // resource arrays and shown at once. If a load is in progress, the flags are recomputed
        // only on a fresh start and the progress view is shown during an expansion.
        if (!Audio67592_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio67592_track_types, R.array.Audio67592_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // 86400000 ms is 24 hours; a showing or pending info dialog lowers the max age to
                // 0.
                long maxAge = 86400000L;
                if (showingTrackInfo || needMetas) {
                    maxAge = 0;
                }
                loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.key = "Audio67592/playlist_21";
                Playlist.PlaylistExpander expander = builder.fromResources(this, R.array.Audio67592_track_files, R.array.Audio67592_track_titles, R.array.Audio67592_track_descriptions, R.array.Audio67592_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.playlistId = getClass().getName();
                // The modes come from getShuffleMode and getRepeatMode, so stored preferences
                // apply to the built list.
                playlist = expander.build();
                setupPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio67592_track_types, R.array.Audio67592_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio67592_PlaylistManager.isExpanding(this)) {
                stopRefreshProgress();
            }
        }

        // Set the hardware buttons to control the music volume.
        setVolumeControlStream(android.media.AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The default display's rotation is recorded once here.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to take the primary color from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Creates the managed dialogs: 2 is the track info dialog around the audio_track_info layout
     * and 3 an indeterminate progress dialog shown while fetching. Both close paths of dialog 2
     * clear showingTrackInfo; cancelling dialog 3 while a task runs cancels it, forgets the item
     * and removes the dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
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
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            // After removeDialog the next request for dialog 3 builds a fresh
                            // dialog.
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

    /**
     * Inflates the options menu. The share item is forced into the action bar with its icon or
     * removed; the refresh item is kept and remembered only when needRefreshAction is set, and a
     * progress request deferred by stopRefreshProgress is replayed now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuItemInActionBar) {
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
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenActionReady) {
                stopRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The inflater and menu go to the base activity's createOptionsMenu, whose result is
        // returned.
        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Cancels an unfinished info fetch and drops the item and service references before the base
     * teardown; unbinding already happens in onStop.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Options menu actions. goto_current_track shows a toast, refresh saves the list position and
     * expands again, repeat entries act only with a playlist, shuffle entries apply their mode and
     * then fall through to the base class, and share and stop are handled here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                return true;
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                getEventName();
                getString(R.string.Audio67592_activity_title);
                return true;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    return true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    return true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    return true;
                }
                break;
            case R.id.share: {
                // Share prefers the service's now-playing text plus the URI of a remote current
                // item; without a loaded service track it describes the playlist's current item,
                // and if the text is still empty it names the station. Example: service text Song
                // and a remote item with URI u give the listening_to text for Song, a space, then
                // u.
                String nowPlaying = "";
                if (audioService != null && audioService.hasTrack()) {
                    String msg = audioService.getNowPlayingText();
                    if (msg != null && msg.length() > 0 && !msg.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, msg);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlaying = describeNowPlaying(playlist.getCurrentItem());
                }
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(sendIntent);
                return true;
            }
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                return true;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list position and player state whenever the screen goes to the background, so
     * restoreListScroll can return to the same row.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        retainingInstance = false;
    }

    /**
     * Refreshes managed dialogs each time they are shown. For 2 it writes the stored fields into
     * the view and hides empty sections; for 3 it starts the fetch for pendingItem, choosing
     * stream metadata for live streams, a file descriptor read for assets and a URI read
     * otherwise, or closes the dialog with a toast when no item is pending.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            // Filled only while the dialog should be showing and its view exists.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);

                if (titleTextView != null) {
                    // A missing or empty title shows track_has_no_title instead of a blank line.
                    titleTextView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                            ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View heading, line;
                TextView textView;

                // Each section has a heading, a divider line and a text view that appear together
                // or are all hidden.
                heading = trackInfoView.findViewById(R.id.artist_heading);
                line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // restore the saved scroll position
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        // The scroll is posted so it runs after the dialog has laid out its text.
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            final AudioItem audioItem = pendingItem;
            if (audioItem != null) {
                // Live streams use stream metadata: a URL other than the last failing one starts a
                // network fetch, while that failing URL goes straight to the dialog with empty
                // info.
                if (audioItem.type.isLiveStream()) {
                    if (isNewBadUrl(audioItem.uri)) {
                        pendingItem = audioItem;
                        MetadataFetchTask task = new MetadataFetchTask(new MetadataFetchTask.Listener() {
                            @Override
                            public final void onShoutcastInfo(ShoutcastInfo result) {
                                showTrackInfoDialog(audioItem, result);
                            }

                            @Override
                            public final void onError(String url, int errorCode) {
                                // The failing URL is recorded so the next request for the same
                                // stream skips the network; the empty info follows.
                                lastBadUrl = url;
                            }
                        });
                        infoTask = task;
                        // The progress dialog stays up until onShoutcastInfo hands over to
                        // showTrackInfoDialog.
                        task.execute(new String[]{audioItem.uri});
                        return;
                    }
                    showTrackInfoDialog(audioItem, ShoutcastInfo.empty());
                    return;
                }

                pendingItem = audioItem;
                // One listener serves both the asset task and the remote task.
                TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                    @Override
                    public final void onTrackInfo(String title, String album, String artist, String year) {
                        // Success closes the progress dialog itself. An empty fetched title falls
                        // back to the playlist title.
                        infoTask = null;
                        pendingItem = null;
                        removeDialog(3);
                        trackInfoTitle = title != null && title.length() > 0
                                ? title : audioItem.title;
                        trackInfoAlbum = album;
                        trackInfoArtist = artist;
                        trackInfoYear = year;
                        trackInfoShoutcast = "";
                        trackInfoDescription = audioItem.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(2);
                    }
                };

                // Assets are opened relative to the playlist folder. Example: folder audio and URI
                // a.mp3 open audio/a.mp3, while a null or empty folder opens a.mp3 itself.
                if (audioItem.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    infoTask = assetTask;

                    try {
                        String dataSource = audioItem.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + dataSource : dataSource;
                        // openFd throws IOException when the asset cannot be opened as a file
                        // descriptor.
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();

                        // A failed open still ends in the info dialog, showing the item's own
                        // title and description.
                        infoTask = null;
                        pendingItem = null;

                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    showTrackInfoDialog(audioItem, ShoutcastInfo.empty());
                                }
                            });
                        }
                        return;
                    }
                }

                // Any other item is read from its URI by StreamInfoTask.
                StreamInfoTask remoteTask = new StreamInfoTask(listener);
                infoTask = remoteTask;
                remoteTask.execute(new String[]{audioItem.uri});
                return;
            }

            // With no item pending, the progress dialog is closed and an error toast shown, both
            // posted to run after the current showDialog returns.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                        Toast.makeText(Audio67592.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    /**
     * Checks the submenu entries matching the stored shuffle and repeat modes each time the menu
     * is about to show.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        MenuItem subItem;

        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                subItem = subMenu.findItem((shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);

        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // OFF and any other unlisted mode check repeat_mode_off.
                int resId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                subItem = subMenu.findItem(resId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Finishes the storage permission request: a granted result (0) for codes 1 to 3 sets the
     * matching sound for the remembered row. The pending pair is cleared for every code, including
     * those passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    startSetRingtone(pendingTrackIndex, android.media.RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    startSetRingtone(pendingTrackIndex, android.media.RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    startSetRingtone(pendingTrackIndex, android.media.RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * On return from the background an expandable playlist is checked against the manager's
     * status: EXPANDED expands again, SAVED reloads the file with a one-day max age, and any other
     * status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus playlistStatus = Audio67592_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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

    /**
     * Marks that a configuration change is retaining state; onPause resets the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys that onCreate reads back. The info dialog's scroll is sampled from the live
     * view and stored only while the dialog is showing; otherwise no scroll key is written.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadUrl);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", nowPlayingText);
    }

    /**
     * Binds both services and registers the three local receivers. Each bind is guarded by its
     * flag and each receiver by a null check, and onStop clears them so the next onStart can
     * repeat the work; the player is then redrawn from whatever service state is known.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            // The bind intent carries the START action and player type 0; BIND_AUTO_CREATE creates
            // the service if it is not running.
            Intent songIntent = new Intent("com.brirotec.touba.audio.action.START", null, this, AudioService.class);
            songIntent.putExtra("com.brirotec.touba.extra.PLAYER_TYPE", 0);
            bindService(songIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound)
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        if (audioServiceReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.brirotec.touba.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.brirotec.touba.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.brirotec.touba.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.brirotec.touba.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.brirotec.touba.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringFilter = new IntentFilter("com.brirotec.touba.SetRingtoneService.RINGTONE_SET");
            ringFilter.addAction("com.brirotec.touba.SetRingtoneService.ERROR");
            ringFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, ringFilter);
        }

        if (playlistManagerReceiver == null) {
            IntentFilter plFilter = new IntentFilter("com.brirotec.touba.Audio67592.PlaylistManager.broadcast.PLAYLIST_LOADED");
            plFilter.addAction("com.brirotec.touba.Audio67592.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            plFilter.addAction("com.brirotec.touba.Audio67592.PlaylistManager.broadcast.PLAYLIST_SAVED");
            plFilter.addAction("com.brirotec.touba.Audio67592.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            plFilter.addAction("com.brirotec.touba.Audio67592.PlaylistManager.broadcast.ERROR");
            plFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                broadcastManager.registerReceiver(playlistManagerReceiver, plFilter);
        }

        // With no service yet this draws the idle state, and onServiceConnected redraws once the
        // connection completes.
        refreshPlayerUi();
    }

    /**
     * Reverses onStart and saves work: an expandable playlist is written unless a save is already
     * running, the cache pass is cancelled, bound services are unbound, receivers are
     * unregistered, cached views are dropped and the refresh progress view is cleared.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio67592_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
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

        // Dropping these references makes the next refreshPlayerUi and setTrackTitle look the
        // views up again.
        trackTitleView = null;
        seekBar = null;
        startRefreshProgress();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Turns SetRingtoneService results into toasts naming the sound type; without a type extra the
     * ringtone type 1 is assumed.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            int type = intent.getIntExtra("com.brirotec.touba.SetRingtoneService.RINGTONE_TYPE", 1);

            if ("com.brirotec.touba.SetRingtoneService.RINGTONE_SET".equals(action)) {
                showToast(getString(R.string.sound_set, getSoundTypeName(type)));
            } else if ("com.brirotec.touba.SetRingtoneService.ERROR".equals(action)) {
                showToast(getString(R.string.unable_to_set_sound, getSoundTypeName(type)));
            }
        }
    }

    /**
     * Applies playlist manager results. A loaded or expanded playlist replaces the activity's,
     * takes the stored modes, is reconciled with the service and shown; a NOT_LOADED result starts
     * an expansion; saves are ignored; errors clear the progress view only when expanding failed.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.brirotec.touba.Audio67592.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced: true when the service has no playlist
                // or holds the one about to be replaced, and then the service is given the new
                // object below.
                boolean isSame = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // repeat and shuffle state come from the activity's preferences, if any
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio67592_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // syncServicePlaylist runs first so the new list carries the service's current
                    // index and state before the adapter shows it.
                    syncServicePlaylist(playlist);
                    setupPlaylistView();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // The reconciled playlist, with the stored modes, is written back to the file
                    // at once.
                    savePlaylist();

                    if (isSame) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    refreshPlayerUi();

                    // A paused track of this playlist starts the blink after the redraw.
                    if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused && blinker != null) {
                        blinker.start();
                    }
                }
            } else if ("com.brirotec.touba.Audio67592.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no usable saved file exists, the playlist is rebuilt from the resource
                // arrays.
                expandPlaylist();
            } else if ("com.brirotec.touba.Audio67592.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handover as a load but without a save here, since the expand request
                // already asked the manager to save; the progress view is cleared at the end even
                // when no playlist came back.
                boolean isSame = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio67592_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    setupPlaylistView();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (isSame) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                startRefreshProgress();
            } else if (!"com.brirotec.touba.Audio67592.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.brirotec.touba.Audio67592.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusStr = intent.getStringExtra("com.brirotec.touba.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    // Only ERROR broadcasts reach this branch; a status name outside
                    // PlaylistStatus makes valueOf throw.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_EXPANDING:
                            startRefreshProgress();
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
     * Mirrors playback service broadcasts into the controls. Every broadcast is dropped while the
     * service is not on this activity's playlist; state changes swap buttons, reset or refresh the
     * time, start or stop the blink, and then redraw the list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // only broadcasts for this activity's playlist are of interest
            if (!isCurrentPlaylistPlaying()) {
                return;
            }

            if ("com.brirotec.touba.broadcast.STATE_CHANGED".equals(action)) {
                // A missing STATE extra makes valueOf throw NullPointerException, and an unknown
                // name IllegalArgumentException.
                String stateString = intent.getStringExtra("com.brirotec.touba.extra.STATE");
                intent.getIntExtra("com.brirotec.touba.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlaybackState.valueOf(stateString)) {
                    // Preparing already shows the pause button and resets the display to 0:00 for
                    // the new track.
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
                        // Stopped can arrive after onStop dropped the seek bar, so it is looked up
                        // again.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // A real title is blanked on stop, while the no_track placeholder stays.
                        if (nowPlayingText != null && !nowPlayingText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // refreshPlayerUi restarts the one-second loop and copies duration and
                        // title for the new playback.
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        // Paused shows the play button and starts the blink, which the Preparing,
                        // Playing and Stopped cases stop.
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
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
                // Positions are shown only while a seek bar reference is held.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.brirotec.touba.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.brirotec.touba.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.brirotec.touba.extra.NOW_PLAYING_TEXT");
                // Empty text means no track. Non-empty text arriving while the service is stopped
                // and a real title is showing becomes blank, matching the Stopped case.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && nowPlayingText != null && !nowPlayingText.equals(getString(R.string.no_track))) {
                    nowPlaying = "";
                }

                setTrackTitle(nowPlaying);
            } else if ("com.brirotec.touba.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.brirotec.touba.broadcast.ERROR".equals(action)) {
                // An error message replaces the track title; without a message the title stays.
                String error = intent.getStringExtra("com.brirotec.touba.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    // brings the cache state of the playlist items in line with the files and the player
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by syncCache before execute; doInBackground reads the activity's playlist and
         * service fields from the worker thread.
         */
        Audio67592 activity;

        @Override
        protected final Object doInBackground(Object[] objects) {
            Playlist currentPlaylist = activity.playlist;
            boolean sync = false;

            // Without a bound cache service nothing is reconciled and the result is false.
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // keepOffline decides whether downloaded files may count as cached; with it off,
                // each downloaded flag in this playlist's entries is cleared.
                boolean keepOffline = CacheSettings.isCacheEnabled();
                boolean isAutoDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // When the service holds another playlist, an empty placeholder item is used
                    // as the current one.
                    boolean isSame = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = isSame ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);

                        if (audioItem != null) {
                            String url = audioItem.uri;
                            boolean isCurrent = audioItem.isSameAs(currentItem);
                            if (activity.audioCacheService.hasCacheEntry(url)) {
                                CacheItem cacheEntry = activity.audioCacheService.getItem(url);

                                // Example: an entry flagged downloaded whose file is gone, or any
                                // flagged entry while offline caching is off, loses the flag.
                                if (cacheEntry.downloaded) {
                                    if (!(keepOffline && activity.cachedFileExists(cacheEntry.fileName))) {
                                        activity.audioCacheService.setDownloaded(url, false);
                                        sync = true;
                                    }
                                } else if (cacheEntry.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepOffline && activity.cachedFileExists(cacheEntry.fileName)) {
                                        activity.audioCacheService.setDownloaded(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    sync = true;
                                }

                                CacheItem.CacheState state = cacheEntry.state;
                                // With auto-download on, queued downloadable non-live items start
                                // downloading here.
                                if (isAutoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(audioItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isSame || !isCurrent)) {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    sync = true;
                                }
                            }

                            // The current item is marked STREAMING or PLAYING while playing and
                            // PAUSED while paused; in any other state its mark is left as it is.
                            if (isSame && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    activity.audioCacheService.setStatus(url, activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                    sync = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    sync = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the player only the downloaded flag and the DOWNLOADED state are
                    // reconciled; play marks stay as they are.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);

                        if (audioItem != null) {
                            String url = audioItem.uri;
                            if (activity.audioCacheService.hasCacheEntry(url)) {
                                CacheItem cacheEntry = activity.audioCacheService.getItem(url);

                                if (cacheEntry.downloaded) {
                                    if (keepOffline && activity.cachedFileExists(cacheEntry.fileName)) {
                                        // Consistent entries are skipped so they do not count as
                                        // changes.
                                        continue;
                                    }
                                    activity.audioCacheService.setDownloaded(url, false);
                                } else {
                                    if (cacheEntry.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (keepOffline && activity.cachedFileExists(cacheEntry.fileName)) {
                                        activity.audioCacheService.setDownloaded(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                sync = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            // The flag tells onPostExecute whether any entry changed.
            return sync;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean sync = (Boolean) result;
            // onPostExecute runs on the main thread; the list is redrawn only for a pass that was
            // not cancelled, changed something, and finds the list view still present.
            if (!isCancelled() && sync && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
