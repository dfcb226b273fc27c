/*
 * Screen that lists an audio playlist and plays it through a bound AudioService, while a bound
 * AudioCacheService handles downloads and cached copies. At creation the playlist is either built
 * directly from resource arrays or requested from Audio67604_PlaylistManager, whose local
 * broadcasts later hand it to populateList and the PlaylistAdapter. onStart binds both services
 * and registers three local broadcast receivers, and onStop unbinds and unregisters them, so
 * service calls and broadcasts are expected between those two callbacks. Button taps, the options
 * menu and the per-track context menu become intents started on the services, while player
 * broadcasts update the seek bar, time labels, title and play and pause buttons. Shuffle and
 * repeat modes persist in shared preferences, and the permission flows and the two track-info
 * dialogs carry their state in fields across callbacks.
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

import com.brirotec.touba.AudioService.PlaybackState;
import com.brirotec.touba.CacheItem.CacheState;
import com.brirotec.touba.Playlist.AdvanceReason;
import com.brirotec.touba.Playlist.PlaylistExpander;
import com.brirotec.touba.Playlist.PlaylistSource;
import com.brirotec.touba.Playlist.RepeatMode;
import com.brirotec.touba.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the player bar buttons and as the adapter's row-click and
 * context-menu callback, so list events from the PlaylistAdapter come back to this activity.
 */
