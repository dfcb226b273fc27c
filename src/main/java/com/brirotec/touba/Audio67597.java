/*
 * Runs a screen that lists the tracks of one playlist and controls playback through a bound
 * AudioService, with downloads and cached copies handled by a bound AudioCacheService. The
 * playlist is either built at once from resource arrays in onCreate, or loaded and expanded in the
 * background by Audio67597_PlaylistManager, whose local broadcasts hand the new list back to
 * PlaylistManagerReceiver. Playback commands go out as intents sent with startService. State,
 * position and title changes come back as local broadcasts that AudioServiceReceiver turns into
 * seek bar, time, title and button updates. onStart binds both services and registers the
 * receivers, and onStop saves the list, unbinds and unregisters them, so service fields can be
 * null between those calls. Shuffle and repeat modes are stored in shared preferences and take
 * precedence over the modes carried by any playlist.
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

/**
 * Serves as the click listener for the transport and mode buttons, and as the adapter's row-click
 * and context-menu listener; all of these end in playTrack, in intents sent to the services, or in
 * playlist changes.
 */
public class Audio67597 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener
{
    /**
     * Returned by getActivityType and lowercased by getEventName into "audio_event".
     */
    private static final String Audio = "Audio";

    /**
     * Set when playerConnection connects and cleared in onDestroy; uses check it for null, either
     * directly or through isPlayingThisPlaylist, which returns false without it.
     */
    private AudioService audioService;
    /**
     * Set when cacheConnection connects; while it is null, the download, queue and delete actions
     * fall back to intents sent to AudioCacheService.
     */
    private AudioCacheService cacheService;

    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private PlaybackTimer cacheSession;
    private SeekBar progressBar;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing; it is compared
     * against R.string.no_track to decide whether a fresh title must be fetched, and it survives
     * recreation through the "StatusText" key.
     */
    private String statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * One Toast is reused by showToast, so a new message replaces the text of the one already
     * showing instead of queuing another.
     */
    private Toast toast = null;
    /**
     * Preference file holding the "REPEAT_MODE" and "PLAYLIST_MODE" keys; the list scroll position
     * goes to the activity's own getPreferences file instead.
     */
    private static final String PREFS_NAME = "com.brirotec.touba.AudioActivity";

    private static boolean initialized = true;

    /**
     * Passed to StationNames.getName to build the fallback share text when no track text is
     * available.
     */
    int sourceId = -1;

    private int backgroundColor;
    /**
     * Starting colours until applyThemeColors runs from onCreate; accentColor keeps this value
     * only when no toolbar theme is found, while indicatorColor is always reassigned there.
     */
    private int accentColor = -536870913;
    private int indicatorColor = -536870913;

    /**
     * Group ids for context-menu entries; onContextItemSelected picks the action by group id,
     * while the item id carries the playlist position of the row.
     */
    private static final int CONTEXT_MENU_GROUP_ID_RINGTONE = 1;
    private static final int CONTEXT_MENU_GROUP_ID_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_MENU_GROUP_ID_ALARM_SOUND = 3;
    private static final int CONTEXT_MENU_GROUP_ID_SHARE = 4;
    private static final int CONTEXT_MENU_GROUP_ID_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_GROUP_ID_CACHE_DOWNLOAD = 11;
    private static final int CONTEXT_MENU_GROUP_ID_CACHE_QUEUE = 12;
    private static final int CONTEXT_MENU_GROUP_ID_CACHE_REMOVE_FROM_QUEUE = 13;
    private static final int CONTEXT_MENU_GROUP_ID_PLAY = 14;
    private static final int CONTEXT_MENU_GROUP_ID_PLAY_TRACK = 15;
    private static final int CONTEXT_MENU_GROUP_ID_PLAY_PAUSE = 16;
    private static final int CONTEXT_MENU_GROUP_ID_PLAY_STOP = 17;
    private static final int CONTEXT_MENU_GROUP_ID_RESET_POSITION = 18;
    private static final int CONTEXT_MENU_GROUP_ID_CACHE_REMOVE_FILE = 19;

    /**
     * serviceBound follows the player connection callbacks, and bindingInProgress stops onStart
     * from issuing a second bindService while one is pending; onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    /**
     * Guards the cache-service bind in onStart and the matching unbind in onStop.
     */
    private boolean cacheBound;
    private boolean bindingInProgress = false;

    /**
     * Codes 1 to 3 serve both as runtime-permission request codes and as the pendingRequestCode
     * value that tells which sound type to set; 50 identifies the return from the system
     * write-settings screen.
     */
    private static final int REQUEST_RINGTONE = 1;
    private static final int REQUEST_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_ALARM_SOUND = 3;
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * Remember which sound type and which track the user asked for while a permission dialog or
     * the settings screen is open; -1 means nothing is pending, and each path that ends the flow
     * resets both to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Flags that decide which context-menu entries and options-menu actions appear; the code here
     * only reads them.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Local broadcast manager used to register and unregister the three receivers in onStart and
     * onStop.
     */
    private LocalBroadcastManager broadcastManager;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * At most one CacheSyncTask is kept here; syncCache cancels the previous one before starting a
     * new one, and onStop cancels it.
     */
    private CacheSyncTask cacheTask;

    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;

    /**
     * Visibility phase of the blinking current-time label, flipped on each blink tick.
     */
    private boolean blinkOn = false;
    /**
     * When true, track 0 is started once the service connects or the playlist view is refreshed,
     * and the flag is then cleared; onCreate sets it to false.
     */
    private boolean autoStartPending;

