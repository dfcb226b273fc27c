/*
 * Runs a screen that lists one playlist of audio tracks and plays them through a bound
 * AudioService, caches them through a bound AudioCacheService, shows track metadata, shares tracks
 * and sets them as ringtone, notification or alarm sounds. Loading, saving and expanding the
 * playlist happen in Audio63071_PlaylistManager, which is started with intents and answers through
 * local broadcasts; PlaylistManagerReceiver turns those into a new playlist, a service sync and a
 * list refresh. onStart binds both services and registers the receivers, and onStop saves, unbinds
 * and unregisters, so audioService and cacheService can be null whenever a binding is pending or
 * gone. The player bar is refreshed from the service on connection, on state broadcasts and by a
 * one-second self-reposting runnable while playing. Shuffle and repeat modes are stored in
 * SharedPreferences and pushed into both the activity's playlist and the service's.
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

public class Audio63071 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {

    private static boolean isFirstRun = true;
    /**
     * Shared by every instance of this activity; shouldShowAds asks it whether ads may be shown
     * here.
     */
    private static AdGate adHelper = new AdGate();
    /**
     * Background color of the music control bar, set by applyColors only when it is given
     * something other than -1.
     */
    private int barColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved in
     * instance state, and updatePlayerControls and the receivers compare it with the no_track
     * string to decide whether the title may be overwritten.
     */
    private String statusText;
    /**
     * Set in serviceConnection.onServiceConnected and cleared in onDestroy; null until the first
     * binding completes, so every use here first checks it or goes through
     * isCurrentPlaylistPlaying.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * True from cacheConnection's connect callback until onStop unbinds or the service
     * disconnects; onStart binds the cache service only while it is false.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * The one CacheRefreshTask in flight: syncCache cancels it before starting a new one, and
     * onStop cancels and clears it.
     */
    private CacheRefreshTask cacheTask;
    private View trackInfoView;
    /**
     * Content of the track info dialog (id 2). The fields below are filled just before
     * showDialog(2), read by onPrepareDialog, and saved and restored with the instance state so
     * the dialog can be rebuilt after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while progress dialog 3 is shown; a non-null value restored
     * in onCreate makes the fetch start again when that dialog is prepared.
     */
    AudioItem gettingTrackInfo;
    /**
     * Running info fetch, cancelled by the progress dialog's cancel listener and by onDestroy, and
     * set to null once a result has arrived.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last live stream whose metadata fetch failed with error -1 or -3. volatile makes
     * a write from any thread visible to the UI thread that reads it in hasNewHtml.
     */
    volatile String lastBadHtml;
    /**
     * Whether the track resources need expanding before they form a playlist. It decides whether
     * the refresh action is offered, whether onStop saves the playlist and whether onRestart
     * reloads or expands it.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 is played as soon as both the playlist and the service are available;
     * onCreate always starts it as false.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item, null until onCreateOptionsMenu runs or when the refresh entry is removed;
     * while it is null the spinner request waits in startProgressWhenReady.
     */
    private MenuItem refreshItem;
    /**
     * Deferred spinner request: set when startRefreshAnimation runs before the menu exists, acted
     * on in onCreateOptionsMenu, and kept across recreation in the instance state.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh entry; it is set when the playlist turns out to
     * be expandable.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is on screen; its OK and cancel handlers clear it, and
     * onPrepareDialog fills the dialog only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * Playlist shown in the list. It is replaced by the manager's playlist after a load or an
     * expansion, and by the service's own instance when onServiceConnected finds both are the same
     * playlist, so both may then share one object.
     */
    private Playlist playlist;
    private PlaybackTimer pendingTask;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Passed to StationNames.getName to build share text when no track text is available; nothing
     * in this class changes it from -1.
     */
    int queueIndex = -1;
    /**
     * Ringtone request waiting for a permission answer, as request code 1, 2 or 3 (mapped to sound
     * types 1, 2 and 4) plus the playlist index; -1 in both means none is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private PlayerType themeStyle = PlayerType.STREAM;
    /**
     * One Toast is created lazily and reused, so each new message replaces the text of the one
     * before.
     */
    private Toast toast = null;
    /**
     * Tints for the active and the inactive controls. applyColorTheme overwrites them; the
     * starting value stays only when no color is given and no toolbar theme attribute resolves.
     */
    private int accentColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * serviceBound is true while connected; serviceBinding marks a bindService call already made,
     * so onStart does not bind a second time while a connection is pending.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Switches for the ringtone, notification, alarm and share context entries and for the share
     * toolbar action; all start enabled and nothing here turns them off.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Blink phase: the value shown on the next tick of blinkTimer.
     */
    private boolean timeBlinkVisible = false;
    /**
     * Built with no Looper argument, so it posts to the thread that creates the activity, the main
     * thread; task callbacks use it to move dialog work back onto the UI thread.
     */
    private final Handler handler = new Handler();
    private int rotation = -1;
    /**
     * Track index taken from the starting intent's AutoPlayTrack extra, or -1 when there is none.
     * It is used once by refreshPlaylistView or onServiceConnected, whichever has both the
     * playlist and the service first, and then reset to -1.
     */
    private int autoPlayTrack = -1;

    // Blinks the current time while playback is paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (timeBlinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // Each tick flips the phase, so the time alternates between shown and hidden;
                // stopBlinking forces it back to VISIBLE.
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    /**
     * Polls the service once a second. Each run sets the seek bar and the time text, then posts
     * itself again only while isPlaying is true, so the loop ends by itself on pause or stop and
     * updatePlayerControls starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();

                    // The service reports -1 when it has no position; the text then falls back to
                    // 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Audio63071.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Replaces the refresh item's icon with a progress layout. Before the options menu exists
     * there is no item, so the request is kept in startProgressWhenReady and onCreateOptionsMenu
     * calls this again once refreshItem is set.
     */
    private void startRefreshAnimation() {
        boolean startLater = true;

        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            startLater = false;
        }

        startProgressWhenReady = startLater;
    }

    /**
     * Restores the refresh item's normal icon and drops any deferred start, so a spinner asked for
     * earlier does not appear after the work has finished.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, null);
        }

        startProgressWhenReady = false;
    }

    /**
     * Rebuilds the whole player bar from the service. The seek bar is looked up again on every
     * call because onStop clears the cached reference. The controls work only when the service
     * holds this activity's playlist; otherwise they are reset and disabled.
     */
    private void updatePlayerControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar == null) {
            return;
        }

        if (audioService != null && isCurrentPlaylistPlaying()) {
            seekBar.setEnabled(true);

            if (audioService.hasTrack()) {
                int millis = audioService.getDuration();
                seekBar.setMax(millis);
                // The service's now-playing text replaces the title only when no title view is
                // cached, nothing was set, or the title still reads no_track. That keeps an error
                // message already shown; playTrack clears trackTitleView on purpose so that this
                // check lets the new track's text through.
                if ((trackTitleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                millis = audioService.getPosition();

                // -1 means the service has no position yet; the bar and the time are then shown at
                // zero.
                if (millis != -1) {
                    seekBar.setProgress(millis);
                    setCurrentTimeText(TimeFormatter.format(millis));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }

                millis = audioService.getDuration();

                // A duration of -1 is shown as 0:00 instead of being formatted.
                if (millis != -1) {
                    setTotalTimeText(TimeFormatter.format(millis));
                } else {
                    setTotalTimeText("0:00");
                }
                // Starts the polling loop, which keeps reposting itself for as long as playback
                // continues.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }

            // A fresh listener is set on each call and replaces the previous one. Only user drags
            // are acted on; a drag seeks only when this playlist is the one loaded in the service,
            // while the time label follows the thumb either way.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser) {
                        if (audioService != null) {
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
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

            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));

            stopBlinking();

            // The list is redrawn so that its rows are updated now that this playlist is not the
            // one being played.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The playlist goes to the manager through its static current-playlist slot rather than in the
     * intent; the SAVE intent carries only the action and the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.brirotec.touba.Audio63071.PlaylistManager.action.SAVE", null, this,
                Audio63071_PlaylistManager.class);
        intent.putExtra("com.brirotec.touba.PlaylistManager.extra.FILENAME", "Audio63071_playlist.json");
        Audio63071_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Both the timer and the view must exist; the time is left VISIBLE so that stopping in the
     * hidden phase does not leave it blank.
     */
    private void stopBlinking() {
        if ((blinkTimer != null) && (currentTimeView != null)) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds the share text for one item. A titled item gives the title plus the album, artist and
     * year that are present in parentheses, followed by a space and the uri when the item is
     * remote. For example, title Song, album A, year 2001 and no artist give "Song (A, 2001)".
     * Without a title, the uri alone is used and no details are added. A null item yields the
     * listening_to text around an empty name.
     */
    private String buildListeningText(AudioItem audioItem) {
        String trackName = "";

        if (audioItem != null) {
            String title = audioItem.title;

            if ((title == null) || (title.length() <= 0)) {
                String url = audioItem.uri;
                if ((url != null) && (url.length() > 0)) {
                    trackName = audioItem.uri;
                }
            } else {
                trackName = title;
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                if (hasAlbum || hasArtist || hasYear) {
                    trackName += " (";

                    if (hasAlbum) {
                        trackName += album;

                        if (hasArtist) {
                            trackName += ", " + artist;
                        }
                        if (hasYear) {
                            trackName += (", " + year);
                        }
                    } else if (hasArtist) {
                        trackName += artist;
                        if (hasYear) {
                            trackName += (", " + year);
                        }
                    } else if (hasYear) {
                        trackName += year;
                    }

                    trackName += ")";
                }
                if (audioItem.isRemote()) {
                    if (trackName.length() > 0) {
                        trackName += " ";
                    }

                    trackName += audioItem.uri;
                }
            }
        }

        return getString(R.string.listening_to, trackName);
    }

    /**
     * maxAge is sent as MAX_AGE_MILLISECS; callers pass 86400000 (24 hours) for an ordinary load
     * and 0 when the track info dialog has to be rebuilt.
     */
    private void requestPlaylistLoad(long maxAge) {
        Intent intent = new Intent("com.brirotec.touba.Audio63071.PlaylistManager.action.LOAD", null, this,
                Audio63071_PlaylistManager.class);
        intent.putExtra("com.brirotec.touba.PlaylistManager.extra.FILENAME", "Audio63071_playlist.json");
        intent.putExtra("com.brirotec.touba.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Callback target of the metadata fetch for live streams. The fetch state is cleared at once;
     * the dialog work is posted to handler so that it runs on the UI thread whatever thread the
     * listener is called on.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        trackInfoTask = null;
        gettingTrackInfo = null;

        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    // Dismisses and discards the progress dialog, so the next info request builds
                    // a new one with a fresh cancel listener.
                    removeDialog(3);

                    String shoutcastText = "";

                    // The empty marker is recognized by identity, so only the object returned by
                    // ShoutcastInfo.empty() or null counts as having no metadata.
                    if ((info == null) || (info == ShoutcastInfo.empty())) {
                        trackInfoTitle = item.title;
                    } else {
                        String lineSeparator = System.getProperty("line.separator");

                        // A non-empty song title is appended after a blank line, for example
                        // station title, blank line, current song.
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // Any non-zero status counts as online; the following lines add current
                        // and unique listeners, peak, maximum and bitrate, each on its own line.
                        shoutcastText = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        shoutcastText += lineSeparator + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
                        shoutcastText += lineSeparator + getString(R.string.metadata_peak_listeners, info.peakListeners);
                        shoutcastText += lineSeparator + getString(R.string.metadata_max_listeners, info.maxListeners);
                        shoutcastText += lineSeparator + getString(R.string.metadata_bitrate, info.bitrate);
                    }

                    trackInfoShoutcast = shoutcastText;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * True for a non-null url that differs from the last stream marked bad, so onPrepareDialog
     * fetches metadata again only for streams not already known to fail.
     */
    private boolean hasNewHtml(String url) {
        return (url != null) && !url.equals(lastBadHtml);
    }

    /**
     * Both buttons share clickListener, which tells them apart through its which argument; back or
     * a touch outside goes to cancelListener instead, so callers must reset their pending state in
     * both.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener);

        AlertDialog dialog = builder.create();

        dialog.show();
    }

    /**
     * The pause button is shown only when playing is true and the service holds this playlist; for
     * any other playlist the play button stays visible. Both buttons are looked up once and then
     * cached.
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
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SEQUENTIAL and unknown modes get the plain shuffle icon in the secondary tint. SHUFFLE keeps
     * the current icon and switches to the accent tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null) {
            int color;

            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
                case SHUFFLE:
                    color = accentColor;
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to this playlist and to the service's, shuffling each on SHUFFLE. The
     * service list is left as it is when hasSameOrder reports that it already matches this one's
     * order, so the two lists do not drift apart. The mode name is stored for getSavedShuffleMode,
     * and a toast is shown only for a non-empty message.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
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
                boolean shuffle = true;
                if (playlist != null) {
                    if (servicePlaylist.hasSameOrder(playlist)) {
                        shuffle = false;
                    }
                }
                if (shuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // commit writes synchronously, so the next getShuffleMode call reads the new
                // value; the stored enum name is parsed back with valueOf.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) showToast(message);
    }

    /**
     * OFF uses the plain icon in the secondary tint, ONE_TRACK the repeat-one icon and ALL_TRACKS
     * the plain icon, both in the accent tint; other values reset to plain and secondary.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatButton = (ImageView) this.findViewById(R.id.indicator_repeat);

        if (repeatButton != null) {
            int color;

            switch (repeatMode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = accentColor;
                    break;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service takes the mode through its setter and this playlist through its field; the
     * stored name is what getRepeatMode reads first from now on.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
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
        if ((message != null) && (message.length() > 0)) showToast(message);
    }

    /**
     * Needs a bound cache service and a non-empty name, then checks for a file at the path the
     * service maps the name to. CacheRefreshTask calls this from its worker thread.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return (cacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Records the request, then checks storage permission, where 0 is the granted value. When the
     * user has refused before, a rationale dialog comes first and its OK asks the system;
     * otherwise the system is asked at once. In both cases the answer arrives in
     * onRequestPermissionsResult under the same request code. With permission already granted, the
     * sound is set now.
     */
    private void requestStoragePermissionAndSet(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        final int permission = ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE");

        if (permission != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingRequestCode is used as the request code so that
                                        // onRequestPermissionsResult can map it back to a sound
                                        // type.
                                        ActivityCompat.requestPermissions(Audio63071.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
                return;
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
        } else {
            // Request codes 1, 2 and 3 map to sound types 1, 2 and 4; pending state is cleared
            // afterwards whatever the code was.
            switch (pendingRequestCode) {
                case 1:
                    setAsRingtone(pendingTrackIndex, 1);
                    break;
                case 2:
                    setAsRingtone(pendingTrackIndex, 2);
                    break;
                case 3:
                    setAsRingtone(pendingTrackIndex, 4);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    // Applies the playlist to the service, keeping its current track where both lists match.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Callers pass the playlist field itself, so the matches test below compares the service's
        // playlist with the new list.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.sync();

                // When the service already matches, its index is left as it is. Otherwise the new
                // list must be the same playlist as the service's, or the method returns without
                // even calling setPlaylist.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // The service's own index is trusted only while it still points at the item
                    // being played. Otherwise that item is searched for in the new list, first as
                    // an item and then by uri; for example, a refreshed list in which the current
                    // track moved from 3 to 5 gets index 5.
                    int index = servicePlaylist.getCurrentIndex();

                    if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentAudio = audioService.getCurrentItem();

                        if (currentAudio != null) {
                            index = newPlaylist.indexOf(currentAudio);

                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentAudio.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // -1, or an index not valid in the new list, leaves its current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The new list takes the service's playback state, so its rows show the state of
                // the track that is actually playing.
                newPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Null or empty messages are ignored, which lets setShuffleMode and setRepeatMode be called
     * with null to change a mode silently.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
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
     * Records the request and asks the user to allow writing system settings. OK opens the system
     * screen for this package with request code 50, and onActivityResult continues from there;
     * refusing or cancelling clears the request.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.brirotec.touba"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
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
     * -1 means the accent is taken from the text color of the toolbar theme; any other value is
     * used as it is. The secondary tint is derived from the theme and the accent, or equals the
     * accent when no toolbar theme resolves. Playback controls, title and times take the accent,
     * shuffle and repeat the secondary tint.
     */
    private void applyColorTheme(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

            if (toolbarTheme != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                accentColor = color;
            }
        } else {
            accentColor = color;
        }

        secondaryColor = accentColor;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

        if (toolbarTheme != 0) {
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), accentColor);
        }

        ImageView icon;

        icon = (ImageView) findViewById(R.id.play);
        if (icon != null) {
            icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        icon = (ImageView) findViewById(R.id.pause);
        if (icon != null) {
            icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView text;

        text = (TextView) findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(accentColor);
        }

        text = (TextView) findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(accentColor);
        }

        icon = (ImageView) findViewById(R.id.prev);
        if (icon != null) {
            icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        icon = (ImageView) findViewById(R.id.next);
        if (icon != null) {
            icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        icon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (icon != null) {
            icon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        icon = (ImageView) findViewById(R.id.indicator_repeat);
        if (icon != null) {
            icon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        text = (TextView) findViewById(R.id.time_total);
        if (text != null) {
            text.setTextColor(accentColor);
        }
    }

    /**
     * pos is a playlist index. soundType is the ringtone type 1, 2 or 4, and any other value makes
     * getRingtoneTypeName throw before the toasts can show. The checks run in order: storage
     * mounted, playlist present, valid index, not a live stream, and for type 1 a phone radio.
     */
    private void setAsRingtone(int pos, int soundType) {
        boolean mounted = isExternalStorageMounted();

        if (!mounted) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(soundType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem audioItem = null;

            if (playlist.isValidIndex(pos)) {
                audioItem = playlist.getItem(pos);
            }

            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(soundType)), Toast.LENGTH_LONG).show();
                    return;
                }

                if (!isPhone() && (soundType == 1)) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                // SetRingtoneService does the work; the outcome comes back as a RINGTONE_SET or
                // ERROR broadcast, which SetRingtoneReceiver turns into a toast.
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.brirotec.touba.SetRingtoneService.AUDIO_ITEM", audioItem);
                intent.putExtra("com.brirotec.touba.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.brirotec.touba.SetRingtoneService.RINGTONE_TYPE", soundType);
                startService(intent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Moves this playlist's index even when nothing can be played. The item comes from the
     * adapter, and without an item or a service nothing starts. Otherwise the service gets this
     * playlist and a play intent naming the track index.
     */
    private void playTrack(int pos) {
        if (playlist != null) {
            playlist.setCurrentIndex(pos);
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        AudioItem audioItem = null;

        if (adapter != null) {
            audioItem = ((PlaylistAdapter) adapter).getItem(pos);
        }

        if (audioItem == null) {
            return;
        }
        if (audioService == null) {
            return;
        }

        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;

        audioService.setAutoPlay(false);
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.brirotec.touba.extra.TRACK_INDEX", pos);
        startService(intent);

        // Clearing the cached title view makes updatePlayerControls replace the title with the new
        // track's now-playing text.
        trackTitleView = null;

        // When not bound yet, the same play intent is used to bind, and onServiceConnected then
        // refreshes the controls; when bound, they are refreshed now.
        if (!serviceBound) {
            serviceBinding = true;
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        } else {
            updatePlayerControls();
        }
    }

    /**
     * statusText is updated even when the view cannot be found, so the text survives into the
     * instance state.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * Maps sound types 1, 2 and 4 to display names for toasts; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int res;

        switch (type) {
            case 1:
                res = R.string.ringtone;
                break;
            case 2:
                res = R.string.notification_sound;
                break;
            case 4:
                res = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(res);
    }

    /**
     * Returns audio_event, the lower-cased activity type with an _event suffix.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Builds an empty playlist with this activity's key, modes and class name as id, places it in
     * the manager's static slot, and starts an EXPAND request naming the resource arrays for
     * files, titles, descriptions and types. The result is saved to the playlist file and arrives
     * as a PLAYLIST_EXPANDED or ERROR broadcast, both of which stop the spinner started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.brirotec.touba.Audio63071.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio63071_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.key = "Audio63071/playlist_7";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.playlistId = getClass().getName();

        Playlist newPlaylist = builder.build();
        Audio63071_PlaylistManager.setCurrentPlaylist(newPlaylist);
        intent.putExtra("com.brirotec.touba.PlaylistManager.extra.FILES_RES_ID", R.array.Audio63071_track_files);
        intent.putExtra("com.brirotec.touba.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio63071_track_titles);
        intent.putExtra("com.brirotec.touba.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio63071_track_descriptions);
        intent.putExtra("com.brirotec.touba.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio63071_track_types);
        intent.putExtra("com.brirotec.touba.PlaylistManager.extra.FILENAME", "Audio63071_playlist.json");
        intent.putExtra("com.brirotec.touba.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Puts the current playlist into the list, reusing the adapter when there is one, then
     * restores the saved scroll position and restarts the cache sync. A pending autoplay request
     * is used up here when the service is bound; otherwise onServiceConnected uses it.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() != null) {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        } else {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio63071));
        }

        restoreListPosition();
        syncCache();

        if ((playlist != null) && (audioService != null)) {
            boolean samePlaylist;

            if (autoPlayTrack >= 0) {
                // The name samePlaylist stands for "service holds this same playlist".
                samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                // && binds tighter than ||, so autoplay runs when the service is stopped, or
                // paused on another playlist. Paused on this same playlist plays nothing, leaving
                // the user's paused track in place, yet the request is still used up.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }

                autoPlayPending = false;
            }
        }
    }

    /**
     * Mode settings are kept in a named file, separate from the per-activity preferences that hold
     * the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.brirotec.touba.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The stored value wins: getSavedRepeatMode yields OFF when nothing was stored, so the
     * playlist and service fallbacks are reached only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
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
     * Same order as getRepeatMode: the stored value first, and SEQUENTIAL when nothing was stored;
     * the later fallbacks run only without a preferences object.
     */
    private Playlist.ShuffleMode getShuffleMode() {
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

    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            // valueOf throws IllegalArgumentException when the stored text names no RepeatMode
            // constant.
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        return mode;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        return mode;
    }

    /**
     * Scrolls to the row index stored under listIndex by savePlaybackState, or to 0 when none was
     * stored.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs == null) {
            return;
        }
        final int pos = prefs.getInt("listIndex", 0);
        if (layoutManager != null) {
            layoutManager.scrollToPosition(pos);
        }
    }

    /**
     * Stores the first fully visible row, with -1 (no row fully visible) stored as 0, and, with a
     * playlist present, its playback state name and current index.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == -1) {
                pos = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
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
     * True whenever the service holds the same playlist as this activity, whether it is playing,
     * paused or stopped; false while either side is missing.
     */
    private boolean isCurrentPlaylistPlaying() {
        boolean playing = false;

        if ((audioService != null) && (playlist != null)) {
            playing = playlist.isSamePlaylist(audioService.getPlaylist());
        }

        return playing;
    }

    /**
     * Restarts the pass that lines the cache entries up with the files and the player.
     */
    private void syncCache() {
        if (cacheTask != null) {
            cacheTask.cancel(true);
        }
        cacheTask = new CacheRefreshTask();
        cacheTask.activity = this;
        cacheTask.execute();
    }

    /**
     * Before API 23 (M) the setting could not be withheld at run time, so writing is treated as
     * allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * Counts as a phone unless the telephony service reports PHONE_TYPE_NONE; without a
     * TelephonyManager it also counts as one.
     */
    private boolean isPhone() {
        boolean phone = true;
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);

        if (telephonyManager != null) {
            phone = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }

        return phone;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * A background of -1 leaves the control bar as it is; the foreground goes to applyColorTheme,
     * where -1 means taken from the theme.
     */
    @Override
    protected final void applyColors(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            barColor = backgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(barColor);
            }
        }

        applyColorTheme(foregroundColor);
    }

    /**
     * Each entry's group id is the command that onContextItemSelected switches on, and its item id
     * is the playlist position. Invalid positions produce no menu. Cache commands appear only for
     * downloadable items that are not live streams and only while the cache service is bound.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if ((playlist == null) || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem audioItem = playlist.getItem(position);

        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            // Cache entries follow the item's copy: play or delete it, cancel it while it
            // downloads, otherwise stream or download it.
            if ((cacheService != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                CacheItem cacheItem = cacheService.getItem(audioItem.uri);
                if (cacheItem.downloaded) {
                    menu.add(14, position, 0, R.string.audio_context_menu_play);
                    menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
                } else if ((cacheItem.state == CacheItem.CacheState.QUEUED) || (cacheItem.state == CacheItem.CacheState.DOWNLOADING)) {
                    menu.add(15, position, 0, R.string.audio_context_menu_play_stream);
                    menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                } else {
                    menu.add(15, position, 0, R.string.audio_context_menu_play_stream);
                    menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(12, position, 0, R.string.audio_context_menu_download);
                }
                // Pause (only while playing) and stop are offered only for the row that is the
                // current track of the list the service holds.
                if ((audioService != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    if (audioService.isPlaying()) {
                        menu.add(16, position, 0, R.string.audio_context_menu_pause);
                    }
                    menu.add(17, position, 0, R.string.audio_context_menu_stop);
                }
                menu.add(18, position, 0, R.string.audio_context_menu_rewind);
            }
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry also requires a phone radio, matching the check in setAsRingtone.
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

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions come from clicks that match no row and are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);
        getEventName();
        getString(R.string.Audio63071_activity_title);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio63071_activity_title);
    }

    @Override
    protected final boolean shouldShowAds() {
        // Ads are allowed according to adHelper with the key none.
        return adHelper.isAllowed(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public final void reloadAds() {
        super.reloadAds();
        // Loads the content ad into the layout's ad container again after the base reload.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the code used when opening the write-settings screen. The grant is read back
        // through canWriteSettings rather than resultCode; when granted, the storage permission
        // step follows with the saved request, otherwise the request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
                    requestStoragePermissionAndSet(pendingRequestCode, pendingTrackIndex);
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

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int id = view.getId();

        // Play gives the service this playlist and asks for its current index, or 0 without a
        // playlist; this does not wait for the service to be bound, and without a service the
        // click does nothing.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int pos = 0;

                if (playlist != null) {
                    pos = playlist.getCurrentIndex();
                }

                intent.putExtra("com.brirotec.touba.extra.TRACK_INDEX", pos);
                intent.putExtra("com.brirotec.touba.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getString(R.string.Audio63071_activity_title);
                return;
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                return;
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                return;
            }
        } else if (id == R.id.prev) {
            // Prev and next go to the service only when it holds this playlist. Otherwise only the
            // local index moves and the list is redrawn, so nothing starts playing.
            if (this.isCurrentPlaylistPlaying()) {
                startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                return;
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
        } else if (id == R.id.next) {
            if (this.isCurrentPlaylistPlaying()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                return;
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
        } else if (id == R.id.indicator_shuffle) {
            Playlist.ShuffleMode shuffleMode = getShuffleMode();

            // Shuffle toggles between SEQUENTIAL and SHUFFLE with a toast; repeat below cycles
            // OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            return;
        } else if (id == R.id.indicator_repeat) {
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

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the playlist position and the group id the command, as set in
        // onCreateItemContextMenu; -1 marks items that are not from this menu.
        int playlistPosition = item.getItemId();

        if (playlistPosition == -1) {
            return super.onContextItemSelected(item);
        }

        int cmd = item.getGroupId();
        Intent intent = null;
        boolean refresh = false;

        switch (cmd) {
            case 6:
                // track info
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(playlistPosition);
                    if (audioItem != null) {
                        gettingTrackInfo = audioItem;
                        showDialog(3);
                    }
                }
                break;
            case 1:
                if (ringtoneEnabled) {
                    // Writing settings must be allowed before storage permission is asked for;
                    // both steps carry request code 1, which later maps to sound type 1.
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(1, playlistPosition);
                    } else {
                        requestWriteSettingsPermission(1, playlistPosition);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(2, playlistPosition);
                    } else {
                        requestWriteSettingsPermission(2, playlistPosition);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(3, playlistPosition);
                    } else {
                        requestWriteSettingsPermission(3, playlistPosition);
                    }
                }
                break;
            case 4:
                if (shareEnabled) {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(playlistPosition);

                        if (audioItem != null) {
                            String text = buildListeningText(audioItem);

                            // buildListeningText returns the listening_to format with the track
                            // name inserted; this fallback applies only when that result is empty.
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, StationNames.getName(this, queueIndex));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case 11:
                // download to the cache, then play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(playlistPosition);

                    if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Separate IdGenerator codes for the two PendingIntents keep them, and
                        // those of earlier downloads, from being matched as one and reused by the
                        // system.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        intent = new Intent("com.brirotec.touba.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.brirotec.touba.extra.TRACK_INDEX", playlistPosition);
                        intent.putExtra("com.brirotec.touba.extra.PLAYER_TYPE", 0);

                        if (currentPlaylist != null) {
                            intent.putExtra("com.brirotec.touba.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        intent.putExtra("com.brirotec.touba.extra.PLAYLIST_MANAGER_PREFIX", Audio63071_PlaylistManager.getPrefix());

                        if ((title != null) && !title.isEmpty()) {
                            intent.putExtra("com.brirotec.touba.extra.TITLE", title);
                        }

                        // The play intent carries a load request for the playlist file as a
                        // PendingIntent, together with the playlist id and manager prefix, since
                        // the play intent is handed to the cache service to fire after the
                        // download.
                        Intent playlistIntent = Audio63071_PlaylistManager.createLoadIntent(this, "Audio63071_playlist.json");
                        PendingIntent pendingIntent = PendingIntent.getService(this, IdGenerator.next(), playlistIntent, 0);
                        intent.putExtra("com.brirotec.touba.extra.PLAYLIST_LOAD_INTENT", pendingIntent);
                        PendingIntent playIntent = PendingIntent.getService(this, requestCode, intent, 0);

                        if (playIntent != null) {
                            // A bound cache service gets the play intent directly; otherwise a
                            // DOWNLOAD intent with AUTOPLAY true starts the cache service and
                            // carries the play intent as an extra.
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true, playIntent);
                            } else {
                                intent = new Intent("com.brirotec.touba.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.brirotec.touba.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.brirotec.touba.extra.AUTOPLAY", true);
                                intent.putExtra("com.brirotec.touba.extra.AUTOPLAY_INTENT", playIntent);
                                startService(intent);
                            }

                            getEventName();
                            getString(R.string.Audio63071_activity_title);
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                // download to the cache
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(playlistPosition);

                    if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Download without playing; without a bound cache service the request is
                        // sent as a start intent with AUTOPLAY false.
                        if (cacheService == null) {
                            intent = new Intent("com.brirotec.touba.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.brirotec.touba.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.brirotec.touba.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            cacheService.downloadFile(audioItem.uri);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling needs the bound cache service; without it the command does nothing.
                if ((playlist != null) && (cacheService != null)) {
                    AudioItem audioItem = playlist.getItem(playlistPosition);

                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(playlistPosition);
                getEventName();
                getString(R.string.Audio63071_activity_title);
                break;
            case 16:
                // pause
                if ((audioService != null) && (playlist != null)
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(playlistPosition)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case 17:
                // stop
                if ((audioService != null) && (playlist != null)
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(playlistPosition)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case 18:
                // restart from the beginning
                if ((audioService != null) && (playlist != null)) {
                    // For the track being played, playback seeks to 0 and the cached progress is
                    // cleared; for any other row only the stored progress is reset, and only when
                    // the cache service is bound.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(playlistPosition)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(playlistPosition), 0);
                        }

                        refresh = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(playlistPosition), 0);
                        refresh = true;
                    }

                    if (refresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                // delete from the cache
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(playlistPosition);

                    if (audioItem != null) {
                        // Deletes the cached copy through the bound service, or through a DELETE
                        // start intent when none is bound.
                        if (cacheService == null) {
                            intent = new Intent("com.brirotec.touba.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.brirotec.touba.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        } else {
                            cacheService.deleteCachedFile(audioItem.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        // Every command that reaches here is reported as handled, even when its checks let it do
        // nothing.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio63071_activity_title);

        // Inflates the player bar from its stub; the layout's music_controls id is what
        // applyColors later looks up for the bar background.
        ViewStub controls = (ViewStub) findViewById(R.id.music_controls);

        if (controls != null) {
            controls.setLayoutResource(R.layout.music_controls);
            controls.setInflatedId(View.NO_ID);
            View inflated = controls.inflate();

            if (inflated == null) {
                controls.setVisibility(View.GONE);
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

        // onCreate assumes the recycler exists in audio_main; the rest of the class uses
        // recyclerView and layoutManager without checking them for null.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        boolean needPlaylistExpansion = false;

        if (savedInstanceState != null) {
            // True when the info dialog was showing or a fetch was pending before recreation;
            // either case requests a load with age 0 below, so the playlist is read again before
            // the dialog is rebuilt.
            needPlaylistExpansion = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = needPlaylistExpansion;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            if (gettingTrackInfo != null) {
                needPlaylistExpansion = true;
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
        }

        Intent startingIntent = getIntent();

        // The autoplay extra is read only on a fresh start, so recreation after rotation does not
        // play the track again.
        if (startingIntent != null && savedInstanceState == null) {
            autoPlayTrack = startingIntent.getIntExtra("AutoPlayTrack", -1);
            startingIntent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // While the manager is already loading, its broadcast will deliver the playlist and no
        // request is sent; only the refresh state is set up, plus the spinner if it is expanding.
        if (Audio63071_PlaylistManager.isLoading(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio63071_track_types, R.array.Audio63071_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio63071_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio63071_track_types,
                    R.array.Audio63071_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // Expandable playlists are loaded from the file, accepted if no older than 24
                // hours, or regardless of age (0) while the info dialog has to be rebuilt.
                requestPlaylistLoad(!showingTrackInfo && !needPlaylistExpansion ? 86400000L : 0L);
            } else {
                // Playlists that need no expansion are built at once from the resource arrays and
                // shown without going through the manager.
                Playlist.PlaylistExpander tempBuilder = new Playlist.PlaylistExpander(this);

                tempBuilder.key = "Audio63071/playlist_7";
                Playlist.PlaylistExpander resourceBuilder = tempBuilder.fromResources(this, R.array.Audio63071_track_files,
                        R.array.Audio63071_track_titles, R.array.Audio63071_track_descriptions,
                        R.array.Audio63071_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.playlistId = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistView();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 makes the controls take their tint from the toolbar theme until applyColors supplies
        // a color.
        applyColorTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            // Dialog 2 shows the track info layout; its content is filled in onPrepareDialog, and
            // OK or cancel clears showingTrackInfo.
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        showingTrackInfo = false;
                                    }
                                }
                        )
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        });

                dialog = builder.create();
                break;
            // Dialog 3 is the indeterminate wait shown while info is fetched; cancelling it stops
            // the fetch and discards the dialog, but only when a task is running.
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfo = null;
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

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share entry is shown as a toolbar icon, or removed when the share action is
        // disabled.
        if (shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);

            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh entry stays only for expandable playlists; a spinner requested before the
        // menu existed is started now that the item is known.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public void onDestroy() {
        // The fetch is cancelled and the service reference dropped so late callbacks find no task
        // to report to.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        gettingTrackInfo = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handled true marks the item as handled. Items left false, including both shuffle entries,
        // also go to the base class.
        boolean handled = false;
        Intent intent;
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // This entry only shows a no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before expanding, so the rebuilt list can return to
                // it.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getString(R.string.Audio63071_activity_title);
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }

                handled = true;
                break;
            case R.id.share:
                String text = "";

                // Share text comes from the service's now-playing text, unless it reads no_track,
                // with a remote uri appended; otherwise from this playlist's current item; and
                // when both are empty, from the station name for queueIndex.
                if ((audioService != null) && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();

                    if ((trackTitle != null) && (trackTitle.length() > 0)
                            && !trackTitle.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();

                    if ((audioItem != null) && audioItem.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }

                        text += audioItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    text = buildListeningText(playlist.getCurrentItem());
                }

                if (text.length() == 0) {
                    text = getString(R.string.listening_to, StationNames.getName(this, queueIndex));
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;
            default:
                break;
        }

        boolean result = handled;

        if (!result) {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the scroll position, state and current index each time the screen leaves the
        // foreground.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        TextView textView;
        TextView valueView;
        View header;
        View line;

        super.onPrepareDialog(id, dialog);

        // Dialog 2: the title falls back to track_has_no_title, and each other section's heading,
        // divider and value are hidden when its text is null or empty.
        if (id == 2) {
            if (!showingTrackInfo || (trackInfoView == null)) {
                return;
            }

            textView = (TextView) trackInfoView.findViewById(R.id.title_text);

            if (textView != null) {
                textView.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0)
                        ? trackInfoTitle : getString(R.string.track_has_no_title));
            }

            header = trackInfoView.findViewById(R.id.artist_heading);
            line = trackInfoView.findViewById(R.id.artist_line);
            valueView = (TextView) trackInfoView.findViewById(R.id.artist_text);

            if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                if (header != null) {
                    header.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (valueView != null) {
                    valueView.setText(trackInfoArtist);
                    valueView.setVisibility(View.VISIBLE);
                }
            } else {
                if (header != null) {
                    header.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (valueView != null) {
                    valueView.setVisibility(View.GONE);
                }
            }

            header = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            valueView = (TextView) trackInfoView.findViewById(R.id.album_text);

            if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                if (header != null) {
                    header.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (valueView != null) {
                    valueView.setText(trackInfoAlbum);
                    valueView.setVisibility(View.VISIBLE);
                }
            } else {
                if (header != null) {
                    header.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (valueView != null) {
                    valueView.setVisibility(View.GONE);
                }
            }

            header = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            valueView = (TextView) trackInfoView.findViewById(R.id.year_text);

            if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                if (header != null) {
                    header.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (valueView != null) {
                    valueView.setText(trackInfoYear);
                    valueView.setVisibility(View.VISIBLE);
                }
            } else {
                if (header != null) {
                    header.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (valueView != null) {
                    valueView.setVisibility(View.GONE);
                }
            }

            header = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            valueView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

            if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                if (header != null) {
                    header.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (valueView != null) {
                    valueView.setText(trackInfoShoutcast);
                    valueView.setVisibility(View.VISIBLE);
                }
            } else {
                if (header != null) {
                    header.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (valueView != null) {
                    valueView.setVisibility(View.GONE);
                }
            }

            header = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            valueView = (TextView) trackInfoView.findViewById(R.id.description_text);

            if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                if (header != null) {
                    header.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (valueView != null) {
                    valueView.setText(trackInfoDescription);
                    valueView.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                    if (scrollView != null) {
                        // The scroll is posted so it runs after the layout holds the description
                        // text; scrolling before that would have no effect.
                        scrollView.post(new Runnable() {
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (header != null) {
                    header.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (valueView != null) {
                    valueView.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            // Dialog 3: onPrepareDialog runs each time the dialog is shown, including when a
            // managed dialog is shown again after recreation, so a restored gettingTrackInfo
            // starts its fetch again here.
            if (gettingTrackInfo != null) {
                if (gettingTrackInfo.type.isLiveStream()) {
                    // A live stream already marked bad skips the fetch and shows its own info
                    // without metadata.
                    if (hasNewHtml(gettingTrackInfo.uri)) {
                        AudioItem item = gettingTrackInfo;
                        gettingTrackInfo = item;
                        MetadataFetchTask.Listener callback = new MetadataFetchTask.Listener() {
                            @Override
                            public void onShoutcastInfo(ShoutcastInfo info) {
                                if (handler != null) {
                                    showTrackInfo(item, info);
                                }
                            }

                            @Override
                            public void onError(String url, int errorCode) {
                                // -1 and -3 remember the stream; other failures are asked again.
                                if (errorCode == -3 || errorCode == -1)
                                    lastBadHtml = url;
                            }
                        };

                        MetadataFetchTask task = new MetadataFetchTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(gettingTrackInfo, ShoutcastInfo.empty());
                    }
                } else {
                    final AudioItem item = gettingTrackInfo;
                    gettingTrackInfo = item;
                    TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfo(final String title, final String album, final String artist,
                                                final String year) {
                            // Fetch state is cleared at once, and the dialog change is posted to
                            // handler so it runs on the UI thread.
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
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

                    // Asset tracks are read through an AssetFileDescriptor; other items are handed
                    // to StreamInfoTask by uri.
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        trackInfoTask = task;

                        try {
                            String assetName = item.uri;
                            String folder = (playlist != null) ? playlist.folder : null;
                            // A non-empty playlist folder is put in front of the asset name, so
                            // folder tracks and uri a.mp3 open tracks/a.mp3.
                            if (folder != null && !"".equals(folder)) {
                                assetName = folder + "/" + assetName;
                            }
                            AssetFileDescriptor fd = getAssets().openFd(assetName);
                            task.execute(new AssetFileDescriptor[]{fd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackInfo = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    public void run() {
                                        removeDialog(3);
                                        trackInfoTitle = item.title;
                                        trackInfoArtist = "";
                                        trackInfoAlbum = "";
                                        trackInfoShoutcast = "";
                                        trackInfoYear = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    } else {
                        StreamInfoTask task = new StreamInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else {
                // Without an item there is nothing to fetch, so the progress dialog is removed.
                if (handler != null) {
                    handler.post(new Runnable() {
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    /**
     * Checks the submenu entry that matches the current shuffle and repeat modes, so the menu
     * reflects the stored settings each time it opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuShuffle = menu.findItem(R.id.shuffle_mode);
        MenuItem menuRepeat;

        if (menuShuffle != null) {
            SubMenu shuffleMenu = menuShuffle.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int id;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    id = R.id.shuffle_mode_off;
                } else {
                    id = R.id.shuffle_mode_on;
                }
                MenuItem checkedItem = shuffleMenu.findItem(id);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        menuRepeat = menu.findItem(R.id.repeat_mode);

        if (menuRepeat != null) {
            SubMenu repeatMenu = menuRepeat.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id;

                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }

                MenuItem checkedItem = repeatMenu.findItem(id);

                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // A first grant result of 0 means granted; request codes 1, 2 and 3 set sound
                // types 1, 2 and 4.
                if ((grantResults.length > 0) && (grantResults[0] == 0)) {
                    setAsRingtone(pendingTrackIndex, 1);
                }
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == 0)) {
                    setAsRingtone(pendingTrackIndex, 2);
                }
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == 0)) {
                    setAsRingtone(pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Pending state is cleared for every code, including those passed to the base class.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed: an EXPANDED status leads to a new expansion,
        // SAVED to a load accepting a file up to 24 hours old, and any other status to nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio63071_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(86400000L);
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
        // Marks that the activity is being recreated with a retained instance; onPause sets it
        // back to false.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (gettingTrackInfo != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The dialog's scroll offset is read from the live view, so the rebuilt dialog reopens at
        // the same place.
        if (showingTrackInfo && (trackInfoView != null)) {
            View view = trackInfoView.findViewById(R.id.scrollview);

            if (view != null) {
                trackInfoScrollY = view.getScrollY();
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

    @Override
    public void onStart() {
        super.onStart();
        themeStyle = PodcastPreferences.getPlayerType(this);

        // Binds with a START intent carrying player type 0; serviceBinding keeps a second bind
        // from starting while one is pending.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            Intent intent = new Intent("com.brirotec.touba.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.brirotec.touba.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered with the local broadcast manager only when it is not
        // registered yet; onStop unregisters it and clears the field for the next start.
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.brirotec.touba.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.brirotec.touba.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.brirotec.touba.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.brirotec.touba.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.brirotec.touba.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.brirotec.touba.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.brirotec.touba.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.brirotec.touba.Audio63071.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.brirotec.touba.Audio63071.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.brirotec.touba.Audio63071.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.brirotec.touba.Audio63071.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.brirotec.touba.Audio63071.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // The service is often not bound yet at this point, which leaves the controls disabled
        // until onServiceConnected refreshes them.
        updatePlayerControls();
    }

    @Override
    public void onStop() {
        super.onStop();

        // The playlist is saved only when it is expandable and no save is already running.
        if (playlistExpandable && !Audio63071_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The cached title view and seek bar are cleared so the next updatePlayerControls finds
        // them again, and the spinner is stopped since the broadcast that would stop it cannot
        // arrive while unregistered.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is expected to be a ServiceBinder whose serviceRef points at the
            // AudioService; a different binder would throw ClassCastException.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updatePlayerControls();

            // Blinking starts when the service is paused on this playlist, because no
            // STATE_CHANGED broadcast will arrive for a state it is already in.
            if ((audioService != null) && isCurrentPlaylistPlaying() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                if (blinkTimer != null) blinkTimer.start();
            }

            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // A service playlist that is the same playlist replaces this activity's, so both
                // share one instance; a missing or empty one is replaced by this playlist; a
                // different non-empty one is left playing.
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }

                // An autoplay request waiting for the service is used up here, with the
                // AutoPlayTrack index taking priority over autoPlayPending.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps pointing at the old instance until a
            // new connection or onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Selects the cache file and prefetches this activity's cache file, then starts a sync
            // pass now that the cache service can be reached.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.selectFile("audio_cache.dat");
            cacheService.prefetch("Audio63071_cache.dat");
            syncCache();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            pendingTask = null;
        }
    };

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The sound type defaults to 1 when the extra is missing; a type other than 1, 2 or 4
            // makes getRingtoneTypeName throw.
            int type = intent.getIntExtra("com.brirotec.touba.SetRingtoneService.RINGTONE_TYPE", 1);

            if ("com.brirotec.touba.SetRingtoneService.RINGTONE_SET".equals(action)) {
                showToast(getString(R.string.sound_set, getRingtoneTypeName(type)));
            } else if ("com.brirotec.touba.SetRingtoneService.ERROR".equals(action)) {
                showToast(getString(R.string.unable_to_set_sound, getRingtoneTypeName(type)));
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.brirotec.touba.Audio63071.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean updateService = false;

                // Decided before playlist is replaced, so it compares the service with the
                // previous playlist: the service follows the new list only when it had none or
                // held the old one.
                if (audioService != null) {
                    if ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist)) {
                        updateService = true;
                    }
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio63071_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // The loaded list takes the stored modes, so a file saved with other modes
                    // does not override the user's choice.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Saved right away so the stored file carries the modes just applied.
                    savePlaylist();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updatePlayerControls();

                    if ((audioService != null) && isCurrentPlaylistPlaying()
                            && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        if (blinkTimer != null) blinkTimer.start();
                    }
                }
            } else if ("com.brirotec.touba.Audio63071.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no usable stored file, the playlist is built by expansion instead.
                expandPlaylist();
            } else if ("com.brirotec.touba.Audio63071.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService = false;

                if (audioService != null) {
                    if ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist)) {
                        updateService = true;
                    }
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio63071_PlaylistManager.getCurrentPlaylist();

                // Same handling as PLAYLIST_LOADED, without the save, because the expansion
                // request already asks the manager to save its result.
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                stopRefreshAnimation();
            } else if ("com.brirotec.touba.Audio63071.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.brirotec.touba.Audio63071.PlaylistManager.broadcast.ERROR".equals(action)) {
                PlaylistStatus status;
                String statusName = intent.getStringExtra("com.brirotec.touba.PlaylistManager.extra.STATUS");

                // valueOf throws for a name that is not a PlaylistStatus constant; only
                // ERROR_EXPANDING is acted on, by stopping the spinner that expandPlaylist
                // started.
                if (statusName != null) {
                    status = PlaylistStatus.valueOf(statusName);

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

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts are ignored unless the service holds this activity's playlist, so a
            // different playlist's events never change this screen.
            if (!isCurrentPlaylistPlaying()) {
                return;
            }

            if ("com.brirotec.touba.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.brirotec.touba.extra.STATE");
                intent.getIntExtra("com.brirotec.touba.extra.PLAYER_TYPE", 0);
                // valueOf throws when the STATE extra is missing or names no PlaybackState
                // constant.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);

                switch (playbackState) {
                    // Preparing shows the pause button at once and resets the time, before the
                    // track has actually started.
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
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // Stopped clears the title to an empty string, unless it reads no_track,
                        // which is left as it is.
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updatePlayerControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused only swaps the buttons and starts blinking; the position shown stays
                    // where it was.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) blinkTimer.start();
                        break;
                    default:
                        break;
                }

                // Every state change redraws the list so the row states follow the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.brirotec.touba.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.brirotec.touba.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.brirotec.touba.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.brirotec.touba.extra.NOW_PLAYING_TEXT");

                // An empty text shows no_track; while the service is stopped, any other text is
                // replaced by an empty title unless the title currently reads no_track.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    nowPlayingText = getString(R.string.no_track);
                } else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)
                        && (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }

                setTrackTitle(nowPlayingText);
            } else if ("com.brirotec.touba.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.brirotec.touba.broadcast.ERROR".equals(action)) {
                String errorMsg = intent.getStringExtra("com.brirotec.touba.extra.ERROR_MESSAGE");

                // A service error message replaces the title, where it stays until a later state
                // change or text change replaces it.
                if (errorMsg != null) {
                    setTrackTitle(errorMsg);
                }
            }
        }
    }

    // Brings the cache states of the playlist items in line with the cached files and the player.
    final class CacheRefreshTask extends AsyncTask {
        /**
         * Set by syncCache before execute; doInBackground reads the activity's fields from its
         * worker thread.
         */
        Audio63071 activity;

        @Override
        protected final Object doInBackground(Object[] unused) {
            boolean refreshUI = false;

            if ((activity.playlist != null) && (activity.cacheService != null)) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // With a bound service, the row of the track being played also gets its live
                    // state. currentAudio is that track only when the service holds this playlist.
                    boolean playingCurrentList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentAudio;
                    if (playingCurrentList) {
                        currentAudio = activity.audioService.getCurrentItem();
                    } else {
                        // isCurrent only counts together with playingCurrentList, so the value
                        // compared against here matters only when the service plays this list.
                        currentAudio = AudioItem.empty();
                    }

                    int end = activity.playlist.size();

                    // isCancelled is checked before each item, so a cancel takes effect between
                    // items rather than mid-item.
                    for (int i = 0; i < end && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(currentAudio);

                            if (activity.cacheService.hasCacheEntry(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);

                                // A downloaded flag is kept only while caching is enabled and the
                                // file still exists. A DOWNLOADED state without the flag gets the
                                // flag back when the file is there, or is reset to NONE when it is
                                // not.
                                if (cacheItem.downloaded) {
                                    if (!(cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.cacheService.setDownloaded(uri, false);
                                        refreshUI = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    refreshUI = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;

                                // With auto download on, queued items that are downloadable and
                                // not live streams are downloaded; a PLAYING or STREAMING mark
                                // left on a row that is not the current track of this playlist is
                                // set to STOPPED.
                                if (autoDownload && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.downloadFile(item.uri);
                                    }
                                } else if (((cacheState == CacheItem.CacheState.PLAYING)
                                        || (cacheState == CacheItem.CacheState.STREAMING))
                                        && (!playingCurrentList || !isCurrent)) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    refreshUI = true;
                                }
                            }
                            // The current track is marked STREAMING or PLAYING while playing and
                            // PAUSED while paused; a stopped track keeps its mark.
                            if (playingCurrentList && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    refreshUI = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    refreshUI = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound player only the file checks run, and rows left unchanged are
                    // skipped with continue.
                    int end = activity.playlist.size();

                    for (int i = 0; i < end && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String uri = item.uri;

                            if (activity.cacheService.hasCacheEntry(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);

                                if (cacheItem.downloaded) {
                                    if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setDownloaded(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }

                                refreshUI = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.cacheService;
            }

            // The Boolean is autoboxed into the Object result; true means some cache state changed
            // and the list needs redrawing.
            return refreshUI;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object output) {
            // The raw AsyncTask delivers the result as Object, so it is cast back to the Boolean
            // from doInBackground; this runs on the UI thread and does nothing if the task was
            // cancelled.
            Boolean result = (Boolean) output;
            if (isCancelled()) {
                return;
            }

            if (result.booleanValue() && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
