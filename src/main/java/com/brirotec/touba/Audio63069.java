/*
 * Shows an audio playlist in a RecyclerView and drives playback and download caching through two
 * bound services: AudioService plays tracks and AudioCacheService tracks downloaded copies. The
 * playlist is either built at once from resource arrays or loaded and expanded by
 * Audio63069_PlaylistManager. That manager is started with intents, reports back through local
 * broadcasts and hands the playlist over via its static current-playlist slot. onStart binds both
 * services and registers three local receivers, and onStop saves, cancels the cache pass, unbinds
 * and unregisters, so the two must stay paired. Service callbacks and broadcasts keep the seek
 * bar, time labels, play/pause buttons, mode indicators and list rows in step with the player.
 * Per-track context menus add downloading, rewinding, sharing, track info and setting a track as a
 * system sound, going through the storage and write-settings permission flows first.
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
import android.graphics.Color;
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
 * Serves as the click listener for its own transport buttons and as the item-click and
 * context-menu listener of the PlaylistAdapter it creates in refreshPlaylistView. audioService and
 * audioCacheService stay null until their ServiceConnection callbacks run, so most paths check
 * them before use.
 */
public class Audio63069 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{

    /**
     * Runs one background pass that lines each playlist entry's cache record up with the files on
     * disk and with the player's current track. It returns true when it wrote any record, and
     * onPostExecute then redraws the list on the UI thread. Only one pass is kept at a time:
     * syncCache cancels the previous task before it starts a new one.
     */
    final class CacheUpdateTask extends AsyncTask<Void, Void, Boolean>
    {
        /**
         * The activity whose playlist, services and file check the pass uses; it is read from the
         * background thread for the whole pass.
         */
        Audio63069 host;

        CacheUpdateTask(Audio63069 host)
        {
            super();
            this.host = host;
        }