    /**
     * Created with the looper of the thread that builds the activity, so runnables posted through
     * it run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Blinks the current-time label while playback is paused; started from the Paused state and
     * stopped by stopBlinking, which also makes the label visible again.
     */
    private BlinkTimer blinkController = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                // The visibility comes from blinkOn before it is flipped, so successive ticks
                // alternate between visible and invisible.
                currentTimeView.setVisibility(blinkOn ?
                        View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });
    /**
     * Per-second progress loop: each run copies the service position into the seek bar and time
     * label, then reschedules itself only while the service reports playing, so the loop ends by
     * itself when playback stops or the service or bar is gone.
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (progressBar != null)
                {
                    int position = audioService.getPosition();
                    // -1 means the service has no position yet; the label then shows "0:00".
                    if (position != -1)
                    {
                        String positionText = TimeFormatter.format(position);

                        progressBar.setProgress(position);
                        setCurrentTime(positionText);
                    }
                    else
                    {
                        progressBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        // Posted on the seek bar rather than the handler, with a one-second delay.
                        progressBar.postDelayed(progressRunnable, 1000);
                    }

                    return;
                }
            }

            return;
        }
    };

    /**
     * Inflated once in onCreateDialog and read by onPrepareDialog and onSaveInstanceState to fill
     * the info sections and capture the scroll offset.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track-info dialog, restored after layout in onPrepareDialog and reset
     * to 0 whenever a new info dialog opens.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose details are being fetched; saved as a parcelable so a recreated activity shows
     * the progress dialog again and restarts the fetch.
     */
    AudioItem pendingTrackItem;
    /**
     * Background fetch behind the progress dialog; cancelling that dialog or destroying the
     * activity cancels it.
     */
    TrackInfoTask trackInfoTask;
    private static AndromoActivity.AdGate adPolicy = new AndromoActivity.AdGate();
    /**
     * URL of the last stream whose metadata fetch reported error -3 or -1; hasNewStatus compares
     * against it so that stream is not queried again.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays describe a list that needs expanding; it decides whether
     * onStop saves the list and whether onRestart reloads it.
     */
    private boolean playlistExpandable;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private MenuItem refreshItem;
    private boolean progressStartPending;
    /**
     * Whether the refresh action stays in the options menu; set for lists that need expanding.
     */
    private boolean refreshNeeded;
    /**
     * True while the track-info dialog is open; it is saved with the instance state and gates the
     * dialog's contents in onPrepareDialog.
     */
    boolean showingTrackInfo;

    /**
     * The list this screen shows; it can be replaced by the service's own instance or by a list
     * loaded by the manager, and it is null until one of those arrives.
     */
    private Playlist playlist;

    /**
     * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    private int initialRotation = -1;
    /**
     * Connection to AudioService: on connect it syncs the controls and reconciles this screen's
     * list with the service's list, then runs any pending auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The service instance is taken from the binder's serviceRef.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            // The controls are synced first, so buttons and seek bar match the service before the
            // lists are reconciled.
            refreshPlaybackUi();

            // Reconnecting to a paused track of this list resumes the blinking label.
            if (audioService != null)
            {
                if (isPlayingThisPlaylist())
                {
                    if (audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        if (blinkController != null)
                        {
                            blinkController.start();
                        }
                    }
                }
            }

            // With no list in the service, it adopts this one without playing: position 0 and
            // auto-play off.
            if (playlist != null && audioService != null)
            {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList == null || serviceList.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                else
                {
                    // When the service already holds the same playlist, the screen switches to the
                    // service's instance and repoints the adapter, so both sides share one object
                    // and its current index; a different list in the service is left untouched.
                    boolean isSamePlaylist = playlist.isSamePlaylist(serviceList);
                    if (isSamePlaylist)
                    {
                        playlist = serviceList;

                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter =
                                ((PlaylistAdapter) recyclerView.getAdapter());
                        if (adapter != null)
                        {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                }

                // A track index from the launching intent takes priority over autoStartPending;
                // both are consumed here so each starts playback at most once.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoStartPending = false;
                }
                else
                {
                    if (autoStartPending)
                    {
                        playTrack(0);
                        autoStartPending = false;
                    }
                }
            }

            // The indicators use getShuffleMode and getRepeatMode, which prefer the stored
            // preferences over the list's own fields.
            setShuffleModeIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last value.
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService: after passing the service two data file names, it starts a
     * cache sync pass so the rows reflect what is downloaded.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            cacheService.selectFile("audio_cache.dat");
            cacheService.prefetch("Audio67597_cache.dat");
            // The pass needs both the playlist and cacheService; without a playlist it returns
            // with nothing changed.
            syncCache();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // cacheService keeps its last value after the disconnect.
            cacheBound = false;
            cacheSession = null;
        }
    };

    /**
     * Shows a spinner in the refresh menu item; before the menu exists, it only records
     * progressStartPending, and onCreateOptionsMenu calls this again once refreshItem is set.
     */
    private void startRefreshing()
    {
        boolean newRefreshPending = false;

        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
        }
        else
        {
            // No menu item yet, so the request is deferred; it survives recreation through
            // "StartProgressWhenActionReady".
            newRefreshPending = true;
        }

        // Cleared when the spinner was shown at once, so onCreateOptionsMenu will not start it a
        // second time.
        progressStartPending = newRefreshPending;
    }

    /**
     * Removes the spinner and drops any deferred start request.
     */
    private void stopRefreshing()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
        }

        progressStartPending = false;
    }

    /**
     * Brings seek bar, times, title and play/pause buttons in line with the service. There are two
     * outcomes: when the service is playing this list, the values are live; otherwise the controls
     * are reset and disabled.
     */
    private void refreshPlaybackUi()
    {
        // Looked up on each call because onStop clears progressBar.
        progressBar = (SeekBar) findViewById(R.id.seekbar);

        if (progressBar != null)
        {
            // A missing service or another playlist in the service both lead to the reset branch
            // below.
            if (audioService != null && isPlayingThisPlaylist())
            {
                progressBar.setEnabled(true);
                if (audioService.hasTrack())
                {
                    // The bar's maximum is the track duration, so getPosition values and
                    // POSITION_CHANGED positions map straight onto it.
                    int maxProgressSeconds = audioService.getDuration();

                    progressBar.setMax(maxProgressSeconds);

                    // A new title is fetched only when there is no title view yet, no status, or
                    // the placeholder text; playTrack clears titleView to force this, while a
                    // title already set from a broadcast is left alone.
                    if (titleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track)))
                    {
                        String title = audioService.getNowPlayingText();
                        setTrackTitle(title);
                    }

                    // -1 means no position is known yet; the bar then starts at 0.
                    int position = audioService.getPosition();
                    String positionText = "0:00";
                    if (position != -1)
                    {
                        progressBar.setProgress(position);
                        positionText = TimeFormatter.format(position);
                    }
                    else
                    {
                        progressBar.setProgress(0);
                    }

                    setCurrentTime(positionText);

                    // A duration of -1 shows as "0:00".
                    int durationSeconds = audioService.getDuration();
                    String maxPositionText = "0:00";
                    if (durationSeconds != -1)
                    {
                        maxPositionText = TimeFormatter.format(durationSeconds);
                    }

                    setTotalTime(maxPositionText);

                    // Starts the per-second loop; while paused the loop is not started.
                    if (audioService.isPlaying())
                    {
                        progressBar.postDelayed(progressRunnable, 1000);
                    }
                }
                else
                {
                    progressBar.setProgress(0);
                }

                // Replaced on each call; only drags made by the user seek, and only when the
                // service is playing this list, but the time label follows the drag in either
                // case.
                progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress,
                                                        boolean fromUser)
                    {
                        if (fromUser == true && audioService != null)
                        {
                            if (isPlayingThisPlaylist())
                            {
                                audioService.seekTo(progress);
                            }

                            String positionText = TimeFormatter.format(progress);
                            setCurrentTime(positionText);
                        }

                        return;
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });

                // Picks between the play and pause buttons from the service's playing flag.
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                // Not this list: the bar is disabled and cleared, the title shows the placeholder,
                // blinking stops and the rows are redrawn.
                progressBar.setEnabled(false);
                progressBar.setProgress(0);

                updatePlayPauseButtons(false);

                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));

                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Asks the manager service to write the current list to "Audio67597_playlist.json".
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.brirotec.touba.Audio67597.PlaylistManager.action.SAVE", null,
                this, Audio67597_PlaylistManager.class);
        intent.putExtra("com.brirotec.touba.PlaylistManager.extra.FILENAME",
                "Audio67597_playlist.json");

        // The list is placed in the manager's static slot before the SAVE intent is sent, so it is
        // in place when the request is handled.
        Audio67597_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Stops the blink timer and leaves the label visible; nothing happens before the label has
     * been looked up.
     */
    private void stopBlinking()
    {
        if (blinkController != null)
        {
            if (currentTimeView != null)
            {
                blinkController.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }

        return;
    }

    /**
     * Builds the share text for one track: the title, then a parenthesised list of whichever of
     * album, artist and year are non-empty, joined by ", ", then the URI for remote items; all of
     * it is wrapped in R.string.listening_to.
     */
    private String describeTrack(AudioItem item)
    {
        String trackText = "";
        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                // Example: title "Intro", no album, artist "X", year "1999" gives "Intro (X,
                // 1999)"; with only the year it gives "Intro (1999)"; with none of the three it
                // gives "Intro".
                boolean haveAlbum = false;
                boolean haveArtist = false;
                boolean haveYear = false;

                if (album != null && album.length() > 0)
                {
                    haveAlbum = true;
                }

                if (artist != null && artist.length() > 0)
                {
                    haveArtist = true;
                }

                if (year != null && year.length() > 0)
                {
                    haveYear = true;
                }

                if (haveAlbum || haveArtist || haveYear)
                {
                    trackText = title + " (";
                    if (haveAlbum)
                    {
                        trackText += album;
                        if (haveArtist)
                        {
                            trackText += ", " + artist;
                        }

                        if (haveYear)
                        {
                            trackText += ", " + year;
                        }
                    }
                    else
                    {
                        if (haveArtist)
                        {
                            trackText += artist;
                            if (haveYear)
                            {
                                trackText += ", " + year;
                            }
                        }
                        else
                        {
                            if (haveYear)
                            {
                                trackText += year;
                            }
                        }
                    }

                    trackText += ")";
                }
                else
                {
                    trackText = title;
                }

                // The URI is appended, after a space, only in the titled branch; an untitled item
                // uses the URI alone.
                if (item.isRemote())
                {
                    if (trackText.length() > 0)
                    {
                        trackText += " ";
                    }

                    trackText += item.uri;
                }
            }
            else
            {
                // With no title and no URI the text stays empty, yet the result is still the
                // listening_to string formatted with "".
                String uri = item.uri;
                if (uri != null && uri.length() > 0)
                {
                    trackText = item.uri;
                }
            }
        }

        // A null item is formatted the same way with an empty track text.
        return getString(R.string.listening_to, trackText);
    }

    /**
     * Asks the manager to load "Audio67597_playlist.json"; maxAgeMillis is passed through as the
     * maximum age, 86400000 (one day) from onCreate and onRestart, or 0 when onCreate restores a
     * track-info dialog.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent intent = new Intent("com.brirotec.touba.Audio67597.PlaylistManager.action.LOAD", null,
                this, Audio67597_PlaylistManager.class);

        intent.putExtra("com.brirotec.touba.PlaylistManager.extra.FILENAME",
                "Audio67597_playlist.json");
        intent.putExtra("com.brirotec.touba.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(intent);
    }

    /**
     * Fills the trackInfo fields that onPrepareDialog shows; for a stream with metadata the title
     * becomes the item title, two line breaks and the stream's song title, and the metadata
     * section lists status, listeners and bitrate.
     */
    private void showTrackInfo(AudioItem item, ShoutcastInfo shoutcastInfo)
    {
        String shoutcastText = "";

        // The test against ShoutcastInfo.empty() is by reference, so only that shared instance
        // counts as having no metadata.
        if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty())
        {
            // Example: item title "Radio" and song "Tune" give "Radio", a blank line, then "Tune";
            // an empty song title leaves just "Radio".
            String eol = System.getProperty("line.separator");
            String streamTitle = shoutcastInfo.getSongTitle();
            if (streamTitle.length() > 0)
            {
                trackInfoTitle = item.title + eol + eol + streamTitle;
            }
            else
            {
                trackInfoTitle = item.title;
            }

            int status = shoutcastInfo.status;
            int currentListeners = shoutcastInfo.currentListeners;
            int peakListeners = shoutcastInfo.peakListeners;
            int maxListeners = shoutcastInfo.maxListeners;
            int uniqueListeners = shoutcastInfo.uniqueListeners;
            int bitrate = shoutcastInfo.bitrate;


            // A non-zero status selects the online text, 0 the offline text; each line ends with
            // the platform line separator except the bitrate line.
            shoutcastText = getString((status != 0 ? R.string.metadata_status_online :
                    R.string.metadata_status_offline)) + eol;
            shoutcastText += getString(R.string.metadata_current_listeners,
                    currentListeners, uniqueListeners) + eol;
            shoutcastText += getString(R.string.metadata_peak_listeners, peakListeners) + eol;
            shoutcastText += getString(R.string.metadata_max_listeners, maxListeners) + eol;
            shoutcastText += getString(R.string.metadata_bitrate, bitrate);
        }
        else
        {
            trackInfoTitle = item.title;
        }

        trackInfoShoutcast = shoutcastText;
        // Artist, album and year are blanked here; a file's tags fill them in afterwards.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        // The description comes from the item in every case.
        trackInfoDescription = item.description;
    }

    /**
     * Finishes a stream metadata fetch: the task and pending item are cleared on the calling
     * thread, and the dialog switch is posted so it runs on the UI thread.
     */
    private void showTrackInfoOnUi(final AudioItem item, final ShoutcastInfo shoutcastInfo)
    {
        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    // The progress dialog is removed, not just dismissed, so the next showDialog
                    // for it builds it again and onPrepareDialog starts a new fetch.
                    Audio67597.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                    showTrackInfo(item, shoutcastInfo);
                    // Each newly opened info dialog starts at the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    Audio67597.this.showDialog(DIALOG_TRACK_INFO);
                    hasNewStatus(item.uri);
                }
            });
        }
    }

    /**
     * Tints the shuffle button: SHUFFLE uses the accent colour and keeps the current drawable,
     * SEQUENTIAL and any other value reset the drawable and use the indicator colour.
     */
    private void setShuffleModeIndicator(Playlist.ShuffleMode mode)
    {
        ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null)
        {
            int colorFilter;
            // Unlike the SEQUENTIAL case, the default case applies its tint and returns early.
            switch (mode)
            {
                case SEQUENTIAL:
                    indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    colorFilter = indicatorColor;
                    break;
                case SHUFFLE:
                    colorFilter = accentColor;
                    break;
                default:
                    indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorShuffle.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicatorShuffle.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to this list and to the service's list, updates the button, stores
     * the mode under "PLAYLIST_MODE" and shows the given notice when it is non-empty.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String notification)
    {
        Playlist currentList = null;

        // Turning shuffle on reorders this list right away.
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        if (audioService != null)
        {
            currentList = audioService.getPlaylist();
        }

        // The service's list is shuffled only when its order differs from this list's; when both
        // are the same object, already shuffled just above, it is not shuffled a second time.
        if (currentList != null)
        {
            currentList.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                if ((playlist != null ? !currentList.hasSameOrder(playlist) : true))
                {
                    currentList.shuffle();
                }
            }
        }

        setShuffleModeIndicator(mode);

        // commit writes synchronously, so getShuffleMode sees the new value as soon as this
        // returns.
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (notification != null && notification.length() > 0)
        {
            showToast(notification);
        }
    }

    /**
     * Shows the repeat mode on its button: ONE_TRACK switches to the repeat-one icon, OFF uses the
     * indicator colour, and ONE_TRACK and ALL_TRACKS both end with the accent colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView indicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null)
        {
            int colorFilter;
            switch (mode)
            {
                case OFF:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    colorFilter = indicatorColor;
                    break;
                case ONE_TRACK:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    colorFilter = accentColor;
                    break;
                case ALL_TRACKS:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    colorFilter = accentColor;
                    break;
                default:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicatorRepeat.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the repeat mode on the service and on this list, updates the button, stores it under
     * "REPEAT_MODE" and shows the notice when it is non-empty.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String notification)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (notification != null && notification.length() > 0)
        {
            showToast(notification);
        }
    }

    /**
     * Both buttons share one listener that tells them apart by its which argument; dismissing with
     * back or a tap outside goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener).create().show();
    }


    /**
     * Exactly one of play and pause is visible: pause when the service is playing this list, play
     * in every other case; the buttons are looked up lazily.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        // Playback of another list counts as not playing, so this screen then offers play.
        boolean forPlaylist = playing && isPlayingThisPlaylist();

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null)
        {
            if (forPlaylist)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (forPlaylist)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }

        return;
    }

    /**
     * True only with a bound cache service, a non-empty file name and a file present at the path
     * the service reports for it.
     */
    private boolean cachedFileExists(String fileName)
    {
        return cacheService != null && fileName != null && fileName.length() > 0 &&
                new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * True when the URI is set and differs from the stream that last failed; onPrepareDialog uses
     * it to skip the metadata fetch for that stream.
     */
    private boolean hasNewStatus(String uri)
    {
        boolean hasNew = (uri != null && !uri.equals(lastBadHtml));
        return hasNew;
    }

    /**
     * Storage-permission step of setting a track as a system sound. The request is stored first;
     * without permission it asks, showing a rationale dialog when the platform suggests one, and
     * the answer arrives in onRequestPermissionsResult under the same code. With permission it
     * maps the code to a RingtoneManager type and calls setAsSound.
     */
    private void requestSetAudioAs(int requestCode, int trackIndex)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        // Example: code 2 for track 4 with permission already granted ends in setAsSound(4,
        // RingtoneManager.TYPE_NOTIFICATION) and clears the pending values.
        boolean havePermission =
                (ContextCompat.checkSelfPermission(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                        PackageManager.PERMISSION_GRANTED);
        if (!havePermission)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingRequestCode is read here because the click comes
                                        // later; it still holds the code stored above.
                                        ActivityCompat.requestPermissions(Audio67597.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    // Refusing or cancelling ends the flow, so the pending request
                                    // is dropped.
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
                        }, new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            }
            else
            {
                // The result comes back with this request code, which selects the sound type in
                // onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else
        {
            // An unknown code sets nothing, but the pending values are cleared all the same.
            switch (requestCode)
            {
                case REQUEST_RINGTONE:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_NOTIFICATION_SOUND:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_ALARM_SOUND:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }

        return;
    }

    // Hands the freshly loaded playlist to the service, carrying over the current track
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Nothing is done without both a connected service and a new list. When the service has no
        // list, the new one is handed over without index or state carried across.
        if (audioService != null && newPlaylist != null)
        {
            Playlist currentList = audioService.getPlaylist();
            if (currentList != null)
            {
                Playlist.sync();
                // If the service's list is not this screen's list and is a different playlist too,
                // the service keeps it and the new list is not handed over.
                if (!currentList.matches((Object) playlist))
                {
                    if (!currentList.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }

                    // The service list's index is reused as is when it still points at the item
                    // the service is playing; otherwise the item is searched in the new list,
                    // first as an item and then by URI.
                    int index = currentList.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(currentList.getItem(index),
                            audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            // Example: the service plays the track with URI U, but its list's
                            // current index points elsewhere; U is found at position 5 of the new
                            // list, so the new list's current index becomes 5.
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                            {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }

                    // A -1 or out-of-range index leaves the new list's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's playback state so rows and buttons show
                // the same state.
                newPlaylist.playbackState = audioService.getState();
            }
            // The list is handed over with start position 0; auto-play is not changed here.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Empty or null text shows nothing; otherwise the shared toast is shown with the new text.
     */
    private void showToast(String text)
    {
        if (text != null && text.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Lazily looks up the total-time label and sets its text; nothing happens while the label is
     * missing.
     */
    private void setTotalTime(String timeText)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(timeText);
        }

        return;
    }

    /**
     * Derives the accent and indicator colours and tints every control; -1 means derive the accent
     * from the toolbar theme's background through a contrast colour.
     */
    private void applyThemeColors(int accentColor)
    {
        // If no toolbar theme is found, accentColor keeps its previous value.
        if (accentColor == -1)
        {
            int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0)
            {
                int backgroundColor = ThemeUtils.getThemeColor(this, themeId);
                this.accentColor = ThemeUtils.getContrastColor(backgroundColor);
            }
        }
        else
        {
            this.accentColor = accentColor;
        }

        // The indicator colour starts as the accent and becomes a blend of the toolbar theme
        // colour and the accent when a theme is found.
        this.indicatorColor = this.accentColor;

        {
            int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0)
            {
                this.indicatorColor = ThemeUtils.blendColor(
                        ThemeUtils.getThemeColor(this, themeId), this.accentColor);
            }
        }

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null)
        {
            play.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null)
        {
            pause.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null)
        {
            trackTitle.setTextColor(this.accentColor);
        }

        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null)
        {
            currentTime.setTextColor(this.accentColor);
        }

        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null)
        {
            prev.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null)
        {
            next.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle and repeat get the indicator colour here; setShuffleModeIndicator and
        // updateRepeatIndicator later switch the active mode to the accent.
        ImageView indicatorShuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null)
        {
            indicatorShuffle.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView indicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null)
        {
            indicatorRepeat.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null)
        {
            totalTime.setTextColor(this.accentColor);
        }

        return;
    }

    /**
     * Checks, in order, mounted external storage, a playlist, a valid index, a track that is not a
     * live stream, and for ringtones a device with telephony, then asks SetRingtoneService to do
     * the work; each failed check shows its own toast. The outcome arrives as a broadcast handled
     * by SetRingtoneReceiver.
     */
    private void setAsSound(int playlistIndex, int type)
    {
        boolean mediaAvailable = isExternalStorageMounted();
        if (mediaAvailable == true)
        {
            if (playlist != null)
            {
                AudioItem item = null;
                if (playlist.isValidIndex(playlistIndex) == true)
                {
                    item = playlist.getItem(playlistIndex);
                }
                if (item != null)
                {
                    // A live stream cannot be set as a sound; the toast names the sound type
                    // through soundTypeName.
                    if (item.type.isLiveStream() == true)
                    {
                        String msg = getString(R.string.unable_to_set_live_stream,
                                soundTypeName(type));

                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // Notification and alarm sounds are allowed on any device; ringtones need
                        // isPhone to be true.
                        if (isPhone() == true || type != RingtoneManager.TYPE_RINGTONE)
                        {
                            // The item, the playlist's folder and the sound type travel as extras.
                            Intent intent = new Intent(this,
                                    SetRingtoneService.class);
                            intent.putExtra("com.brirotec.touba.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.brirotec.touba.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra("com.brirotec.touba.SetRingtoneService.RINGTONE_TYPE",
                                    type);
                            startService(intent);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            String msg = getString(R.string.unable_to_set_no_external_storage,
                    soundTypeName(type));

            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }

        return;
    }

    /**
     * Lazily looks up the current-time label and sets its text; nothing happens while the label is
     * missing.
     */
    private void setCurrentTime(String timeText)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(timeText);
        }

        return;
    }

    /**
     * Starts a track by its position: it moves this list's cursor, hands the list to the service
     * with auto-play off, and sends the play intent with TRACK_INDEX. Nothing is sent while the
     * service is not connected.
     */
    private void playTrack(int position)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(position);
        }

        AudioItem item = null;

        // The item comes from the adapter, and a null adapter item stops the call before anything
        // is sent.
        PlaylistAdapter dataAdapter = ((PlaylistAdapter) this.recyclerView.getAdapter());
        if (dataAdapter != null)
        {
            item = dataAdapter.getItem(position);
        }

        if (item != null)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);

                Intent playIntent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                playIntent.putExtra("com.brirotec.touba.extra.TRACK_INDEX", position);

                startService(playIntent);
                // Cleared so refreshPlaybackUi fetches the new track's title instead of keeping
                // the old one.
                titleView = null;
                // If the binding has dropped, it is made again with the play intent, and the
                // connection callback then refreshes the controls.
                if (serviceBound == false)
                {
                    bindingInProgress = true;
                    bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
                }
                else
                {
                    refreshPlaybackUi();
                }
            }
        }

        return;
    }

    /**
     * Stores the title in statusText first, so it is kept even when the label is not found.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;
        if (titleView == null)
        {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null)
        {
            titleView.setText(title);
        }

        return;
    }

    /**
     * Maps a RingtoneManager type to its display name; any other value throws
     * IllegalArgumentException, so callers must pass one of the three types.
     */
    private String soundTypeName(int type)
    {
        int id;

        switch (type)
        {
            case (RingtoneManager.TYPE_RINGTONE):
                id = R.string.ringtone;
                break;
            case (RingtoneManager.TYPE_NOTIFICATION):
                id = R.string.notification_sound;
                break;
            case (RingtoneManager.TYPE_ALARM):
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: ".concat(
                        String.valueOf(type)));
        }

        return getString(id);
    }

    /**
     * Produces "audio_event" from the Audio constant.
     */
    private static String getEventName()
    {
        return Audio.toLowerCase() + "_event";
    }

    /**
     * Asks the manager to rebuild the list from the track resource arrays, saving it afterwards,
     * and shows the refresh spinner; completion arrives as a PLAYLIST_EXPANDED or ERROR broadcast,
     * both of which stop the spinner.
     */
    private void expandPlaylist()
    {
        Intent expandIntent = new Intent("com.brirotec.touba.Audio67597.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio67597_PlaylistManager.class);

        // A list carrying only the key, modes and id is placed in the manager's slot before the
        // request is sent.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio67597/playlist_23";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.playlistId = getClass().getName();

        Audio67597_PlaylistManager.setCurrentPlaylist(expander.build());

        // The arrays go as resource ids, so the manager reads them itself.
        expandIntent.putExtra("com.brirotec.touba.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio67597_track_files);
        expandIntent.putExtra("com.brirotec.touba.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio67597_track_titles);
        expandIntent.putExtra("com.brirotec.touba.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio67597_track_descriptions);
        expandIntent.putExtra("com.brirotec.touba.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio67597_track_types);
        expandIntent.putExtra("com.brirotec.touba.PlaylistManager.extra.FILENAME",
                "Audio67597_playlist.json");
        expandIntent.putExtra("com.brirotec.touba.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        startService(expandIntent);
        startRefreshing();
    }

    /**
     * Shows the current list, creating the adapter on first use, then restores the scroll
     * position, restarts the cache sync and runs any pending auto-play.
     */
    private void refreshPlaylistView()
    {
        if (recyclerView == null)
        {
            return;
        }

        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio67597));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)
                    recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        // Scroll restore follows the adapter change so the position applies to the new rows.
        restoreListPosition();
        syncCache();

        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                Playlist currentList = audioService.getPlaylist();
                boolean samePlaylist = playlist.isSamePlaylist(currentList);

                // Auto-play starts only when the service is stopped, or paused on another list; a
                // service that is playing, or paused on this list, is left alone.
                if (audioService.isStopped())
                {
                    playTrack(autoPlayTrack);
                }
                else
                {
                    // Example: autoPlayTrack 2 with the service paused on the same list plays
                    // nothing, yet autoPlayTrack is still reset to -1 below.
                    if (audioService.isPaused() == true && samePlaylist == false)
                    {
                        playTrack(autoPlayTrack);
                    }
                }

                autoPlayTrack = -1;
            }
            else if (autoStartPending)
            {
                Playlist currentList = audioService.getPlaylist();
                boolean samePlaylist = playlist.isSamePlaylist(currentList);

                if (audioService.isStopped() == true)
                {
                    playTrack(0);
                }
                else
                {
                    if (audioService.isPaused() == true && samePlaylist == false)
                    {
                        playTrack(0);
                    }
                }
            }
            else
            {
                // Nothing pending, so autoStartPending stays untouched.
                return;
            }

            autoStartPending = false;
        }

        return;
    }

    /**
     * Private preference file named by PREFS_NAME.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Returns the stored repeat mode; the list's or service's mode, or OFF, is used only when
     * readRepeatPref yields null, which happens only when getSharedPreferences returns null.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = readRepeatPref();
        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.repeatMode;
            }
            else
            {
                if (audioService != null)
                {
                    mode = audioService.getRepeatMode();
                }
                else
                {
                    mode = Playlist.RepeatMode.OFF;
                }
            }
        }

        return mode;
    }

    /**
     * Same order as getRepeatMode: stored preference, then the list, then the service, then
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = readShufflePref();
        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.shuffleMode;
            }
            else
            {
                if (audioService != null)
                {
                    mode = audioService.getShuffleMode();
                }
                else
                {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }

        return mode;
    }

    /**
     * Reads "REPEAT_MODE", defaulting to OFF; valueOf throws IllegalArgumentException if the
     * stored text is not a RepeatMode constant name.
     */
    private Playlist.RepeatMode readRepeatPref()
    {
        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            String modeText = prefs.getString(
                    "REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeText);
        }

        return mode;
    }

    /**
     * Reads "PLAYLIST_MODE", defaulting to SEQUENTIAL; the stored text must be a ShuffleMode
     * constant name.
     */
    private Playlist.ShuffleMode readShufflePref()
    {
        Playlist.ShuffleMode mode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            String modeText = prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeText);
        }

        return mode;
    }

    /**
     * Scrolls to the row saved by saveListPosition; with nothing saved the list starts at row 0.
     */
    private void restoreListPosition()
    {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        return;
    }

    /**
     * Records the first fully visible row, plus the list's playback state and current index, in
     * the activity's own preference file.
     */
    private void saveListPosition()
    {
        if (layoutManager != null)
        {
            int firstVisibleIndex =
                    layoutManager.findFirstCompletelyVisibleItemPosition();

            // -1 means no row is fully visible, so the top row is stored instead.
            if (firstVisibleIndex == -1)
            {
                firstVisibleIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", firstVisibleIndex);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }

        return;
    }

    /**
     * True only when both the service and this list exist and the service's list is the same
     * playlist, so controls and broadcasts are applied only for this screen's list.
     */
    private boolean isPlayingThisPlaylist()
    {
        boolean sameAsPlaylist = false;

        if (audioService != null && playlist != null)
        {
            Playlist currentList = audioService.getPlaylist();
            if (playlist.isSamePlaylist(currentList) == true)
            {
                sameAsPlaylist = true;
            }
        }

        return sameAsPlaylist;
    }

    /**
     * Before API 23 (M) writing system settings needs no runtime grant, so this returns true; from
     * M on, Settings.System.canWrite decides.
     */
    private boolean canWriteSettings()
    {
        boolean permitted = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            permitted = Settings.System.canWrite(this);
        }

        return permitted;
    }

    /**
     * Counts as a phone unless the telephony service reports PHONE_TYPE_NONE; a missing
     * TelephonyManager also counts as a phone.
     */
    private boolean isPhone()
    {
        boolean isPhone = true;
        TelephonyManager telephonyManager = (TelephonyManager)
                getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null)
        {
            if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
            {
                isPhone = false;
            }
        }

        return isPhone;
    }

    /**
     * True only for MEDIA_MOUNTED; a read-only mount counts as unavailable.
     */
    private static boolean isExternalStorageMounted()
    {
        String state = Environment.getExternalStorageState();

        boolean mediaAvailable = Environment.MEDIA_MOUNTED.equals(state);
        return mediaAvailable;
    }

    /**
     * A primary colour of -1 leaves the controls' background alone; the accent is passed through,
     * so -1 there makes applyThemeColors derive it from the theme.
     */
    @Override
    protected final void applyColors(int primaryColor, int accentColor)
    {
        if (primaryColor != -1)
        {
            this.backgroundColor = primaryColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null)
            {
                musicControls.setBackgroundColor(this.backgroundColor);
            }
        }
        applyThemeColors(accentColor);
        return;
    }

    /**
     * Builds a row's context menu. Each entry carries the row position as its item id and the
     * action as its group id, and an invalid position produces no entries at all.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null)
        {
            if (playlist.isValidIndex(position) == true)
            {
                AudioItem item = playlist.getItem(position);
                if (item != null)
                {
                    // Track info is offered for every valid row with an item.
                    menu.setHeaderTitle(item.title);
                    menu.add(CONTEXT_MENU_GROUP_ID_TRACK_INFO, position, 0,
                            R.string.audio_context_menu_track_info);
                    // Cache entries follow the item's copy: play or delete it, cancel it while it
                    // downloads, otherwise stream or download it.
                    if (cacheService != null && item.isDownloadable() && !item.type.isLiveStream())
                    {
                        CacheItem cacheItem = cacheService.getItem(item.uri);
                        if (cacheItem.downloaded)
                        {
                            menu.add(CONTEXT_MENU_GROUP_ID_PLAY, position, 0, R.string.audio_context_menu_play);
                            menu.add(CONTEXT_MENU_GROUP_ID_CACHE_REMOVE_FILE, position, 0, R.string.audio_context_menu_delete_download);
                        }
                        else if (cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING)
                        {
                            menu.add(CONTEXT_MENU_GROUP_ID_PLAY_TRACK, position, 0, R.string.audio_context_menu_play_stream);
                            menu.add(CONTEXT_MENU_GROUP_ID_CACHE_REMOVE_FROM_QUEUE, position, 0, R.string.audio_context_menu_cancel_download);
                        }
                        else
                        {
                            menu.add(CONTEXT_MENU_GROUP_ID_PLAY_TRACK, position, 0, R.string.audio_context_menu_play_stream);
                            menu.add(CONTEXT_MENU_GROUP_ID_CACHE_DOWNLOAD, position, 0, R.string.audio_context_menu_download_and_play);
                            menu.add(CONTEXT_MENU_GROUP_ID_CACHE_QUEUE, position, 0, R.string.audio_context_menu_download);
                        }
                        // Pause and stop appear only for the row the service is on within this
                        // list, and pause only while it plays.
                        if (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                        {
                            if (audioService.isPlaying())
                            {
                                menu.add(CONTEXT_MENU_GROUP_ID_PLAY_PAUSE, position, 0, R.string.audio_context_menu_pause);
                            }
                            menu.add(CONTEXT_MENU_GROUP_ID_PLAY_STOP, position, 0, R.string.audio_context_menu_stop);
                        }
                        // Rewind is offered for every downloadable, non-live row.
                        menu.add(CONTEXT_MENU_GROUP_ID_RESET_POSITION, position, 0, R.string.audio_context_menu_rewind);
                    }
                }
                else
                {
                    // A missing item gets the generic header, but the sound and share entries
                    // below are still added.
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // The ringtone entry also needs a device with telephony.
                if (ringtoneMenuEnabled == true && isPhone() == true)
                {
                    menu.add(CONTEXT_MENU_GROUP_ID_RINGTONE, position, 0,
                            R.string.audio_context_menu_ringtone);
                }

                if (notificationMenuEnabled == true)
                {
                    menu.add(CONTEXT_MENU_GROUP_ID_NOTIFICATION_SOUND, position, 0,
                            R.string.audio_context_menu_notification_sound);
                }

                if (alarmMenuEnabled == true)
                {
                    menu.add(CONTEXT_MENU_GROUP_ID_ALARM_SOUND, position, 0,
                            R.string.audio_context_menu_alarm_sound);
                }

                if (shareMenuEnabled == true)
                {
                    menu.add(CONTEXT_MENU_GROUP_ID_SHARE, position, 0,
                            R.string.audio_context_menu_share);
                }
            }
        }
        return;
    }

    /**
     * Class names come from the activity_000_classes resource array.
     */
    @Override
    public final String[] getActivityClasses()
    {
        String[] classes = getResources().getStringArray(R.array.activity_000_classes);
        return classes;
    }

    @Override
    protected final String getActivityType()
    {
        return Audio;
    }

    /**
     * Negative positions are ignored; any other row click plays that row.
     */
    @Override
    public final void onItemClick(int index)
    {
        if (index < 0)
        {
            return;
        }
        playTrack(index);
        getEventName();
        getString(R.string.Audio67597_activity_title);
    }

    @Override
    protected final String getActivityTitle()
    {
        return getString(R.string.Audio67597_activity_title);
    }

    /**
     * Delegates to the shared static AdGate with the key "none".
     */
    @Override
    protected final boolean shouldShowAds()
    {
        return adPolicy.isAllowed(this, "none");
    }

    @Override
    protected final void setContentLayout()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * After the base reload, the content ad is loaded into contentAdLayout again.
     */
    @Override
    public final void reloadAds()
    {
        super.reloadAds();

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);

        return;
    }

    /**
     * Handles the return from the system write-settings screen; if the grant was given and a
     * request is pending, the flow continues into the storage-permission step, otherwise the
     * request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case REQUEST_WRITE_SETTINGS:
                boolean permitted = canWriteSettings();
                if (permitted == true)
                {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                    {
                        requestSetAudioAs(pendingRequestCode, pendingTrackIndex);
                    }
                }
                else
                {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
            default:
                break;
        }
        // super is called for every request code, including the one handled here.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        return;
    }

    /**
     * Dispatches the transport and mode buttons by view id.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int id = view.getId();

            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    // Play hands the list to the service and plays the list's current index, or 0
                    // without a list; unlike playTrack it leaves auto-play unchanged.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    Intent playIntent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    playIntent.putExtra("com.brirotec.touba.extra.TRACK_INDEX",
                            (playlist != null ? playlist.getCurrentIndex() : 0));
                    playIntent.putExtra("com.brirotec.touba.extra.PLAYER_TYPE", 0);
                    startService(playIntent);

                    getEventName();
                    getString(R.string.Audio67597_activity_title);
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(pauseIntent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(stopIntent);
                }
            }
            else if (id == R.id.prev)
            {
                // With the service on this list, the service moves to the previous track;
                // otherwise only this list's cursor moves back and the rows are redrawn.
                if (isPlayingThisPlaylist())
                {
                    Intent prevIntent = new Intent(audioService.getPrevAction(), null,
                            this, audioService.getClass());
                    startService(prevIntent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next)
            {
                if (isPlayingThisPlaylist())
                {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(nextIntent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }

            }
            else if (id == R.id.indicator_shuffle)
            {
                // The button toggles between SEQUENTIAL and SHUFFLE, with a toast for each.
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                // The button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for
                // each step.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode)
                {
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
     * Runs the chosen context-menu action for the row whose position is the item id; handled
     * groups return true, unknown groups and id -1 go to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        Intent shareIntent = null;
        int index = item.getItemId();
        if (index != -1)
        {
            switch (item.getGroupId())
            {
                case CONTEXT_MENU_GROUP_ID_RINGTONE:
                    // If the app may not yet write system settings, the user is sent to grant that
                    // first; the storage-permission step follows either way.
                    if (ringtoneMenuEnabled)
                    {
                        boolean permitted = canWriteSettings();
                        if (permitted == true)
                        {
                            requestSetAudioAs(REQUEST_RINGTONE, index);
                        }
                        else
                        {
                            requestWriteSettingsPermission(REQUEST_RINGTONE, index);
                        }
                    }
                    break;
                case CONTEXT_MENU_GROUP_ID_NOTIFICATION_SOUND:
                    if (notificationMenuEnabled)
                    {
                        boolean permitted = canWriteSettings();
                        if (permitted == true)
                        {
                            requestSetAudioAs(REQUEST_NOTIFICATION_SOUND, index);
                        }
                        else
                        {
                            requestWriteSettingsPermission(REQUEST_NOTIFICATION_SOUND, index);
                        }
                    }
                    break;
                case CONTEXT_MENU_GROUP_ID_ALARM_SOUND:
                    if (alarmMenuEnabled)
                    {
                        boolean permitted = canWriteSettings();
                        if (permitted == true)
                        {
                            requestSetAudioAs(REQUEST_ALARM_SOUND, index);
                        }
                        else
                        {
                            requestWriteSettingsPermission(REQUEST_ALARM_SOUND, index);
                        }
                    }
                    break;
                case CONTEXT_MENU_GROUP_ID_SHARE:
                    if (shareMenuEnabled)
                    {
                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null)
                            {
                                // The share text comes from describeTrack and goes to any app that
                                // accepts text/plain.
                                String trackText = describeTrack(audioItem);
                                if (trackText.length() == 0)
                                {
                                    trackText = getString(R.string.listening_to,
                                            StationNames.getName(this, sourceId));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, trackText);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null)
                        {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                case CONTEXT_MENU_GROUP_ID_TRACK_INFO:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null)
                        {
                            // Only the item is stored here; the fetch itself starts in
                            // onPrepareDialog when the progress dialog is shown.
                            pendingTrackItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                // Download and play: a play intent for AudioService is wrapped in a PendingIntent
                // and passed along with the download, so playback starts once the file arrives.
                case CONTEXT_MENU_GROUP_ID_CACHE_DOWNLOAD:
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null)
                        {
                            boolean remote = audioItem.isDownloadable();

                            if (remote && audioItem.type.isLiveStream() == false)
                            {
                                // Fresh request codes from IdGenerator keep these PendingIntents
                                // from matching earlier ones, since the system treats
                                // PendingIntents with the same request code and equal intents as
                                // the same one, ignoring extras.
                                int autoPlayId = IdGenerator.next();
                                Playlist currentList = playlist;
                                String title = audioItem.title;

                                Intent playIntent = new Intent("com.brirotec.touba.audio.action.PLAY", null,
                                        this, AudioService.class);
                                playIntent.putExtra("com.brirotec.touba.extra.TRACK_INDEX", index);
                                playIntent.putExtra("com.brirotec.touba.extra.PLAYER_TYPE", 0);
                                if (currentList != null)
                                {
                                    playIntent.putExtra("com.brirotec.touba.extra.PLAYLIST_ID",
                                            currentList.id);
                                }
                                playIntent.putExtra("com.brirotec.touba.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio67597_PlaylistManager.getPrefix());

                                if (title != null && title.isEmpty() == false)
                                {
                                    playIntent.putExtra("com.brirotec.touba.extra.TITLE", title);
                                }

                                // A second PendingIntent carries a playlist load request for the
                                // same playlist file.
                                Intent loadIntent = Audio67597_PlaylistManager.createLoadIntent(
                                        this, "Audio67597_playlist.json");
                                playIntent.putExtra("com.brirotec.touba.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                                PendingIntent pendingPlayIntent =
                                        PendingIntent.getService(this, autoPlayId,
                                                playIntent, 0);
                                if (pendingPlayIntent != null)
                                {
                                    // With the cache service bound the call is direct; otherwise a
                                    // DOWNLOAD intent carries the URI, the auto-play flag and the
                                    // pending play intent.
                                    if (cacheService != null)
                                    {
                                        cacheService.download(audioItem.uri, false,
                                                true, pendingPlayIntent);
                                    }
                                    else
                                    {
                                        Intent downloadIntent = new Intent("com.brirotec.touba.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.brirotec.touba.extra.FROM_URI", audioItem.uri);
                                        downloadIntent.putExtra("com.brirotec.touba.extra.AUTOPLAY",
                                                true);
                                        downloadIntent.putExtra("com.brirotec.touba.extra.AUTOPLAY_INTENT",
                                                pendingPlayIntent);
                                        startService(downloadIntent);
                                    }
                                    getEventName();
                                    getString(R.string.Audio67597_activity_title);
                                }
                                else
                                {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                }
                break;
                // Queues the download without playing; live streams and items that are not
                // downloadable are skipped.
                case CONTEXT_MENU_GROUP_ID_CACHE_QUEUE:
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null)
                        {
                            boolean remote = audioItem.isDownloadable();
                            if (remote && audioItem.type.isLiveStream() == false)
                            {
                                if (cacheService != null)
                                {
                                    cacheService.downloadFile(audioItem.uri);
                                }
                                else
                                {
                                    Intent downloadIntent = new Intent("com.brirotec.touba.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.brirotec.touba.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.brirotec.touba.extra.AUTOPLAY", false);
                                    startService(downloadIntent);
                                }
                            }
                        }
                    }
                }
                break;
                case CONTEXT_MENU_GROUP_ID_CACHE_REMOVE_FROM_QUEUE:
                {
                    // Cancelling needs the bound cache service; there is no intent fallback.
                    if (playlist != null && cacheService != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null)
                        {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                }
                break;
                // Deletes the cached copy, directly or through a DELETE intent when the service is
                // not bound.
                case CONTEXT_MENU_GROUP_ID_CACHE_REMOVE_FILE:
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null)
                        {
                            if (cacheService != null)
                            {
                                cacheService.deleteCachedFile(audioItem.uri);
                            }
                            else
                            {
                                Intent deleteIntent = new Intent("com.brirotec.touba.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.brirotec.touba.extra.FROM_URI", audioItem.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                }
                break;
                // Playing the cached copy and streaming both go through playTrack.
                case CONTEXT_MENU_GROUP_ID_PLAY:
                case CONTEXT_MENU_GROUP_ID_PLAY_TRACK:
                {
                    playTrack(index);
                    getEventName();
                    getString(R.string.Audio67597_activity_title);
                }
                break;
                case CONTEXT_MENU_GROUP_ID_PLAY_PAUSE:
                {
                    // The row is checked again against the service's current item, because the
                    // menu may have been built before the track changed.
                    if (audioService != null && playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(index))
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;
                case CONTEXT_MENU_GROUP_ID_PLAY_STOP:
                {
                    if (audioService != null && playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(index))
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        Intent stopIntent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;
                // For the service's current row, rewind seeks the player to 0 and clears the
                // stored progress; for any other row only the stored progress is cleared, which
                // needs the cache service.
                case CONTEXT_MENU_GROUP_ID_RESET_POSITION:
                {
                    if (audioService != null && playlist != null)
                    {
                        boolean changed = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(index))
                        {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null)
                            {
                                cacheService.setProgress(playlist.getUri(index), 0);
                            }
                            changed = true;
                        }
                        else if (cacheService != null)
                        {
                            cacheService.setProgress(playlist.getUri(index), 0);
                            changed = true;
                        }

                        // Rows are redrawn only when something was reset.
                        if (changed == true)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                break;
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Explains the need for the write-settings grant and, on OK, opens the system screen for this
     * package; the answer returns through onActivityResult with REQUEST_WRITE_SETTINGS.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI makes the settings screen open on this app's entry.
                        permissionIntent.setData(Uri.parse("package:com.brirotec.touba"));
                        startActivityForResult(permissionIntent,
                                REQUEST_WRITE_SETTINGS);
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
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });

        return;
    }

    /**
     * Sets up views and listeners, restores dialog and menu state from a saved bundle, reads the
     * auto-play track on a fresh launch, and then builds or requests the playlist. Services are
     * not bound here; onStart does that.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Audio67597_activity_title);


        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null)
        {
            musicControls.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated controls keep the id from their own layout.
            musicControls.setInflatedId(-1);
            View layout = musicControls.inflate();
            // If inflation yields nothing, the stub is hidden.
            if (layout == null)
            {
                musicControls.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }

        ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null)
        {
            indicatorShuffle.setOnClickListener(this);
        }

        ImageButton indicatorRepeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null)
        {
            indicatorRepeat.setOnClickListener(this);
        }

        // The recycler view is used without a null check, so the layout must contain
        // R.id.recycler.
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);



        // restoreDialog becomes true when the info dialog was open or a fetch was pending; it
        // forces a maximum age of 0 when the list is loaded below.
        boolean restoreDialog = false;
        if (savedInstanceState != null)
        {
            restoreDialog = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoreDialog;

            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // A pending fetch item makes onPrepareDialog run the fetch again once the progress
            // dialog is restored.
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null)
            {
                restoreDialog = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");

            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");

            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");

            trackInfoYear = savedInstanceState.getString("TrackInfoYear");

            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");

            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // A saved title is shown at once instead of waiting for the service.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            // Restores a deferred spinner request so onCreateOptionsMenu can honour it.
            progressStartPending = savedInstanceState.getBoolean(
                    "StartProgressWhenActionReady");

            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null)
        {
            // The AutoPlayTrack extra is read only on a fresh launch, so recreating the activity
            // does not restart playback.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }

        // Reset on every creation.
        autoStartPending = false;

        // Unless the manager is loading already, a list with streams is loaded in the background. A
        // list without streams is built at once from the resource arrays.
        if (!Audio67597_PlaylistManager.isLoading(this))
        {
            boolean haveOnlinePlaylist = false;
            haveOnlinePlaylist = Playlist.isExpandable(
                    this, R.array.Audio67597_track_types, R.array.Audio67597_track_files);

            playlistExpandable = haveOnlinePlaylist;
            if (haveOnlinePlaylist)
            {
                refreshNeeded = true;
                // Example: on a fresh launch the maximum age is 86400000 (one day); with a
                // track-info dialog being restored it is 0.
                long maxAgeMillis = (showingTrackInfo == false && restoreDialog == false ?
                        86400000L :
                        0L);
                loadPlaylist(maxAgeMillis);
            }
            else
            {
                // A list without streams needs no manager round trip: it is built from the four
                // resource arrays and shown here.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio67597/playlist_23";

                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
                        R.array.Audio67597_track_files, R.array.Audio67597_track_titles,
                        R.array.Audio67597_track_descriptions, R.array.Audio67597_track_types);

                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.playlistId = getClass().getName();
                this.playlist = resourceExpander.build();

                refreshPlaylistView();
            }
        }
        else
        {
            // While the manager is busy no list is built here; it arrives later through
            // PlaylistManagerReceiver. On a fresh launch the flags are computed so the refresh
            // action still shows.
            if (savedInstanceState == null)
            {
                boolean haveOnlinePlaylist = Playlist.isExpandable(
                        this, R.array.Audio67597_track_types, R.array.Audio67597_track_files);
                this.playlistExpandable = haveOnlinePlaylist;
                this.refreshNeeded = this.playlistExpandable;
            }

            // An expansion already running shows the spinner now.
            if (Audio67597_PlaylistManager.isExpanding(this) == true)
            {
                startRefreshing();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            initialRotation = display.getRotation();
        }

        // -1 makes applyThemeColors derive the accent from the toolbar theme.
        applyThemeColors(-1);

        return;
    }

    /**
     * Builds the two managed dialogs: track info, which onPrepareDialog fills, and an
     * indeterminate progress dialog shown while details are fetched.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id)
        {
            case DIALOG_TRACK_INFO:
                // The view is kept in trackInfoView so later calls can fill it and read its scroll
                // offset.
                trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // Closing the dialog clears the flag so it is not restored after
                                // recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the fetch and removes the dialog, so the
                // next request builds a new one and fetches again.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                        return;
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Inflates the options menu, pins the share action to the action bar, and keeps the refresh
     * item only for lists that need it; a spinner request made before the menu existed is started
     * here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled == true)
        {
            MenuItem shareAction = menu.findItem(R.id.share);
            if (shareAction != null)
            {
                shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareAction != null)
                {
                    shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareAction.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded == true)
        {
            refreshItem = menu.findItem(R.id.refresh);
            // refreshItem is set by now, so this call shows the spinner instead of deferring
            // again.
            if (progressStartPending == true)
            {
                startRefreshing();
            }
        }
        else
        {
            // With the refresh item removed, startRefreshing can only defer.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Returns the base class's createOptionsMenu result for the inflated menu.
        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Cancels a running detail fetch and drops the service reference; unbinding is done earlier,
     * in onStop.
     */
    @Override
    public void onDestroy()
    {
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
        return;
    }

    /**
     * Handles the options items; the result is true when an item set handled or when super handles
     * it.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        switch (item.getItemId())
        {
            // The repeat items need a loaded list; without one they fall through to super.
            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
            }
            break;
            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
            }
            break;
            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
            }
            break;
            // Stop is marked handled even without a connected service.
            case R.id.stop:
            {
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
            }
            break;
            // Only a toast is shown.
            case R.id.goto_current_track:
                handled = true;
                Toast.makeText(this,
                        R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                handled = true;
                // The scroll position is saved before the expansion replaces the list, so
                // restoreListPosition can return to it.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getString(R.string.Audio67597_activity_title);
                break;
            case R.id.share:
                handled = true;
                String shareText = "";
                // Share text prefers the service's now-playing title, unless it is the
                // placeholder, plus the URI of a remote track.
                if (audioService != null && audioService.hasTrack())
                {
                    String currentTitle = audioService.getNowPlayingText();
                    if (currentTitle != null && currentTitle.length() > 0 &&
                            currentTitle.equals(getString(R.string.no_track)) == false)
                    {
                        shareText = getString(R.string.listening_to, currentTitle);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null)
                    {
                        if (currentItem.isRemote() == true)
                        {
                            if (shareText.length() > 0)
                            {
                                shareText += " ";
                            }
                            shareText += currentItem.uri;
                        }
                    }
                }
                else
                {
                    // Without a loaded service track, the list's current item is described
                    // instead.
                    if (playlist != null)
                    {
                        if (playlist.getCurrentIndex() != -1)
                        {
                            shareText = describeTrack(playlist.getCurrentItem());
                        }
                    }
                }

                // The station name is the last fallback when no text was built.
                if (shareText.length() == 0)
                {
                    shareText = getString(R.string.listening_to,
                            StationNames.getName(this, sourceId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                break;
            case R.id.shuffle_mode_off:
                handled = false;
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                handled = false;
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            default:
                break;
        }

        handled = (handled || super.onOptionsItemSelected(item));
        return handled;
    }

    /**
     * The scroll position is saved each time the screen leaves the foreground.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Fills the info dialog each time it is shown, hiding the heading, divider and text of every
     * empty section; for the progress dialog it starts the fetch of the pending track's details.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO)
        {
            // Nothing is filled while the flag is off, so a stale view keeps its old contents.
            if (showingTrackInfo == true && trackInfoView != null)
            {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null)
                {
                    // An empty title falls back to R.string.track_has_no_title.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                    {
                        titleText.setText(trackInfoTitle);
                    }
                    else
                    {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeadingBar = trackInfoView.findViewById(R.id.artist_heading);
                View artistDivider = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Artist, album, year, metadata and description each follow the same rule:
                // heading, divider and text are shown together or hidden together.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeadingBar != null)
                    {
                        artistHeadingBar.setVisibility(View.VISIBLE);
                    }
                    if (artistDivider != null)
                    {
                        artistDivider.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeadingBar != null)
                    {
                        artistHeadingBar.setVisibility(View.GONE);
                    }
                    if (artistDivider != null)
                    {
                        artistDivider.setVisibility(View.GONE);
                    }
                    if (artistText != null)
                    {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeadingBar = trackInfoView.findViewById(R.id.album_heading);
                View albumDivider = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)
                        trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeadingBar != null)
                    {
                        albumHeadingBar.setVisibility(View.VISIBLE);
                    }
                    if (albumDivider != null)
                    {
                        albumDivider.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeadingBar != null)
                    {
                        albumHeadingBar.setVisibility(View.GONE);
                    }
                    if (albumDivider != null)
                    {
                        albumDivider.setVisibility(View.GONE);
                    }
                    if (albumText != null)
                    {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeadingBar = trackInfoView.findViewById(R.id.year_heading);
                View yearDivider = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeadingBar != null)
                    {
                        yearHeadingBar.setVisibility(View.VISIBLE);
                    }
                    if (yearDivider != null)
                    {
                        yearDivider.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeadingBar != null)
                    {
                        yearHeadingBar.setVisibility(View.GONE);
                    }
                    if (yearDivider != null)
                    {
                        yearDivider.setVisibility(View.GONE);
                    }
                    if (yearText != null)
                    {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeadingBar = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastDivider = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)
                        trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeadingBar != null)
                    {
                        shoutcastHeadingBar.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastDivider != null)
                    {
                        shoutcastDivider.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeadingBar != null)
                    {
                        shoutcastHeadingBar.setVisibility(View.GONE);
                    }
                    if (shoutcastDivider != null)
                    {
                        shoutcastDivider.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null)
                    {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View commentsHeadingBar = trackInfoView.findViewById(R.id.description_heading);
                View commentsDivider = trackInfoView.findViewById(R.id.description_line);
                TextView commentsText = (TextView)
                        trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (commentsHeadingBar != null)
                    {
                        commentsHeadingBar.setVisibility(View.VISIBLE);
                    }
                    if (commentsDivider != null)
                    {
                        commentsDivider.setVisibility(View.VISIBLE);
                    }
                    if (commentsText != null)
                    {
                        commentsText.setText(trackInfoDescription);
                        commentsText.setVisibility(View.VISIBLE);

                        // Scroll only after the new text has been laid out
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        // The saved offset is applied only when a description is shown.
                        if (scrollView != null)
                        {
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (commentsHeadingBar != null)
                    {
                        commentsHeadingBar.setVisibility(View.GONE);
                    }
                    if (commentsDivider != null)
                    {
                        commentsDivider.setVisibility(View.GONE);
                    }
                    if (commentsText != null)
                    {
                        commentsText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == DIALOG_GETTING_TRACK_INFO)
        {
            // Reads the track stored by onContextItemSelected or restored from the saved state.
            final AudioItem item = pendingTrackItem;
            if (item != null)
            {
                // Live streams get listener and bitrate metadata; other tracks get their tags.
                if (item.type.isLiveStream() == true)
                {
                    // A stream that failed before is not queried again; the dialog opens at once
                    // without metadata.
                    if (hasNewStatus(item.uri) == false)
                    {
                        showTrackInfoOnUi(item, ShoutcastInfo.empty());
                        return;
                    }


                    pendingTrackItem = item;

                    final MetadataFetchTask.Listener listener = new MetadataFetchTask.Listener()
                    {
                        @Override
                        public void onError(String url, int errorCode)
                        {
                            // The task follows with empty info, which opens the dialog. -3 and -1
                            // remember the stream, so it is not asked again.
                            if (errorCode == -3 || errorCode == -1)
                            {
                                lastBadHtml = url;
                            }
                            return;
                        }

                        @Override
                        public void onShoutcastInfo(ShoutcastInfo shoutcastInfo)
                        {
                            showTrackInfoOnUi(item, shoutcastInfo);
                            return;
                        }
                    };

                    // The running task is kept so cancelling the progress dialog or destroying the
                    // activity can cancel it.
                    MetadataFetchTask shoutcastTask = new MetadataFetchTask(listener);

                    trackInfoTask = shoutcastTask;
                    shoutcastTask.execute(item.uri);
                }
                else
                {
                    pendingTrackItem = item;

                    // One listener serves both the asset and the remote variants of the tag fetch.
                    final TrackInfoTask.Listener listener = new TrackInfoTask.Listener()
                    {
                        @Override
                        public void onTrackInfo(final String title, final String album, final String artist,
                                                final String year)
                        {
                            // The callback may run off the main thread, so the dialog work is
                            // posted through the handler.
                            Audio67597.this.trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        showTrackInfo(item, ShoutcastInfo.empty());
                                        // showTrackInfo has just set the fields; the title is put
                                        // back to the plain item title, and the fetched tags
                                        // replace the blanks.
                                        trackInfoTitle = item.title;
                                        trackInfoArtist = artist;
                                        trackInfoAlbum = album;
                                        trackInfoYear = year;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                            return;
                        }
                    };

                    // Tracks packaged with the app are read from the assets; anything else is
                    // fetched from its URI.
                    boolean isAudioFile = item.isAsset();
                    if (isAudioFile == true)
                    {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        this.trackInfoTask = assetTask;
                        try
                        {
                            String fileName = item.uri;
                            // Example: folder "tracks" and URI "a.mp3" open "tracks/a.mp3"; a null
                            // or empty folder leaves the name as it is.
                            String subFolder = playlist != null ? playlist.folder : null;
                            if (subFolder != null && "".equals(subFolder) == false)
                            {
                                fileName = subFolder + "/" + fileName;
                            }

                            // If the asset cannot be opened, the catch below drops the task,
                            // closes the progress dialog and shows the URI in a toast.
                            AssetFileDescriptor assetDescriptor = getAssets().openFd(fileName);
                            assetTask.execute(assetDescriptor);
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();

                            this.trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        showToast(item.uri);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        StreamInfoTask streamTask = new StreamInfoTask(listener);
                        this.trackInfoTask = streamTask;
                        streamTask.execute(item.uri);
                    }
                }
            }
            else
            {
                // With no pending track, for example after a restore that had none, the progress
                // dialog is closed again.
                if (handler != null)
                {
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
            }
        }
        return;
    }

    /**
     * Checks the submenu items that match the current shuffle and repeat modes each time the menu
     * is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleModeMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeMenu != null)
        {
            SubMenu shuffleModeSubMenu = shuffleModeMenu.getSubMenu();
            if (shuffleModeSubMenu != null)
            {
                int menuItemId;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    menuItemId = R.id.shuffle_mode_off;
                }
                else
                {
                    menuItemId = R.id.shuffle_mode_on;
                }

                MenuItem shuffleMenuItem = shuffleModeSubMenu.findItem(menuItemId);
                if (shuffleMenuItem != null)
                {
                    shuffleMenuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatModeMenu = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenu != null)
        {
            SubMenu repeatModeSubMenu = repeatModeMenu.getSubMenu();
            if (repeatModeSubMenu != null)
            {
                int menuItemId;
                // A mode outside the three known ones checks the "off" item.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode)
                {
                    case OFF:
                        menuItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        menuItemId = R.id.repeat_mode_off;
                        break;
                }

                MenuItem modeMenuItem = repeatModeSubMenu.findItem(menuItemId);
                if (modeMenuItem != null)
                {
                    modeMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Continues the set-as-sound flow after the storage-permission answer, using the track index
     * stored when it was asked for; the pending values are cleared whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults)
    {
        switch (requestCode)
        {
            case REQUEST_RINGTONE:
                // An empty result array, as when the request is interrupted, counts as denied.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            // Other codes belong to the base class.
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;

        return;
    }

    /**
     * Only lists that need expanding are refreshed here: ads are refreshed, then the manager's
     * saved status decides whether to expand again or reload the saved file.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable == true)
        {
            AdManager.refresh();

            PlaylistStatus status = Audio67597_PlaylistManager.readStatus(this);
            // An EXPANDED status leads to a fresh expansion; SAVED reloads the file with a one-day
            // maximum age; any other status does nothing.
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
            }
        }

        return;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
        return;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        return;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // the mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the dialog, menu and title state that onCreate reads back under the same keys.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // The pending fetch item is saved only while a fetch is outstanding.
        if (pendingTrackItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        // The key keeps the exact spelling "LastBad7Html" that onCreate reads.
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // key is left out and onCreate falls back to 0.
        if (showingTrackInfo == true && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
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

        outState.putBoolean("StartProgressWhenActionReady", progressStartPending);

        outState.putBoolean("NeedRefreshAction", refreshNeeded);

        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);

        return;
    }

    /**
     * Binds both services, registers the three local receivers once each and syncs the controls;
     * until the player connects, that sync shows the not-playing state.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        Intent intent;

        streamType = PodcastPreferences.getPlayerType(this);

        // Both flags are checked so a bind started by playTrack or an earlier onStart is not
        // repeated.
        if (serviceBound == false && bindingInProgress == false)
        {
            bindingInProgress = true;
            // The bind intent carries the START action and player type 0.
            intent = new Intent("com.brirotec.touba.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.brirotec.touba.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (cacheBound == false)
        {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // onStop clears each receiver field, so each one is registered again after the next start.
        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.brirotec.touba.broadcast.STATE_CHANGED");
            filter.addAction("com.brirotec.touba.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.brirotec.touba.broadcast.POSITION_CHANGED");
            filter.addAction("com.brirotec.touba.broadcast.TRACK_CHANGED");
            filter.addAction("com.brirotec.touba.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.brirotec.touba.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.brirotec.touba.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.brirotec.touba.Audio67597.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.brirotec.touba.Audio67597.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.brirotec.touba.Audio67597.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.brirotec.touba.Audio67597.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.brirotec.touba.Audio67597.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // A connected service shows its state right away; otherwise the connection callback
        // refreshes the controls later.
        refreshPlaybackUi();

        return;
    }

    /**
     * Saves a list that needs expanding, cancels the cache sync, unbinds both services,
     * unregisters the receivers and drops cached view references.
     */
    @Override
    public void onStop()
    {
        super.onStop();
        // The save is skipped while the manager is already saving.
        if (playlistExpandable == true)
        {
            // A list with streams is written out before the activity goes to the background,
            // unless the manager is saving or expanding already.
            boolean playlistSaved = Audio67597_PlaylistManager.isSaving(this);
            if (playlistSaved == false)
            {
                savePlaylist();
            }
        }

        if (this.cacheTask != null)
        {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }

        // Unbinding also clears bindingInProgress, so the next onStart binds again.
        if (serviceBound == true)
        {
            unbindService(playerConnection);
            serviceBound = false;
            bindingInProgress = false;
        }
        if (cacheBound == true)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cleared so the next start looks the views up again.
        this.titleView = null;
        this.progressBar = null;
        stopRefreshing();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Track index taken from the launching intent; -1 means none, and it is reset once used.
     */
    private int autoPlayTrack = -1;

    /**
     * Shows a toast naming the sound type once SetRingtoneService reports success or an error.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // The type defaults to ringtone when the extra is missing.
            int type = intent.getIntExtra("com.brirotec.touba.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
            if ("com.brirotec.touba.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                showToast(getString(R.string.sound_set, soundTypeName(type)));
            }
            else if ("com.brirotec.touba.SetRingtoneService.ERROR".equals(action))
            {
                showToast(getString(R.string.unable_to_set_sound, soundTypeName(type)));
            }
        }
    }

    /**
     * Applies player broadcasts to this screen, but only while the service is playing this list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        public AudioServiceReceiver()
        {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (isPlayingThisPlaylist() == false)
            {
                return;
            }

            if ("com.brirotec.touba.broadcast.STATE_CHANGED".equals(action))
            {
                String stateText = intent.getStringExtra("com.brirotec.touba.extra.STATE");
                intent.getIntExtra("com.brirotec.touba.extra.PLAYER_TYPE", 0);

                // The STATE extra must name a PlaybackState constant, or valueOf throws.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
                switch (state)
                {
                    // Playing does a full sync, which also restarts the per-second progress loop.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused keeps the position and starts blinking the time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkController != null)
                        {
                            blinkController.start();
                        }
                        break;
                    // Stopped resets the bar and time, and blanks the title unless it already
                    // shows the placeholder.
                    case Stopped:
                        if (progressBar == null)
                        {
                            progressBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (progressBar != null)
                        {
                            progressBar.setProgress(0);
                        }

                        setCurrentTime("0:00");

                        updatePlayPauseButtons(false);

                        stopBlinking();

                        if (statusText != null &&
                                statusText.equals(getString(R.string.no_track)) == false)
                        {
                            setTrackTitle("");
                        }

                        break;
                    // Preparing shows the pause button before audio starts, with the title from
                    // the service.
                    case Preparing:
                        if (audioService != null)
                        {
                            String title = audioService.getNowPlayingText();
                            setTrackTitle(title);
                        }

                        updatePlayPauseButtons(true);

                        stopBlinking();

                        if (progressBar != null)
                        {
                            progressBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        break;
                    default:
                        break;
                }

                // Every state change redraws the rows so the playing row is marked.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                if ("com.brirotec.touba.broadcast.POSITION_CHANGED".equals(action))
                {
                    if (progressBar != null)
                    {
                        // The position extra defaults to 0 and is also shown as time text.
                        int position = intent.getIntExtra("com.brirotec.touba.extra.SEEK_POSITION", 0);
                        progressBar.setProgress(position);
                        String positionText = TimeFormatter.format(position);
                        setCurrentTime(positionText);
                    }
                }
                else
                {
                    if ("com.brirotec.touba.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                    {
                        String nowPlaying = intent.getStringExtra("com.brirotec.touba.extra.NOW_PLAYING_TEXT");
                        // Empty text shows the placeholder. Example: a non-empty title arriving
                        // while the service is stopped and the label shows something other than
                        // the placeholder is replaced by "".
                        if (nowPlaying == null || nowPlaying.length() == 0)
                        {
                            nowPlaying = getString(R.string.no_track);
                        }
                        else
                        {
                            if ((audioService != null && audioService.getState() ==
                                    AudioService.PlaybackState.Stopped) && statusText != null &&
                                    statusText.equals(getString(R.string.no_track)) == false)
                            {
                                nowPlaying = "";
                            }
                        }
                        setTrackTitle(nowPlaying);
                    }
                    else if ("com.brirotec.touba.broadcast.TRACK_CHANGED".equals(action))
                    {

                    }
                    else
                    {
                        // Error messages are shown in the title label.
                        if ("com.brirotec.touba.broadcast.ERROR".equals(action))
                        {
                            String errorMessage = intent.getStringExtra("com.brirotec.touba.extra.ERROR_MESSAGE");
                            if (errorMessage != null)
                            {
                                setTrackTitle(errorMessage);
                            }
                        }
                    }
                }
            }
            return;
        }
    }

    /**
     * Takes over lists loaded or expanded by the manager, starts an expansion when no saved list
     * could be loaded, and stops the spinner when expansion ends or fails.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        public PlaylistManagerReceiver()
        {

        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.brirotec.touba.Audio67597.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Decided against the old list before it is replaced: true when the service has no
                // list or holds the same playlist.
                boolean samePlaylist = false;

                if (audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist) == true))
                {
                    samePlaylist = true;
                }

                // The user's modes are read before the swap and applied to the loaded list, so
                // loading never changes them.
                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio67597_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;

                    // The service is synced before the view refresh, so pending auto-play checks
                    // see the service's updated list.
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    setShuffleModeIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();

                    // The service gets the new list directly as well when it held no list or the
                    // same playlist.
                    if (samePlaylist == true)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    refreshPlaybackUi();

                    if (audioService != null)
                    {
                        if (isPlayingThisPlaylist() == true)
                        {
                            if (audioService.getState() == AudioService.PlaybackState.Paused)
                            {
                                if (blinkController != null)
                                {
                                    blinkController.start();
                                }
                            }
                        }
                    }
                }
            }
            else if ("com.brirotec.touba.Audio67597.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No usable saved list, so the list is rebuilt from the resource arrays.
                expandPlaylist();
            }
            else if ("com.brirotec.touba.Audio67597.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same takeover as for a loaded list, but without a save call or a controls
                // refresh; the expand request itself asked for saving.
                boolean samePlaylist = false;

                if (audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist) == true))
                {
                    samePlaylist = true;
                }

                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio67597_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    setShuffleModeIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (samePlaylist == true)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // The spinner stops whether or not a list was received.
                stopRefreshing();
            }
            else if ("com.brirotec.touba.Audio67597.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {

            }
            else if ("com.brirotec.touba.Audio67597.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String playlistStatusText = intent.getStringExtra(
                        "com.brirotec.touba.PlaylistManager.extra.STATUS");
                if (playlistStatusText != null)
                {
                    // The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING
                    // has an effect.
                    PlaylistStatus status = PlaylistStatus.valueOf(playlistStatusText);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            stopRefreshing();
                            break;
                        default:
                            break;
                    }
                }
            }
            return;
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {

        }
    }

    /**
     * Restarts the pass that lines the cache entries up with the files and the player.
     */
    private void syncCache()
    {
        if (cacheTask != null)
        {
            cacheTask.cancel(true);
        }
        // A fresh task is needed each time, since an AsyncTask runs only once.
        cacheTask = new CacheSyncTask();
        // The activity is set before execute, because doInBackground reads it.
        cacheTask.activity = this;
        cacheTask.execute();
    }

    /**
     * Background pass that makes cache entries match the files on disk and the player's state,
     * then redraws the rows on the UI thread when anything changed.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio67597 activity;

        @SuppressWarnings("unchecked")
        @Override
        protected final Object doInBackground(Object[] params)
        {
            // Nothing is done without a playlist and a bound cache service.
            boolean updated = false;
            if (this.activity.playlist != null)
            {
                if (this.activity.cacheService != null)
                {
                    // With caching off, each downloaded entry counts as having no file and is
                    // marked not downloaded.
                    boolean caching = CacheSettings.isCacheEnabled();
                    boolean queueing = CacheSettings.isAutoDownloadEnabled();

                    // With a connected service, the pass also queues downloads and marks playing
                    // state; otherwise only the downloaded flags are checked.
                    if (this.activity.audioService != null)
                    {
                        String uri = null;
                        boolean onCurrentList = this.activity.playlist.isSamePlaylist(
                                this.activity.audioService.getPlaylist());
                        // Off this list, AudioItem.empty() stands in for the current item, so the
                        // comparison below does not pick one of these rows.
                        AudioItem currentItem = (onCurrentList == true
                                ? this.activity.audioService.getCurrentItem()
                                : AudioItem.empty());

                        int size = this.activity.playlist.size();
                        for (int i = 0; i < size; i++)
                        {
                            // A cancel from syncCache or onStop stops the loop at the next item.
                            if (isCancelled() == true)
                            {
                                break;
                            }
                            AudioItem item = this.activity.playlist.getItem(i);
                            if (item != null)
                            {
                                uri = item.uri;
                                boolean current = item.isSameAs(currentItem);

                                if (this.activity.cacheService.hasCacheEntry(uri) == true)
                                {
                                    CacheItem info = this.activity.cacheService.getItem(uri);
                                    // A downloaded entry whose file is gone is marked not
                                    // downloaded; an entry in state DOWNLOADED without the flag
                                    // gets the flag when the file exists, or drops back to NONE.
                                    if (info.downloaded == true)
                                    {
                                        boolean cachedFileExists = (caching &&
                                                this.activity.cachedFileExists(info.fileName));
                                        if (cachedFileExists == false)
                                        {
                                            this.activity.cacheService.setDownloaded(uri, false);
                                            updated = true;
                                        }
                                    }
                                    else
                                    {
                                        if (info.state == CacheItem.CacheState.DOWNLOADED)
                                        {
                                            boolean cachedFileExists = (caching &&
                                                    this.activity.cachedFileExists(info.fileName));
                                            if (cachedFileExists == true)
                                            {
                                                this.activity.cacheService.setDownloaded(uri, true);
                                            }
                                            else
                                            {
                                                this.activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                            }

                                            updated = true;
                                        }
                                    }

                                    // The state comes from the entry fetched at the top of this
                                    // iteration.
                                    CacheItem.CacheState cacheState = info.state;
                                    if (queueing == true && cacheState == CacheItem.CacheState.QUEUED)
                                    {
                                        if (item.isDownloadable() == true && item.type.isLiveStream() == false)
                                        {
                                            this.activity.cacheService.downloadFile(item.uri);
                                        }
                                    }
                                    else
                                    {
                                        // A PLAYING or STREAMING mark left on a row other than the
                                        // service's current one becomes STOPPED; the current row
                                        // is updated just below.
                                        if (cacheState == CacheItem.CacheState.PLAYING ||
                                                cacheState == CacheItem.CacheState.STREAMING)
                                        {
                                            if (onCurrentList == true && current == true)
                                            {
                                                ;
                                            }
                                            else
                                            {
                                                this.activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                                updated = true;
                                            }
                                        }
                                    }
                                }

                                // The current row is marked STREAMING or PLAYING while it plays
                                // and PAUSED while paused; when stopped it is left unchanged.
                                if (onCurrentList == true && current == true)
                                {
                                    if (this.activity.audioService.isPlaying() == true)
                                    {
                                        if (this.activity.audioService.isStreaming() == true)
                                        {
                                            this.activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                            updated = true;
                                        }
                                        else
                                        {
                                            this.activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                            updated = true;
                                        }
                                    }
                                    else if (this.activity.audioService.isPaused() == true)
                                    {
                                        this.activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                        updated = true;
                                    }
                                }
                            }
                        }
                    }
                    else
                    {
                        // Without the service only the downloaded flags are checked, using the
                        // same rules as above.
                        int size = this.activity.playlist.size();
                        for (int i = 0; i < size; i++)
                        {
                            if (isCancelled() == true)
                            {
                                break;
                            }
                            AudioItem item = this.activity.playlist.getItem(i);
                            if (item != null)
                            {
                                String uri = item.uri;
                                if (this.activity.cacheService.hasCacheEntry(uri) == true)
                                {
                                    CacheItem info = this.activity.cacheService.getItem(uri);
                                    if (info.downloaded == true)
                                    {
                                        boolean cachedFileExists = (caching &&
                                                this.activity.cachedFileExists(info.fileName));
                                        if (cachedFileExists == false)
                                        {
                                            this.activity.cacheService.setDownloaded(uri, false);
                                            updated = true;
                                        }
                                    }
                                    else
                                    {
                                        if (info.state == CacheItem.CacheState.DOWNLOADED)
                                        {
                                            boolean cachedFileExists = (caching &&
                                                    this.activity.cachedFileExists(info.fileName));
                                            if (cachedFileExists == true)
                                            {
                                                this.activity.cacheService.setDownloaded(uri, true);
                                            }
                                            else
                                            {
                                                this.activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                            }

                                            updated = true;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // The result tells onPostExecute whether the rows need redrawing.
            return (updated == true) ? Boolean.TRUE : Boolean.FALSE;
        }

        @Override
        protected final void onCancelled()
        {
        }

        /**
         * Runs on the UI thread; a cancelled pass does not redraw.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean updated = (Boolean) result;
            if (isCancelled() == false && updated == true)
            {
                if (this.activity.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }

            return;
        }
    }
}
