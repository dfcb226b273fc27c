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

/** An activity that displays a simple audio player along with a list of audios to play. */
public class Audio69059 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {

    /**
     * Managed-dialog ids passed to showDialog and removeDialog, which onCreateDialog and
     * onPrepareDialog switch on. DOWNLOADING_DIALOG_ID is the indeterminate progress dialog shown
     * while track information is fetched. TRACK_INFO_DIALOG_ID is the dialog that then shows the
     * result.
     */
    private static final int TRACK_INFO_DIALOG_ID = 2;
    private static final int DOWNLOADING_DIALOG_ID = 3;

    private static boolean firstStart = true;
    /**
     * Static, so one AdGate is shared by every instance of this activity for the life of the
     * process; shouldShowAds asks it with the tag "none".
     */
    private static AndromoActivity.AdGate adPolicy = new AndromoActivity.AdGate();

    /**
     * Background color last passed to applyColors. A -1 there leaves it unchanged, so the previous
     * value is kept.
     */
    private int musicControlsColor;
    /**
     * Text last given to setTrackTitle, kept even when the title view cannot be found.
     * updatePlaybackUi takes the service's title only when this is null or still the no_track
     * string. It is saved as "StatusText" so that onCreate can put the title back after
     * recreation.
     */
    private String statusText;

    /** The audio service object which plays music in the background. */
    private AudioService audioService;
    /**
     * Registered with broadcastManager in onStart and unregistered and nulled in onStop. The null
     * check in onStart keeps it from being registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;

    /** Identifies whether the AudioCacheService is bound (connected). */
    private boolean cacheServiceBound;

    /** The cache service object. */
    private AudioCacheService audioCacheService;
    /**
     * Receives SetRingtoneService's success and error broadcasts. Like the other receivers, it
     * exists only between onStart and onStop.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Receives the playlist manager's loaded, not-loaded, saved, expanded and error broadcasts.
     * Those broadcasts are how a loaded or expanded playlist reaches this activity.
     */
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Obtained in onCreate. Every receiver here is registered with it, so the receivers only hear
     * broadcasts sent through LocalBroadcastManager inside this app.
     */
    private LocalBroadcastManager broadcastManager;

    /** The cache refresh task. */
    private CacheRefreshTask cacheTask;

    /** The track info dialog view. */
    private View trackInfoView;

    /**
     * Scroll offset of the track info dialog's ScrollView. onSaveInstanceState captures it and
     * onPrepareDialog applies it after layout; it is 0 for a freshly shown dialog.
     */
    int trackInfoScrollY;
    /**
     * Contents of the track info dialog, filled either by setShoutcastTrackInfo or by a
     * TrackInfoTask listener, and saved and restored across recreation. A null or empty value
     * hides that section in onPrepareDialog, except the title, which falls back to
     * track_has_no_title.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose track info is being fetched while the progress dialog is up; non-null means a
     * fetch is pending. It is parcelled as "GettingTrackInfo" so that a recreated activity can
     * prepare the progress dialog for it again. It is cleared when a result arrives, when the
     * fetch fails to start, or when the dialog is cancelled.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running fetch task, kept so that cancelling the progress dialog or destroying the
     * activity can call cancel(true) on it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URL of the last live stream whose metadata fetch failed with error -3 or -1.
     * shouldFetchShoutcast refuses that URL, so a later request for it shows the dialog with empty
     * metadata at once. The volatile modifier makes a write from any thread visible to later
     * reads.
     */
    volatile String lastBadHtml;

    /** A flag that indicates whether the playlist can be automatically expanded as needed. */
    private boolean playlistExpandable;

    /** A flag that indicates whether playback should start as soon as
        the current playlist is loaded and expanded as needed. */
    private boolean autoPlayOnLoad;

    /**
     * Set when the platform asks for a retained non-configuration instance and cleared in every
     * onPause.
     */
    private boolean retainingInstance;

    /**
     * Assigned in onCreate and used without null checks in many places, including setHasFixedSize.
     * The layout must therefore contain R.id.recycler.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /** The menu item for refreshing the playlist. */
    private MenuItem refreshMenuItem;

    /**
     * A flag which indicates that the activity
     * needs to start showing the progress spinner
     * when the refresh menu item is ready.
     */
    private boolean startProgressWhenReady;

    /** Whether to show the refresh menu item. */
    private boolean needRefreshAction;

    /** A flag which indicates that the activity is showing
        the dialog with track information. */
    boolean showingTrackInfo;

    /**
     * The playlist shown by this screen. It is replaced wholesale when the manager broadcasts a
     * loaded or expanded playlist. It can be the very object the service plays, because
     * onServiceConnected adopts the service's playlist when isSamePlaylist matches.
     * CacheRefreshTask reads it from a background thread.
     */
    private Playlist playlist;
    private PlaybackTimer playlistLoader;

    /** The progress indicators. */
    private SeekBar seekBar;
    /**
     * The time views are looked up lazily by setCurrentTimeText and setTotalTimeText, and then
     * cached in these fields.
     */
    private TextView timeCurrentView;
    private TextView timeTotalView;
    /**
     * Reset to null in playTrack and onStop, so the next setTrackTitle looks the view up again.
     * updatePlaybackUi also treats a null value as a reason to take the service's title.
     */
    private TextView trackTitleView;
    /**
     * Play and pause share one spot: updatePlayPauseButtons makes one visible and sets the other
     * to GONE.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Id handed to StationNames.getName to build the fallback share text when no track text is
     * available; it starts at -1.
     */
    int currentTrackId = -1;

    // Values to use when a permission dialog is shown before setting a ringtone.
    private int pendingRingtoneType = -1;
    /**
     * Both pending fields use -1 for "nothing pending". They are filled before a permission dialog
     * or the write-settings screen appears, read back in onActivityResult and
     * onRequestPermissionsResult, and cleared when the request ends in any way.
     */
    private int pendingTrackIndex = -1;

    // The preferred player type.
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Created lazily by showToast and then reused, so each new message changes the text of the
     * same Toast instead of creating another.
     */
    private Toast toast = null;

    /** The color for active icons. */
    private int activeIconColor = -536870913;

    /** The color for inactive icons. */
    private int inactiveIconColor = -536870913;

    /** Identifies whether the AudioService is bound (connected). */
    private boolean serviceBound = false;

    /** A flag that indicates whether we are binding to the service. */
    private boolean bindingInProgress = false;

    /**
     * Decide which entries onCreateItemContextMenu adds and which groups onContextItemSelected
     * acts on. Ringtone, notification and alarm start off; sharing starts on.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * When false, onCreateOptionsMenu removes the share action from the options menu instead of
     * pinning it to the action bar.
     */
    private boolean shareMenuEnabled = true;

    /** Whether the current time is visible while it blinks. */
    private boolean timeVisible = false;

    /**
     * Created together with the activity on the main thread, so Runnables posted here from task
     * callbacks run on that thread. It is used to swap the progress dialog for the track info
     * dialog.
     */
    private final Handler handler = new Handler();

    /** The initial display rotation. */
    private int displayRotation = -1;