        @Override
        protected Boolean doInBackground(Void... params)
        {
            // Set whenever the pass writes a downloaded flag or a state, and returned as the task
            // result, so the list is redrawn only after a real change.
            boolean updated = false;
            // Before the playlist is loaded or the cache service is bound there is nothing to
            // reconcile, and the pass returns false without touching anything.
            if (host.playlist != null && host.audioCacheService != null)
            {
                // Both settings are read once per pass. With caching off, isDownloaded stays false
                // below, so every entry marked downloaded is demoted; for example, an entry with
                // downloaded true loses the flag even if its file still exists.
                boolean cacheSetting = CacheSettings.isCacheEnabled();
                boolean prefetchSetting = CacheSettings.isAutoDownloadEnabled();
                // With the audio service bound, the pass also writes playing, streaming and paused
                // states; the else branch further down only reconciles the downloaded flags.
                if (host.audioService != null)
                {
                    // True when the service is playing this activity's playlist; only then is the
                    // service's current item taken as this list's current track.
                    boolean playingPlaylist = host.playlist.isSamePlaylist(
                            host.audioService.getPlaylist());
                    AudioItem currentItem = null;
                    if (playingPlaylist)
                    {
                        currentItem = host.audioService.getCurrentItem();
                    }
                    else
                    {
                        // A placeholder lets isSameAs run without a null check; its result only
                        // matters when playingPlaylist is true, because both uses below also test
                        // playingPlaylist.
                        currentItem = AudioItem.empty();
                    }
                    int count = host.playlist.size();
                    // Checking isCancelled on each step lets a cancel from syncCache or onStop
                    // stop the loop between items instead of finishing the whole list.
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = host.playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            // Items without a cache record skip reconciliation, but if such an
                            // item is the current track it still gets a playback state in the
                            // block further down.
                            if (host.audioCacheService.hasCacheEntry(uri))
                            {
                                CacheItem cacheItem = host.audioCacheService
                                        .getItem(uri);
                                // First case: the record says downloaded, but the file is gone or
                                // caching is off, so the flag is cleared; for example, a file
                                // deleted outside the app turns its row back into a not-downloaded
                                // entry.
                                if (cacheItem.downloaded)
                                {
                                    boolean isDownloaded = false;
                                    if (cacheSetting)
                                    {
                                        isDownloaded = host.isCachedFileAvailable(cacheItem.fileName);
                                    }
                                    if (!isDownloaded)
                                    {
                                        host.audioCacheService.setDownloaded(uri,
                                                false);
                                        updated = true;
                                    }
                                }
                                else
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                    {
                                        // Second case: the state says DOWNLOADED but the flag is
                                        // unset. If the file exists, the flag is set; otherwise
                                        // the state falls back to NONE. Either way it counts as an
                                        // update.
                                        boolean isDownloaded = false;
                                        if (cacheSetting)
                                        {
                                            isDownloaded = host
                                                    .isCachedFileAvailable(cacheItem.fileName);
                                        }
                                        if (isDownloaded)
                                        {
                                            host.audioCacheService.setDownloaded(uri,
                                                    true);
                                        }
                                        else
                                        {
                                            host.audioCacheService.setStatus(
                                                    uri,
                                                    CacheItem.CacheState.NONE);
                                        }
                                        updated = true;
                                    }

                                // The second stage acts on the record's state: queued entries may
                                // start downloading, and stale playing markers are cleared.
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto-download on, a QUEUED entry starts downloading here,
                                // but only when the item is downloadable and not a live stream;
                                // otherwise it stays queued.
                                if (prefetchSetting && cacheState == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                    {
                                        host.audioCacheService
                                                .downloadFile(item.uri);
                                    }
                                }
                                else
                                    if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                    {
                                        // A PLAYING or STREAMING record that is not the current
                                        // track of the playlist the service plays is set to
                                        // STOPPED; for example, once the service switches to
                                        // another playlist, every such row here becomes STOPPED.
                                        if (!playingPlaylist
                                                || !isCurrent)
                                        {
                                            host.audioCacheService.setStatus(uri,
                                                    CacheItem.CacheState.STOPPED);
                                            updated = true;
                                        }
                                    }
                            }
                            // The current track takes its state from the service: playing from a
                            // stream gives STREAMING, playing otherwise gives PLAYING, and paused
                            // gives PAUSED. In any other state, such as stopped, its record is
                            // left as it was.
                            if (playingPlaylist && isCurrent)
                            {
                                if (host.audioService.isPlaying())
                                {
                                    if (host.audioService.isStreaming())
                                    {
                                        host.audioCacheService.setStatus(uri,
                                                CacheItem.CacheState.STREAMING);
                                        updated = true;
                                    }
                                    else
                                    {
                                        host.audioCacheService.setStatus(uri,
                                                CacheItem.CacheState.PLAYING);
                                        updated = true;
                                    }
                                }
                                else
                                    if (host.audioService.isPaused())
                                    {
                                        host.audioCacheService.setStatus(uri,
                                                CacheItem.CacheState.PAUSED);
                                        updated = true;
                                    }
                            }
                        }
                    }
                }
                else
                {
                    // With no audio service there is no current track, so only the two
                    // downloaded-flag cases from the branch above are repeated.
                    int count = host.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = host.playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;
                            if (host.audioCacheService.hasCacheEntry(uri))
                            {
                                CacheItem cacheItem = host.audioCacheService
                                        .getItem(uri);
                                if (cacheItem.downloaded)
                                {
                                    boolean isDownloaded = false;
                                    if (cacheSetting)
                                    {
                                        isDownloaded = host.isCachedFileAvailable(cacheItem.fileName);
                                    }
                                    if (!isDownloaded)
                                    {
                                        host.audioCacheService.setDownloaded(uri,
                                                false);
                                        updated = true;
                                    }
                                }
                                else
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                    {
                                        boolean isDownloaded = false;
                                        if (cacheSetting)
                                        {
                                            isDownloaded = host
                                                    .isCachedFileAvailable(cacheItem.fileName);
                                        }
                                        if (isDownloaded)
                                        {
                                            host.audioCacheService.setDownloaded(uri,
                                                    true);
                                        }
                                        else
                                        {
                                            host.audioCacheService.setStatus(
                                                    uri,
                                                    CacheItem.CacheState.NONE);
                                        }
                                        updated = true;
                                    }
                            }
                        }
                    }
                }
            }
            // Still false if the playlist or the cache service was missing, or if no record needed
            // a change.
            return updated;
        }

        /**
         * Runs on the UI thread. It redraws the whole list only for a pass that was not cancelled,
         * changed something, and still has a RecyclerView with an adapter.
         */
        @Override
        protected void onPostExecute(Boolean result)
        {
            if (!isCancelled() && result && host.recyclerView != null)
            {
                RecyclerView.Adapter adapter = host.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled()
        {
        }
    }

    /**
     * Returns false for an unbound cache service or a null or empty name; otherwise it checks that
     * a file exists at the path the cache service builds for that name.
     */
    private boolean isCachedFileAvailable(String fileName)
    {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * The one cache pass kept at a time; syncCache cancels it before replacing it, and onStop
     * cancels and clears it.
     */
    private CacheUpdateTask cacheTask;

    /**
     * Root view of the track-info dialog, inflated in onCreateDialog(2) and filled in by
     * onPrepareDialog each time that dialog is shown.
     */
    private View trackInfoView;
    /**
     * The trackInfo fields hold what dialog 2 displays; onSaveInstanceState saves them and
     * onCreate restores them, so an open dialog shows the same text after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched while progress dialog 3 is up. It is saved as a
     * parcelable, and on restore its presence shortens the playlist load age to 0 in onCreate.
     */
    AudioItem pendingInfoItem;

    /**
     * The running fetch for dialog 3. It is cancelled when that dialog is cancelled or the
     * activity is destroyed, and cleared once a result is shown.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Puts a progress action view on the refresh menu item. If the menu does not exist yet, it
     * only sets startProgressWhenReady, and onCreateOptionsMenu starts the indicator once the item
     * exists.
     */
    private void updateRefreshIndicator()
    {
        boolean deferRefresh = true;
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            deferRefresh = false;
        }
        startProgressWhenReady = deferRefresh;
    }

    /**
     * Removes the progress view and drops any deferred request, so a later menu creation does not
     * restart the spinner.
     */
    private void stopRefreshIndicator()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Passed to StationNames.getName to build the share text when no description is available;
     * this class never assigns it after initialization.
     */
    int trackIndexHint = -1;
    /**
     * pendingRequestCode and pendingItemIndex carry the requested sound type (this class's codes 1
     * ringtone, 2 notification, 3 alarm) and the playlist position through permission dialogs and
     * the settings screen; -1 means no request is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;

    /**
     * Brings the playback controls in line with the service. When the service plays this playlist,
     * the bar is enabled, its max and position come from the service, and a one-second progress
     * loop starts while playing. Otherwise every control is reset to its idle state. A position or
     * duration of -1 is shown as 0:00.
     */
    private void updatePlaybackUi()
    {
        // Looked up again on each call because onStop clears seekBar.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService != null && isPlayingThisPlaylist())
            {
                seekBar.setEnabled(true);
                if (audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());
                    // The title is rewritten only when no title view is cached or it shows the
                    // no-track text. playTrack clears trackTitleView before calling here, so the
                    // title switches to the new track, while other status text set by broadcasts
                    // is kept.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    String time = "";
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        time = TimeFormatter.format(position);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        time = "0:00";
                    }
                    setCurrentTimeText(time);
                    time = "";
                    int duration = audioService.getDuration();
                    if (duration != -1)
                    {
                        time = TimeFormatter.format(duration);
                    }
                    else
                    {
                        time = "0:00";
                    }
                    setTotalTimeText(time);
                    if (audioService.isPlaying())
                    {
                        // Starts progressUpdater, which reposts itself every second until the
                        // service stops playing.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // The listener is replaced on each refresh. Only user drags count: they seek the
                // service when this playlist is the one playing, and the current-time label
                // follows the thumb in any case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser && audioService != null)
                        {
                            if (isPlayingThisPlaylist())
                            {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });
                boolean playing = audioService.isPlaying();
                updatePlayPauseButtons(playing);
            }
            else
            {
                // Idle state: the bar is disabled and zeroed, play is shown, both times read 0:00,
                // the title shows the no-track text, any blinking stops, and the rows are redrawn.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                String timeString = "0:00";
                setCurrentTimeText(timeString);
                timeString = "0:00";
                setTotalTimeText(timeString);
                String noTrack = getString(R.string.no_track);
                setTrackTitle(noTrack);
                showTimeDisplay();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * True while info dialog 2 is meant to be visible; its OK and cancel handlers clear it, and
     * onCreate uses it to pick a load age of 0.
     */
    boolean showingTrackInfo;
    /**
     * Track position from the launching intent's AutoPlayTrack extra, read only on a fresh start.
     * The first of the service connection or refreshPlaylistView that finds both playlist and
     * service consumes it and resets it to -1.
     */
    private int autoPlayTrack = -1;
    private Playlist playlist;

    /**
     * Set when the refresh spinner was requested before the menu item existed; saved across
     * recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * True when the playlist comes through Audio63069_PlaylistManager rather than being built
     * directly; it drives the load and save steps in onCreate, onRestart and onStop.
     */
    private boolean playlistExpandable;
    /**
     * Whether the refresh menu item is kept; onCreateOptionsMenu removes the item when this is
     * false.
     */
    private boolean needRefreshAction;
    /**
     * Asks for track 0 to be played once playlist and service are both ready; onCreate resets it
     * to false.
     */
    private boolean autoPlayPending;

    private MenuItem refreshMenuItem;

    private PlaybackTimer pendingPlaybackTimer;

    /**
     * Hands the current playlist to the manager through its static setCurrentPlaylist slot, not
     * through the intent, and then starts a SAVE request whose extras carry only the file name.
     * The setter must run before startService so the request finds the playlist.
     */
    private void savePlaylist()
    {
        Intent managerIntent = new Intent("com.brirotec.touba.Audio63069.PlaylistManager.action.SAVE", null, this,
                Audio63069_PlaylistManager.class);
        managerIntent.putExtra("com.brirotec.touba.PlaylistManager.extra.FILENAME", "Audio63069_playlist.json");
        Audio63069_PlaylistManager.setCurrentPlaylist(playlist);
        startService(managerIntent);
    }

    private static boolean sFirstLaunch = true;

    /**
     * Both are created in onCreate; several methods use recyclerView without a null check, so they
     * must only run after onCreate.
     */
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;

    /**
     * Static, so every instance shares one gate that shouldShowAds consults.
     */
    private static AndromoActivity.AdGate adHelper = new AndromoActivity.AdGate();

    private SeekBar seekBar;

    private ImageButton playButton;
    private ImageButton pauseButton;

    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;

    /**
     * The last live-stream URL whose metadata fetch failed with code -3 or -1. isNewFailedUrl
     * compares against it so the same URL is not fetched again, and it is saved across recreation.
     */
    volatile String lastFailedUrl;

    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One toast is reused so a new message replaces the text of the one on screen instead of
     * queueing behind it.
     */
    private Toast toast = null;

    /**
     * Fallback tints used until applyThemeColors runs at the end of onCreate; secondaryColor is
     * the dimmer tint for inactive mode indicators.
     */
    private int accentColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;

    /**
     * Background of the music-controls bar, set only when applyColors receives a non-white
     * controls color.
     */
    private int controlsBackgroundColor;

    /**
     * serviceBinding is set before bindService so a second onStart does not bind again while the
     * connection is pending; serviceBound is set when the connection arrives; onStop clears both
     * after unbinding.
     */
    private boolean serviceBinding = false;
    private boolean serviceBound = false;
    /**
     * Set by the cache connection callback and cleared in onStop and on disconnect; onStart binds
     * the cache service whenever it is false.
     */
    private boolean cacheServiceBound;

    /**
     * These switches decide which context-menu and action-bar entries exist and whether the
     * matching handlers act; they are all true here.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareInContextMenu = true;
    private boolean shareInActionBar = true;

    /**
     * The last text given to setTrackTitle, kept even when the view is missing. It is saved across
     * recreation and compared against the no-track string to decide when a title may be
     * overwritten or blanked.
     */
    private String statusText;

    /**
     * Set when a configuration-change instance is retained and cleared again in onPause.
     */
    private boolean retainingInstance;

    /**
     * The local broadcast receivers below are created and registered in onStart and unregistered
     * and nulled in onStop; a non-null field means the receiver is currently registered.
     */
    private LocalBroadcastManager localBroadcastManager;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * Applies a shuffle mode to both the local playlist and the service's copy, updates the
     * indicator, stores the mode under PLAYLIST_MODE and shows the optional message. The stored
     * preference is what getShuffleMode reads first, so it outlasts both playlists.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }
        Playlist audioServicePlaylist = null;
        if (audioService != null)
        {
            audioServicePlaylist = audioService.getPlaylist();
        }
        if (audioServicePlaylist != null)
        {
            audioServicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                // A second shuffle is skipped when hasSameOrder reports that the service's list
                // already has the same order as the just-shuffled local one; otherwise the
                // service's copy is shuffled on its own.
                boolean shuffled = false;
                if (playlist != null)
                {
                    shuffled = audioServicePlaylist.hasSameOrder(playlist);
                }
                if (!shuffled)
                {
                    audioServicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so a getShuffleMode call right after this already
                // sees the new value.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * SEQUENTIAL shows the shuffle icon in the dimmer secondary color, and SHUFFLE keeps the
     * current drawable but tints it with the accent color. Any other mode falls back to the plain
     * icon in the secondary color.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode)
    {
        ImageButton shuffleIndicatorButton =
                (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicatorButton != null)
        {
            int colorFilterColor = secondaryColor;
            switch (mode)
            {
                case SEQUENTIAL:
                    shuffleIndicatorButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    colorFilterColor = secondaryColor;
                    break;

                case SHUFFLE:
                    colorFilterColor = accentColor;
                    break;

                default:
                    shuffleIndicatorButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicatorButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleIndicatorButton.setColorFilter(colorFilterColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the repeat mode on the service first and then on the local playlist, refreshes the
     * indicator, stores the mode under REPEAT_MODE and shows the optional message; the stored
     * preference takes precedence in getRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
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
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * OFF shows the repeat icon in the secondary color, ALL_TRACKS the same icon in the accent
     * color, and ONE_TRACK the repeat-one icon in the accent color.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode)
    {
        ImageView repeatIndicatorButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicatorButton != null)
        {
            int colorFilterColor = secondaryColor;
            switch (mode)
            {
                case OFF:
                    repeatIndicatorButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    colorFilterColor = secondaryColor;
                    break;

                case ALL_TRACKS:
                    repeatIndicatorButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicatorButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    colorFilterColor = accentColor;
                    break;

                case ONE_TRACK:
                    repeatIndicatorButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    colorFilterColor = accentColor;
                    break;

                default:
                    repeatIndicatorButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicatorButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIndicatorButton.setColorFilter(colorFilterColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Pause is visible only when playing is true and the service is playing this playlist; in
     * every other case play is visible. For example, while another screen's playlist plays, this
     * screen still offers play.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean buttonsVisible = (!playing || !isPlayingThisPlaylist()) ? false : true;
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (buttonsVisible)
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
            if (buttonsVisible)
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
     * The same listener receives both OK and Cancel, so it must switch on the button value; back
     * or a touch outside goes to cancelListener instead.
     */
    private void showConfirmDialog(String prompt, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(prompt)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Null or empty messages are ignored; the toast is made lazily on first use and then reused.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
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
     * statusText is updated even when no view is found, so the text survives until the layout
     * exists or the activity is recreated.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTimeText(String time)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTimeText(String time)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(time);
        }
    }

    /**
     * Zeroes only the bar and the current-time label; the total time is left as it was.
     */
    private void resetProgress()
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Starts the blinking of the current-time label used while playback is paused; showTimeDisplay
     * stops it.
     */
    private void startTimeBlink()
    {
        if (timeBlinker != null)
        {
            timeBlinker.start();
        }
    }

    /**
     * Redraws both indicators from getShuffleMode and getRepeatMode, so they follow the stored
     * preferences.
     */
    private void updateModeIcons()
    {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Makes index the local current track and, if the adapter yields an item and the service is
     * bound, gives the service this playlist and sends a play intent with TRACK_INDEX. If the
     * service is not bound yet, it binds with that intent and the connection callback refreshes
     * the UI. A null item leaves the new current index set but sends nothing.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }
        AudioItem item = null;
        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null)
        {
            item = adapter.getItem(index);
        }
        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            // Each explicit play request starts from position 0 with auto-play off, as the
            // context-menu pause and stop paths also do.
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.brirotec.touba.extra.TRACK_INDEX", index);

            startService(playIntent);

            // Clearing the cached view makes updatePlaybackUi rewrite the title for the new track.
            trackTitleView = null;
            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Only MEDIA_MOUNTED counts; a read-only or absent volume returns false.
     */
    private static boolean isExternalStorageMounted()
    {
        final String state = Environment.getExternalStorageState();
        return (Environment.MEDIA_MOUNTED.equals(state));
    }

    /**
     * Named preferences holding the shuffle and repeat modes; list position and player state go to
     * getPreferences instead, which is a separate per-activity file.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.brirotec.touba.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Returns OFF when nothing is stored; it is null only if prefs is null. valueOf throws
     * IllegalArgumentException when the stored text is not a RepeatMode name.
     */
    private Playlist.RepeatMode loadRepeatModePref()
    {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            String name = prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(name);
        }
        return mode;
    }

    /**
     * Same rules as loadRepeatModePref, with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode loadShuffleModePref()
    {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            String name = prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(name);
        }
        return mode;
    }

    /**
     * Precedence: stored preference, then the local playlist, then the service, then OFF. The
     * later sources are used only when loadRepeatModePref returns null.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = loadRepeatModePref();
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
     * Same precedence as getRepeatMode, ending with SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = loadShuffleModePref();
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
     * Scrolls to the stored first-visible row, or to the top when none is stored.
     */
    private void restoreListScroll()
    {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when LinearLayoutManager reports -1 because no row
     * is fully visible. It also stores the playlist's playback state and current index.
     */
    private void saveListState()
    {
        if (layoutManager != null)
        {
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == -1)
            {
                firstVisiblePosition = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", firstVisiblePosition);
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
     * True only when service and playlist both exist and the service holds this same playlist;
     * most controls use this to choose between steering the service and moving the local
     * selection.
     */
    private boolean isPlayingThisPlaylist()
    {
        return (audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Below Android M the permission is granted at install, so this returns true; from M on the
     * user must grant it in settings, which Settings.System.canWrite reports.
     */
    private boolean canWriteSettings()
    {
        boolean writeSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            writeSettings = Settings.System.canWrite(this);
        }
        return writeSettings;
    }

    /**
     * A device that reports PHONE_TYPE_NONE, such as one without telephony, is not a phone; if no
     * TelephonyManager is returned, it is treated as a phone.
     */
    private boolean isPhone()
    {
        boolean isPhone = true;

        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(
                Context.TELEPHONY_SERVICE);
        if (telephonyManager != null)
        {
            isPhone = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return isPhone;
    }

    /**
     * Picks the accent tint and the dimmer secondary tint and applies them to the transport
     * controls, labels and mode indicators. White acts as a marker meaning use the toolbar theme's
     * text color; onCreate passes it. For example, with white and no toolbar_theme attribute,
     * accentColor keeps its previous value.
     */
    private void applyThemeColors(int controlsColor)
    {
        if (controlsColor == Color.WHITE)
        {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this,
                    R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                controlsColor = ThemeUtils
                        .getTextColor(ThemeUtils.getThemedContext(
                                this, toolbarTheme));
                accentColor = controlsColor;
            }
        }
        else
        {
            accentColor = controlsColor;
        }
        // The secondary tint defaults to the accent and is replaced by the theme's secondary text
        // color when a toolbar theme exists.
        secondaryColor = accentColor;

        int toolbarTheme = ThemeUtils.getAttrResourceId(this,
                R.attr.toolbar_theme);
        if (toolbarTheme != 0)
        {
            secondaryColor = ThemeUtils.getSecondaryTextColor(
                    ThemeUtils.getThemedContext(this, toolbarTheme),
                    accentColor);
        }

        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null)
        {
            playView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null)
        {
            pauseView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
        {
            trackTitleView.setTextColor(accentColor);
        }

        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
        {
            currentTimeView.setTextColor(accentColor);
        }

        // set color on control buttons

        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null)
        {
            prevView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null)
        {
            nextView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIndicatorView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicatorView != null)
        {
            shuffleIndicatorView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIndicatorView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicatorView != null)
        {
            repeatIndicatorView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        // set color on total time

        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
        {
            totalTimeView.setTextColor(accentColor);
        }
    }

    /**
     * Records the pending request, then either asks for the storage permission (after a rationale
     * dialog when Android suggests one) or, when it is already granted, sets the sound at once. A
     * permission answer arrives in onRequestPermissionsResult under the same request code 1, 2 or
     * 3.
     */
    private void setSoundWithStoragePermission(int requestCode, int itemIndex)
    {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Show an explanation to the user before requesting the permission again.

                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the field rather than the parameter because this
                                        // listener runs later; the code must match what
                                        // onRequestPermissionsResult switches on.
                                        ActivityCompat.requestPermissions(Audio63069.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Declining clears the pending request so a later settings
                                        // result cannot act on it.
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        });
            }
            else
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else
        {
            // Maps this class's codes to RingtoneManager types: 1 ringtone, 2 notification, 3
            // alarm. Code 3 maps to the alarm constant, not to the number 3, and other codes do
            // nothing.
            int soundType = 0;
            switch (requestCode)
            {
                case 1:
                    soundType = RingtoneManager.TYPE_RINGTONE;
                    setAsSystemSound(itemIndex, soundType);
                    break;
                case 2:
                    soundType = RingtoneManager.TYPE_NOTIFICATION;
                    setAsSystemSound(itemIndex, soundType);
                    break;
                case 3:
                    soundType = RingtoneManager.TYPE_ALARM;
                    setAsSystemSound(itemIndex, soundType);
                    break;
            }
            // Permission has already been granted
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }

    }

    /**
     * Stores the pending request and explains why the write-settings permission is needed. OK
     * opens the system screen for this app with request code 50, and onActivityResult resumes the
     * request from the stored fields.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemIndex)
    {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Request the write settings permission from the user
                                Intent intent = new Intent(
                                        android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI opens the settings page for this app rather than
                                // the full list.
                                intent.setData(Uri.parse("package:com.brirotec.touba"));
                                startActivityForResult(intent, 50);
                                break;
                            default:
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });

    }


    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid and
     * the item is not a live stream, and that a ringtone is only set on a phone. It then hands the
     * item, the playlist folder and the type to SetRingtoneService. Each failed check ends with
     * its own long toast, and the service's outcome comes back to SetRingtoneReceiver.
     */
    private void setAsSystemSound(int itemIndex, int soundType)
    {
        if (isExternalStorageMounted())
        {
            if (playlist != null)
            {
                AudioItem item = null;
                if (playlist.isValidIndex(itemIndex))
                {
                    item = playlist.getItem(itemIndex);
                }
                if (item != null)
                {
                    // can't use a live stream
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // Notification and alarm sounds are allowed on any device; only the
                        // ringtone needs telephony.
                        if (isPhone() || soundType != RingtoneManager.TYPE_RINGTONE)
                        {
                            // create service and forward to it the AudioItem requested
                            Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                            setRingtoneIntent.putExtra("com.brirotec.touba.SetRingtoneService.AUDIO_ITEM", item);
                            setRingtoneIntent
                                    .putExtra("com.brirotec.touba.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            setRingtoneIntent.putExtra("com.brirotec.touba.SetRingtoneService.RINGTONE_TYPE",
                                    soundType);
                            startService(setRingtoneIntent);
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
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Throws IllegalArgumentException for any type except the three RingtoneManager constants.
     * SetRingtoneReceiver defaults a missing type to 1, which is the ringtone constant.
     */
    private String getSoundTypeName(int soundType)
    {
        int titleId = 0;
        switch (soundType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                titleId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                titleId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                titleId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(titleId);
    }

    @Override
    protected final boolean shouldShowAds()
    {
        // The decision is left to the shared static AdGate.
        return adHelper.isAllowed(this, "none");
    }

    @Override
    protected final void setContentLayout()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected final String getActivityType()
    {
        return "Audio";
    }

    @Override
    protected final String getActivityTitle()
    {
        return getString(R.string.Audio63069_activity_title);
    }

    /**
     * A white controls color leaves the bar background untouched; the app-bar color sets the
     * control tints through applyThemeColors.
     */
    @Override
    protected final void applyColors(int controlsColor, int appBarColor)
    {
        if (controlsColor != Color.WHITE)
        {
            controlBackgroundColorSet(controlsColor);
        }
        applyThemeColors(appBarColor);

    }

    /**
     * Keeps the color and paints the music-controls bar if it was inflated.
     */
    private void controlBackgroundColorSet(int controlsColor)
    {
        controlsBackgroundColor = controlsColor;
        LinearLayout musicControlsLayout = (LinearLayout)
                findViewById(R.id.music_controls);
        if (musicControlsLayout != null)
        {
            musicControlsLayout.setBackgroundColor(controlsBackgroundColor);
        }
    }

    @Override
    public final void reloadAds()
    {
        // After the base reload, the content ad inside this layout is loaded again.
        super.reloadAds();
        AdManager.loadContentAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

    }

    private static String buildEventName()
    {
        // Evaluates to "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Request code 50 comes from the write-settings screen. Grant is judged by re-checking
     * canWriteSettings rather than by resultCode; on success the stored request continues to the
     * storage-permission step, otherwise it is dropped. Other codes go only to the base class.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if (pendingRequestCode != -1 && pendingItemIndex != -1)
                {
                    setSoundWithStoragePermission(pendingRequestCode, pendingItemIndex);
                }
            }
            else
            {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Play gives the service this playlist and asks for its current index, or 0 without a
     * playlist. Pause and stop are forwarded as service actions. Prev and next move the service
     * when it plays this playlist; otherwise they only move the local selection and redraw, so the
     * next play starts there. Shuffle toggles and repeat cycles.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            switch (view.getId())
            {
                case R.id.play:
                    if (audioService != null)
                    {
                        audioService.setPlaylist(playlist);

                        audioService.startPosition = 0;

                        Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        int trackIndex = 0;
                        if (playlist != null)
                        {
                            trackIndex = playlist.getCurrentIndex();
                        }
                        playIntent.putExtra("com.brirotec.touba.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.brirotec.touba.extra.PLAYER_TYPE", 0);

                        startService(playIntent);

                        buildEventName();
                        getString(R.string.Audio63069_activity_title);
                    }
                    break;

                case R.id.pause:
                    if (audioService != null)
                    {
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;

                case R.id.stop:
                    if (audioService != null)
                    {
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;

                case R.id.prev:
                    // When the service plays another playlist, prev works on the local list only;
                    // the service and its audio are left alone.
                    if (isPlayingThisPlaylist())
                    {
                        Intent prevIntent = new Intent(audioService.getPrevAction(), null, this,
                                audioService.getClass());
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
                    break;

                case R.id.next:
                    if (isPlayingThisPlaylist())
                    {
                        Intent nextIntent = new Intent(audioService.getNextAction(), null, this,
                                audioService.getClass());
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
                    break;

                case R.id.indicator_shuffle:
                    // Any mode other than SEQUENTIAL, including an unexpected one, switches back
                    // to SEQUENTIAL.
                    Playlist.ShuffleMode shuffleMode = getShuffleMode();
                    switch (shuffleMode)
                    {
                        case SEQUENTIAL:
                            shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                            setShuffleMode(shuffleMode,
                                    getString(R.string.audio_shuffle_is_on));
                            break;

                        default:
                        case SHUFFLE:
                            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                            setShuffleMode(shuffleMode,
                                    getString(R.string.audio_shuffle_is_off));
                            break;
                    }
                    break;

                case R.id.indicator_repeat:
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast
                    // for each step.
                    switch (repeatMode)
                    {
                        case OFF:
                            repeatMode = Playlist.RepeatMode.ONE_TRACK;
                            setRepeatMode(repeatMode,
                                    getString(R.string.repeating_current_song));
                            break;

                        case ONE_TRACK:
                            repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                            setRepeatMode(repeatMode,
                                    getString(R.string.repeating_all_songs));
                            break;

                        case ALL_TRACKS:
                            repeatMode = Playlist.RepeatMode.OFF;
                            setRepeatMode(repeatMode,
                                    getString(R.string.repeat_is_off));
                            break;

                        default:
                            break;
                    }
                    break;
            }
        }
    }

    @Override
    public final String[] getActivityClasses()
    {
        return getResources()
                .getStringArray(R.array.activity_000_classes);
    }

    @Override
    public final void onItemClick(int itemPosition)
    {
        // Negative positions, such as the -1 RecyclerView uses for no position, are ignored.
        if (itemPosition < 0)
        {
            return;
        }
        playTrack(itemPosition);

        buildEventName();
        getString(R.string.Audio63069_activity_title);
    }

    /**
     * The group id picks the action and the item id carries the playlist position, as set in
     * onCreateItemContextMenu: 1-3 sounds, 4 share, 6 info, 11 download and play, 12 download, 13
     * cancel, 14 and 15 play, 16 pause, 17 stop, 18 rewind, 19 delete. Known groups return true
     * even when a guard skips the work.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int position = item.getItemId();
        if (position == -1)
        {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId())
        {
            case 1: // Ringtone
                if (ringtoneEnabled)
                {
                    // With write-settings access the request goes straight to the storage step;
                    // otherwise it detours through the settings screen, which resumes through
                    // onActivityResult.
                    if (canWriteSettings())
                    {
                        setSoundWithStoragePermission(1, position);
                    }
                    else
                    {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;

            case 2: // Notification
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                    {
                        setSoundWithStoragePermission(2, position);
                    }
                    else
                    {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;

            case 3: // Alarm
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                    {
                        setSoundWithStoragePermission(3, position);
                    }
                    else
                    {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;

            case 4:
                if (shareInContextMenu)
                {
                    // Share
                    Intent intent = null;
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null)
                        {
                            // The share text comes from describeItem; only an empty result falls
                            // back to the station name built from trackIndexHint.
                            String desc = describeItem(audioItem);
                            if (desc.length() == 0)
                            {
                                desc = StationNames.getName(this, trackIndexHint);
                                desc = getString(R.string.listening_to, desc);
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, desc);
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
                    if (intent != null)
                    {
                        startActivity(intent);
                    }
                }
                break;

            case 6:
                // Track Info
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null)
                    {
                        // Only records the item and shows progress dialog 3; onPrepareDialog
                        // starts the matching fetch task.
                        pendingInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                break;

            case 11:
                // Download With Autoplay
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null)
                    {
                        // Builds a play intent for the service carrying the position, player type,
                        // playlist id, manager prefix, optional title and a PendingIntent that
                        // reloads the saved playlist file. The cache service fires it once the
                        // download completes. If the cache service is unbound, the same request
                        // goes out as a DOWNLOAD intent.
                        if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                        {
                            // Each PendingIntent gets its own IdGenerator request code, so it is
                            // not matched to an earlier one that has the same code and an equal
                            // intent.
                            int intentRequestId = IdGenerator.next();
                            Playlist downloadPlaylist = playlist;
                            String title = audioItem.title;
                            Intent playIntent = new Intent("com.brirotec.touba.audio.action.PLAY", null, this,
                                    AudioService.class);
                            playIntent.putExtra("com.brirotec.touba.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.brirotec.touba.extra.PLAYER_TYPE", 0);
                            if (downloadPlaylist != null)
                            {
                                playIntent.putExtra("com.brirotec.touba.extra.PLAYLIST_ID",
                                        downloadPlaylist.id);
                            }
                            playIntent.putExtra("com.brirotec.touba.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio63069_PlaylistManager.getPrefix());
                            if (title != null && !title.isEmpty())
                            {
                                playIntent.putExtra("com.brirotec.touba.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio63069_PlaylistManager.createLoadIntent(this,
                                    "Audio63069_playlist.json");
                            playIntent.putExtra("com.brirotec.touba.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                            PendingIntent autoPlayIntent = PendingIntent.getService(this,
                                    intentRequestId, playIntent, 0);
                            if (autoPlayIntent != null)
                            {
                                if (audioCacheService != null)
                                {
                                    audioCacheService.download(audioItem.uri, false, true,
                                            autoPlayIntent);
                                }
                                else
                                {
                                    // Cache service not bound; send the request as an intent
                                    Intent intent = new Intent("com.brirotec.touba.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.brirotec.touba.extra.FROM_URI",
                                            audioItem.uri);
                                    intent.putExtra("com.brirotec.touba.extra.AUTOPLAY", true);
                                    intent.putExtra("com.brirotec.touba.extra.AUTOPLAY_INTENT",
                                            autoPlayIntent);
                                    startService(intent);
                                }

                                buildEventName();
                                getString(R.string.Audio63069_activity_title);
                            }
                            else
                            {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;

            case 12:
                // Download
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null)
                    {
                        if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                        {
                            Intent intent = null;
                            // With no bound cache service the download is requested by intent with
                            // auto-play off; otherwise the bound service starts it directly.
                            if (audioCacheService == null)
                            {
                                // Cache service not bound; send the request as an intent
                                intent = new Intent("com.brirotec.touba.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.brirotec.touba.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.brirotec.touba.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                            else
                            {
                                audioCacheService.downloadFile(audioItem.uri);
                            }
                        }
                    }
                }
                break;

            case 13:
                if (playlist != null)
                {
                    // Cancelling needs a bound cache service; without one, this choice does
                    // nothing.
                    if (audioCacheService != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null)
                        {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                }
                break;

            case 14:
            case 15:
                // Play
                playTrack(position);
                buildEventName();
                getString(R.string.Audio63069_activity_title);
                break;

            case 16:
                // Pause
                if (audioService != null && playlist != null)
                {
                    boolean playingThePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (playingThePlaylist && playlist.isCurrentIndex(position))
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;

            case 17:
                // Stop
                if (audioService != null && playlist != null)
                {
                    boolean playingThePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (playingThePlaylist && playlist.isCurrentIndex(position))
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;

            case 18:
                if (audioService != null && playlist != null)
                {
                    // Rewind: for the current track of the playing list the service seeks to 0 and
                    // the stored progress is reset; for any other row only the stored progress is
                    // reset, which needs a bound cache service. The list is redrawn only after a
                    // change.
                    boolean changed = false;
                    boolean playingThePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (playingThePlaylist && playlist.isCurrentIndex(position))
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                        {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                        }
                        changed = true;
                    }
                    else
                        if (audioCacheService != null)
                        {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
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

            case 19:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null)
                    {
                        // Deleting uses the bound cache service when available, otherwise a DELETE
                        // intent to AudioCacheService.
                        if (audioCacheService == null)
                        {
                            // Cache service not bound; send the request as an intent
                            Intent intent = new Intent("com.brirotec.touba.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.brirotec.touba.extra.FROM_URI", audioItem.uri);
                            startService(intent);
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
     * Builds the share text: the title followed by the non-empty artist, album and year in
     * brackets, then the URI for remote items, all wrapped in the listening_to string. For
     * example, title T with only album B and year Y gives "T (B, Y)". An untitled item uses its
     * URI alone.
     */
    private String describeItem(AudioItem audioItem)
    {
        String desc = "";
        if (audioItem != null)
        {
            String title = audioItem.title;
            if (title != null && title.length() > 0)
            {
                desc = title;
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean artistOk = (artist != null && artist.length() > 0);
                boolean albumOk = (album != null && album.length() > 0);
                boolean yearOk = (year != null && year.length() > 0);
                if (artistOk || albumOk || yearOk)
                {
                    desc += " (";
                    if (artistOk)
                    {
                        desc += artist;
                        if (albumOk)
                        {
                            desc += ", " + album;
                        }
                        if (yearOk)
                        {
                            desc += ", " + year;
                        }
                    }
                    else
                    {
                        if (albumOk)
                        {
                            desc += album;
                            if (yearOk)
                            {
                                desc += ", " + year;
                            }
                        }
                        else
                            if (yearOk)
                            {
                                desc += year;
                            }
                    }
                    desc += ")";
                }
                // The URI is appended only in the titled branch; the untitled branch already
                // consists of the URI.
                if (audioItem.isRemote())
                {
                    if (desc.length() > 0)
                    {
                        desc += " ";
                    }
                    desc += audioItem.uri;
                }
            }
            else
            {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0)
                {
                    desc = audioItem.uri;
                }
            }
        }
        desc = getString(R.string.listening_to, desc);
        return desc;
    }

    /**
     * Adds entries only for a valid position, with the group as action and the position as item
     * id. Track info comes first. The cache entries follow only for a downloadable, non-live item
     * with the cache service bound, together with pause when playing, stop for the service's
     * current row and rewind. The sound and share entries are added even when the item is null.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position))
        {
            final AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null)
            {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                // Cache entries follow the item's copy: play or delete it, cancel it while it
                // downloads, otherwise stream or download it.
                if (audioCacheService != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                {
                    CacheItem cacheItem = audioCacheService.getItem(audioItem.uri);
                    if (cacheItem.downloaded)
                    {
                        menu.add(14, position, 0, R.string.audio_context_menu_play);
                        menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
                    }
                    else if (cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING)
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
                    // Stop appears for the current track of the playlist the service holds; pause
                    // is added only while it is actually playing.
                    if (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                    {
                        if (audioService.isPlaying())
                        {
                            menu.add(16, position, 0, R.string.audio_context_menu_pause);
                        }
                        menu.add(17, position, 0, R.string.audio_context_menu_stop);
                    }
                    menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                }
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled)
            {
                if (isPhone())
                {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
            }

            if (notificationEnabled)
            {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled)
            {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareInContextMenu)
            {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Wires the controls and the list, restores the saved dialog and menu state, reads
     * AutoPlayTrack only on a fresh start, then obtains the playlist. If the manager is idle, an
     * expandable playlist is loaded from its file and a plain one is built from resource arrays at
     * once. If the manager is busy, only the flags are recomputed and the spinner is shown while
     * it expands.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio63069_activity_title);

        final ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null)
        {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout;
            // controlBackgroundColorSet later looks up R.id.music_controls as a LinearLayout.
            musicControlsStub.setInflatedId(View.NO_ID);
            View musicControls = musicControlsStub.inflate();
            if (musicControls == null)
            {
                musicControlsStub.setVisibility(View.GONE);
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

        ImageButton shuffleButton =
                (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton =
                (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The list's size does not depend on adapter contents, so RecyclerView can skip relayout
        // on item changes.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean gettingTrackInfo = false;
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            pendingInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            gettingTrackInfo = pendingInfoItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The restored text is shown right away so the title does not flash the layout default
            // before the service connects.
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // Reading the extra only when nothing was saved stops a recreated activity from
        // auto-playing again.
        if (intent != null && savedInstanceState == null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        Playlist newPlaylist;

        autoPlayPending = false;
        if (!Audio63069_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(
                    this, R.array.Audio63069_track_types, R.array.Audio63069_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // 86400000 is 24 × 60 × 60 × 1000, one day in milliseconds, the usual load age; a
                // track-info dialog being restored passes 0 instead.
                long maxAgeMillis = (!showingTrackInfo && !gettingTrackInfo) ?
                        86400000L : 0L;
                loadPlaylist(maxAgeMillis);
            }
            else
            {
                // Without expansion the playlist is built synchronously from the four resource
                // arrays, with the stored modes and the class name as id, and shown at once.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.key = "Audio63069/playlist_6";
                Playlist.PlaylistExpander resourceExpander = playlistExpander.fromResources(this,
                        R.array.Audio63069_track_files,
                        R.array.Audio63069_track_titles,
                        R.array.Audio63069_track_descriptions,
                        R.array.Audio63069_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.playlistId = getClass().getName();
                newPlaylist = resourceExpander.build();
                playlist = newPlaylist;
                refreshPlaylistView();
            }
        }
        else
        {
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(
                        this, R.array.Audio63069_track_types, R.array.Audio63069_track_files);
                // On a fresh start while the manager is still loading, only the flags are
                // recomputed; the manager's broadcast delivers the playlist.
                needRefreshAction = playlistExpandable;
            }
            if (Audio63069_PlaylistManager.isExpanding(this))
            {
                updateRefreshIndicator();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            // The rotation at creation is kept in displayRotation.
            displayRotation = display.getRotation();
        }

        // Derive the control colors from the toolbar theme
        applyThemeColors(Color.WHITE);

    }

    /**
     * Dialog 2 inflates the track-info layout, whose OK and cancel both clear showingTrackInfo.
     * Dialog 3 is an indeterminate progress dialog that the fetch results replace. Other ids go to
     * the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        switch (id)
        {
            case 2: // Info
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(
                        R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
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
                        })
                        .create();
                break;

            case 3: // GettingInfo
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                // Cancelling stops the fetch and removes the dialog so the next
                                // showDialog(3) builds a fresh one; this happens only while a task
                                // is set.
                                if (trackInfoTask != null)
                                {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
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

    /**
     * The share item is promoted to the action bar or removed. The refresh item is kept only when
     * needRefreshAction is set, and a spinner deferred by updateRefreshIndicator starts here once
     * the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareInActionBar)
        {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null)
            {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null)
                {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
            {
                updateRefreshIndicator();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public void onDestroy()
    {
        // The fetch task is cancelled so its callbacks do not reach this destroyed activity.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handled items set closeMenu; everything else, and the shuffle items, also go to the base
     * class. Repeat changes need a playlist. Share prefers the service's now-playing text plus a
     * remote URI, then the local current item, then the station name. Refresh saves the list
     * position and starts a new expansion.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean closeMenu = false;
        String message;

        switch (item.getItemId())
        {
            case R.id.goto_current_track:
                // This entry only shows the no-current-track toast.
                message = getString(R.string.no_current_track);
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                closeMenu = true;
                break;

            case R.id.shuffle_mode_on:
            case R.id.shuffle_mode_off:
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                if (item.getItemId() == R.id.shuffle_mode_on)
                {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                }
                setShuffleMode(shuffleMode, null);
                break;

            case R.id.repeat_mode_off:
            case R.id.repeat_mode_single:
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    if (item.getItemId() == R.id.repeat_mode_single)
                    {
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    }
                    else
                        if (item.getItemId() == R.id.repeat_mode_all)
                        {
                            repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        }
                    setRepeatMode(repeatMode, null);
                    closeMenu = true;
                }
                break;

            case R.id.share:
                String desc = "";
                if (audioService != null && audioService.hasTrack())
                {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track)))
                    {
                        desc = getString(R.string.listening_to, title);
                    }
                    AudioItem serviceItem = audioService.getCurrentItem();
                    // For remote items the stream URI follows the title, separated by a space.
                    if (serviceItem != null && serviceItem.isRemote())
                    {
                        if (desc.length() > 0)
                        {
                            desc += " ";
                        }
                        desc += serviceItem.uri;
                    }
                }
                else
                    if (playlist != null && playlist.getCurrentIndex() != -1)
                    {
                        AudioItem currentItem = playlist.getCurrentItem();
                        desc = describeItem(currentItem);
                    }
                if (desc.length() == 0)
                {
                    desc = StationNames.getName(this, trackIndexHint);
                    desc = getString(R.string.listening_to, desc);
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, desc);
                startActivity(intent);
                closeMenu = true;
                break;

            case R.id.stop:
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                closeMenu = true;
                break;

            case R.id.refresh:
                saveListState();
                expandPlaylist();
                buildEventName();
                getString(R.string.Audio63069_activity_title);
                closeMenu = true;
                break;

        }
        return closeMenu || super.onOptionsItemSelected(item);
    }

    /**
     * Stores the list position every time the activity leaves the foreground.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        saveListState();
        retainingInstance = false;
    }

    /**
     * Dialog 2 fills its title and four optional sections, hiding heading, divider and text
     * together whenever the value is null or empty. Dialog 3 starts the fetch that suits the item:
     * metadata for live streams, tags from an asset file descriptor, or tags from the stream URI.
     * Results return through showTrackInfoDialog or showTagInfo.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
            case 2: // Info
                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView textView = (TextView) trackInfoView
                            .findViewById(R.id.title_text);
                    if (textView != null)
                    {
                        String trackInfoStr = trackInfoTitle;
                        // A missing title is replaced by a placeholder, so the title line is never
                        // hidden.
                        if (trackInfoStr == null || !(trackInfoStr.length() > 0))
                        {
                            trackInfoStr = getString(R.string.track_has_no_title);
                        }
                        textView.setText(trackInfoStr);
                    }
                    View artistHeading =
                            trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (artistHeading != null)
                        {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null)
                        {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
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
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (albumHeading != null)
                        {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null)
                        {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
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
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (yearHeading != null)
                        {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null)
                        {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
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
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeading =
                            trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (shoutcastHeading != null)
                        {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null)
                        {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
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
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeading =
                            trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView
                            .findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (descriptionHeading != null)
                        {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null)
                        {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView
                                    .findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                // Posted so the scroll happens after the new text is laid out;
                                // trackInfoScrollY comes from onSaveInstanceState or is 0 for a
                                // fresh result.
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
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3: // GettingInfo
                final AudioItem audioItem = pendingInfoItem;
                if (audioItem != null)
                {
                    if (audioItem.type.isLiveStream())
                    {
                        // A URL that failed last time is not fetched again; the dialog opens at
                        // once with empty metadata.
                        if (isNewFailedUrl(audioItem.uri))
                        {
                            pendingInfoItem = audioItem;
                            MetadataFetchTask.Listener callback = new MetadataFetchTask.Listener()
                            {
                                @Override
                                public void onShoutcastInfo(ShoutcastInfo info)
                                {
                                    showTrackInfoDialog(audioItem, info);
                                }

                                @Override
                                public void onError(String url, int errorCode)
                                {
                                    // Only -3 and -1 record the url; any other failure is asked again.
                                    if (errorCode == -3 || errorCode == -1)
                                    {
                                        lastFailedUrl = url;
                                    }
                                }
                            };
                            MetadataFetchTask task = new MetadataFetchTask(callback);
                            trackInfoTask = task;
                            task.execute(new String[]{audioItem.uri});
                        }
                        else
                        {
                            showTrackInfoDialog(audioItem, ShoutcastInfo.empty());
                        }
                    }
                    else
                    {
                        pendingInfoItem = audioItem;
                        TrackInfoTask.Listener callback = new TrackInfoTask.Listener()
                        {
                            @Override
                            public void onTrackInfo(String title, String album, String artist, String year)
                            {
                                showTagInfo(audioItem, title, album, artist, year);
                            }
                        };
                        if (audioItem.isAsset())
                        {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            trackInfoTask = task;
                            try
                            {
                                // Open asset file with Android asset manager
                                String filename = audioItem.uri;
                                String folderName = playlist != null ? playlist.folder : null;
                                if (folderName != null && !"".equals(folderName))
                                {
                                    // Assets inside a playlist folder are opened by joined path;
                                    // for example, folder F and URI a.mp3 give F/a.mp3.
                                    filename = folderName + "/" + filename;
                                }
                                AssetFileDescriptor descriptor = getAssets().openFd(filename);
                                task.execute(new AssetFileDescriptor[]{descriptor});
                            }
                            catch (IOException e)
                            {
                                // If the asset cannot be opened, the dialog still opens with the
                                // item's own title and description and no tags.
                                e.printStackTrace();
                                showTagInfo(audioItem, null, null, null, null);
                            }
                        }
                        else
                        {
                            StreamInfoTask task = new StreamInfoTask(callback);
                            trackInfoTask = task;
                            task.execute(new String[]{audioItem.uri});
                        }
                    }
                }
                else
                {
                    // With no item pending, the progress dialog is removed through the handler,
                    // which runs after the current showDialog call returns.
                    if (handler != null)
                    {
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
            default:
                break;
        }

    }

    /**
     * Checks the submenu entry that matches the current shuffle and repeat modes; any repeat mode
     * other than ONE_TRACK or ALL_TRACKS selects off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null)
        {
            SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
            if (shuffleMenu != null)
            {
                int selected = R.id.shuffle_mode_on;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    selected = R.id.shuffle_mode_off;
                }
                MenuItem selectedItem = shuffleMenu.findItem(selected);
                if (selectedItem != null)
                {
                    selectedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null)
        {
            SubMenu repeatMenu = repeatMenuItem.getSubMenu();
            if (repeatMenu != null)
            {
                int selected = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode)
                {
                    case ONE_TRACK:
                        selected = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        selected = R.id.repeat_mode_all;
                        break;
                }
                MenuItem selectedItem = repeatMenu.findItem(selected);
                if (selectedItem != null)
                {
                    selectedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1-3 match setSoundWithStoragePermission; a grant applies the sound to pendingItemIndex
     * and a denial does nothing. Other codes go to the base class. The pending request is cleared
     * in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
            String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSystemSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSystemSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSystemSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Only expandable playlists are refreshed on return: an EXPANDED status triggers a new
     * expansion and SAVED a reload with the one-day age.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus status = Audio63069_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else
                if (status == PlaylistStatus.SAVED)
                {
                    loadPlaylist(86400000L);
                }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();

    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that a retained instance is being kept across the configuration change; onPause
        // clears it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The dialog scroll is read live only while dialog 2 is showing. Otherwise the key is not
     * written and onCreate restores its default 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
        if (pendingInfoItem != null)
        {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastFailedUrl);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Refreshes the player type, binds the audio service with a START intent unless a binding
     * exists or is pending, binds the cache service, and registers the three local receivers that
     * onStop unregisters. updatePlaybackUi runs now with whatever audioService holds and again
     * from onServiceConnected.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            Intent startIntent = new Intent("com.brirotec.touba.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.brirotec.touba.extra.PLAYER_TYPE", 0);
            bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound)
        {
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        IntentFilter intentFilter;

        if (audioServiceReceiver == null)
        {
            // Receives every player broadcast the screen reacts to; AudioServiceReceiver ignores
            // them unless this playlist is the one playing.
            intentFilter = new IntentFilter("com.brirotec.touba.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.brirotec.touba.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.brirotec.touba.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.brirotec.touba.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.brirotec.touba.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                // Register local broadcast listener for audio service
                localBroadcastManager
                        .registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null)
        {
            intentFilter = new IntentFilter("com.brirotec.touba.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.brirotec.touba.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                // Register local broadcast listener for ringtone service
                localBroadcastManager
                        .registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null)
        {
            intentFilter = new IntentFilter("com.brirotec.touba.Audio63069.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.brirotec.touba.Audio63069.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.brirotec.touba.Audio63069.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.brirotec.touba.Audio63069.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.brirotec.touba.Audio63069.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                // Register local broadcast listener for playlist manager service
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        updatePlaybackUi();
    }

    private int displayRotation = -1;

    /**
     * Created during construction on the main thread, so runnables posted from fetch callbacks run
     * there and may touch views and dialogs.
     */
    private final Handler handler = new Handler();

    /**
     * Stops any blinking and leaves the current-time label visible; it does nothing until both
     * timer and view exist.
     */
    private void showTimeDisplay()
    {
        if (timeBlinker != null && currentTimeView != null)
        {
            timeBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // Toggles the current time display while playback is paused
    private BlinkTimer timeBlinker = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                // Each tick flips the label between visible and invisible, so it blinks at the
                // timer's rate.
                int visibility = blinkVisible ? View.VISIBLE : View.INVISIBLE;
                currentTimeView.setVisibility(visibility);
                blinkVisible = !blinkVisible;
            }
        }
    });
    private boolean blinkVisible = false;

    /**
     * Once a second it copies the service position to the bar and label, and it reposts itself
     * only while the service is playing, so pausing or stopping ends the loop. A -1 position shows
     * 0:00, and SeekBar clamps the -1 progress to 0.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Undoes onStart: saves an expandable playlist unless a save is already running, cancels the
     * cache pass, unbinds both services, and unregisters and nulls the receivers. Cached views are
     * dropped so the next refresh looks them up again.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        if (playlistExpandable)
        {
            if (!Audio63069_PlaylistManager.isSaving(this))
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
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheServiceBound)
        {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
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

        stopRefreshIndicator();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * On connection, takes the service from the binder, refreshes the controls and blinks the time
     * if this playlist is paused. It then reconciles playlists: a non-empty service playlist that
     * is this one replaces the local object so both share one instance; an empty or missing one
     * receives the local playlist. Pending auto-play runs last, before the mode icons are redrawn.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            updatePlaybackUi();

            if (audioService != null && isPlayingThisPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused)
            {
                startTimeBlink();
            }
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    // A non-empty service playlist that belongs elsewhere is left alone, and the
                    // local playlist stays separate.
                    if (playlist.isSamePlaylist(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else
                    if (autoPlayPending)
                    {
                        playTrack(0);
                        autoPlayPending = false;
                    }
            }

            updateModeIcons();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };
    private AudioService audioService;

    /**
     * On connection, chooses the cache data file, asks for this playlist's prefetch file and
     * restarts the cache pass so the rows show cached state immediately.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;

            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.prefetch("Audio63069_cache.dat");
            syncCache();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheServiceBound = false;
            pendingPlaybackTimer = null;
        }
    };
    private AudioCacheService audioCacheService;

    /**
     * Both broadcast actions are received; each shows its toast.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // A missing type defaults to 1, the ringtone constant, so getSoundTypeName does not
            // throw.
            int type = intent.getIntExtra("com.brirotec.touba.SetRingtoneService.RINGTONE_TYPE", 1);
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    // Hands a reloaded playlist to the audio service, keeping its current track where possible
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // With no service or new playlist nothing happens. If the service holds no playlist, the
        // new one is handed over directly without index or state transfer.
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.sync();
                // When the service's list does not match ours, the new list must be the same
                // playlist or the service is left untouched; otherwise the playing track's
                // position is carried over.
                if (!servicePlaylist.matches(playlist))
                {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }
                    // The service's own index is kept if it still points at the playing item;
                    // otherwise the playing item is looked up in the new list by item, then by
                    // URI. For example, if it is found at 2, the new list's current index becomes
                    // 2. A -1 result leaves the new list's index as it was.
                    int itemIndex = servicePlaylist.getCurrentIndex();
                    if (itemIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(itemIndex),
                            audioService.getCurrentItem()))
                    {
                        AudioItem currentlyPlayingItem = audioService.getCurrentItem();
                        if (currentlyPlayingItem != null)
                        {
                            itemIndex = newPlaylist.indexOf(currentlyPlayingItem);
                            if (itemIndex == -1)
                            {
                                itemIndex = newPlaylist.indexOfUri(currentlyPlayingItem.uri);
                            }
                        }
                        else
                        {
                            itemIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(itemIndex))
                    {
                        newPlaylist.setCurrentIndex(itemIndex);
                    }
                }
                // The new list takes the service's playback state before it is handed over.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Handles the manager's replies. LOADED and EXPANDED install the manager's current playlist
     * with the stored modes, sync and redraw. LOADED then saves it back, and EXPANDED stops the
     * spinner. NOT_LOADED starts an expansion. An ERROR carrying ERROR_EXPANDING stops the
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            boolean replace;
            String action = intent.getAction();
            if ("com.brirotec.touba.Audio63069.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Whether to hand over the new list is decided before playlist is replaced, so the
                // identity check compares the service with the old local playlist: it is true when
                // the service holds nothing or holds this playlist.
                replace =
                        (audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist current = Audio63069_PlaylistManager.getCurrentPlaylist();
                if (current != null)
                {
                    playlist = current;
                    playlist.repeatMode = (repeatMode);
                    playlist.shuffleMode = (shuffleMode);
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateModeIcons();

                    // The loaded playlist, now with the current modes, is written back to its
                    // file.
                    savePlaylist();

                    if (replace)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updatePlaybackUi();

                    if (audioService != null && isPlayingThisPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        startTimeBlink();
                    }
                }
            }
            else
                if ("com.brirotec.touba.Audio63069.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
                {
                    expandPlaylist();
                }
                else
                    if ("com.brirotec.touba.Audio63069.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
                    {
                        replace =
                                (audioService != null && (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist)));
                        Playlist.RepeatMode repeatMode = getRepeatMode();
                        Playlist.ShuffleMode shuffleMode = getShuffleMode();
                        Playlist current = Audio63069_PlaylistManager.getCurrentPlaylist();
                        if (current != null)
                        {
                            playlist = current;
                            playlist.repeatMode = (repeatMode);
                            playlist.shuffleMode = (shuffleMode);
                            syncServicePlaylist(playlist);

                            refreshPlaylistView();

                            updateModeIcons();

                            if (replace)
                            {
                                audioService.setPlaylist(playlist);
                                audioService.startPosition = 0;
                            }
                        }
                        // The spinner stops even when the manager had no playlist to hand over.
                        stopRefreshIndicator();
                    }
                    else
                        if ("com.brirotec.touba.Audio63069.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
                        {
                        }
                        else
                            if ("com.brirotec.touba.Audio63069.PlaylistManager.broadcast.ERROR".equals(action))
                            {
                                // Get error status
                                PlaylistStatus status = null;
                                String statusString = intent
                                        .getStringExtra("com.brirotec.touba.PlaylistManager.extra.STATUS");
                                if (statusString != null)
                                {
                                    // valueOf throws IllegalArgumentException when the STATUS
                                    // extra is not a PlaylistStatus name.
                                    status = PlaylistStatus.valueOf(statusString);
                                }
                                if (status != null)
                                {
                                    switch (status)
                                    {
                                        case ERROR_EXPANDING:
                                            stopRefreshIndicator();
                                            break;
                                    }
                                }
                            }
        }
    }

    /**
     * Ignores every player broadcast unless the service is playing this playlist. State changes
     * update the buttons, blinking, title and progress and then redraw the rows. Position changes
     * move the bar and label. Now-playing and error texts replace the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist())
            {
                return;
            }

            if ("com.brirotec.touba.broadcast.STATE_CHANGED".equals(action))
            {
                // The STATE extra must hold a PlaybackState name; valueOf throws for anything
                // else, including null.
                String stateString = intent.getStringExtra("com.brirotec.touba.extra.STATE");
                intent.getIntExtra("com.brirotec.touba.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state =
                        AudioService.PlaybackState.valueOf(stateString);
                switch (state)
                {
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        showTimeDisplay();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        startTimeBlink();
                        break;

                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        showTimeDisplay();
                        break;

                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        showTimeDisplay();
                        // On stop a real track title is blanked, while the no-track placeholder is
                        // kept.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
                if ("com.brirotec.touba.broadcast.POSITION_CHANGED".equals(action))
                {
                    if (seekBar != null)
                    {
                        // A missing position extra moves the bar to 0.
                        int seekPosition = intent.getIntExtra("com.brirotec.touba.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                }
                else
                    if ("com.brirotec.touba.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                    {
                        String text = intent.getStringExtra("com.brirotec.touba.extra.NOW_PLAYING_TEXT");
                        // Empty text becomes the no-track placeholder. Non-empty text arriving
                        // while stopped blanks the title instead of replacing it when a real title
                        // is already shown.
                        if (text == null || text.length() == 0)
                        {
                            text = getString(R.string.no_track);
                        }
                        else
                        {
                            if (audioService != null &&
                                    audioService.getState() == AudioService.PlaybackState.Stopped)
                            {
                                if (statusText != null &&
                                        !statusText.equals(getString(R.string.no_track)))
                                {
                                    text = "";
                                }
                            }
                        }
                        setTrackTitle(text);
                    }
                    else
                        if ("com.brirotec.touba.broadcast.TRACK_CHANGED".equals(action))
                        {
                        }
                        else
                            if ("com.brirotec.touba.broadcast.ERROR".equals(action))
                            {
                                String error = intent.getStringExtra("com.brirotec.touba.extra.ERROR_MESSAGE");
                                if (error != null)
                                {
                                    setTrackTitle(error);
                                }
                            }
        }
    }

    /**
     * Seeds the manager with a playlist built from an expander with only key, source, modes and id
     * set. It then sends EXPAND with the four resource array ids, the file name and
     * save-after-expanding. The result arrives as PLAYLIST_EXPANDED, and the spinner runs until
     * then or until an expansion error.
     */
    private void expandPlaylist()
    {
        Intent managerIntent = new Intent("com.brirotec.touba.Audio63069.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio63069_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.key = "Audio63069/playlist_6";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.playlistId = getClass().getName();
        Audio63069_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        managerIntent.putExtra("com.brirotec.touba.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio63069_track_files);
        managerIntent.putExtra("com.brirotec.touba.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio63069_track_titles);
        managerIntent.putExtra("com.brirotec.touba.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio63069_track_descriptions);
        managerIntent.putExtra("com.brirotec.touba.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio63069_track_types);
        managerIntent.putExtra("com.brirotec.touba.PlaylistManager.extra.FILENAME",
                "Audio63069_playlist.json");
        managerIntent.putExtra("com.brirotec.touba.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(managerIntent);
        updateRefreshIndicator();
    }

    /**
     * Asks the manager to load the saved file if it is no older than maxAgeMillis; PLAYLIST_LOADED
     * installs it, and PLAYLIST_NOT_LOADED starts an expansion.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent managerIntent = new Intent("com.brirotec.touba.Audio63069.PlaylistManager.action.LOAD", null, this,
                Audio63069_PlaylistManager.class);
        managerIntent.putExtra("com.brirotec.touba.PlaylistManager.extra.FILENAME",
                "Audio63069_playlist.json");
        managerIntent.putExtra("com.brirotec.touba.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(managerIntent);
    }

    /**
     * Creates the adapter on first use, with this activity as click and context listener, and
     * afterwards only swaps its playlist. Then it restores the scroll position, restarts the cache
     * pass and handles pending auto-play. It plays only when the service is stopped, or paused on
     * another playlist, and the request is consumed either way; for example, autoPlayTrack 3 with
     * the service playing is dropped and reset to -1.
     */
    private void refreshPlaylistView()
    {
        if (recyclerView == null)
        {
            return;
        }
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this,
                    this, this,
                    playlist,
                    R.layout.audio_list_row_audio63069));
        }
        else
        {
            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListScroll();
        syncCache();

        if (playlist != null && audioService != null)
        {
            boolean playingThePlaylist = false;
            if (autoPlayTrack >= 0)
            {
                playingThePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingThePlaylist))
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            }
            else
                if (autoPlayPending)
                {
                    playingThePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !playingThePlaylist))
                    {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
        }
    }

    /**
     * Restarts the pass that lines the cache entries up with the files and the player.
     */
    private void syncCache()
    {
        // Cancelling interrupts the old pass, whose loop checks isCancelled on each item, so only
        // the newest pass redraws the list.
        if (cacheTask != null)
        {
            cacheTask.cancel(true);
        }
        cacheTask = new CacheUpdateTask(this);
        cacheTask.execute();
    }

    /**
     * Null is never new; any other URL is new unless it equals the last one that failed.
     */
    private boolean isNewFailedUrl(String url)
    {
        return (url != null && !url.equals(lastFailedUrl));
    }

    /**
     * Clears the fetch state at once, then on the main thread replaces the progress dialog with
     * dialog 2. With metadata, the song title follows the item title after two line breaks, and
     * status, listener and bitrate lines fill the metadata section; otherwise only the item title
     * is used. Tag fields are blanked and the scroll starts at the top.
     */
    private void showTrackInfoDialog(final AudioItem audioItem, final ShoutcastInfo shoutcastInfo)
    {
        trackInfoTask = null;
        pendingInfoItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(3);

                    final String lineSeparator = System.getProperty("line.separator");

                    String text = "";
                    if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty())
                    {
                        String trackTitle = audioItem.title;
                        if (shoutcastInfo.getSongTitle().length() > 0)
                        {
                            trackTitle += lineSeparator + lineSeparator + shoutcastInfo.getSongTitle();
                        }
                        trackInfoTitle = trackTitle;

                        // A status of 0 reads as offline and any other value as online.
                        text = getString(shoutcastInfo.status != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline) +
                                lineSeparator +
                                getString(R.string.metadata_current_listeners,
                                        shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) +
                                lineSeparator +
                                getString(R.string.metadata_peak_listeners,
                                        shoutcastInfo.peakListeners) +
                                lineSeparator +
                                getString(R.string.metadata_max_listeners,
                                        shoutcastInfo.maxListeners) +
                                lineSeparator +
                                getString(R.string.metadata_bitrate,
                                        shoutcastInfo.bitrate);

                    }
                    else
                    {
                        trackInfoTitle = audioItem.title;
                    }
                    trackInfoShoutcast = text;

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;

                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    isNewFailedUrl(audioItem.uri);
                }
            });
        }
    }

    /**
     * Clears the fetch state, then on the main thread shows dialog 2 with the tag title when
     * non-empty, else the item title. Artist, album and year are copied as given, so null or empty
     * ones are hidden by onPrepareDialog. The metadata section is blanked and the scroll starts at
     * the top.
     */
    private void showTagInfo(final AudioItem audioItem, final String tagTitle, final String album,
            final String artist, final String year)
    {
        trackInfoTask = null;
        pendingInfoItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(3);

                    trackInfoTitle = audioItem.title;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    if (tagTitle != null && tagTitle.length() > 0)
                    {
                        trackInfoTitle = tagTitle;
                    }
                    trackInfoArtist = artist;
                    trackInfoAlbum = album;
                    trackInfoYear = year;
                    trackInfoShoutcast = "";
                    trackInfoDescription = audioItem.description;

                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);
                }
            });
        }
    }

}