public class Audio67604 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.ContextMenuListener,
    PlaylistAdapter.ItemClickListener
{

    /**
     * Request code of the sound action waiting on a permission: 1 ringtone, 2 notification, 3
     * alarm, and -1 when nothing waits. It is set together with pendingIndex before a prompt and
     * reset once the result is handled or the prompt is refused.
     */
    private int pendingType = -1;
    /**
     * Playlist position that the pending sound action applies to, or -1;
     * onRequestPermissionsResult and onActivityResult read it back after the system screen
     * returns.
     */
    private int pendingIndex = -1;
    /**
     * Refreshed from PodcastPreferences each time the screen starts.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Created lazily by showToast and then reused, so a new message replaces the text of the same
     * Toast instead of building another one.
     */
    private Toast toast = null;
    /**
     * Playlist shown in the list. It can be replaced by the service's own instance when both
     * describe the same playlist, or by the instance the playlist manager delivers, so code must
     * read the field again instead of keeping an older reference.
     */
    private Playlist playlist;
    /**
     * Tint for the player buttons, title, time labels and active mode indicators; applyThemeColors
     * replaces this starting value.
     */
    private int primaryColor = 0xDFFFFFFF;
    /**
     * Tint for inactive shuffle and repeat indicators; applyThemeColors derives it from the
     * toolbar theme, starting from primaryColor.
     */
    private int secondaryColor = 0xDFFFFFFF;
    private int backgroundColor;
    /**
     * True when the track resource arrays must be expanded by the playlist manager; it decides
     * between loading and building in onCreate, saving in onStop and reloading in onRestart, and
     * it survives recreation through the saved state.
     */
    private boolean playlistExpandable;
    /**
     * Set by the player connection callbacks and cleared by onStop; together with bindPending it
     * keeps onStart and playTrack from binding a second time.
     */
    private boolean serviceBound = false;
    /**
     * Marks a bind that was requested but has not connected yet, so onStart does not issue
     * another; onStop resets it when it unbinds.
     */
    private boolean bindPending = false;
    /**
     * Tracks the cache service binding so onStart binds it once and onStop unbinds it once.
     */
    private boolean cacheBound;
    /**
     * Last text given to setTrackTitle, kept even when no title view exists. It is saved across
     * recreation and compared with the no-track string to decide whether a newer title may replace
     * it.
     */
    private String statusText;
    /**
     * Feature switches consulted when the context and options menus are built; when one is off its
     * entries are left out and its handler does nothing.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Request to start the first track once both the playlist and the service exist; whichever of
     * onServiceConnected or populateList handles it clears it.
     */
    private boolean autoPlayFirst;
    /**
     * Track position taken from the launch intent's "AutoPlayTrack" extra on a fresh start, -1 for
     * none; it is consumed once and reset to -1.
     */
    private int autoPlayTrack = -1;
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Phase of the paused-time blink; the blink runnable applies the current phase and then flips
     * it, so the label alternates between visible and invisible on each tick.
     */
    private boolean blinkVisible = false;
    /**
     * Handler bound to the thread that creates the activity; the track-info callbacks post dialog
     * and toast work through it back to that thread.
     */
    private final Handler handler = new Handler();
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action item found in onCreateOptionsMenu, or null while the menu does not exist or
     * when the refresh action was removed from it.
     */
    private MenuItem refreshItem;
    /**
     * Whether the options menu keeps the refresh action; true for expandable playlists and
     * preserved across recreation.
     */
    private boolean refreshNeeded;
    /**
     * Remembers a refresh spinner that was requested while refreshItem was still null, so
     * onCreateOptionsMenu can start it once the item exists.
     */
    private boolean progressWhenReady;
    private PlaybackTimer metadataTask;
    /**
     * Index passed to StationNames.getName to build fallback share text when no track text is
     * available.
     */
    int selectedIndex = -1;
    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;
    /**
     * Set when the instance is being kept for a configuration change and cleared again in onPause.
     */
    private boolean retainingInstance;
    private static boolean firstRun = true;
    private static AdGate adsHelper = new AdGate();
    /**
     * Player service connection: on connect it takes the service, reconciles the service's
     * playlist with this screen's and runs any pending auto-play; on disconnect it only drops the
     * bound flag.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(final ComponentName className,
            final IBinder localBinder)
        {
            // The binder carries a reference to the service whose value can be null, which is why
            // everything below checks audioService before using it.
            audioService = (AudioService) ((ServiceBinder) localBinder).serviceRef.get();
            serviceBound = true;
            // The controls are refreshed before the playlist handoff, so the seek bar and buttons
            // first reflect the service as it was found.
            refreshPlayerControls();
            // A paused track from this screen's playlist is shown by blinking the current-time
            // label, the same way the Paused broadcast shows it.
            if ((audioService != null) && (isCurrentPlaylistActive()))
            {
                if (audioService.getState() == PlaybackState.Paused)
                {
                    if (blinker != null)
                    {
                        blinker.start();
                    }
                }
            }
            // The handoff needs both the screen's playlist and the service; when the playlist
            // arrives later, populateList and the playlist manager receiver do the same
            // reconciliation instead.
            if ((playlist != null) && (audioService != null))
            {
                final Playlist svcPlaylist = audioService.getPlaylist();
                // The service holds no tracks, so it is given this screen's playlist. The start
                // position and the auto-play flag are reset so that it starts clean.
                if ((svcPlaylist == null) || (svcPlaylist.size() == 0))
                {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSamePlaylist(svcPlaylist))
                {
                    // Same playlist on both sides: the screen adopts the service's instance so the
                    // current index and playback state it shows are the ones being played, and the
                    // adapter is pointed at that instance too.
                    playlist = svcPlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    final PlaylistAdapter adapter = (PlaylistAdapter)
                            recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.setPlaylist(svcPlaylist);
                    }
                }
                // A track requested by the launch intent wins over autoPlayFirst; both flags are
                // cleared so populateList does not start playback a second time.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                }
                else if (autoPlayFirst)
                {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
            // The indicators are refreshed after connecting because getShuffleMode and
            // getRepeatMode can fall back to the service's values.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(final ComponentName className)
        {
            // Only the bound flag is cleared; audioService keeps its reference until onDestroy
            // releases it.
            serviceBound = false;
        }
    };
    /**
     * Cache service connection: takes the cache service, names its files and starts a cache sync
     * pass once connected.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(final ComponentName className,
            final IBinder localBinder)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) localBinder).serviceRef.get();
            cacheBound = true;
            // The cache files are chosen before syncCache runs, because the sync pass reads cache
            // entries through this service.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.prefetch("Audio67604_cache.dat");
            syncCache();
        }

        @Override
        public void onServiceDisconnected(final ComponentName className)
        {
            cacheBound = false;
            // Losing the cache service also drops metadataTask.
            metadataTask = null;
        }
    };
    private AudioCacheService audioCacheService;
    /**
     * Blink timer that toggles the current-time label while playback is paused; it is started on
     * pause and stopped by stopBlinking.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            // Before the label exists a tick does nothing and the phase is not flipped.
            if (timeCurrentView != null)
            {
                final int visibility = (blinkVisible) ? TextView.VISIBLE :
                    TextView.INVISIBLE;
                timeCurrentView.setVisibility(visibility);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Current cache sync pass; syncCache cancels the previous one before starting a new one, and
     * onStop cancels it.
     */
    private CacheSyncTask cacheTask;
    /**
     * Seek bar updater: it reads the service position and reposts itself every 1000 ms while the
     * service reports playing, so it stops by itself once playback stops or pauses.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            // After onStop clears seekBar, the next tick returns here without rescheduling, which
            // ends the loop.
            if ((audioService == null) || (seekBar == null))
            {
                return;
            }
            final int timeOffsetValue = audioService.getPosition();
            // A position of -1 means none is known yet; the label then shows 0:00.
            if (timeOffsetValue != -1)
            {
                seekBar.setProgress(timeOffsetValue);
                setTimeCurrent
                    (
                        TimeFormatter.format(timeOffsetValue)
                    );
            }
            else
            {
                seekBar.setProgress(timeOffsetValue);
                setTimeCurrent("0:00");
            }
            if (audioService.isPlaying())
            {
                seekBar.postDelayed(this, 1000);
            }
        }
    };
    /**
     * Inflated content of the track-info dialog (id 2), kept so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the description text, saved across recreation and applied again after the
     * dialog is laid out.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings hold what dialog 2 shows; onPrepareDialog hides any section whose
     * value is null or empty, and all of them are saved and restored with the instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while the wait dialog (id 3) is up; non-null means a fetch
     * is pending, and it is saved so a recreated screen knows a fetch was in progress.
     */
    AudioItem trackInfoItem;
    /**
     * Running info fetch; cancelled when the wait dialog is cancelled and when the activity is
     * destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URL of the last live stream whose metadata fetch failed with code -3 or -1; isNewBadHtml
     * uses it to skip fetching that URL again. Volatile so a write made from the fetch callback is
     * visible to other threads.
     */
    volatile String lastBadHtml;
    /**
     * True while dialog 2 should show its content; cleared by its OK button or by cancelling it,
     * and saved across recreation.
     */
    boolean showingTrackInfo;
    /**
     * Player service taken from the binder on connect; onDestroy sets it back to null.
     */
    private AudioService audioService;

    /**
     * A background of -1 keeps the current one; any other value is stored and painted on the music
     * controls bar. The foreground goes to applyThemeColors, where -1 means take it from the
     * theme.
     */
    @Override
    protected final void applyColors(final int backgroundColor, final int foreColor)
    {
        if (backgroundColor != -1)
        {
            this.backgroundColor = backgroundColor;

            final LinearLayout musicControlsLayout = (LinearLayout)
                    findViewById(R.id.music_controls);
            if (musicControlsLayout != null)
            {
                musicControlsLayout.setBackgroundColor(this.backgroundColor);
            }
        }
        applyThemeColors(foreColor);
    }

    /**
     * Works out primaryColor and secondaryColor and then tints each control it finds. The argument
     * is a color, or -1 to use the toolbar theme's text color; with -1 and no toolbar theme,
     * primaryColor keeps its previous value.
     */
    private void applyThemeColors(final int themeId)
    {
        if (themeId == -1)
        {
            final int colorThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (colorThemeId != 0)
            {
                primaryColor = ThemeUtils.getTextColor(
                        ThemeUtils.getThemedContext(this, colorThemeId));
            }
        }
        else
        {
            primaryColor = themeId;
        }
        // secondaryColor starts equal to primaryColor and is replaced by the theme's secondary
        // text color when a toolbar theme exists.
        secondaryColor = primaryColor;
        final int colorThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (colorThemeId != 0)
        {
            secondaryColor = ThemeUtils.getSecondaryTextColor(
                    ThemeUtils.getThemedContext(this, colorThemeId), primaryColor);
        }

        // Each view is null-checked because the controls come from a view stub that may not have
        // inflated.
        final ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null)
        {
            play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null)
        {
            pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null)
        {
            title.setTextColor(primaryColor);
        }

        final TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null)
        {
            timeCurrent.setTextColor(primaryColor);
        }

        final ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null)
        {
            prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null)
        {
            next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        // The mode indicators receive the secondary tint here; updateShuffleIndicator and
        // updateRepeatIndicator switch to primaryColor when a mode is on.
        final ImageView shuffleIndicator = (ImageView) findViewById(R.id
            .indicator_shuffle);
        if (shuffleIndicator != null)
        {
            shuffleIndicator.setColorFilter(secondaryColor,
                PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeatIndicator = (ImageView) findViewById(R.id
            .indicator_repeat);
        if (repeatIndicator != null)
        {
            repeatIndicator.setColorFilter(secondaryColor,
                PorterDuff.Mode.SRC_IN);
        }
        final TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null)
        {
            timeTotal.setTextColor(primaryColor);
        }
    }

    /**
     * Shows a spinner as the refresh item's action view. When the menu is not built yet,
     * progressWhenReady records the request so onCreateOptionsMenu can replay it; otherwise the
     * flag is cleared.
     */
    private void startRefreshAnimation()
    {
        boolean progressNext = false;
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
        }
        else
        {
            progressNext = true;
        }
        progressWhenReady = progressNext;
    }

    /**
     * Returns the refresh item to its plain icon and also drops any spinner request still waiting
     * for the menu.
     */
    private void stopRefreshAnimation()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat
                .setActionView(refreshItem, null);
        }
        progressWhenReady = false;
    }

    /**
     * Builds the long-press menu for one row. The group id names the action and the item id
     * carries the row position, which onContextItemSelected decodes: 6 info, 11 download and play,
     * 12 download, 13 cancel download, 14 play the downloaded copy, 15 stream, 16 pause, 17 stop,
     * 18 rewind, 19 delete the copy, 1 ringtone, 2 notification, 3 alarm, 4 share.
     */
    @Override
    public final void onCreateItemContextMenu(final ContextMenu menu, final
        int position)
    {
        if ((playlist != null) && (playlist.isValidIndex(position)))
        {
            final AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                // Track info is offered for every non-null item, live streams included.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                // Cache entries follow the item's copy: play or delete it, cancel it while it
                // downloads, otherwise stream or download it.
                if ((audioCacheService != null) && item.isDownloadable() && !item.type.isLiveStream())
                {
                    // Reached only while the cache service is bound and the item is downloadable
                    // and not a live stream; the cache entry for its URI decides which of the
                    // three entry sets is added.
                    final CacheItem cacheItem = audioCacheService.getItem(item.uri);
                    if (cacheItem.downloaded)
                    {
                        menu.add(14, position, 0, R.string.audio_context_menu_play);
                        menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
                    }
                    else if ((cacheItem.state == CacheItem.CacheState.QUEUED) || (cacheItem.state == CacheItem.CacheState.DOWNLOADING))
                    {
                        menu.add(15, position, 0, R.string.audio_context_menu_play_stream);
                        menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                    }
                    else
                    {
                        menu.add(15, position, 0, R.string.audio_context_menu_play_stream);
                        menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                        menu.add(12, position, 0, R.string.audio_context_menu_download);
                    }
                    // Pause and stop appear only for the row the service is on in the same
                    // playlist, and pause only while that track is playing.
                    if ((audioService != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                    {
                        if (audioService.isPlaying())
                        {
                            menu.add(16, position, 0, R.string.audio_context_menu_pause);
                        }
                        menu.add(17, position, 0, R.string.audio_context_menu_stop);
                    }
                    // Rewind resets stored progress, so within this block it is offered whether or
                    // not the row is the current one.
                    menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                }
            }
            else
            {
                // A position whose item is null still receives the sound and share entries below,
                // just under a generic header.
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Setting a ringtone needs a phone radio; hasTelephony treats a missing telephony
            // service as present.
            if ((ringtoneEnabled) && (hasTelephony()))
            {
                menu.add(1, position, 0, R.string
                    .audio_context_menu_ringtone);
            }
            if (notificationEnabled)
            {
                menu.add(2, position, 0, R.string
                    .audio_context_menu_notification_sound);
            }

            if (alarmEnabled)
            {
                menu.add(3, position, 0, R.string
                    .audio_context_menu_alarm_sound);
            }
            if (shareEnabled)
            {
                menu.add(4, position, 0, R.string
                    .audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches the context menu by group id, using the item id as the playlist position that
     * onCreateItemContextMenu stored.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item)
    {
        final int contextIndex = item.getItemId();
        // Items without a position (id -1) belong to other menus and go to the base class.
        if (contextIndex == -1)
        {
            return super.onContextItemSelected(item);
        }
        final int groupId = item.getGroupId();
        // Track info: the item is remembered before showDialog(3) so that onPrepareDialog starts
        // the matching fetch when the wait dialog opens.
        if (groupId == 6)
        {
            if (playlist != null)
            {
                final AudioItem audioItem = playlist.getItem(contextIndex);
                if (audioItem != null)
                {
                    trackInfoItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }
        Intent intent = null;
        switch (groupId)
        {
            // Each sound type first needs the system write-settings grant on API 23 and later,
            // then the storage permission; the group id doubles as the permission request code,
            // which is mapped to a RingtoneManager type later.
            case 1:
                if (ringtoneEnabled)
                {
                    if (canWriteSettings())
                    {
                        checkWriteStoragePermission(1, contextIndex);
                    }
                    else
                    {
                        requestWriteSettingsPermission(1, contextIndex);
                    }
                }
                break;
            case 2:
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                    {
                        checkWriteStoragePermission(2, contextIndex);
                    }
                    else
                    {
                        requestWriteSettingsPermission(2, contextIndex);
                    }
                }
                break;

            case 3:
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                    {
                        checkWriteStoragePermission(3, contextIndex);
                    }
                    else
                    {
                        requestWriteSettingsPermission(3, contextIndex);
                    }
                }
                break;

            case 4:
                if (shareEnabled)
                {
                    if (playlist != null)
                    {
                        final AudioItem audioItem = playlist.getItem(contextIndex);
                        if (audioItem != null)
                        {
                            // The share text is the listening line for the item; the station name
                            // is used when that line comes back empty.
                            final String listening = buildListeningText
                                (audioItem);
                            String text = listening;
                            if (text.length() == 0)
                            {
                                text = getString(R.string.listening_to,
                                    StationNames.getName(this, selectedIndex));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else
                        {
                            Toast.makeText(this, R.string
                                    .error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                    }
                    // intent is set only when an item was found, so the failure branches show a
                    // toast and start nothing.
                    if (intent != null)
                    {
                        startActivity(intent);
                    }
                }
                break;
            // Download and play: the cache service is given a pending play intent, so playback of
            // this track can be started once the file has been downloaded.
            case 11:
                if (playlist != null)
                {
                    final AudioItem audioItem = playlist.getItem(contextIndex);
                    if ((audioItem != null) && audioItem.isDownloadable() &&
                        !audioItem.type.isLiveStream())
                    {
                        // Each PendingIntent gets its own request code from IdGenerator, so
                        // separate requests are not matched to one another and replaced.
                        final int requestCode = IdGenerator.next();
                        final Playlist currentPlaylist = playlist;
                        final String title = audioItem.title;
                        final Intent playIntent = new Intent("com.brirotec.touba.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.brirotec.touba.extra.TRACK_INDEX", contextIndex);
                        // The play intent carries the track position, player type 0, the playlist
                        // id and the manager prefix, so the service can identify the playlist and
                        // the track when the pending intent fires.
                        playIntent.putExtra("com.brirotec.touba.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null)
                        {
                            playIntent.putExtra("com.brirotec.touba.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.brirotec.touba.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio67604_PlaylistManager.getPrefix());
                        if ((title != null) && !title.isEmpty())
                        {
                            playIntent.putExtra("com.brirotec.touba.extra.TITLE", title);
                        }
                        // A second pending intent, wrapping the manager's load intent for this
                        // screen's playlist file, travels with the play intent so the playlist can
                        // be loaded through the manager.
                        final Intent loadIntent = Audio67604_PlaylistManager.createLoadIntent(this,
                                "Audio67604_playlist.json");
                        playIntent.putExtra("com.brirotec.touba.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        final PendingIntent playPendingIntent = PendingIntent.getService(this,
                                requestCode, playIntent, 0);
                        if (playPendingIntent != null)
                        {
                            // With the cache service bound the call goes straight to it; otherwise
                            // a DOWNLOAD intent starts the service and carries the same autoplay
                            // request in its extras.
                            if (audioCacheService != null)
                            {
                                audioCacheService.download(audioItem.uri, false, true,
                                        playPendingIntent);
                            }
                            else
                            {
                                final Intent downloadIntent = new Intent(
                                        "com.brirotec.touba.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.brirotec.touba.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.brirotec.touba.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.brirotec.touba.extra.AUTOPLAY_INTENT",
                                        playPendingIntent);
                                startService(downloadIntent);
                            }
                            buildEventName();
                            getString(R.string.Audio67604_activity_title);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Plain download: the same bound-or-intent split, with autoplay off.
            case 12:
                if (playlist != null)
                {
                    final AudioItem audioItem = playlist.getItem(contextIndex);
                    if ((audioItem != null) && audioItem.isDownloadable() &&
                        !audioItem.type.isLiveStream())
                    {
                        if (audioCacheService == null)
                        {
                            final Intent downloadIntent = new Intent(
                                    "com.brirotec.touba.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.brirotec.touba.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.brirotec.touba.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                        else
                        {
                            audioCacheService.downloadFile(audioItem.uri);
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; without it this choice does nothing.
            case 13:
                if ((playlist != null) && (audioCacheService != null))
                {
                    final AudioItem audioItem = playlist.getItem(contextIndex);
                    if (audioItem != null)
                    {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Playing the downloaded copy and streaming both go through playTrack; which source is
            // used is left to the service.
            case 14:
            case 15:
                playTrack(contextIndex);
                buildEventName();
                getString(R.string.Audio67604_activity_title);
                break;
            // Pause is checked against the service again because playback may have moved on since
            // the menu was built; stop below uses the same check.
            case 16:
                if ((audioService != null) && (playlist != null) &&
                    playlist.isSamePlaylist(audioService.getPlaylist()) &&
                    playlist.isCurrentIndex(contextIndex))
                {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass()));
                }
                break;
            case 17:
                if ((audioService != null) && (playlist != null) &&
                    playlist.isSamePlaylist(audioService.getPlaylist()) &&
                    playlist.isCurrentIndex(contextIndex))
                {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                }
                break;
            // Rewind: on the current track it seeks the player to 0 and clears the stored
            // progress; on any other track it only clears the stored progress, which needs the
            // cache service. The list is redrawn only when something changed, so progress shown in
            // the rows updates.
            case 18:
                if ((audioService != null) && (playlist != null))
                {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(contextIndex))
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                        {
                            audioCacheService.setProgress(playlist.getUri(contextIndex), 0);
                        }
                        changed = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setProgress(playlist.getUri(contextIndex), 0);
                        changed = true;
                    }
                    if (changed)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the downloaded copy, directly when the cache service is bound or through a
            // DELETE intent that starts it.
            case 19:
                if (playlist != null)
                {
                    final AudioItem audioItem = playlist.getItem(contextIndex);
                    if (audioItem != null)
                    {
                        if (audioCacheService == null)
                        {
                            final Intent deleteIntent = new Intent(
                                    "com.brirotec.touba.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.brirotec.touba.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        }
                        else
                        {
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
     * Builds the share line for one item. A titled item gives its title, then its non-empty
     * artist, album and year in parentheses, then a space and the URI for remote items; title
     * "Song", artist "Band", album "Live" and an empty year give "Song (Band, Live)". An untitled
     * item falls back to its URI, and with neither the empty string is formatted into the
     * listening_to text.
     */
    private String buildListeningText(final AudioItem audioItem)
    {
        String title = "";
        if (audioItem != null)
        {

            if ((audioItem.title != null) && (audioItem.title.length() > 0))
            {
                title = audioItem.title;
                final String artist = audioItem.artist;
                final String album = audioItem.album;
                final String year = audioItem.year;
                final boolean showArtist = (artist != null) && (artist.length() > 0);
                final boolean showAlbum = (album != null) && (album.length() > 0);
                final boolean showYear = (year != null) && (year.length() > 0);
                if (showArtist || showAlbum || showYear)
                {
                    title += " (";
                    if (showArtist)
                    {
                        title += artist;
                        if (showAlbum)
                        {
                            title += ", " + album;
                        }
                        if (showYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else if (showAlbum)
                    {
                        title += album;
                        if (showYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else if (showYear)
                    {
                        title += year;
                    }
                    title += ")";
                }
                if (audioItem.isRemote())
                {
                    if (title.length() > 0)
                    {
                        title += " ";
                    }
                    title += audioItem.uri;
                }
            }
            else if ((audioItem.uri != null) && (audioItem.uri.length() > 0))
            {
                title = audioItem.uri;
            }
        }

        return getString(R.string.listening_to, title);
    }

    /**
     * Brings the seek bar, times, title and buttons in line with the service. The seek bar is
     * looked up on every call because onStop clears it; without a seek bar in the layout nothing
     * is updated.
     */
    private void refreshPlayerControls()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null)
        {
            return;
        }
        // With no service, or with the service on another playlist, the controls return to an idle
        // disabled state and the list is redrawn so rows lose any playback state.
        if ((audioService == null) || (!isCurrentPlaylistActive()))
        {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setTimeCurrent("0:00");
            setTimeTotal("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.notifyDataSetChanged();
            }
            return;
        }

        seekBar.setEnabled(true);

        // Without a loaded track the bar stays enabled at 0 and the time labels keep what they
        // showed.
        if (audioService.hasTrack())
        {
            final int totalProgressValue = audioService.getDuration();
            seekBar.setMax(totalProgressValue);

            // The title is taken from the service only when nothing meaningful is shown: no cached
            // title view (playTrack clears it to force this), no status yet, or the no-track text.
            // A status or error shown earlier is kept otherwise.
            if ((trackTitleView == null) || (statusText == null) ||
                (statusText.equals(getString(R.string.no_track))))
            {
                setTrackTitle(audioService.getNowPlayingText());
            }

            String currentTimeString;
            final int timeOffsetValue = audioService.getPosition();
            if (timeOffsetValue != -1)
            {
                seekBar.setProgress(timeOffsetValue);
                currentTimeString = TimeFormatter.format(timeOffsetValue);
            }
            else
            {
                seekBar.setProgress(0);
                currentTimeString = "0:00";
            }
            setTimeCurrent(currentTimeString);

            // A duration of -1 means unknown and shows as 0:00.
            final int totalTimeValue = audioService.getDuration();
            final String totalTimeString = (totalTimeValue != -1) ?
                    TimeFormatter.format(totalTimeValue) : "0:00";
            setTimeTotal(totalTimeString);

            // Starts the one-second updater, which keeps posting itself while playback continues.
            if (audioService.isPlaying())
            {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
        else
        {
            seekBar.setProgress(0);
        }
        // The listener is set again on each refresh that gets here. A user drag seeks the service
        // only while it plays this screen's playlist, but the time label follows the thumb either
        // way.
        seekBar.setOnSeekBarChangeListener(new SeekBar
                .OnSeekBarChangeListener()
        {

            @Override
            public void onStopTrackingTouch(final SeekBar seekBar)
            {
            }

            @Override
            public void onStartTrackingTouch(final SeekBar seekBar)
            {
            }

            @Override
            public void onProgressChanged(final SeekBar seekBar, final int
                offset, final boolean fromUser)
            {
                if (fromUser)
                {
                    if (audioService != null)
                    {
                        if (isCurrentPlaylistActive())
                        {
                            audioService.seekTo(offset);
                        }
                        setTimeCurrent(TimeFormatter.format(offset));
                    }
                }
            }
        });
        final boolean playing = audioService.isPlaying();

        updatePlayPauseButtons(playing);

    }

    /**
     * Pause replaces play only while playing and while the service plays this screen's playlist;
     * both button references are looked up lazily because onCreate may have run before the
     * controls existed.
     */
    private void updatePlayPauseButtons(final boolean isPlaying)
    {
        final boolean showPauseButton = (isPlaying &&
            isCurrentPlaylistActive());

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (showPauseButton)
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
            if (showPauseButton)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True when a service is held and its playlist is the same playlist as this screen's; the
     * player receiver and several controls check this before acting.
     */
    private boolean isCurrentPlaylistActive()
    {
        return ((audioService != null) && (playlist != null) &&
                playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * The label views are found on first use and cached; onStop does not clear these two, unlike
     * trackTitleView and seekBar.
     */
    private void setTimeTotal(final String totalTimeString)
    {
        if (timeTotalView == null)
        {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null)
        {
            timeTotalView.setText(totalTimeString);
        }
    }

    private void setTimeCurrent(final String currentTimeString)
    {
        if (timeCurrentView == null)
        {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null)
        {
            timeCurrentView.setText(currentTimeString);
        }
    }

    /**
     * SHUFFLE keeps the current drawable and uses primaryColor; SEQUENTIAL and other modes reset
     * the shuffle drawable and use secondaryColor.
     */
    private void updateShuffleIndicator(final ShuffleMode shuffleMode)
    {
        final ImageButton imageButton = (ImageButton) findViewById(R.id
            .indicator_shuffle);
        if (imageButton == null)
        {
            return;
        }
        int color;
        switch (shuffleMode)
        {
            case SHUFFLE:
                color = primaryColor;
                break;
            case SEQUENTIAL:
                imageButton.setImageDrawable(getResources().getDrawable(R
                    .drawable.ic_shuffle_black_24dp));
                color = secondaryColor;
                break;
            default:
                imageButton.setImageDrawable(getResources().getDrawable(R
                    .drawable.ic_shuffle_black_24dp));
                color = secondaryColor;
                imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                return;
        }
        imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Applies a shuffle mode to the screen's playlist and to the service's, redraws the indicator,
     * saves the mode and shows the message when one is given.
     */
    private void setShuffleMode(final ShuffleMode mode, final String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }
        Playlist svcPlaylist = null;
        if (audioService != null)
        {
            svcPlaylist = audioService.getPlaylist();
        }
        if (svcPlaylist != null)
        {
            svcPlaylist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE)
            {
                // When the service's playlist already has the screen's order, as when both fields
                // hold the same instance that was just shuffled, it is not shuffled again, which
                // keeps the two orders in step.
                final boolean currentPlaylist = (playlist != null &&
                    svcPlaylist.hasSameOrder(playlist));
                if (!currentPlaylist)
                {
                    svcPlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        // Stored under PLAYLIST_MODE in the player preferences, where getSavedShuffleMode reads it
        // back first; commit writes synchronously.
        final SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null)
        {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0))
        {
            showToast(message);
        }
    }

    /**
     * OFF uses the plain repeat drawable with secondaryColor; ONE_TRACK uses the repeat-one
     * drawable and ALL_TRACKS the plain one, both with primaryColor.
     */
    private void updateRepeatIndicator(final RepeatMode repeatMode)
    {
        final ImageView imageView = (ImageView) findViewById(R.id
            .indicator_repeat);
        if (imageView == null)
        {
            return;
        }
        int color = secondaryColor;
        switch (repeatMode)
        {
            case OFF:
                imageView.setImageDrawable(getResources().getDrawable(R
                    .drawable.ic_repeat_black_24dp));
                color = secondaryColor;
                break;
            case ONE_TRACK:
                imageView.setImageDrawable(getResources().getDrawable(R
                    .drawable.ic_repeat_one_black_24dp));
                color = primaryColor;
                break;
            case ALL_TRACKS:
                imageView.setImageDrawable(getResources().getDrawable(R
                    .drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr
                        .colorPrimary));
                color = primaryColor;
                break;
            default:
                imageView.setImageDrawable(getResources().getDrawable(R
                    .drawable.ic_repeat_black_24dp));
                color = secondaryColor;
                imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                return;
        }
        imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Pushes the repeat mode to the service and to the screen's playlist, redraws the indicator
     * and stores the mode under REPEAT_MODE, which getRepeatMode reads first.
     */
    private void setRepeatMode(final RepeatMode mode, final String message)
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
        final SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null)
        {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0))
        {
            showToast(message);
        }
    }

    /**
     * True for a non-null URL different from the last one that failed; a null URL gives false, so
     * no fetch starts and the dialog opens with empty stream info.
     */
    private boolean isNewBadHtml(final String url)
    {
        return ((url != null) && ((!url.equals(lastBadHtml))));
    }

    /**
     * Second step of the sound-setting flow. The request is stored first so the permission
     * callback can find it; when storage access is already granted the sound is set at once and
     * the request cleared, otherwise the system prompt runs, preceded by a confirmation when a
     * rationale is due.
     */
    private void checkWriteStoragePermission(final int requestCode, final int
        contextIndex)
    {
        pendingType = requestCode;
        pendingIndex = contextIndex;

        final int permissionCheck = ContextCompat
                .checkSelfPermission
            (this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                final String message = getString(R.string
                    .file_save_permission_request);
                showConfirmDialog(message,
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialogInterface,
                            final int which)
                        {
                            switch (which)
                            {
                                case DialogInterface.BUTTON_POSITIVE:
                                {
                                    // pendingType is passed as the request code, so
                                    // onRequestPermissionsResult maps it back to the sound type.
                                    ActivityCompat.requestPermissions
                                        (Audio67604.this,
                                            new
                                                    String[]{Manifest
                                                .permission
                                                .WRITE_EXTERNAL_STORAGE},
                                            pendingType
                                        );
                                    break;
                                }
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                {
                                    pendingType = -1;
                                    pendingIndex = -1;
                                    break;
                                }
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialogInterface)
                        {
                            pendingType = -1;
                            pendingIndex = -1;
                        }
                    }
                );
            }
            else
            {
                ActivityCompat.requestPermissions
                    (this,
                        new
                            String[]{Manifest.permission
                            .WRITE_EXTERNAL_STORAGE},
                        requestCode
                    );
            }
        }
        else
        {
            // Request codes 1, 2 and 3 map to ringtone, notification and alarm; they are not
            // RingtoneManager values themselves.
            switch (requestCode)
            {
                case 2:
                    setAudioAs(contextIndex, RingtoneManager
                        .TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAudioAs(contextIndex, RingtoneManager.TYPE_ALARM);
                    break;
                case 1:
                    setAudioAs(contextIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
            }
            pendingType = -1;
            pendingIndex = -1;
        }
    }

    /**
     * Before API 23 the write-settings grant does not exist, so it counts as held.
     */
    private boolean canWriteSettings()
    {
        return ((Build.VERSION.SDK_INT < Build.VERSION_CODES.M) ||
            (Settings.System.canWrite(this)));
    }

    /**
     * Selects a track and asks the service to play it. The item is read through the adapter, so
     * the index is a list position; without an adapter item or a service only the playlist
     * selection changes.
     */
    private void playTrack(final int trackIndex)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(trackIndex);
        }
        final PlaylistAdapter adapter = (PlaylistAdapter)
                recyclerView.getAdapter();
        final AudioItem audioItem = (adapter != null) ?
                adapter.getItem(trackIndex) : null;
        if ((audioItem != null) && (audioService != null))
        {
            // The whole playlist goes to the service first, so the TRACK_INDEX extra refers to
            // this screen's order.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            final Intent intent = new Intent(audioService.getPlayAction(),
                null, this, audioService.getClass());
            intent.putExtra("com.brirotec.touba.extra.TRACK_INDEX", trackIndex);

            startService(intent);
            // Clearing the cached title view makes refreshPlayerControls look it up again and show
            // the service's now-playing text.
            trackTitleView = null;
            // When not bound, the same intent is bound so the connection callback refreshes the
            // controls; when bound they are refreshed now.
            if (!serviceBound)
            {
                bindPending = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);

            }
            else
            {
                refreshPlayerControls();
            }
        }
    }

    /**
     * A missing telephony service counts as having telephony; only a phone type of NONE counts as
     * none.
     */
    private boolean hasTelephony()
    {
        final TelephonyManager telephony = (TelephonyManager) getSystemService
            (TELEPHONY_SERVICE);
        return ((telephony == null) ||
            (telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    /**
     * Validates a track and hands it to SetRingtoneService: storage must be mounted, the index
     * valid, the item not a live stream, and a ringtone also needs telephony. Each failure shows a
     * toast, and success is reported later through SetRingtoneReceiver.
     */
    private void setAudioAs(final int trackIndex, final int type)
    {
        if (isExternalStorageMounted())
        {
            if (playlist != null)
            {
                // An out-of-range index gives no item and ends in the toast below.
                final AudioItem audioItem = (playlist.isValidIndex(trackIndex)) ?
                        playlist.getItem(trackIndex) : null;
                if (audioItem != null)
                {
                    if (audioItem.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string
                                    .unable_to_set_live_stream,
                            getSoundTypeName(type)), Toast.LENGTH_LONG)
                             .show();
                        return;
                    }
                    if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE))
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    // The service receives the item, the playlist folder and the RingtoneManager
                    // type.
                    final Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra
                        ("com.brirotec.touba.SetRingtoneService.AUDIO_ITEM",
                            audioItem);
                    intent.putExtra
                        ("com.brirotec.touba.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.brirotec.touba.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                     .show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string
                    .unable_to_set_no_external_storage,
                getSoundTypeName(type)), Toast.LENGTH_LONG)
                     .show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name; any other value throws
     * IllegalArgumentException, so callers must pass one of the three types.
     */
    private String getSoundTypeName(final int type)
    {
        int stringResourceId;
        switch (type)
        {
            case RingtoneManager.TYPE_ALARM:
            {
                stringResourceId = R.string.alarm_sound;
                break;
            }
            case RingtoneManager.TYPE_RINGTONE:
                stringResourceId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringResourceId = R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(stringResourceId);
    }

    /**
     * Restarts the pass that lines the cache entries up with the files and the player.
     */
    private void syncCache()
    {
        // Cancelling the previous pass means only the newest pass redraws the list, because
        // onPostExecute checks isCancelled.
        if (cacheTask != null)
        {
            cacheTask.cancel(true);
        }
        cacheTask = new CacheSyncTask();
        // The activity is set before execute because doInBackground reads its fields.
        cacheTask.activity = this;
        cacheTask.execute();
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(final String message)
    {
        if ((message != null) && (message.length() > 0))
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument; dismissing
     * with back or an outside touch calls cancelListener instead.
     */
    private void showConfirmDialog(final String message, final
    DialogInterface.OnClickListener listener, final DialogInterface
                                           .OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener).create().show();
    }

    @Override
    public final String[] getActivityClasses()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public final void onItemClick(final int itemPosition)
    {
        if (itemPosition < 0)
        {
            return;
        }
        playTrack(itemPosition);
        buildEventName();
        getString(R.string.Audio67604_activity_title);
    }

    /**
     * Always returns "audio_event".
     */
    private static String buildEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Sets up the screen and starts getting the playlist. The controls stub is inflated before its
     * buttons are looked up, saved state is read before deciding how the playlist is obtained, and
     * theme colors are applied last, once the controls exist.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        boolean showingTrackInfoSaved = false;
        boolean isFirstTimeForTrackInfo = false;

        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio67604_activity_title);

        final ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null)
        {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // NO_ID lets the inflated root keep the id from its own layout instead of taking one
            // from the stub.
            controlsStub.setInflatedId(View.NO_ID);
            final View view = controlsStub.inflate();
            // When nothing was inflated the stub is hidden.
            if (view == null)
            {
                controlsStub.setVisibility(View.GONE);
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

        final ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null)
        {
            prev.setOnClickListener(this);
        }
        final ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null)
        {
            next.setOnClickListener(this);
        }

        final ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
        {
            shuffleIndicator.setOnClickListener(this);
        }
        final ImageButton repeatIndicator = (ImageButton) findViewById(R.id
            .indicator_repeat);
        if (repeatIndicator != null)
        {
            repeatIndicator.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Restores the track-info dialog content, the pending fetch, the shown title and the
        // refresh-menu flags that onSaveInstanceState wrote.
        if (savedInstanceState != null)
        {
            showingTrackInfoSaved = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingTrackInfoSaved;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A restored item means a fetch was pending; it makes the playlist load below use a
            // maximum age of 0.
            if (trackInfoItem != null)
            {
                isFirstTimeForTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // A saved status text is shown right away, before the service reports anything.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean
                ("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean
                ("PlaylistIsExpandable");
        }

        final Intent intent = getIntent();

        // The auto-play extra is read only on a fresh start, so recreating the screen does not
        // start the track again.
        if (intent != null && savedInstanceState == null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirst = false;
        // With no load running, an expandable playlist is requested from the manager and arrives
        // later by broadcast, while a fixed one is built here from the resource arrays and shown
        // at once.
        if (!Audio67604_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array
                    .Audio67604_track_types,
                R.array.Audio67604_track_files);
            if (playlistExpandable)
            {
                refreshNeeded = true;
                final long maxAge;
                // A track-info dialog that was open or pending at recreation makes the load ask
                // for age 0; otherwise the limit below is used.
                if (showingTrackInfoSaved || isFirstTimeForTrackInfo)
                {
                    maxAge = 0;
                }
                else
                {
                    // 86400000 = 1 day
                    maxAge = 86400000L;
                }
                requestPlaylistLoad(maxAge);
            }
            else
            {
                // The fixed playlist comes from the files, titles, descriptions and types arrays;
                // its id is the class name and the saved shuffle and repeat modes are applied.
                final PlaylistExpander expander = new PlaylistExpander(this);
                expander.key = "Audio67604/playlist_29";
                final PlaylistExpander trackExpander = expander
                    .fromResources(this, R.array.Audio67604_track_files, R.array
                        .Audio67604_track_titles, R.array
                        .Audio67604_track_descriptions, R.array
                        .Audio67604_track_types);
                trackExpander.source = PlaylistSource.AUTOMATIC;
                trackExpander.shuffleMode = getShuffleMode();
                trackExpander.repeatMode = getRepeatMode();
                trackExpander.playlistId = getClass().getName();
                playlist = trackExpander.build();
                populateList();
            }
        }
        else
        {
            // A load already running reports by broadcast; on a fresh start the refresh flags are
            // derived here, and a running expansion shows the spinner.
            if (savedInstanceState == null)
            {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array
                    .Audio67604_track_types, R.array.Audio67604_track_files);
            }
            if (Audio67604_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }
        // Hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        final LinearLayout contentAdLayout = (LinearLayout) findViewById(R
            .id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);

        final Display display = ((WindowManager) getSystemService(WINDOW_SERVICE))
            .getDefaultDisplay();
        if (display != null)
        {
            lastRotation = display.getRotation();
        }

        // -1 takes the text color from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    public final void reloadAds()
    {
        super.reloadAds();
        final LinearLayout contentAdLayout = (LinearLayout) findViewById
            (R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);
    }

    @Override
    protected final boolean shouldShowAds()
    {
        return adsHelper.isAllowed(this, "none");
    }

    @Override
    protected final String getActivityType()
    {
        return "Audio";
    }

    @Override
    protected final String getActivityTitle()
    {
        return getString(R.string.Audio67604_activity_title);
    }

    @Override
    protected final void setContentLayout()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public void onActivityResult(final int requestCode, final int
        resultCode, final Intent intent)
    {
        // Request code 50 is the write-settings screen opened by requestWriteSettingsPermission.
        // The result code is not used; the grant is checked again, and when held the flow
        // continues with the storage permission, otherwise the pending action is dropped.
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if ((pendingType != -1) && (pendingIndex != -1))
                {
                    checkWriteStoragePermission(pendingType, pendingIndex);
                }
            }
            else
            {
                pendingType = -1;
                pendingIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * True only when the external storage state is MEDIA_MOUNTED; a read-only mount does not
     * count.
     */
    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment
            .getExternalStorageState());
    }

    /**
     * The playlist reaches the manager through setCurrentPlaylist, not inside the intent; the SAVE
     * intent only names the file.
     */
    private void savePlaylist()
    {
        final Intent savePlaylistIntent = new Intent(
            "com.brirotec.touba.Audio67604.PlaylistManager.action.SAVE", null, this,
            Audio67604_PlaylistManager.class);
        savePlaylistIntent.putExtra("com.brirotec.touba.PlaylistManager.extra.FILENAME",
            "Audio67604_playlist.json");
        Audio67604_PlaylistManager.setCurrentPlaylist(playlist);
        startService(savePlaylistIntent);
    }

    @Override
    public void onClick(final View view)
    {
        if (view == null)
        {
            return;
        }
        final int id = view.getId();
        if (id == R.id.play)
        {
            // Play hands the playlist to the service and starts its current index, or 0 when there
            // is no playlist; unlike playTrack it does not reset auto-play.
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                final Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService .getClass());
                final int trackIndex = (playlist != null) ?
                        playlist.getCurrentIndex() : 0;
                intent.putExtra("com.brirotec.touba.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.brirotec.touba.extra.PLAYER_TYPE", 0);
                startService(intent);

                buildEventName();
                getString(R.string.Audio67604_activity_title);
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                final Intent intent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                final Intent intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.prev)
        {
            // When the service plays this playlist, previous and next are sent to it; otherwise
            // only the screen's selection moves and the list is redrawn, without starting
            // playback.
            if (isCurrentPlaylistActive())
            {
                final Intent intent = new Intent(audioService.getPrevAction(), null, this,
                        audioService.getClass());
                startService(intent);
            }
            else if (playlist != null)
            {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView .getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string
                    .error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next)
        {
            if (isCurrentPlaylistActive())
            {
                final Intent intent = new Intent(audioService.getNextAction(),
                    null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null)
            {
                playlist.advance(AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView .getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string
                    .error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            // Toggle: SEQUENTIAL becomes SHUFFLE and any other mode becomes SEQUENTIAL.
            if (getShuffleMode() == ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string
                    .audio_shuffle_is_on));
            }
            else
            {
                setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string
                    .audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat)
        {
            // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast for
            // each.
            final RepeatMode mode = getRepeatMode();
            switch (mode)
            {
                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string
                        .repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string
                        .repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF, getString(R.string
                        .repeat_is_off));
                    break;
            }
        }
    }

    /**
     * The saved preference wins; since getSavedRepeatMode defaults to OFF, the playlist, service
     * and OFF fallbacks apply only when the preferences object is null.
     */
    private RepeatMode getRepeatMode()
    {
        RepeatMode repeatMode = getSavedRepeatMode();
        if (repeatMode == null)
        {
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same order as getRepeatMode, with SEQUENTIAL as the saved default and the last fallback.
     */
    private ShuffleMode getShuffleMode()
    {
        ShuffleMode shuffleMode = getSavedShuffleMode();
        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Dialog 3 is the indeterminate wait shown while track info is fetched; dialog 2 shows the
     * result.
     */
    @Override
    protected Dialog onCreateDialog(final int id)
    {
        Dialog dialog = null;
        switch (id)
        {
            case 3:
            {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the wait cancels the fetch and discards the dialog with removeDialog,
                // so it is built again next time; with no task running the dialog simply closes.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(final DialogInterface dialogInterface)
                    {
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });

                dialog = progressDialog;
                break;
            }
            case 2:
            {
                // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll.
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView = LayoutInflater.from(this).inflate(R.layout
                        .audio_track_info, null))
                    .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(final DialogInterface
                                    dialogInterface, final int which)
                            {
                                // OK and cancel both clear showingTrackInfo, so onPrepareDialog
                                // stops filling the view and saved state records the dialog as
                                // closed.
                                showingTrackInfo = false;
                            }
                        })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(final DialogInterface dialogInterface)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .create();

                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * For dialog 2 fills the view from the trackInfo fields; for dialog 3 starts the fetch whose
     * result will fill them.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == 2)
        {
            // The view is filled only while showingTrackInfo is set and the view exists.
            if ((showingTrackInfo) && (trackInfoView != null))
            {
                final TextView titleText = (TextView) trackInfoView.findViewById
                    (R.id.title_text);
                if (titleText != null)
                {
                    // A null or empty title shows the track_has_no_title text.
                    titleText.setText(((trackInfoTitle != null) && (trackInfoTitle.length()
                        > 0)) ?
                        trackInfoTitle : getString(R.string
                        .track_has_no_title));
                }

                final View artistHeading = trackInfoView.findViewById
                    (R.id.artist_heading);
                final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = (TextView) trackInfoView.findViewById
                    (R.id.artist_text);
                // Artist, album, year, stream and description each show heading, divider and text
                // when the value is non-empty, and hide all three otherwise.
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null)
                    {
                        artistText.setVisibility(View.GONE);
                    }
                }

                final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = (TextView) trackInfoView.findViewById
                    (R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null)
                    {
                        albumText.setVisibility(View.GONE);
                    }
                }

                final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = (TextView) trackInfoView.findViewById
                    (R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null)
                    {
                        yearText.setVisibility(View.GONE);
                    }
                }

                final View shoutcastHeading = trackInfoView.findViewById
                        (R.id.shoutcast_heading);
                final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = (TextView) trackInfoView.findViewById
                        (R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null)
                    {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                final View descriptionHeading = trackInfoView.findViewById
                        (R.id.description_heading);
                final View descriptionLine = trackInfoView.findViewById
                        (R.id.description_line);
                final TextView descriptionText = (TextView) trackInfoView
                        .findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)
                                trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // The scroll is applied in a post so it runs after the text has been
                            // laid out and the saved offset can be reached.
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
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null)
                    {
                        descriptionText.setVisibility(View.GONE);
                    }
                }

            }
        }
        else if (id == 3)
        {
            // Starts the fetch for trackInfoItem: live streams use MetadataFetchTask, other items
            // read tags from the packaged asset or from the URI.
            if (trackInfoItem != null)
            {
                final AudioItem audioItem = trackInfoItem;
                if (audioItem.type.isLiveStream())
                {
                    // A stream whose last fetch failed with -3 or -1 is not fetched again; the
                    // dialog opens with empty stream info instead.
                    if (isNewBadHtml(audioItem.uri))
                    {
                        trackInfoItem = audioItem;
                        final MetadataFetchTask.Listener metadataCallback = new
                            MetadataFetchTask.Listener()
                        {
                            @Override
                            public void onShoutcastInfo(final ShoutcastInfo
                                    shoutcastInfo)
                            {
                                showTrackInfoDialog(audioItem, shoutcastInfo);
                            }

                            @Override
                            public void onError(final String url, final int errorCode)
                            {
                                // Only codes -3 and -1 keep the stream in lastBadHtml; any other
                                // error is asked again.
                                if ((errorCode == -3) || (errorCode == -1))
                                {
                                    lastBadHtml = url;
                                }
                            }
                        };
                        // The task is stored in trackInfoTask so cancelling the wait dialog can
                        // cancel it.
                        final MetadataFetchTask fetchTask = new MetadataFetchTask(metadataCallback);
                        trackInfoTask = fetchTask;
                        fetchTask.execute
                            (audioItem.uri);
                    }
                    else
                    {
                        showTrackInfoDialog(audioItem, ShoutcastInfo.empty());
                    }
                }
                else
                {
                    trackInfoItem = audioItem;
                    // Shared by the asset and stream tasks: clears the pending fetch and posts the
                    // result to the handler, where the wait dialog is removed first.
                    final TrackInfoTask.Listener callback = new TrackInfoTask.Listener()
                    {
                        @Override
                        public void onTrackInfo(final String title, final String album,
                                final String artist, final String year)
                        {
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        removeDialog(3);
                                        // Any non-null field counts as a result; a null title with
                                        // artist "Band" opens the dialog with the item's own title
                                        // and that artist.
                                        if ((title != null) || (album != null) || (artist != null) || (year != null))
                                        {
                                            // An empty title from the file falls back to the item's.
                                            trackInfoTitle = ((title != null) && (title.length() > 0)) ? title : audioItem.title;
                                            trackInfoAlbum = album;
                                            trackInfoArtist = artist;
                                            trackInfoYear = year;
                                            // A file has no stream data, so that section is
                                            // hidden; the description comes from the playlist
                                            // item.
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = audioItem.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                        else if ((audioItem.title != null) && (audioItem.title.length() > 0))
                                        {
                                            showToast(getString(R.string.unable_to_get_track_info_for,
                                                    audioItem.title));
                                        }
                                        else
                                        {
                                            showToast(getString(R.string.unable_to_get_track_info));
                                        }
                                    }
                                });
                            }
                        }
                    };
                    // Assets are opened from the app package, under the playlist folder when one
                    // is set: folder "music" and URI "a.mp3" open "music/a.mp3".
                    if (audioItem.isAsset())
                    {
                        final AssetInfoTask assetTask = new AssetInfoTask(callback);
                        trackInfoTask = assetTask;
                        try
                        {
                            String assetPath = audioItem.uri;
                            final String playlistSubfolder = playlist != null ? playlist.folder : null;
                            if ((playlistSubfolder != null) && (!"".equals(playlistSubfolder)))
                            {
                                assetPath = playlistSubfolder + "/" + assetPath;
                            }
                            assetTask.execute(getAssets().openFd(assetPath));
                        }
                        catch (IOException e)
                        {
                            // When openFd fails, the pending fetch is cleared, the wait dialog
                            // removed and a toast shown instead of the dialog.
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        removeDialog(3);
                                        if ((audioItem.title != null) && (audioItem.title.length() > 0))
                                        {
                                            showToast(getString(R.string
                                                            .unable_to_get_track_info_for,
                                                    audioItem.title));
                                        }
                                        else
                                        {
                                            showToast(getString(R.string.unable_to_get_track_info));
                                        }
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        // Other items are read from their URI by StreamInfoTask.
                        final StreamInfoTask streamTask = new StreamInfoTask(callback);
                        trackInfoTask = streamTask;
                        streamTask.execute(audioItem.uri);
                    }
                }
            }
            else
            {
                // With no item to fetch, only the failure toast is shown.
                if (handler != null)
                {
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            showToast(getString(R.string.unable_to_get_track_info));
                        }
                    });
                }
            }
        }
    }

    /**
     * Shows stream info in dialog 2; the pending fetch is cleared first and the UI work runs
     * through the handler.
     */
    private void showTrackInfoDialog(final AudioItem audioItem,
                                     final ShoutcastInfo shoutcastInfo)
    {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(3);
                    String shoutcastText = "";
                    // A result other than ShoutcastInfo.empty(), compared by reference, builds the
                    // stream section; otherwise the title alone is used.
                    if ((shoutcastInfo != null) && (shoutcastInfo !=
                            ShoutcastInfo
                                    .empty()))
                    {
                        final String lineSeparator = System.getProperty("line.separator");
                        // With a song title the heading becomes the item title, two line
                        // separators and the song title; without one it is just the item title.
                        trackInfoTitle = shoutcastInfo.getSongTitle().length() > 0 ?
                                audioItem.title + lineSeparator + lineSeparator +
                                    shoutcastInfo.getSongTitle() : audioItem.title;

                        // Status 0 reads as offline and any other value as online; current and
                        // unique listeners, peak, maximum and bitrate follow on separate lines.
                        shoutcastText = getString(shoutcastInfo.status == 0 ?
                                R.string.metadata_status_offline :
                                R.string.metadata_status_online);
                        shoutcastText += lineSeparator;
                        shoutcastText += getString(R.string.metadata_current_listeners,
                                shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners);
                        shoutcastText += lineSeparator;
                        shoutcastText += getString(R.string.metadata_peak_listeners, shoutcastInfo
                                .peakListeners);
                        shoutcastText += lineSeparator;
                        shoutcastText += getString(R.string.metadata_max_listeners, shoutcastInfo
                                .maxListeners);
                        shoutcastText += lineSeparator;
                        shoutcastText += getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = audioItem.title;
                    }

                    trackInfoShoutcast = shoutcastText;
                    // Artist, album and year are cleared so values from an earlier file are not
                    // shown for a stream.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Inflates the options menu, pins share to the action bar when enabled, and keeps refresh only
     * when refreshNeeded is set.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu)
    {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled)
        {
            final MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // A spinner requested before the menu existed is started now that refreshItem is known.
        if (refreshNeeded)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Checks the submenu entries that match the current shuffle and repeat modes, so the radio
     * state follows preferences changed elsewhere.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu)
    {
        final MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeMenuItem != null)
        {
            final SubMenu shuffleModeSubMenu = shuffleModeMenuItem.getSubMenu();
            if (shuffleModeSubMenu != null)
            {
                final MenuItem menuItem;
                ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == ShuffleMode.SEQUENTIAL)
                {
                    menuItem = shuffleModeSubMenu.findItem(R.id.shuffle_mode_off);
                }
                else
                {
                    menuItem = shuffleModeSubMenu.findItem(R.id.shuffle_mode_on);
                }
                if (menuItem != null)
                {
                    menuItem.setChecked(true);
                }
            }
        }

        final MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenuItem != null)
        {
            final SubMenu repeatModeSubMenu = repeatModeMenuItem.getSubMenu();
            if (repeatModeSubMenu != null)
            {
                final MenuItem menuItem;
                RepeatMode repeatMode = getRepeatMode();
                int repeatModeMenuId;
                switch (repeatMode)
                {
                    default:
                    case OFF:
                        repeatModeMenuId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        repeatModeMenuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatModeMenuId = R.id.repeat_mode_all;
                        break;
                }
                menuItem = repeatModeSubMenu.findItem(repeatModeMenuId);

                if (menuItem != null)
                {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem)
    {
        boolean handled = false;
        ShuffleMode shuffleMode;
        RepeatMode repeatMode;
        switch (menuItem.getItemId())
        {
            // Share text: the service's now-playing text when a track is loaded and it is not the
            // no-track text, plus the URI for remote items; otherwise the listening line for the
            // playlist's current item; the station name as last resort.
            case R.id.share:
            {
                String text = "";
                if ((audioService != null) && audioService.hasTrack())
                {
                    final String currentTrackName = audioService
                            .getNowPlayingText();
                    if ((currentTrackName != null) && (currentTrackName.length() > 0) &&
                            !currentTrackName.equals(getString(R.string.no_track)))
                    {
                        text = getString(R.string.listening_to, currentTrackName);
                    }
                    final AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote())
                    {
                        if (text.length() > 0)
                        {
                            text += " ";
                        }
                        text += audioItem.uri;
                    }
                }
                else if (playlist != null)
                {
                    if (playlist.getCurrentIndex() != -1)
                    {
                        text = buildListeningText(playlist.getCurrentItem());
                    }
                }
                if (text.length() == 0)
                {
                    text = getString(R.string.listening_to, StationNames.getName
                        (this, selectedIndex));
                }

                final Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);

                handled = true;
                break;
            }

            case R.id.stop:
            {
                if (audioService != null)
                {
                    final Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService .getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }

            // Saves the scroll position, then asks the manager to rebuild the playlist; the result
            // arrives as a PLAYLIST_EXPANDED broadcast.
            case R.id.refresh:
            {
                saveListState();

                expandPlaylist();
                buildEventName();
                getString(R.string.Audio67604_activity_title);
                handled = true;
                break;
            }
            // Jumping to the current track only reports that there is none.
            case R.id.goto_current_track:
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
                    .show();
                handled = true;
                break;
            }
            case R.id.shuffle_mode_on:
            {
                shuffleMode = ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;
            }
            case R.id.shuffle_mode_off:
            {
                shuffleMode = ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;
            }
            // The repeat entries are handled only with a playlist; without one they fall through
            // to the base class.
            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    repeatMode = RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    repeatMode = RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    repeatMode = RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            }
        }
        // Items not handled above go to the base class.
        if (!handled)
        {
            handled = super.onOptionsItemSelected(menuItem);
        }
        return handled;
    }



    /**
     * Asks the manager to load this screen's saved playlist file, passing maxAge in milliseconds;
     * the answer arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which triggers an
     * expansion.
     */
    private void requestPlaylistLoad(final long maxAge)
    {
        final Intent loadPlaylistIntent = new Intent(
            "com.brirotec.touba.Audio67604.PlaylistManager.action.LOAD",
            null, this, Audio67604_PlaylistManager.class);
        loadPlaylistIntent.putExtra
            ("com.brirotec.touba.PlaylistManager.extra.FILENAME", "Audio67604_playlist.json");
        loadPlaylistIntent.putExtra("com.brirotec.touba.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge);
        startService(loadPlaylistIntent);
    }

    /**
     * Result of the storage permission prompt started with request codes 1 to 3. An empty result
     * array, as for an interrupted request, counts as denied. The pending request is cleared
     * afterwards for every code, including codes passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode,
        final String[] permissions, final int[] results)
    {
        int permissionCheck;
        switch (requestCode)
        {
            case 2:
                permissionCheck = (results.length > 0) ? results[0] :
                    PackageManager
                        .PERMISSION_DENIED;
                if (permissionCheck == PackageManager.PERMISSION_GRANTED)
                {
                    setAudioAs(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                permissionCheck = (results.length > 0) ? results[0] :
                    PackageManager
                        .PERMISSION_DENIED;
                if (permissionCheck == PackageManager.PERMISSION_GRANTED)
                {
                    setAudioAs(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            case 1:
                permissionCheck = (results.length > 0) ? results[0] :
                    PackageManager
                        .PERMISSION_DENIED;
                if (permissionCheck == PackageManager.PERMISSION_GRANTED)
                {
                    setAudioAs(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, results);
                break;
        }
        pendingType = -1;
        pendingIndex = -1;
    }

    /**
     * Returning to an expandable playlist: an EXPANDED status rebuilds it, a SAVED status reloads
     * the file with the one-day limit, and other statuses do nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
        {
            AdManager.refresh();

            PlaylistStatus status = Audio67604_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                requestPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * Saves the track-info dialog content and the refresh flags so onCreate can restore them; the
     * description scroll is captured only while the dialog is shown and its view exists.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        if (trackInfoItem != null)
        {
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null))
        {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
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

        savedInstanceState.putBoolean("StartProgressWhenActionReady",
            progressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Flags that this instance is being kept across a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();

    }

    /**
     * Binds both services and registers the receivers. Each receiver is created only when null,
     * and onStop sets them back to null, so there is one registration per start.
     */
    @Override
    public void onStart()
    {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if ((!serviceBound) && (!bindPending))
        {
            bindPending = true;
            // The player is bound with a START action and player type 0.
            final Intent intent = new Intent("com.brirotec.touba.audio.action.START",
                null, this, AudioService.class);
            intent.putExtra("com.brirotec.touba.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound)
        {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null)
        {
            final IntentFilter filter = new IntentFilter(
                "com.brirotec.touba.broadcast.STATE_CHANGED");
            filter.addAction("com.brirotec.touba.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.brirotec.touba.broadcast.POSITION_CHANGED");
            filter.addAction("com.brirotec.touba.broadcast.TRACK_CHANGED");
            filter.addAction("com.brirotec.touba.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null)
        {
            final IntentFilter filter = new IntentFilter(
                    "com.brirotec.touba.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.brirotec.touba.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null)
        {
            final IntentFilter filter = new IntentFilter(
                    "com.brirotec.touba.Audio67604.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.brirotec.touba.Audio67604.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.brirotec.touba.Audio67604.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.brirotec.touba.Audio67604.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.brirotec.touba.Audio67604.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Runs before the service connects, so it shows the state of a service reference kept from
        // an earlier start, or resets the controls when there is none.
        refreshPlayerControls();

    }

    /**
     * Saves the list scroll and current track each time the screen leaves the foreground.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        saveListState();
        retainingInstance = false;
    }

    /**
     * Stores the first fully visible row (0 when none) and, with a playlist, its playback state
     * name and current index in this activity's private preferences; restoreListPosition reads
     * listIndex back.
     */
    private void saveListState()
    {
        if (layoutManager != null)
        {
            int firstPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstPosition == RecyclerView.NO_POSITION)
            {
                firstPosition = 0;
            }

            final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", firstPosition);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }


    /**
     * Saves an expandable playlist unless a save is already running, cancels the cache pass,
     * unbinds both services and unregisters the receivers. The title view and seek bar are dropped
     * so the next start looks them up again and the updater ends at its next tick.
     */
    @Override
    public void onStop()
    {
        super.onStop();
        if (playlistExpandable)
        {
            if (!Audio67604_PlaylistManager.isSaving(this))
            {
                savePlaylist();
            }
        }
        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound)
        {
            unbindService(playerConnection);
            serviceBound = false;
            bindPending = false;
        }
        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    public void onDestroy()
    {
        // A running info fetch is cancelled with interruption before the activity goes away.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Stops the blink and leaves the label visible whatever phase it was in; it needs the label to
     * exist.
     */
    private void stopBlinking()
    {
        if ((blinker != null) && (timeCurrentView != null))
        {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * First step of the sound-setting flow when write-settings is missing: stores the request and,
     * on OK, opens the system write-settings screen for this package with request code 50, which
     * onActivityResult handles. Cancel or dismiss drops the request.
     */
    private void requestWriteSettingsPermission(final int requestCode,
                                                final int contextIndex)
    {
        pendingType = requestCode;
        pendingIndex = contextIndex;

        final String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(final DialogInterface dialogInterface, final int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        final Intent intent = new Intent(Settings
                            .ACTION_MANAGE_WRITE_SETTINGS);
                        final Uri uri = Uri.parse("package:com.brirotec.touba");
                        intent.setData(uri);
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingType = -1;
                        pendingIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialogInterface)
            {
                pendingType = -1;
                pendingIndex = -1;
            }
        });
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Background pass that brings cache entries in line with files on disk and with the player.
     * doInBackground runs off the main thread, reads the activity's fields and returns whether any
     * entry changed; onPostExecute then redraws the list.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio67604 activity;

        @Override
        protected void onCancelled()
        {
        }

        @Override
        protected Object doInBackground(Object[] params)
        {
            boolean found = false;
            // With no playlist or no cache service the pass changes nothing and returns false.
            if ((activity.playlist != null) && (activity.audioCacheService != null))
            {
                // With caching disabled hasFile is false for every entry, so downloaded flags are
                // cleared and DOWNLOADED states reset to NONE.
                final boolean keepCached = CacheSettings.isCacheEnabled();
                final boolean queuing = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null)
                {
                    final Playlist playlist = activity.audioService.getPlaylist();
                    final boolean playlistActive = ((activity.playlist != null) &&
                        activity.playlist.isSamePlaylist(playlist));
                    // When the service plays another playlist, currentItem is AudioItem.empty()
                    // and playlistActive is false, so the playing-item branches below are skipped.
                    final AudioItem currentItem = playlistActive ?
                            activity.audioService.getCurrentItem() :
                            AudioItem.empty();
                    CacheItem cacheItem = null;
                    String uri;
                    boolean currentItemPlaying;
                    // The loop checks isCancelled, so cancelling stops the pass between items.
                    for (int i = 0, count = activity.playlist.size();
                         (!isCancelled() && (i < count)); ++i)
                    {
                        AudioItem listItem = activity.playlist.getItem(i);
                        if (listItem != null)
                        {
                            uri = listItem.uri;
                            currentItemPlaying = listItem.isSameAs(currentItem);

                            if (activity.audioCacheService.hasCacheEntry(uri))
                            {
                                cacheItem = activity.audioCacheService.getItem
                                        (uri);
                                final boolean cacheItemTagFile = cacheItem.downloaded;
                                // A downloaded flag whose file is missing, or whose caching is
                                // off, is cleared.
                                if (cacheItemTagFile)
                                {
                                    final boolean hasFile = ((keepCached) &&
                                            (activity.audioCacheService != null) &&
                                            (cacheItem.fileName != null) &&
                                            (cacheItem.fileName.length() > 0) &&
                                            (new File(activity.audioCacheService
                                                    .getFilePath
                                                            (cacheItem.fileName))
                                                    .exists()));
                                    if (!hasFile)
                                    {
                                        activity.audioCacheService.setDownloaded
                                                (uri, false);
                                        found = true;
                                    }
                                }
                                else if (cacheItem.state ==
                                        CacheState.DOWNLOADED)
                                {
                                    // A DOWNLOADED state without the flag becomes downloaded when
                                    // the file exists and NONE otherwise; either way the list
                                    // needs a redraw.
                                    final boolean hasFile = ((keepCached) &&
                                            (activity.audioCacheService != null) &&
                                            (cacheItem.fileName != null) &&
                                            (cacheItem.fileName.length() > 0) &&
                                            (new File(activity.
                                                audioCacheService
                                                    .getFilePath(cacheItem.fileName))
                                                    .exists()));
                                    if (hasFile)
                                    {
                                        activity.audioCacheService.setDownloaded
                                                (uri, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setStatus
                                                (uri,
                                                CacheState.NONE);
                                    }
                                    found = true;
                                }

                                final CacheState cacheState = cacheItem.state;
                                // With auto-download on, queued items that are downloadable and
                                // not live streams are started.
                                if (queuing && (cacheState == CacheState.QUEUED))
                                {
                                    if ((listItem.isDownloadable()) &&
                                            (!listItem.type.isLiveStream()))
                                    {
                                        activity.audioCacheService
                                                .downloadFile(listItem.uri);
                                    }
                                }
                                else if (((cacheState == CacheState.PLAYING) ||
                                        (cacheState == CacheState
                                                .STREAMING)) &&
                                        ((!playlistActive) ||
                                                (!currentItemPlaying)))
                                {
                                    // A PLAYING or STREAMING mark on a row that is not the item
                                    // being played becomes STOPPED.
                                    activity.audioCacheService.setStatus
                                            (uri,
                                                    CacheState.STOPPED);
                                    found = true;
                                }
                                cacheItem = null;
                            }
                            // The item being played gets STREAMING or PLAYING, or PAUSED, even if
                            // it had no cache entry before.
                            if (playlistActive && currentItemPlaying)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    activity.audioCacheService.setStatus(uri,
                                            (activity.audioService.isStreaming()) ?
                                                    CacheState.STREAMING :
                                                    CacheState.PLAYING);
                                    found = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.audioCacheService.setStatus
                                            (uri,
                                                    CacheState.PAUSED);
                                    found = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a player service only the file checks run.
                    for (int i = 0, count = activity.playlist.size(); (!
                            isCancelled() && (i < count)); ++i)
                    {
                        final AudioItem listItem = activity.playlist.getItem(i);
                        if (listItem != null)
                        {
                            String uri = listItem.uri;
                            if (activity.audioCacheService.hasCacheEntry(uri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem
                                        (uri);
                                if (cacheItem.downloaded)
                                {
                                    boolean hasFile = ((keepCached) &&
                                            (activity.audioCacheService != null) &&
                                            (cacheItem.fileName != null) &&
                                            (cacheItem.fileName.length() > 0) &&
                                            (new File(activity.audioCacheService
                                                    .getFilePath
                                                            (cacheItem.fileName))
                                                    .exists()));
                                    if (!hasFile)
                                    {
                                        activity.audioCacheService.setDownloaded
                                                (uri, false);
                                        found = true;
                                    }
                                }
                                else if (cacheItem.state == CacheState.DOWNLOADED)
                                {
                                    boolean hasFile = ((keepCached) &&
                                            (activity.audioCacheService != null) &&
                                            (cacheItem.fileName != null) &&
                                            (cacheItem.fileName.length() > 0) &&
                                            (new File(activity.audioCacheService
                                                    .getFilePath(cacheItem.fileName))
                                                    .exists()));
                                    if (hasFile)
                                    {
                                        activity.audioCacheService.setDownloaded
                                                (uri, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setStatus
                                                (uri,
                                                        CacheState.NONE);
                                    }
                                    found = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                final AudioCacheService service = activity.audioCacheService;
            }
            return found;
        }

        @Override
        protected void onPostExecute(final Object result)
        {
            // result is the Boolean found; the list is redrawn only when something changed and the
            // pass was not cancelled.
            if ((!isCancelled()) && ((Boolean) result) && (activity.recyclerView != null))
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Asks the manager to build the playlist from the resource arrays and save it under the
     * playlist file name, seeding it through setCurrentPlaylist with the key, id and current
     * modes. The result arrives as PLAYLIST_EXPANDED or ERROR, and the refresh spinner runs until
     * then.
     */
    private void expandPlaylist()
    {
        final Intent expandPlaylistIntent = new Intent
            ("com.brirotec.touba.Audio67604.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Audio67604_PlaylistManager.class);
        final PlaylistExpander expander = new PlaylistExpander(this);
        expander.key = "Audio67604/playlist_29";
        expander.source = PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.playlistId = getClass().getName();

        Audio67604_PlaylistManager.setCurrentPlaylist(expander.build());
        expandPlaylistIntent.putExtra("com.brirotec.touba.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio67604_track_files);
        expandPlaylistIntent.putExtra("com.brirotec.touba.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio67604_track_titles);
        expandPlaylistIntent.putExtra("com.brirotec.touba.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio67604_track_descriptions);
        expandPlaylistIntent.putExtra("com.brirotec.touba.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio67604_track_types);
        expandPlaylistIntent.putExtra("com.brirotec.touba.PlaylistManager.extra.FILENAME",
            "Audio67604_playlist.json");
        expandPlaylistIntent.putExtra("com.brirotec.touba.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
            true);
        startService(expandPlaylistIntent);
        startRefreshAnimation();
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
        }
    }

    /**
     * Receives player broadcasts; everything arriving while the service plays another playlist is
     * ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            final String action = intent.getAction();
            if (!isCurrentPlaylistActive())
            {
                return;
            }
            if ("com.brirotec.touba.broadcast.STATE_CHANGED".equals(action))
            {
                final String stateName = intent.getStringExtra
                    ("com.brirotec.touba.extra.STATE");
                intent.getIntExtra("com.brirotec.touba.extra.PLAYER_TYPE", 0);

                // valueOf throws on a missing or unknown state name, so the service must send a
                // PlaybackState name.
                final PlaybackState state = PlaybackState.valueOf(stateName);
                switch (state)
                {
                    // While preparing, the pause button is shown and the position reset before
                    // playback begins.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setTimeCurrent("0:00");
                        break;

                    case Stopped:
                        // seekBar may still be null here, so it is looked up again before
                        // resetting.
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setTimeCurrent("0:00");

                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // On stop the title is blanked unless it already shows the no-track text.
                        if ((statusText != null) && (!statusText
                            .equals(getString(R.string.no_track))))
                        {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // Playing refreshes the controls, which also restarts the one-second
                        // updater.
                        refreshPlayerControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null)
                        {
                            blinker.start();
                        }
                        break;
                }

                // The list is redrawn after each state change so its rows show the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.brirotec.touba.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // The broadcast position moves the bar and label directly, also while paused.
                    final int seekPosition = intent.getIntExtra
                        ("com.brirotec.touba.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeCurrent(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.brirotec.touba.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra(
                    "com.brirotec.touba.extra.NOW_PLAYING_TEXT");
                // Empty text shows the no-track string; text arriving while the player is stopped
                // blanks the title unless it already shows no-track.
                if ((text == null) || (text.length() == 0))
                {
                    text = getString(R.string.no_track);
                }
                else if ((audioService != null) && (audioService.getState() == PlaybackState
                        .Stopped))
                {
                    if ((statusText != null) && (!statusText.equals(getString(R.string.no_track))))
                    {
                        text = "";
                    }
                }

                setTrackTitle(text);
            }
            else if ("com.brirotec.touba.broadcast.ERROR".equals(action))
            {
                final String errorMessage = intent.getStringExtra(
                    "com.brirotec.touba.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }

        }
    }

    /**
     * statusText is updated even when the view is missing, so saved state and later checks see the
     * latest text.
     */
    private void setTrackTitle(String trackTitle)
    {
        statusText = trackTitle;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * Reports the SetRingtoneService result as a toast. The type extra defaults to 1, which is
     * RingtoneManager.TYPE_RINGTONE, so getSoundTypeName does not throw when the extra is absent.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            final String action = intent.getAction();
            final int type = intent.getIntExtra("com.brirotec.touba.SetRingtoneService.RINGTONE_TYPE", 1);
            if ("com.brirotec.touba.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                showToast(getString(R.string.sound_set, getSoundTypeName(type)));
            }
            else if ("com.brirotec.touba.SetRingtoneService.ERROR".equals(action))
            {
                showToast(getString(R.string.unable_to_set_sound, getSoundTypeName(type)));
            }
        }
    }

    /**
     * Attaches the playlist to the list, creating the adapter once and swapping its playlist
     * later, then restores the scroll, restarts the cache pass and runs pending auto-play.
     */
    private void populateList()
    {
        if (recyclerView == null)
        {
            return;
        }

        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this,
                    this, playlist, R.layout.audio_list_row_audio67604));
        }
        else
        {
            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        syncCache();

        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                final Playlist svcPlaylist = audioService.getPlaylist();
                final boolean currentPlaylist = ((playlist != null) &&
                    (playlist.isSamePlaylist(svcPlaylist)));
                // Auto-play starts only when the service is stopped, or paused on another
                // playlist, so playback in progress is not interrupted; autoPlayTrack is consumed
                // either way. Without a service both flags wait for onServiceConnected.
                if ((audioService.isStopped()) ||
                    ((audioService.isPaused()) && (!currentPlaylist)))
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (autoPlayFirst)
            {
                final Playlist svcPlaylist = audioService.getPlaylist();
                final boolean currentPlaylist = ((playlist != null) &&
                       (playlist.isSamePlaylist(svcPlaylist)));
                if ((audioService.isStopped()) ||
                     ((audioService.isPaused()) && (!currentPlaylist)))
                {
                    playTrack(0);
                }
            }
            autoPlayFirst = false;
        }
    }

    /**
     * Reads PLAYLIST_MODE with SEQUENTIAL as default, so it returns null only when the preferences
     * object is null; an unknown stored name makes valueOf throw.
     */
    private ShuffleMode getSavedShuffleMode()
    {
        ShuffleMode result = null;
        final SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null)
        {
            final String name = prefs.getString("PLAYLIST_MODE",
                    ShuffleMode.SEQUENTIAL.name());
            result = ShuffleMode.valueOf(name);
        }
        return result;
    }

    /**
     * Same as getSavedShuffleMode for REPEAT_MODE, with OFF as default.
     */
    private RepeatMode getSavedRepeatMode()
    {
        RepeatMode result = null;
        final SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null)
        {
            final String name = prefs.getString("REPEAT_MODE",
                    RepeatMode.OFF.name());
            result = RepeatMode.valueOf(name);
        }
        return result;
    }

    /**
     * Scrolls to the saved listIndex, or to 0 when none was saved.
     */
    private void restoreListPosition()
    {
        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            final int firstPosition = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(firstPosition);
            }
        }
    }
    /**
     * Player modes live in a named preferences file, separate from the activity-private file that
     * holds the list position.
     */
    private SharedPreferences getPlayerPreferences()
    {
        return getSharedPreferences("com.brirotec.touba.AudioActivity",
                Context.MODE_PRIVATE);
    }

    // Hands a newly loaded playlist to the service, keeping the service's current track selected.
    private void syncServicePlaylist(final Playlist newPlaylist)
    {
        // Nothing happens without a service or a new playlist.
        if ((audioService != null) && (newPlaylist != null))
        {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.sync();
                // When the service's playlist differs from the screen's current one and is not the
                // same playlist as the new one either, the service keeps its own and nothing is
                // handed over.
                if (!servicePlaylist.matches(playlist))
                {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }
                    // The index comes from the service's playlist while it still points at the
                    // service's current item; otherwise that item is searched in the new playlist,
                    // first as an item and then by URI. A track at index 3 in the old order and at
                    // index 5 in the new one gives 5.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if ((trackIndex == -1) ||
                        (!AudioItem.areSame(servicePlaylist.getItem(trackIndex),
                            audioService.getCurrentItem())))
                    {
                        final AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null)
                        {
                            trackIndex = newPlaylist.indexOf(audioItem);
                            if (trackIndex == -1)
                            {
                                trackIndex = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        }
                        else
                        {
                            trackIndex = -1;
                        }
                    }
                    // A -1 or out-of-range index leaves the new playlist's selection as it was.
                    if (newPlaylist.isValidIndex(trackIndex))
                    {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The service's playback state is copied so the list shows it.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Receives playlist manager broadcasts and swaps in the playlist they deliver.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, Intent intent)
        {
            final String action = intent.getAction();
            if ("com.brirotec.touba.Audio67604.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Decided before the field is replaced: the service takes the new playlist when it
                // has none or holds the same playlist as the screen's old one.
                final boolean useServicePlaylist = ((audioService != null) &&
                    ((audioService.getPlaylist() == null) ||
                        audioService.getPlaylist().isSamePlaylist(playlist)));

                // The modes are read before the swap so the new playlist keeps the user's current
                // choice.
                final RepeatMode repeatMode = getRepeatMode();
                final ShuffleMode shuffleMode = getShuffleMode();

                final Playlist svcPlaylist = Audio67604_PlaylistManager.getCurrentPlaylist();
                if (svcPlaylist != null)
                {

                    // The manager's playlist replaces the screen's and receives the modes read
                    // above.
                    playlist = svcPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The service is synced before the list is populated, so the service's current
                    // track is already selected in the new playlist.
                    syncServicePlaylist(playlist);

                    populateList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded playlist is saved back through the manager.
                    savePlaylist();
                    if (useServicePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshPlayerControls();

                    // A paused track from this playlist starts the blink, as on connect.
                    if ((audioService != null) && (isCurrentPlaylistActive()))
                    {
                        if (audioService.getState() == PlaybackState.Paused)
                        {
                            if (blinker != null)
                            {
                                blinker.start();
                            }
                        }
                    }
                }
            }
            else if ("com.brirotec.touba.Audio67604.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // Nothing saved to load, so the playlist is expanded from the resource arrays
                // instead.
                expandPlaylist();
            }
            else if ("com.brirotec.touba.Audio67604.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same handoff as a load, without saving again, since the expand intent already
                // asked for a save, and without refreshing the controls; the spinner stops even
                // when no playlist came back.
                final boolean useServicePlaylist = ((audioService != null) &&
                    ((audioService.getPlaylist() == null) ||
                        audioService.getPlaylist().isSamePlaylist(playlist)));

                final RepeatMode repeatMode = getRepeatMode();
                final ShuffleMode shuffleMode = getShuffleMode();

                final Playlist svcPlaylist = Audio67604_PlaylistManager.getCurrentPlaylist();
                if (svcPlaylist != null)
                {
                    playlist = svcPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    populateList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (useServicePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                stopRefreshAnimation();
            }
            else if ("com.brirotec.touba.Audio67604.PlaylistManager.broadcast.ERROR".equals(action))
            {
                final String resultString = intent.getStringExtra(
                        "com.brirotec.touba.PlaylistManager.extra.STATUS");
                if (resultString != null)
                {
                    // Only ERROR_EXPANDING stops the spinner; other statuses are ignored, and an
                    // unknown status name makes valueOf throw.
                    final PlaylistStatus status = PlaylistStatus.valueOf(resultString);
                    switch (status)
                    {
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
}