    /**
     * Track to start once both the playlist and the service are available, read from the launching
     * intent's "AutoPlayTrack" extra on a fresh start; -1 means none. onServiceConnected or
     * setupPlaylistAdapter consumes it, whichever finds both ready, and resets it to -1 so the
     * track starts at most once.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * Connection for the AudioService binding made in onStart or playTrack. On connect it either
     * gives this activity's playlist to the service or adopts the service's own, refreshes the
     * player bar and then starts any pending auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is expected to be a ServiceBinder. The steps below still test
            // audioService for null before they use what serviceRef.get() returned.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            // Update the track position.
            updatePlaybackUi();

            // A service that is already paused on this playlist gets the blinking time right away,
            // the same as the Paused branch of AudioServiceReceiver.
            if ((audioService != null) && isCurrentPlaylistPlaying()
                && audioService.getState() == AudioService.PlaybackState.Paused) {
                // Animate the current time if we are in the paused state.
                startBlinkTimer();
            }

            // Playlists are exchanged only when both a local playlist and a service exist. Without
            // a local playlist yet, PlaylistManagerReceiver performs the hand-over later through
            // syncServicePlaylist.
            if ((playlist != null) && (audioService != null)) {
                Playlist served = audioService.getPlaylist();
                if ((served != null) && (served.size() != 0)) {
                    // When the service already holds a non-empty playlist with the same identity,
                    // its object replaces the local one and is handed to the adapter, so both
                    // sides share one object. A non-empty playlist with a different identity is
                    // left alone.
                    if (playlist.isSamePlaylist(served)) {
                        playlist = served;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(served);
                        }
                    }
                } else {
                    // The service does not have a playlist yet.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }

                // A track requested by the launching intent wins over autoPlayOnLoad, and both are
                // cleared once used. Unlike setupPlaylistAdapter, this path plays without checking
                // whether the service is stopped or paused.
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayOnLoad = false;
                } else if (autoPlayOnLoad) {
                    // Auto-play the first track.
                    playTrack(0);
                    autoPlayOnLoad = false;
                }
            }

            // The indicators use the effective modes, so a saved preference wins over both the
            // playlist's and the service's values.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is reset. audioService keeps its last reference until the next
            // connection or until onDestroy sets it to null.
            serviceBound = false;
        }
    };

    /**
     * Connection for the AudioCacheService binding made in onStart.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            // selectFile and prefetch are called before syncCache, so the reconciliation pass
            // starts only after the cache service has been given both file names.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.prefetch("Audio69059_cache.dat");
            syncCache();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            playlistLoader = null;
        }
    };

    /** Flashes the current time on and off while the playback is paused. */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

        @Override
        public final void run() {
            // Each tick applies the current flag and then flips it, so successive ticks alternate
            // the time between visible and invisible. resetBlinkTimer forces the time visible
            // again when blinking stops.
            if (timeCurrentView != null) {
                if (timeVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                timeVisible = !timeVisible;
            }
        }
    });

    /** Updates the seek bar and the current time once a second while playing. */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public final void run() {
            // Re-posts itself on the seek bar every 1000 ms only while the service reports
            // playing, so the chain ends by itself after a pause or stop. updatePlaybackUi starts
            // the chain.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        // A position of -1 from the service is still passed to the seek bar, while
                        // the time text shows "0:00".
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

    /**
     * Shows the progress action view on the refresh item. Before onCreateOptionsMenu has found
     * that item, it sets startProgressWhenReady instead, and the menu code starts the spinner
     * later.
     */
    private void startRefreshSpinner() {
        // Don't run the animation right now. Wait for the action button.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Always clears the deferred flag as well, so a spinner requested before the menu existed does
     * not start after the refresh has ended.
     */
    private void stopRefreshSpinner() {
        // Stop the animation if it is running.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Looks the seek bar up again each time because onStop nulls it, then rebuilds the player bar
     * from the service. With the service on this playlist it shows duration, position and times,
     * sets the buttons and installs the seek listener. Otherwise it disables the seek bar, zeroes
     * the times, shows no_track, stops the blink and redraws the list. Nothing happens when the
     * layout has no seek bar.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's title is taken only when nothing specific is shown yet. For
                    // example, after playTrack nulls trackTitleView the title is refreshed even if
                    // statusText still holds the previous track's name.
                    if (trackTitleView == null || statusText == null
                        || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    String currentTime;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        currentTime = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        currentTime = "0:00";
                    }
                    setCurrentTimeText(currentTime);
                    int duration = audioService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    // The one-second progress chain is started only while the service is playing;
                    // a paused or preparing service gets a single snapshot.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A drag by the user seeks the service only when it plays this playlist, but the
                // time text follows the thumb either way. Changes made by code, where fromUser is
                // false, are ignored.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {}
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            // Reached when the service is unknown or plays another playlist: the bar is reset to
            // an idle state with both times at "0:00".
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            resetBlinkTimer();
            // The list is redrawn so that its rows match the idle player bar.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The playlist goes through setCurrentPlaylist because the intent carries only the action and
     * the file name.
     */
    private void savePlaylist() {
        // Uses the same "Audio69059_playlist.json" file name and the same manager class that
        // loadPlaylist and expandPlaylist use.
        Intent intent = new Intent("com.brirotec.touba.Audio69059.PlaylistManager.action.SAVE", null, this,
                Audio69059_PlaylistManager.class);
        intent.putExtra("com.brirotec.touba.PlaylistManager.extra.FILENAME", "Audio69059_playlist.json");
        Audio69059_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stops the blinking and forces the time visible, so blinking that stops mid-cycle never
     * leaves the time hidden.
     */
    private void resetBlinkTimer() {
        if (blinkTimer != null && timeCurrentView != null) {
            blinkTimer.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinkTimer() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /** Builds the text that is shared for the specified track. */
    private String buildNowPlayingText(AudioItem item) {
        // Examples of the text before the listening_to format is applied. Title "Song", artist
        // "A", album "B" and year "1999" give "Song (A, B, 1999)". With no artist the result is
        // "Song (B, 1999)"; with only a year it is "Song (1999)"; with nothing but the title it is
        // "Song". A null item leaves the text empty.
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // A remote item also gets one space and its uri appended, so "Song (A)" becomes
                // "Song (A) " followed by the uri. Local items give the title alone.
                text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                // Without a title the uri itself is used. If the uri is empty too, the text stays
                // empty and only the format string's own wording remains.
                String fileName = item.uri;
                if (fileName != null && fileName.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Asks the manager to load the saved playlist file, passing maxAgeMillis unchanged. onCreate
     * and onRestart pass 86400000 ms, which is one day, and onCreate passes 0 while track info is
     * shown or being restored. The answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED,
     * and the latter triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.brirotec.touba.Audio69059.PlaylistManager.action.LOAD", null, this,
                Audio69059_PlaylistManager.class);
        intent.putExtra("com.brirotec.touba.PlaylistManager.extra.FILENAME", "Audio69059_playlist.json");
        intent.putExtra("com.brirotec.touba.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /** Fills the track info fields from the item and the optional Shoutcast information. */
    private void setShoutcastTrackInfo(AudioItem item, ShoutcastInfo info) {
        String shoutcastText;
        // The info is compared by reference with ShoutcastInfo.empty(), so only a real result adds
        // metadata. With a song title, the dialog title becomes the item title, a blank line and
        // the song title. The metadata text reads online when status is non-zero, followed by
        // current and unique listeners, peak listeners, max listeners and bitrate, one per line.
        if (info != null && info != ShoutcastInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = info.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;
            shoutcastText = new StringBuilder()
                    .append(getString(info.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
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
        // Stream metadata carries no artist, album or year, so those sections are blanked and
        // onPrepareDialog hides them. The description always comes from the item.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Called from the metadata task's listener, and directly when the URL is known to fail. The
     * fetch bookkeeping is cleared at once, so a recreation after this point does not restart the
     * fetch. The dialog work is posted to handler so that it runs on the main thread.
     */
    private void showShoutcastTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public final void run() {
                    // The progress dialog is removed before the info dialog is shown.
                    // showingTrackInfo is set first because onPrepareDialog fills the view only
                    // while it is true.
                    removeDialog(DOWNLOADING_DIALOG_ID);
                    setShoutcastTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG_ID);
                    shouldFetchShoutcast(item.uri);
                }
            });
        }
    }

    /**
     * SHUFFLE only re-tints the current image with the active color. The other modes reset the
     * shuffle image and use the inactive color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                case SHUFFLE:
                    // Tint the indicator to show that it is active.
                    shuffleIndicator.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(
                            inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the shuffle mode for the playlist.
     * @param mode The shuffle mode for the playlist.
     * @param alertMessage An optional message for a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String alertMessage) {
        // Applies the mode to the local playlist and, separately, to the service's playlist,
        // reshuffling each when SHUFFLE is chosen. It then stores the mode under "PLAYLIST_MODE",
        // so getEffectiveShuffleMode prefers it from then on.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist served = null;
        if (audioService != null) {
            // Grab the playlist that is being played by the service.
            served = audioService.getPlaylist();
        }

        // Set the shuffle mode on the served playlist too.
        if (served != null) {
            served.shuffleMode = mode;
            // The served playlist is reshuffled only if hasSameOrder says it differs from the
            // local playlist, or if there is no local playlist to compare with. This keeps a
            // playlist that hasSameOrder matches from being shuffled a second time.
            if ((mode == Playlist.ShuffleMode.SHUFFLE)
                && ((playlist != null) ? !served.hasSameOrder(playlist) : true)) {
                served.shuffle();
            }
        }
        updateShuffleIndicator(mode);

        // Remember that the shuffle mode has changed.
        SharedPreferences prefs = getPrefs();
        SharedPreferences.Editor editor;
        if (prefs != null) {
            editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the new mode is stored before the toast appears
                // and before any later read through getSavedShuffleMode.
                editor.commit();
            }
        }

        if ((alertMessage != null) && (alertMessage.length() > 0)) {
            showToast(alertMessage);
        }
    }

    /**
     * OFF and unknown modes show the plain repeat icon in the inactive color. ONE_TRACK shows the
     * repeat-one icon and ALL_TRACKS the plain icon, both in the active color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode newMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (newMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(
                            inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(
                            activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(
                            ThemeUtils.getAttrColor(Audio69059.this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(
                            activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(
                            inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The repeat mode goes to the service through setRepeatMode and to the local playlist by
     * field. "REPEAT_MODE" in the shared preferences then overrides both in
     * getEffectiveRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String title) {
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newMode;
        }
        updateRepeatIndicator(newMode);

        // Remember that the repeat mode has changed.
        SharedPreferences prefs = getPrefs();
        SharedPreferences.Editor editor;
        if (prefs != null) {
            editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }

        if ((title != null) && (title.length() > 0)) {
            showToast(title);
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument. Dismissing
     * the dialog with back or a touch outside goes to cancelListener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The pause button appears only when playing is true and the service plays this playlist. For
     * example, a service playing another playlist leaves the play button showing. The buttons are
     * looked up lazily and cached in their fields.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isCurrentPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    /** Returns true if the cached file with the specified name exists. */
    private boolean isCachedFilePresent(String fileName) {
        // Needs the bound cache service to resolve the path. Without it, or for a null or empty
        // name, the answer is false whether or not a file exists.
        return audioCacheService != null && fileName != null && fileName.length() > 0
               && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Returns false for null and for the URL stored in lastBadHtml, so one failing stream is not
     * queried again until a different URL replaces it there.
     */
    private boolean shouldFetchShoutcast(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    private void clearPendingRingtoneRequest() {
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Records the request, then checks WRITE_EXTERNAL_STORAGE. Without it, the permission is
     * requested, first through a rationale dialog when the platform says one should be shown. With
     * it, the sound is set at once. The grant path continues in onRequestPermissionsResult.
     */
    private void requestStoragePermission(int ringtoneType, int trackIndex) {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
            != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                // Explain to the user why the permission is needed.
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                clearPendingRingtoneRequest();
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingRingtoneType doubles as the request code, so
                                // onRequestPermissionsResult can tell ringtone (1), notification
                                // (2) and alarm (3) requests apart.
                                ActivityCompat.requestPermissions(Audio69059.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                        pendingRingtoneType);
                                return;
                            default:
                                clearPendingRingtoneRequest();
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        clearPendingRingtoneRequest();
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                    ringtoneType);
            return;
        }
        // Menu type 3 is the alarm, which setAsRingtone and getRingtoneTypeName know as 4. For
        // example, an alarm request for track 5 with the permission already granted ends in
        // setAsRingtone(5, 4). Any other type does nothing.
        switch (ringtoneType) {
            case 1:
                setAsRingtone(trackIndex, 1);
                break;
            case 2:
                setAsRingtone(trackIndex, 2);
                break;
            case 3:
                setAsRingtone(trackIndex, 4);
                break;
            default:
                break;
        }
        // Cleared here because this path finished synchronously; the asynchronous paths clear the
        // request in their result callbacks.
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /** Makes the audio service use the specified playlist, keeping the current track if possible. */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Hands newPlaylist to the service while keeping the service's current track selected.
        // Callers pass the playlist field itself, so matches(playlist) compares against the new
        // list. If the served playlist does not match but has the same identity, the index is
        // taken from it when it still points at the service's current item, or looked up in
        // newPlaylist. A served playlist with another identity makes the method return without
        // handing anything over.
        if (audioService != null && newPlaylist != null) {
            Playlist served = audioService.getPlaylist();
            if (served != null) {
                Playlist.sync();
                if (!served.matches(playlist)) {
                    if (!served.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int currentIndex = served.getCurrentIndex();
                    if (currentIndex == -1
                        || !AudioItem.areSame(served.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            // Try to match the item by both title and file name.
                            currentIndex = newPlaylist.indexOf(item);
                            // Example: the service plays item X and the served index is -1, so X
                            // is looked up in newPlaylist, first by item and then by uri. Found at
                            // index 2, it becomes newPlaylist's current index. An index that
                            // isValidIndex rejects leaves newPlaylist's own index unchanged.
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The playback state is copied whenever the service had a playlist, matched or
                // not, so the new object reports what the service is doing.
                newPlaylist.playbackState = audioService.getState();
            }
            // Reached when the service had no playlist or when the identities matched;
            // startPosition is reset to 0 with every hand-over.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Null or empty text is ignored. The single Toast is created on first use with an empty text
     * and has its text swapped before each show.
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
     * Used when canWriteSettings is false. After the user agrees, it opens the system
     * write-settings screen for this package. onActivityResult then checks the permission again
     * and, with a pending request, continues into requestStoragePermission. The full chain is
     * write settings, then storage, then setAsRingtone.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int trackIndex) {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {

            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        clearPendingRingtoneRequest();
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        {
                            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                            intent.setData(Uri.parse("package:com.brirotec.touba"));
                            // Request code 50 is the one onActivityResult looks for. The pending
                            // values stay set until that result arrives.
                            startActivityForResult(intent, 50);
                            return;
                        }
                    default:
                        clearPendingRingtoneRequest();
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {

            @Override
            public final void onCancel(DialogInterface dialog) {
                clearPendingRingtoneRequest();
            }
        });
    }

    /**
     * Looks the view up only once and then caches it; a layout without R.id.time_total makes this
     * do nothing.
     */
    private void setTotalTimeText(String text) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(text);
        }
    }

    /**
     * Updates the colors of the player controls to match the app's theme.
     * @param themeColor The desired icon color, or -1 to use the toolbar theme's color.
     */
    private void applyThemeColors(int themeColor) {
        // With -1, the active color becomes the text color of the toolbar theme; if that theme
        // attribute is missing, activeIconColor keeps its previous value. The inactive color is
        // the theme's secondary text color, computed with the active color as its second argument.
        // Without a toolbar theme it equals the active color.
        if (themeColor == -1) {
            int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
                activeIconColor = themeColor;
            }
        } else {
            activeIconColor = themeColor;
        }

        inactiveIconColor = activeIconColor;
        int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            inactiveIconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeResId),
                    activeIconColor);
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackView = (TextView) findViewById(R.id.track_title);
        if (trackView != null) {
            trackView.setTextColor(activeIconColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(activeIconColor);
        }

        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle and repeat start in the inactive color. updateShuffleIndicator and
        // updateRepeatIndicator later switch an active mode to the active color.
        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeTotalView = (TextView) findViewById(R.id.time_total);
        if (timeTotalView != null) {
            timeTotalView.setTextColor(activeIconColor);
        }
    }

    /**
     * Checks, in order: external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream, and type 1 has telephony. Each failure shows its own long toast.
     * On success it starts SetRingtoneService with the item, the playlist folder and the type, and
     * the outcome comes back to SetRingtoneReceiver.
     */
    private void setAsRingtone(int trackIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only type 1, the ringtone, needs telephony. Notification (2) and alarm (4)
                    // sounds are allowed on any device.
                    if (!hasTelephony() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.brirotec.touba.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.brirotec.touba.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.brirotec.touba.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        // getRingtoneTypeName throws for types other than 1, 2 and 4, so callers must already have
        // mapped the menu's 3 to 4.
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    private void setCurrentTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Marks the position current in the local playlist. If the adapter has an item there and the
     * service is known, it gives the service the playlist and sends a play intent with
     * TRACK_INDEX. It also nulls trackTitleView so the new title is taken. Without a bound
     * service, the same intent binds it and onServiceConnected refreshes the bar; a null service
     * reference plays nothing.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        // Get the track to play.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null)
                         ? adapter.getItem(position) : null;
        if ((item != null) && (audioService != null)) {
            // Set the playlist on the service so that it can play
            // in case it was restarted while it was paused.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null,
                                       Audio69059.this, audioService.getClass());
            intent.putExtra("com.brirotec.touba.extra.TRACK_INDEX", position);
            startService(intent);

            // Remove the old track title to make sure that the new one will be used
            trackTitleView = null;

            // Make sure that the service is bound.
            if (!serviceBound) {
                // bindingInProgress stops onStart from binding a second time while this binding is
                // still pending.
                bindingInProgress = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    /**
     * statusText is updated even when the view cannot be found, so later checks against no_track
     * still see the latest title.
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

    /**
     * Maps 1 to ringtone, 2 to notification sound and 4 to alarm sound. Any other value, including
     * the menu's 3, throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        if (ringtoneType != 4) {
            switch (ringtoneType) {
                case 1:
                    resId = R.string.ringtone;
                    break;
                case 2:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        } else {
            resId = R.string.alarm_sound;
        }
        return getString(resId);
    }

    /**
     * "Audio".toLowerCase() gives "audio", so the result is "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * The playlist object cannot travel in the intent, so it goes through setCurrentPlaylist
     * before the service starts. The intent carries only resource ids and options.
     */
    private void expandPlaylist() {
        // Rebuilds the playlist from the resource arrays through the manager. A seed Playlist with
        // the shared key, AUTOMATIC source, the effective modes and this class's name as id goes
        // in through setCurrentPlaylist. The intent names the four resource arrays and the file,
        // and SAVE_AFTER_EXPANDING is set to true. The spinner runs until PLAYLIST_EXPANDED, an
        // ERROR_EXPANDING status or onStop.
        Intent intent = new Intent("com.brirotec.touba.Audio69059.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio69059_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        // The key and playlistId values are the same ones onCreate gives the playlist it builds
        // from resources.
        builder.key = "Audio69059/playlist_52";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getEffectiveShuffleMode();
        builder.repeatMode = getEffectiveRepeatMode();
        builder.playlistId = getClass().getName();
        Audio69059_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.brirotec.touba.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio69059_track_files);
        intent.putExtra("com.brirotec.touba.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio69059_track_titles);
        intent.putExtra("com.brirotec.touba.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio69059_track_descriptions);
        intent.putExtra("com.brirotec.touba.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio69059_track_types);
        intent.putExtra("com.brirotec.touba.PlaylistManager.extra.FILENAME", "Audio69059_playlist.json");
        intent.putExtra("com.brirotec.touba.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpinner();
    }

    /** Sets up an adapter for the playlist. */
    private void setupPlaylistAdapter() {
        // Creates the adapter on first use, passing this activity as context, context-menu
        // listener and click listener; later calls only swap in the new playlist.
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio69059));
        } else {
            // Pass the new playlist to the adapter.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Move the playlist to where it was before the app entered the background.
        restoreListPosition();
        // Each new playlist restarts the cache reconciliation so that the rows' download states
        // are checked against this list.
        syncCache();

        // Auto-play here runs only when the service is already known; otherwise onServiceConnected
        // handles the request. It plays only when the service is stopped, or paused on another
        // playlist, and drops the request either way. For example, autoPlayTrackIndex 3 with the
        // service paused on this very playlist clears the index without playing.
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrackIndex >= 0) {
                boolean sameAsPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                // Play the desired track
                // if the playback is stopped or
                // if we are currently paused, but on a different playlist.
                if (audioService.isStopped()
                    || (audioService.isPaused() && !sameAsPlaying)) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
                autoPlayOnLoad = false;
            } else if (autoPlayOnLoad) {
                boolean sameAsPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                // Auto-play the first track
                // if the playback is stopped or
                // if we are currently paused, but on a different playlist.
                if (audioService.isStopped()
                    || (audioService.isPaused() && !sameAsPlaying)) {
                    playTrack(0);
                }
                autoPlayOnLoad = false;
            }
        }
    }

    /**
     * The mode preferences live in a file named after AudioActivity rather than this class. The
     * list position is kept apart in getPreferences, which is per activity.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.brirotec.touba.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Priority: the saved preference, then the local playlist, then the service, then OFF. Because
     * getSavedRepeatMode supplies OFF as its default, the later fallbacks are reached only when
     * getPrefs returns null.
     */
    private Playlist.RepeatMode getEffectiveRepeatMode() {
        Playlist.RepeatMode mode = getSavedRepeatMode();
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
     * Same priority as the repeat mode, ending in SEQUENTIAL. With preferences available the saved
     * or default value always decides.
     */
    private Playlist.ShuffleMode getEffectiveShuffleMode() {
        Playlist.ShuffleMode mode = getSavedShuffleMode();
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
     * RepeatMode.valueOf throws IllegalArgumentException when the stored string is not a constant
     * name. setRepeatMode stores name(), so the values it writes parse back.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        return prefs != null
                ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;
    }

    /**
     * The default passed to getString is SEQUENTIAL's name, so a fresh install reads SEQUENTIAL.
     * ShuffleMode.valueOf throws for a stored string that is not a constant name.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        return prefs != null
                ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                        Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
    }

    /**
     * Scrolls to the index that saveListPosition stored in this activity's own preferences,
     * defaulting to the top row (0).
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, using 0 when none is fully visible (-1), together with
     * the playlist's playback state name and current index. It is called from onPause and before a
     * refresh expands the playlist, so restoreListPosition can return to the same row.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == -1) {
                firstVisiblePosition = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisiblePosition);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getEffectiveShuffleMode());
        updateRepeatIndicator(getEffectiveRepeatMode());
    }

    /**
     * True when the service's playlist has the same identity as this screen's, whatever the
     * playback state. The buttons, the seek listener and the whole of AudioServiceReceiver depend
     * on this check.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before API 23 this always returns true. From 23 on, Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing TelephonyManager counts as telephony being present. Only a reported
     * PHONE_TYPE_NONE means there is no phone.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Compared with MEDIA_MOUNTED only, so a card mounted read-only counts as not mounted.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * A backgroundColor of -1 leaves the control bar background as it is. iconColor goes to
     * applyThemeColors, where -1 means the color comes from the toolbar theme.
     */
    @Override
    protected final void applyColors(int backgroundColor, int iconColor) {
        if (backgroundColor != -1) {
            musicControlsColor = backgroundColor;
            LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(musicControlsColor);
            }
        }
        applyThemeColors(iconColor);
    }

    /**
     * The group id selects the action in onContextItemSelected, and the item id is the row
     * position. The groups are: 6 info, 14 play a download, 19 delete it, 15 stream, 13 cancel, 11
     * download and play, 12 download, 16 pause, 17 stop, 18 rewind, and 1 to 4 for ringtone,
     * notification, alarm and share.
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
                if (audioCacheService != null && item.isDownloadable() && !item.type.isLiveStream()) {
                    // cacheItem is used without a null check, so this relies on getItem returning
                    // an entry for every downloadable uri.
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
                    // Pause appears only while playing, and stop appears only for the row that is
                    // current in the playlist the service plays. Rewind is offered for every
                    // downloadable, non-live row.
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

            // The ringtone entry also needs telephony, matching the check in setAsRingtone.
            if (ringtoneEnabled && hasTelephony()) {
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
     * Plays the track that was selected in the list.
     *
     * @param position The zero-based index of the track in the list.
     */
    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEventName();
        getString(R.string.Audio69059_activity_title);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio69059_activity_title);
    }

    @Override
    protected final boolean shouldShowAds() {
        return adPolicy.isAllowed(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public final void reloadAds() {
        super.reloadAds();
        // Loads the content ad into contentAdLayout again after the base class reload, the same
        // way onCreate does at startup.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result of the write-settings screen opened by requestWriteSettingsPermission. The result
        // code is ignored and the permission is checked again instead. With the permission and a
        // complete pending request, the flow moves on to the storage permission; without the
        // permission, the pending request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                    requestStoragePermission(pendingRingtoneType, pendingTrackIndex);
                }
            } else {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            // Play hands the playlist to the service and sends its play action with the local
            // current index (0 with no playlist) and player type 0. Without a service reference
            // the click does nothing.
            if (viewId == R.id.play) {
                if (audioService != null) {
                    // Set the playlist on the service so that it can play
                    // in case it was restarted while it was paused.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    // Start at the current track.
                    Intent playIntent = new Intent(audioService.getPlayAction(),
                                                   null,
                                                   Audio69059.this,
                                                   audioService.getClass());
                    playIntent.putExtra("com.brirotec.touba.extra.TRACK_INDEX",
                                        (playlist != null) ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.brirotec.touba.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getAnalyticsEventName();
                    getString(R.string.Audio69059_activity_title);
                }
            } else
            if (viewId == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(),
                                           null,
                                           Audio69059.this,
                                           audioService.getClass()));
                }
            } else
            if (viewId == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                                           null,
                                           Audio69059.this,
                                           audioService.getClass()));
                }
            } else
            if (viewId == R.id.prev) {
                // Prev and next go to the service only when it plays this playlist. Otherwise they
                // move the local current index and redraw the list without playing anything.
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(audioService.getPrevAction(),
                                           null,
                                           Audio69059.this,
                                           audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Audio69059.this, R.string.error_no_playlist,
                                       Toast.LENGTH_LONG).show();
                    }
                }
            } else
            if (viewId == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(audioService.getNextAction(),
                                           null,
                                           Audio69059.this,
                                           audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Audio69059.this, R.string.error_no_playlist,
                                       Toast.LENGTH_LONG).show();
                    }
                }
            } else
            if (viewId == R.id.indicator_shuffle) {
                // Toggles from the effective mode, so the saved preference decides what the
                // current mode is. Any mode other than SEQUENTIAL turns shuffle off.
                Playlist.ShuffleMode currentMode = getEffectiveShuffleMode();
                Playlist.ShuffleMode newMode;
                String title;
                // Toggle the shuffle mode.
                switch (currentMode) {
                    case SHUFFLE:
                        newMode = Playlist.ShuffleMode.SEQUENTIAL;
                        title = getString(R.string.audio_shuffle_is_off);
                        break;
                    case SEQUENTIAL:
                        newMode = Playlist.ShuffleMode.SHUFFLE;
                        title = getString(R.string.audio_shuffle_is_on);
                        break;
                    default:
                        newMode = Playlist.ShuffleMode.SEQUENTIAL;
                        title = getString(R.string.audio_shuffle_is_off);
                        break;
                }
                setShuffleMode(newMode, title);
            } else
            if (viewId == R.id.indicator_repeat) {
                // Cycle through the different repeat modes.
                Playlist.RepeatMode currentMode = getEffectiveRepeatMode();
                Playlist.RepeatMode newMode;
                String title;
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. An unknown mode returns
                // without changing anything.
                switch (currentMode) {
                    case OFF:
                        newMode = Playlist.RepeatMode.ONE_TRACK;
                        title = getString(R.string.repeating_current_song);
                        break;
                    case ONE_TRACK:
                        newMode = Playlist.RepeatMode.ALL_TRACKS;
                        title = getString(R.string.repeating_all_songs);
                        break;
                    case ALL_TRACKS:
                        newMode = Playlist.RepeatMode.OFF;
                        title = getString(R.string.repeat_is_off);
                        break;
                    default:
                        return;
                }
                setRepeatMode(newMode, title);
            }
        }
    }

    /**
     * Processes clicks on context menu items.
     * @param item The selected menu item.
     * @return true if the item is processed, false if normal processing should occur.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AudioItem audioItem;

        // Item ids are row positions set in onCreateItemContextMenu. A -1 id or an unknown group
        // goes to the superclass. Every handled group returns true, even when its action was
        // skipped.
        final int position = item.getItemId();
        if (position != -1) {
            final int itemGroup = item.getGroupId();
            switch (itemGroup) {
                case 1:
                    // Ringtone, notification and alarm need write-settings access (API 23 and up)
                    // first and storage access second. The type 1, 2 or 3 follows the request
                    // through both steps.
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;
                case 4:
                    if (shareEnabled) {
                        // Share uses the selected row's text through buildNowPlayingText. Without
                        // a playlist or an item it shows an error toast and starts nothing.
                        String text = "";
                        Intent intent = null;
                        if (playlist != null) {
                            audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                text = buildNowPlayingText(audioItem);

                                // Use a default text that includes the station's name.
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to,
                                            StationNames.getName(this, currentTrackId));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                               Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                           Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case 6:
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // Only records the item and shows the progress dialog; onPrepareDialog
                            // for DOWNLOADING_DIALOG_ID starts the actual fetch.
                            pendingTrackInfoItem = audioItem;
                            showDialog(DOWNLOADING_DIALOG_ID);
                        }
                    }
                    break;
                case 11:
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                // Builds a play intent that names the track, playlist id, manager
                                // prefix, title and a reload PendingIntent, wraps it in a
                                // PendingIntent under a fresh request id, and hands it over with
                                // the download request. Without a bound cache service, the same
                                // request goes as a DOWNLOAD intent with AUTOPLAY true.
                                final int requestId = IdGenerator.next();
                                Playlist currentPlaylist = playlist;
                                String title = audioItem.title;

                                Intent playIntent = new Intent("com.brirotec.touba.audio.action.PLAY",
                                                               null,
                                                               Audio69059.this,
                                                               AudioService.class);
                                playIntent.putExtra("com.brirotec.touba.extra.TRACK_INDEX", position);
                                playIntent.putExtra("com.brirotec.touba.extra.PLAYER_TYPE", 0);
                                if (currentPlaylist != null) {
                                    playIntent.putExtra("com.brirotec.touba.extra.PLAYLIST_ID", currentPlaylist.id);
                                }
                                playIntent.putExtra("com.brirotec.touba.extra.PLAYLIST_MANAGER_PREFIX",
                                                    Audio69059_PlaylistManager.getPrefix());

                                // Set the title to use when showing the notification.
                                if ((title != null) && !title.isEmpty()) {
                                    playIntent.putExtra("com.brirotec.touba.extra.TITLE", title);
                                }

                                Intent loadIntent =
                                        Audio69059_PlaylistManager.createLoadIntent(
                                                this, "Audio69059_playlist.json");
                                playIntent.putExtra(
                                        "com.brirotec.touba.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(
                                                this, IdGenerator.next(), loadIntent, 0));

                                // Each PendingIntent gets its own IdGenerator.next() request code.
                                // A new download-and-play request therefore does not reuse an
                                // earlier PendingIntent with its old extras.
                                PendingIntent playbackIntent =
                                        PendingIntent.getService(this, requestId, playIntent, 0);
                                if (playbackIntent != null) {
                                    if (audioCacheService != null) {
                                        audioCacheService.download(
                                                audioItem.uri, false, true, playbackIntent);
                                    } else {
                                        // Without a bound cache service, the request goes to
                                        // AudioCacheService as a started service, carrying the uri
                                        // and the play PendingIntent as extras.
                                        Intent fallbackDownloadIntent =
                                                new Intent("com.brirotec.touba.AudioCache.action.DOWNLOAD",
                                                           null,
                                                           getApplicationContext(),
                                                           AudioCacheService.class);
                                        fallbackDownloadIntent.putExtra(
                                                "com.brirotec.touba.extra.FROM_URI",
                                                audioItem.uri);
                                        fallbackDownloadIntent.putExtra(
                                                "com.brirotec.touba.extra.AUTOPLAY",
                                                true);
                                        fallbackDownloadIntent.putExtra(
                                                "com.brirotec.touba.extra.AUTOPLAY_INTENT",
                                                playbackIntent);
                                        startService(fallbackDownloadIntent);
                                    }
                                    getAnalyticsEventName();
                                    getString(R.string.Audio69059_activity_title);
                                } else {
                                    Toast.makeText(this,
                                                   R.string.error_unable_to_start_audio_service,
                                                   Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    // Download-only sends AUTOPLAY false through the fallback
                                    // path; no play intent is built.
                                    audioCacheService.downloadFile(audioItem.uri);
                                } else {
                                    Intent fallbackDownloadIntent =
                                            new Intent("com.brirotec.touba.AudioCache.action.DOWNLOAD",
                                                       null,
                                                       getApplicationContext(),
                                                       AudioCacheService.class);
                                    fallbackDownloadIntent.putExtra(
                                            "com.brirotec.touba.extra.FROM_URI",
                                            audioItem.uri);
                                    fallbackDownloadIntent.putExtra(
                                            "com.brirotec.touba.extra.AUTOPLAY",
                                            false);
                                    startService(fallbackDownloadIntent);
                                }
                            }
                        }
                    }
                    break;
                case 13:
                    if (playlist != null) {
                        if (audioCacheService != null) {
                            audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                // Cancelling needs the bound cache service; without it the item is
                                // silently left as it is.
                                audioCacheService.cancelDownload(audioItem.uri);
                            }
                        }
                    }
                    break;
                case 14:
                case 15:
                    // Playing a downloaded copy and streaming both go through playTrack; which
                    // source is used is not chosen here.
                    playTrack(position);
                    getAnalyticsEventName();
                    getString(R.string.Audio69059_activity_title);
                    break;
                case 16:
                    // Pause the selected track if it is the current one.
                    if ((audioService != null) && (playlist != null)) {
                        // Pause and stop act only on the row that is current in the playlist the
                        // service is playing, so choosing them on another row does nothing.
                        boolean pause =
                                playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(position);
                        if (pause) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);

                            startService(new Intent(audioService.getPauseAction(),
                                                    null,
                                                    Audio69059.this,
                                                    audioService.getClass()));
                        }
                    }
                    break;
                case 17:
                    // Stop the selected track if it is the current one.
                    if ((audioService != null) && (playlist != null)) {
                        boolean stop =
                                playlist.isSamePlaylist(
                                        audioService.getPlaylist())
                                && playlist.isCurrentIndex(position);
                        if (stop) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);

                            startService(new Intent(audioService.getStopAction(),
                                                    null,
                                                    Audio69059.this,
                                                    audioService.getClass()));
                        }
                    }
                    break;
                case 18:
                    if ((audioService != null) && (playlist != null)) {
                        boolean rewound = false;
                        // On the row the service is playing, the player seeks to 0 and the saved
                        // progress is reset. On any other row only the cache's saved progress is
                        // reset, which needs the cache service. The list redraws only if something
                        // was reset.
                        if (playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(
                                        playlist.getUri(position), 0);
                            }
                            rewound = true;
                        } else {
                            // Reset the saved position of the track.
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(
                                        playlist.getUri(position), 0);
                                rewound = true;
                            }
                        }
                        if (rewound) {
                            // Update the item's progress indicator on the list.
                            RecyclerView.Adapter adapter =
                                    recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                // Without a bound cache service, the delete is sent to
                                // AudioCacheService as a DELETE intent carrying the uri.
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                Intent fallbackDeleteIntent =
                                        new Intent("com.brirotec.touba.AudioCache.action.DELETE",
                                                   null,
                                                   getApplicationContext(),
                                                   AudioCacheService.class);
                                fallbackDeleteIntent.putExtra("com.brirotec.touba.extra.FROM_URI",
                                        audioItem.uri);
                                startService(fallbackDeleteIntent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
        } else {
            return super.onContextItemSelected(item);
        }
        return true;
    }

    /** Creates the activity and handles the saved instance state. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Allow the app to communicate with the audio service using local broadcasts.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio69059_activity_title);

        // The control bar is inflated from a ViewStub. NO_ID leaves the inflated root with the id
        // from its own layout. If inflation yields no view, the stub is hidden.
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            View inflatedStub = musicControlsStub.inflate();

            if (inflatedStub == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // All button clicks route to onClick, which dispatches on the view id.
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

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // setHasFixedSize(true) lets the RecyclerView skip a full relayout when the adapter's
        // contents change.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Whether the track info dialog was shown or being prepared before the restart.
        boolean restoringTrackInfo;
        // Restores the track info fields, the title and the refresh-menu flags saved by
        // onSaveInstanceState. A saved pendingTrackInfoItem marks track info as being restored
        // even when the info dialog itself was not yet showing.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            // The key must stay identical to the one written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrackInfoItem =
                    (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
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
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        // Auto-play is read from the intent only on a fresh start, so a recreated activity does
        // not start the track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayOnLoad = false;

        // When the manager is not loading, the playlist is either loaded from the saved file
        // (expandable) or built now from the resource arrays. While the manager is loading, no new
        // request is made here and only the refresh state is set up.
        if (!Audio69059_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                                                       R.array.Audio69059_track_types,
                                                       R.array.Audio69059_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The max age is 86400000 ms, one day, normally, and 0 while track info was
                // showing or being restored.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                // Build the playlist from the resources.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.key = "Audio69059/playlist_52";
                Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this,
                                     R.array.Audio69059_track_files,
                                     R.array.Audio69059_track_titles,
                                     R.array.Audio69059_track_descriptions,
                                     R.array.Audio69059_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getEffectiveShuffleMode();
                resourceBuilder.repeatMode = getEffectiveRepeatMode();
                resourceBuilder.playlistId = getClass().getName();
                playlist = resourceBuilder.build();

                setupPlaylistAdapter();
            }
        } else {
            // On a fresh start the refresh action follows expandability. After recreation the
            // restored flags are kept, and the spinner resumes when an expansion is running.
            if (savedInstanceState == null) {
                // Show as expandable while the playlist is being created.
                playlistExpandable = Playlist.isExpandable(this,
                                R.array.Audio69059_track_types,
                                R.array.Audio69059_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio69059_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Remember the initial display rotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Style the screen using the default theme color.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case TRACK_INFO_DIALOG_ID:
                // The inflated view is kept in trackInfoView so that onPrepareDialog can fill it
                // and onSaveInstanceState can read its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // Closing with OK or by cancelling clears showingTrackInfo, so
                        // onSaveInstanceState records the dialog as closed.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case DOWNLOADING_DIALOG_ID:
                {
                    ProgressDialog progressDialog = new ProgressDialog(this);
                    dialog = progressDialog;
                    progressDialog.setMessage(getString(R.string.getting_track_info));
                    progressDialog.setIndeterminate(true);
                    // Cancelling stops the fetch task and drops the pending item. removeDialog
                    // discards the managed dialog instance, so the next showDialog creates a fresh
                    // one.
                    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                        @Override
                        public final void onCancel(DialogInterface dialogInterface) {
                            if (trackInfoTask != null) {
                                trackInfoTask.cancel(true);
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                removeDialog(DOWNLOADING_DIALOG_ID);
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
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // Pins share to the action bar when enabled; otherwise removes it from the menu entirely.
        if (shareMenuEnabled) {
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
        // When refresh is allowed, its item is kept in refreshMenuItem so the spinner can be
        // attached to it, and a spinner requested before the menu existed starts now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.createOptionsMenu(menuInflater, menu);
    }

    @Override
    public void onDestroy() {
        // Cancels any running track info fetch and drops the service reference; the binding is
        // released in onStop.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;

        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            // Only shows a toast; no current track is located or scrolled to.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The list position is saved first, so restoreListPosition in setupPlaylistAdapter
                // can return to it once the expanded playlist arrives.
                saveListPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getString(R.string.Audio69059_activity_title);
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share:
                {
                    String text = "";
                    // Text comes from the service's now-playing text plus the uri for a remote
                    // item, or else from the local current item through buildNowPlayingText. If
                    // both give nothing, the station-name fallback is used. For example, "Song"
                    // playing from a remote item gives the listening_to text for "Song", then a
                    // space and the uri.
                    if (audioService != null && audioService.hasTrack()) {
                        String nowPlaying = audioService.getNowPlayingText();
                        if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                            text = getString(R.string.listening_to, nowPlaying);
                        }
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null && currentItem.isRemote()) {
                            if (text.length() > 0) {
                                text = text + " ";
                            }
                            text = text + currentItem.uri;
                        }
                    } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                        text = buildNowPlayingText(playlist.getCurrentItem());
                    }
                    String shareText = text.length() == 0
                            ? getString(R.string.listening_to, StationNames.getName(this, currentTrackId)) : text;
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, shareText);
                    startActivity(intent);
                    handled = true;
                    break;
                }
            case R.id.shuffle_mode_off:
                // Both shuffle choices set the mode and then report the item as unhandled, so the
                // superclass also receives it.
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
        // Any item not handled above goes to the superclass.
        return handled || super.onOptionsItemSelected(item);
    }

    /** Calls the superclass implementation and saves the playlist position. */
    @Override
    public void onPause() {
        super.onPause();
        // Runs on every pause, so the saved row and track survive the activity being stopped or
        // destroyed.
        saveListPosition();
        retainingInstance = false;
    }

    /** Shows the given text in the track info dialog, or hides the related views if the text is empty. */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // For TRACK_INFO, the inflated view is filled only while showingTrackInfo is set. For
        // DOWNLOADING, the fetch for pendingTrackInfoItem starts: the metadata task for live
        // streams, AssetInfoTask for asset items, and StreamInfoTask otherwise. It runs on each
        // showDialog, including a managed dialog shown again after recreation.
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO_DIALOG_ID) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or missing title shows the track_has_no_title string instead of a
                    // blank line.
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each optional section has a heading, a divider and a text view: artist, album,
                // year, stream metadata and description. All three are shown together only when
                // the section's text is non-empty.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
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
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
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
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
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
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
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
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // Restore the scroll position of the dialog.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so that it runs after the view has been laid
                            // out with the new description text.
                            scrollView.post(new Runnable() {

                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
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
                return;
            }
        } else if (id == DOWNLOADING_DIALOG_ID) {
            // The pending item is copied to a final local so that the task listeners can use it
            // after the field changes.
            final AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A live stream whose URL failed before skips the fetch and shows the dialog
                    // with empty metadata straight away.
                    if (shouldFetchShoutcast(item.uri)) {
                        pendingTrackInfoItem = item;
                        MetadataFetchTask shoutcastTask = new MetadataFetchTask(new MetadataFetchTask.Listener() {

                            @Override
                            public void onShoutcastInfo(ShoutcastInfo info) {
                                showShoutcastTrackInfo(item, info);
                            }

                            @Override
                            public void onError(String url, int errorCode) {
                                // -3 and -1 remember the stream, so it is not asked again.
                                if (errorCode == -3 || errorCode == -1) {
                                    lastBadHtml = url;
                                }
                            }
                        });
                        // Stored so that cancelling the progress dialog or onDestroy can stop the
                        // metadata fetch.
                        trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{item.uri});
                        return;
                    }
                    showShoutcastTrackInfo(item, ShoutcastInfo.empty());
                    return;
                }
                pendingTrackInfoItem = item;
                TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {

                    @Override
                    public void onTrackInfo(String title, String album, String artist, String year) {
                        // Runs when a task reports tags. It clears the fetch bookkeeping, swaps
                        // the progress dialog for the info dialog, stores the tags and blanks the
                        // stream metadata section.
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        removeDialog(DOWNLOADING_DIALOG_ID);
                        // Without a title in the tags the item's own title is used.
                        trackInfoTitle = title != null && title.length() > 0
                                ? title : item.title;
                        trackInfoAlbum = album;
                        trackInfoArtist = artist;
                        trackInfoYear = year;
                        trackInfoShoutcast = "";
                        trackInfoDescription = item.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(TRACK_INFO_DIALOG_ID);
                    }
                };
                // Asset items are read through an AssetFileDescriptor. Any other item goes to
                // StreamInfoTask with its uri.
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    trackInfoTask = assetTask;
                    try {
                        String fileName = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // Example: folder "audio" and uri "a.mp3" give "audio/a.mp3". A null or
                        // empty folder leaves "a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        // If the asset cannot be opened, the dialog still appears with what the
                        // item itself holds: its title and description.
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        if (handler != null) {
                            // Show the information that the item itself provides.
                            handler.post(new Runnable() {

                                @Override
                                public final void run() {
                                    removeDialog(DOWNLOADING_DIALOG_ID);
                                    setShoutcastTrackInfo(item, null);
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(TRACK_INFO_DIALOG_ID);
                                }
                            });
                        }
                        return;
                    }
                }
                StreamInfoTask metadataTask = new StreamInfoTask(listener);
                trackInfoTask = metadataTask;
                metadataTask.execute(new String[]{item.uri});
                return;
            }
            // Without a pending item, only the progress dialog is removed, posted to the main
            // thread.
            if (handler != null) {
                handler.post(new Runnable() {

                    @Override
                    public final void run() {
                        removeDialog(DOWNLOADING_DIALOG_ID);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries that match the effective modes each time the menu is shown.
        // Any mode other than SEQUENTIAL checks shuffle on; anything other than ONE_TRACK or
        // ALL_TRACKS checks repeat off.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getEffectiveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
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
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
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

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1, 2 and 3 come from requestStoragePermission and map to sound types 1, 2
        // and 4. For example, an alarm grant with pendingTrackIndex 7 calls setAsRingtone(7, 4). A
        // denied or empty result sets nothing, and the pending request is cleared after every
        // result.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // For an expandable playlist, the manager's saved status decides: EXPANDED expands again,
        // SAVED reloads with a one-day max age, and any other status does nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio69059_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the platform is retaining this instance's data; onPause clears the mark
        // again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Written only while a fetch is pending. onCreate reads a missing key as null and then
        // does not treat track info as being restored.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read only while the info dialog is showing; otherwise no offset is
        // saved and onCreate falls back to 0.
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
        // The refresh-menu flags are saved so that a recreated activity keeps the refresh item and
        // any pending spinner.
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Read again on every start, so a changed player preference is picked up when the screen
        // returns.
        playerType = PodcastPreferences.getPlayerType(this);

        // Connect to the service.
        if (!serviceBound && !bindingInProgress) {
            // Binds with the START action and player type 0 unless a binding already exists or is
            // pending.
            bindingInProgress = true;
            Intent intent = new Intent("com.brirotec.touba.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.brirotec.touba.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start where it is not already bound; its connection
        // then starts a cache pass.
        if (!cacheServiceBound)
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        // Each receiver is registered only if the previous onStop has nulled it, which keeps a
        // second registration from happening.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.brirotec.touba.broadcast.STATE_CHANGED");
            filter.addAction("com.brirotec.touba.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.brirotec.touba.broadcast.POSITION_CHANGED");
            filter.addAction("com.brirotec.touba.broadcast.TRACK_CHANGED");
            filter.addAction("com.brirotec.touba.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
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
            IntentFilter filter = new IntentFilter("com.brirotec.touba.Audio69059.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.brirotec.touba.Audio69059.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.brirotec.touba.Audio69059.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.brirotec.touba.Audio69059.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.brirotec.touba.Audio69059.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        // The playlist is written back on stop unless the manager is already saving, so a second
        // save is not queued.
        if (playlistExpandable && !Audio69059_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // bindingInProgress is reset only when the audio service had connected. A binding still
        // pending at stop keeps the flag set.
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            bindingInProgress = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Cached views are dropped so that they are looked up again after the next onStart.
        trackTitleView = null;
        seekBar = null;
        stopRefreshSpinner();
    }

    @Override
    protected void onUserLeaveHint() {}

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Turns SetRingtoneService's success or error broadcast into a toast naming the sound
            // type. A missing type extra defaults to 1, the ringtone, and a type outside 1, 2 and
            // 4 makes getRingtoneTypeName throw.
            String action = intent.getAction();
            int type = intent.getIntExtra("com.brirotec.touba.SetRingtoneService.RINGTONE_TYPE", 1);
            if ("com.brirotec.touba.SetRingtoneService.RINGTONE_SET".equals(action)) {
                showToast(getString(R.string.sound_set, getRingtoneTypeName(type)));
            } else
            if ("com.brirotec.touba.SetRingtoneService.ERROR".equals(action)) {
                showToast(getString(R.string.unable_to_set_sound, getRingtoneTypeName(type)));
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A loaded or expanded playlist replaces the local one, a missing saved playlist
            // starts a fresh expansion, and an expansion error stops the refresh spinner.
            String action = intent.getAction();
            if ("com.brirotec.touba.Audio69059.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the local playlist is replaced. The service counts as playing
                // this screen when it has no playlist, or one with the same identity as the old
                // local playlist; it is then given the new playlist below.
                boolean playing = (audioService != null)
                                  && (audioService.getPlaylist() == null
                                      || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
                Playlist loadedPlaylist = Audio69059_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // The loaded modes are overridden by the effective modes, so a saved
                    // preference wins over what the file held.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    setupPlaylistAdapter();
                    updateModeIndicators();
                    // Saved again right after the effective modes were applied to the loaded
                    // playlist.
                    savePlaylist();

                    // Hands over the new object even after syncServicePlaylist, for a service that
                    // had no playlist or had this playlist's identity.
                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updatePlaybackUi();
                    if ((audioService != null)
                        && isCurrentPlaylistPlaying()
                        && audioService.getState() == AudioService.PlaybackState.Paused) {
                        // Animate the current time if we are in the paused state.
                        startBlinkTimer();
                    }
                }
            } else if ("com.brirotec.touba.Audio69059.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist exists, so it is rebuilt from the resources, which also starts
                // the spinner.
                expandPlaylist();
            } else if ("com.brirotec.touba.Audio69059.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playing = (audioService != null)
                                  && (audioService.getPlaylist() == null
                                      || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
                Playlist expandedPlaylist = Audio69059_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    setupPlaylistAdapter();
                    updateModeIndicators();

                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner stops even when the manager delivered no playlist.
                stopRefreshSpinner();
            } else if ("com.brirotec.touba.Audio69059.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.brirotec.touba.Audio69059.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status is an enum name, and PlaylistStatus.valueOf throws for any other
                // string. Only ERROR_EXPANDING needs action here, to end the spinner that
                // expandPlaylist started.
                String statusString =
                        intent.getStringExtra("com.brirotec.touba.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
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

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Applies the service's state, position, title and error broadcasts to the player bar.
            String action = intent.getAction();
            // Every broadcast is ignored while the service plays some other playlist, so another
            // screen's playback never changes this bar.
            if (!isCurrentPlaylistPlaying()) {
                return;
            }
            if ("com.brirotec.touba.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.brirotec.touba.extra.STATE");
                intent.getIntExtra("com.brirotec.touba.extra.PLAYER_TYPE", 0);
                // The STATE extra must be the exact name of an AudioService.PlaybackState constant.
                // Enum.valueOf throws for any other string and for null.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        // Show the pause button when we are preparing to stream a file.
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetBlinkTimer();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // A stopped service blanks the title unless it already shows no_track. The
                    // seek bar is looked up again if onStop cleared it.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        resetBlinkTimer();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // A full updatePlaybackUi refresh, which also restarts the one-second
                        // progress updates.
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        resetBlinkTimer();
                        break;
                    // Shows the play button and starts blinking the current time, which stays
                    // frozen at the paused position.
                    case Paused:
                        updatePlayPauseButtons(false);

                        // Animate the current time by flashing it on and off.
                        startBlinkTimer();
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change so that they show the service's new
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.brirotec.touba.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing SEEK_POSITION extra counts as 0. Nothing changes while the seek
                    // bar is unset.
                    int position = intent.getIntExtra("com.brirotec.touba.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.brirotec.touba.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.brirotec.touba.extra.NOW_PLAYING_TEXT");
                // An empty title becomes no_track. A non-empty one is blanked while the service is
                // stopped and the title is not already no_track, matching the Stopped branch
                // above.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null
                           && audioService.getState() == AudioService.PlaybackState.Stopped
                           && statusText != null
                           && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.brirotec.touba.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.brirotec.touba.broadcast.ERROR".equals(action)) {
                // The error message replaces the track title. A missing message leaves the title
                // unchanged.
                String message = intent.getStringExtra("com.brirotec.touba.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Restarts the pass that lines the cache entries up with the files and the player.
     */
    private void syncCache() {
        // Only one pass runs at a time: any previous pass is cancelled before a new one starts. It
        // is called when the cache service connects and whenever a playlist is set up.
        if (cacheTask != null)
            cacheTask.cancel(true);
        cacheTask = new CacheRefreshTask();
        cacheTask.activity = this;
        cacheTask.execute();
    }

    /** Updates the cache status of the playlist's tracks in the background. */
    final class CacheRefreshTask extends AsyncTask {
        /**
         * Set before execute. doInBackground reads the activity's playlist and services through it
         * from the background thread.
         */
        Audio69059 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Nothing happens without both a playlist and a bound cache service, and the result
            // then is false, so no redraw follows.
            Playlist currentPlaylist = activity.playlist;
            boolean cacheItemUpdated = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean downloadEnabled = CacheSettings.isCacheEnabled();
                boolean prefetchEnabled = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // isCurrentItem is acted on only together with playlistIsPlaying, so the empty
                    // item used for another playlist never marks a row as current.
                    boolean playlistIsPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = playlistIsPlaying
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // The loop checks isCancelled on each step, so a cancelled pass stops between
                    // items.
                    for (int i = 0; (i < count) && (!isCancelled()); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fileName = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if (activity.audioCacheService.hasCacheEntry(fileName)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(fileName);
                                if (cacheItem.downloaded) {
                                    // Example: an entry flagged as downloaded whose cached file
                                    // was deleted, or with caching disabled, is set back to not
                                    // downloaded and the list is marked for a redraw. An entry in
                                    // state DOWNLOADED but not flagged gets the flag if the file
                                    // exists and caching is on; otherwise its state falls back to
                                    // NONE.
                                    if (!(downloadEnabled && activity.isCachedFilePresent(cacheItem.fileName))) {
                                        // The file is gone, so mark the track as not downloaded.
                                        activity.audioCacheService.setDownloaded(fileName, false);
                                        cacheItemUpdated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (downloadEnabled && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(fileName, true);
                                    } else {
                                        activity.audioCacheService.setStatus(fileName, CacheItem.CacheState.NONE);
                                    }
                                    cacheItemUpdated = true;
                                }

                                CacheItem.CacheState status = cacheItem.state;
                                // With auto-download on, a queued downloadable non-live entry
                                // starts downloading. An entry marked PLAYING or STREAMING that is
                                // not the current item of the playing playlist is set to STOPPED.
                                if (prefetchEnabled && status == CacheItem.CacheState.QUEUED) {
                                    // Start downloading the queued file.
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING
                                            || status == CacheItem.CacheState.STREAMING)
                                           && (!playlistIsPlaying || !isCurrentItem)) {
                                    // The item is marked as playing but is not being played.
                                    activity.audioCacheService.setStatus(fileName, CacheItem.CacheState.STOPPED);
                                    cacheItemUpdated = true;
                                }
                            }

                            // The current item gets STREAMING or PLAYING while the service plays,
                            // depending on isStreaming, and PAUSED while it is paused. In any
                            // other state it is left as it is and the redraw flag is not set for
                            // it.
                            if (playlistIsPlaying && isCurrentItem) {
                                CacheItem.CacheState newStatus;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newStatus = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newStatus = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newStatus = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setStatus(fileName, newStatus);
                                cacheItemUpdated = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service only the downloaded flags are reconciled, by the
                    // same rules as above. Rows that need no change are skipped by continue and do
                    // not mark the list for a redraw.
                    int count = activity.playlist.size();
                    for (int i = 0; (i < count) && (!isCancelled()); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fileName = item.uri;
                            if (activity.audioCacheService.hasCacheEntry(fileName)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(fileName);
                                if (cacheItem.downloaded) {
                                    if (downloadEnabled && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setDownloaded(fileName, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (downloadEnabled && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(fileName, true);
                                    } else {
                                        activity.audioCacheService.setStatus(fileName, CacheItem.CacheState.NONE);
                                    }
                                }
                                cacheItemUpdated = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return cacheItemUpdated;
        }

        @Override
        protected final void onCancelled() {}

        /** Refreshes the list if the cache status of any item has changed. */
        @Override
        protected final void onPostExecute(Object result) {
            // Redraws the list only if the pass changed at least one entry, was not cancelled, and
            // the activity still has its RecyclerView.
            Boolean refreshView = (Boolean) result;
            if (!isCancelled() && refreshView && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
