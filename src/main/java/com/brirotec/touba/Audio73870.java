/*
 * Shows a playlist of audio tracks in a RecyclerView above a bar of transport controls, and drives
 * a bound AudioService by starting it with play, pause, stop, previous and next intents. The
 * service reports back through local broadcasts, which AudioServiceReceiver turns into seek bar,
 * time, title and button updates. Playlists come from Audio73870_PlaylistManager: the activity
 * starts it with LOAD, EXPAND or SAVE intents, and PlaylistManagerReceiver adopts the result,
 * hands it to the player and redraws the list. A bound AudioCacheService keeps per-track download
 * state, which CacheStateUpdateTask checks against the files and the player. Row context menus set
 * tracks as ringtone, notification or alarm sounds after a chain of permission steps, with
 * pendingRequestType and pendingTrackIndex carrying the request across them. onStart binds the
 * services and registers the receivers, and onStop undoes all of it, so the service fields are
 * only valid between those calls.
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
import android.graphics.drawable.Drawable;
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
 * Handles clicks on the control buttons itself, and receives row clicks and row context-menu
 * creation from PlaylistAdapter through the two listener interfaces.
 */
public class Audio73870 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {

    private static boolean firstRun = true;

    /**
     * Both start at 0xDFFFFFFF and are replaced in applyThemeColors. activeColor tints play,
     * pause, previous, next and the time and title texts, and marks shuffle or repeat as on.
     * inactiveColor marks shuffle or repeat as off.
     */
    int activeColor = 0xDFFFFFFF, inactiveColor = 0xDFFFFFFF;

    /**
     * Track whose info dialog is being prepared. onSaveInstanceState stores it under
     * "GettingTrackInfo", and onCreate treats a restored value as an info fetch that was still
     * running.
     */
    AudioItem pendingItem;
    /**
     * Whichever info task dialog 3 started. It is cancelled when the progress dialog is cancelled
     * or the activity is destroyed, and cleared once results arrive.
     */
    TrackInfoTask pendingTask;
    /**
     * Set by a metadata fetch that fails with code -3 or -1. differsFromLastBadUrl then makes
     * dialog 3 skip the network for that same URL and show empty metadata. A successful file info
     * lookup clears it. It is volatile because fetch callbacks write it.
     */
    volatile String lastBadUrl;
    /**
     * Last text handed to setTrackTitle. Several handlers compare it with the no_track string, so
     * a placeholder can be replaced while real status or error text is kept. It is saved and
     * restored across recreation.
     */
    private String statusText;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    private PlaybackTimer playbackTimer;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private AudioServiceReceiver audioReceiver;
    private Toast toast = null;
    /**
     * True while the options menu should keep its refresh item. updateRefreshState also sets it
     * when the spinner is wanted but the menu has not been built yet.
     */
    private boolean needRefreshAction;
    /**
     * Refresh entry of the options menu, or null when the menu is not built or the refresh item
     * was removed. Spinner changes are skipped while it is null.
     */
    private MenuItem refreshItem;
    /**
     * When set, onCreateOptionsMenu puts the progress view on the refresh item as soon as that
     * item exists. It is carried across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * True while the track info dialog is on screen or about to be shown. It is saved so that a
     * recreated activity loads its playlist with a zero maximum age.
     */
    boolean showingTrackInfo;
    /**
     * Visibility the next blink step applies to the current-time text. BlinkHandler flips it on
     * every run.
     */
    private boolean blinkOn = false;
    /**
     * Static, so every instance of this activity shares one gate for the ads decision.
     */
    private static AndromoActivity.AdGate adGate = new AndromoActivity.AdGate();
    /**
     * Passed to StationNames.getName to build the share text when no track text could be built.
     */
    int defaultTextId = -1;
    /**
     * 1 for ringtone, 2 for notification sound, 3 for alarm sound, -1 for none. The same number is
     * used as the runtime permission request code, which lets onRequestPermissionsResult map the
     * answer back to a sound type.
     */
    private int pendingRequestType = -1;
    /**
     * Playlist row the pending sound request applies to, or -1. It is reset together with
     * pendingRequestType on every path that ends the request.
     */
    private int pendingTrackIndex = -1;
    private int controlsBackgroundColor;
    /**
     * Whether the track resource arrays describe a playlist that the manager service has to
     * expand. When it is true, the playlist is loaded, expanded and saved through
     * Audio73870_PlaylistManager instead of being built in onCreate.
     */
    private boolean playlistExpandable;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Track index taken from the launching intent's "AutoPlayTrack" extra on a fresh start. It is
     * played once, by refreshPlaylistView or onServiceConnected, whichever finds both playlist and
     * service first, and then reset to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * When true and no autoPlayTrack is pending, track 0 is played once playlist and service are
     * both available, and the flag is then cleared.
     */
    private boolean playFirstOnLoad;
    private LocalBroadcastManager broadcastManager;
    private PlayerType playerType = PlayerType.STREAM;
    private AudioCacheService cacheService;
    /**
     * True between a cache service connection and onStop's unbind. onStart binds again only when
     * it is false.
     */
    private boolean cacheBound;
    /**
     * Cache reconciliation pass that is still running, if any. syncCache cancels it before
     * starting another pass, and onStop cancels it.
     */
    private CacheStateUpdateTask cacheTask;
    /**
     * True between onServiceConnected and onStop's unbind or a disconnect. onStop only unbinds
     * when it is set.
     */
    private boolean serviceBound = false;
    /**
     * Set when a bind to the player is requested and cleared on unbind. It keeps onStart from
     * binding a second time while a connection is still pending.
     */
    private boolean bindRequested = false;
    private AudioService playerService;
    /**
     * Screen rotation read in onCreate, or -1 when no display was available.
     */
    private int displayRotation = -1;
    // Context menu and share options
    private boolean ringtoneEnabled = true;
    /**
     * These flags decide which context menu entries onCreateItemContextMenu adds, and
     * onContextItemSelected checks them again before acting. shareActionEnabled controls the share
     * action in the options menu.
     */
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info dialog. It is read from the dialog's scroll view on
     * save and applied again when the dialog is prepared.
     */
    int trackInfoScrollY;
    /**
     * Text for each section of the track info dialog. The fields are filled just before
     * showDialog(2) and kept in the saved state, so a recreated dialog shows the same content. An
     * empty or null value hides its section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Created without a Looper argument, so it posts to the thread that built the activity. Task
     * callbacks use it to reach the UI thread before touching dialogs.
     */
    private final Handler uiHandler = new Handler();
    private boolean activityRetained;

    /**
     * Removes the spinner from the refresh item and stops any deferred spinner request. onStop and
     * the end of an expansion or failed expansion call it.
     */
    private void hideRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
        }
        needRefreshAction = false;
    }

    /**
     * Replaces the refresh icon with the refresh_progress layout while the manager service works.
     * Before the menu exists it only records that the refresh item must be kept.
     */
    private void updateRefreshState() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            needRefreshAction = false;
        } else {
            needRefreshAction = true;
        }
    }

    /**
     * Brings every playback control in line with the bound service. With no service, or a service
     * playing another playlist, everything shows an idle state. Otherwise the seek bar range,
     * position, times, title and play/pause buttons are read from the service, and the
     * once-a-second progress loop starts if it is playing.
     */
    private void updatePlaybackControls() {
        // Looked up again on every call, because onStop sets seekBar to null and the view may have
        // been recreated.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Early exit to the idle state. The adapter is notified so the rows redraw without the
            // playing state.
            if (playerService == null || !isPlayingThisPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                android.support.v7.widget.RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            seekBar.setEnabled(true);
            if (playerService.hasTrack()) {
                // The range is the track duration, so the progress values from getPosition, seeks
                // and broadcasts all map onto the same scale.
                seekBar.setMax(playerService.getDuration());
                // The title is only replaced when nothing is shown yet or the no_track placeholder
                // is shown, so an error or status text already set by a broadcast stays.
                if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(playerService.getNowPlayingText());
                }
                int progress = playerService.getPosition();
                String posText;
                // A position of -1 is treated as unknown, and the bar and text show 0 and "0:00".
                if (progress != -1) {
                    seekBar.setProgress(progress);
                    posText = TimeFormatter.format(progress);
                } else {
                    seekBar.setProgress(0);
                    posText = "0:00";
                }
                setCurrentTimeText(posText);
                int duration = playerService.getDuration();
                // The same -1 rule applies to the duration.
                String durText = duration != -1 ? TimeFormatter.format(duration) : "0:00";
                setTotalTimeText(durText);
                if (playerService.isPlaying()) {
                    // Starts progressUpdater after one second. From then on it posts itself again
                    // after every tick while the service is playing.
                    seekBar.postDelayed(progressUpdater, 1 * 1000);
                }
            } else {
                seekBar.setProgress(0);
            }
            // A new listener is attached on every call. Only user drags act on it, because
            // setProgress calls from the code report fromTouch as false.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
                    // Seeks only when the service is playing this playlist, but the time text
                    // follows the drag in either case, so the thumb and the label stay together.
                    if (fromTouch && playerService != null) {
                        // User dragged the seek bar.
                        if (isPlayingThisPlaylist()) {
                            // Ask player to seek to point determined by amount (position) dragged.
                            playerService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }
            });
            updatePlayPauseButtons(playerService.isPlaying());
        }
    }

    /**
     * The playlist is not put in the intent. It is set as the manager's current playlist first,
     * and the SAVE intent only names the file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.brirotec.touba.Audio73870.PlaylistManager.action.SAVE", null, this, Audio73870_PlaylistManager.class);
        intent.putExtra("com.brirotec.touba.PlaylistManager.extra.FILENAME", "Audio73870_playlist.json");
        Audio73870_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Turns the ringtone service's result broadcasts into toasts. A missing type extra counts as
     * TYPE_RINGTONE, which keeps soundTypeName away from its IllegalArgumentException.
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
     * Nothing happens when either the blinker or the time view is missing. After the blinker
     * stops, the text is forced visible, because the last blink step may have hidden it.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            // Stop the blinking timer if it's running
            blinker.stop();
            // Make the current time text unconditionally visible, in case it happened to go invisible.
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds "title (artist, album, year)" and leaves out missing parts and their commas. For
     * example, title "Song", artist "A", no album and year "1999" gives "Song (A, 1999)". A remote
     * item gets its URI appended after a space. An item without a title falls back to its URI
     * alone. The result is always wrapped in the listening_to string, so a null item still yields
     * that string with an empty argument.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText = "";
        if (item != null && item.title != null && item.title.length() > 0) {
            String author = item.artist;
            String album = item.album;
            String year = item.year;
            boolean hasAuthor = (author != null && author.length() > 0);
            boolean hasAlbum = (album != null && album.length() > 0);
            boolean hasYear = (year != null && year.length() > 0);
            nowPlayingText = item.title;
            if (hasAuthor || hasAlbum || hasYear) {
                nowPlayingText += " (";
                if (hasAuthor) {
                    nowPlayingText += author;
                    if (hasAlbum) {
                        nowPlayingText += ", " + album;
                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (hasYear) {
                        nowPlayingText += ", " + year;
                    }
                } else if (hasAlbum) {
                    nowPlayingText += album;
                    if (hasYear) {
                        nowPlayingText += ", " + year;
                    }
                } else if (hasYear) {
                    nowPlayingText += year;
                }
                nowPlayingText += ")";
            }
            if (item.isRemote()) {
                nowPlayingText = (nowPlayingText.length() > 0 ? nowPlayingText + " " : nowPlayingText) + item.uri;
            }
        } else if (item != null && item.uri != null && item.uri.length() > 0) {
            nowPlayingText = item.uri;
        }
        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * The manager gets the file name and a maximum age in milliseconds. onCreate passes 24 hours
     * normally and 0 when track info was being shown or fetched, and onRestart passes 24 hours.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.brirotec.touba.Audio73870.PlaylistManager.action.LOAD", null, this, Audio73870_PlaylistManager.class);
        intent.putExtra("com.brirotec.touba.PlaylistManager.extra.FILENAME", "Audio73870_playlist.json");
        intent.putExtra("com.brirotec.touba.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Besides the base reload, reloads the content ad in this screen's contentAdLayout.
     */
    @Override
    public final void reloadAds() {
        super.reloadAds();

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
    }

    @Override
    public final String[] getActivityClasses() {
        String[] classes = getResources().getStringArray(R.array.activity_000_classes);
        return classes;
    }

    /**
     * Called from fetch callbacks, so the dialog work is posted to the UI thread. There it closes
     * progress dialog 3, fills the track info fields and shows dialog 2. Metadata text is only
     * built when info is present and is not the ShoutcastInfo.empty() instance, compared by
     * reference. Otherwise the section stays empty and only the item title shows.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
        pendingTask = null;
        pendingItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String shoutcastText = "";
                    if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
                        String lineSeparator = System.getProperty("line.separator");

                        // A non-empty song title from the metadata is put under the item title,
                        // separated by a blank line.
                        trackInfoTitle = ((shoutcastInfo.getSongTitle().length() > 0)
                                ? item.title + lineSeparator + lineSeparator + shoutcastInfo.getSongTitle()
                                : item.title);
                        // A non-zero status selects the online text and zero selects the offline
                        // text. Each following line adds listener counts, peak, maximum and
                        // bitrate, joined by the platform line separator.
                        shoutcastText = getString((shoutcastInfo.status != 0)
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline
                        ) + lineSeparator;
                        shoutcastText += getString(
                                R.string.metadata_current_listeners,
                                shoutcastInfo.currentListeners,
                                shoutcastInfo.uniqueListeners
                        ) + lineSeparator;
                        shoutcastText += getString(
                                R.string.metadata_peak_listeners,
                                shoutcastInfo.peakListeners
                        ) + lineSeparator;
                        shoutcastText += getString(
                                R.string.metadata_max_listeners,
                                shoutcastInfo.maxListeners
                        ) + lineSeparator;
                        shoutcastText += getString(
                                R.string.metadata_bitrate,
                                shoutcastInfo.bitrate
                        );
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcastText;
                    // Artist, album and year are cleared, so leftover values from an earlier file
                    // lookup don't show up for a stream.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    differsFromLastBadUrl(item.uri);
                }
            });
        }
    }

    /**
     * Applies the mode to the activity's playlist and to the service's playlist, then updates the
     * indicator, stores the mode under "PLAYLIST_MODE" so getShuffleMode returns it, and shows the
     * toast if there is one. Menu choices pass null and so show no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = (playerService != null) ? playerService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service playlist is only shuffled again when its order differs from the activity
            // playlist just shuffled, or when there is no activity playlist. When both names refer
            // to the same object, it is shuffled once.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * The default case falls through into SEQUENTIAL. Only that case sets the icon; SHUFFLE keeps
     * the current icon and changes only its tint to activeColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            Drawable shuffleOn = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
            int color;
            switch (shuffleMode) {
                default:
                case SEQUENTIAL: {
                    shuffleButton.setImageDrawable(shuffleOn);
                    color = inactiveColor;
                    break;
                }
                case SHUFFLE: {
                    color = activeColor;
                    break;
                }
            }
            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the mode on the service and on the playlist, updates the indicator, stores it under
     * "REPEAT_MODE" and shows the toast when there is text.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (playerService != null) {
            playerService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * OFF and ALL_TRACKS show the plain repeat icon and ONE_TRACK shows the repeat-one icon. OFF
     * gets inactiveColor and the other two get activeColor through the filter set after the
     * switch. The default branch applies its own tint and returns before that step.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            Drawable repeatAll = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
            Drawable repeatOne = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
            int color;
            switch (repeatMode) {
                case OFF: {
                    repeatButton.setImageDrawable(repeatAll);
                    color = inactiveColor;
                    break;
                }
                case ONE_TRACK: {
                    repeatButton.setImageDrawable(repeatOne);
                    color = activeColor;
                    break;
                }
                case ALL_TRACKS: {
                    repeatButton.setImageDrawable(repeatAll);
                    repeatButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                }
                default: {
                    repeatButton.setImageDrawable(repeatAll);
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Play and pause share one spot: exactly one of them is visible. The playing flag is dropped
     * when the service is on another playlist, so this screen shows play while a different list
     * plays.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        isPlaying = isPlaying && this.isPlayingThisPlaylist();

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
     * A null URL returns false, so dialog 3 treats a live item without a URI like a known bad one
     * and shows empty metadata.
     */
    private boolean differsFromLastBadUrl(final String url) {
        return url != null && !url.equals(lastBadUrl);
    }

    /**
     * Second step of setting a sound, after WRITE_SETTINGS is in place. It records the request,
     * then either runs it at once if storage write permission is granted, or asks for that
     * permission. The answer comes back in onRequestPermissionsResult under the same request code.
     */
    private void requestSetSound(int requestType, int position) {
        pendingRequestType = requestType;
        pendingTrackIndex = position;

        int permissionCheck = ContextCompat.checkSelfPermission(
                Audio73870.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // When the system asks for a rationale, a confirm dialog explains the request first. The
        // permission is requested only on OK; Cancel, any other button, or dismissing the dialog
        // clears the pending request.
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted.
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    Audio73870.this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            )) {
                // Show an explanation to the user; the permission is requested once the user confirms.
                DialogInterface.OnClickListener confirmListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Uses the stored request type as the request code, so that 1, 2
                                // or 3 comes back in onRequestPermissionsResult.
                                ActivityCompat.requestPermissions(
                                        Audio73870.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestType
                                );
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        confirmListener,
                        cancelListener
                );
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(
                        Audio73870.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        pendingRequestType
                );
            }
        } else {
            // Permission has already been granted
            switch (requestType) {
                // Request types map to RingtoneManager types: 1 to ringtone, 2 to notification, 3
                // to alarm. Any other value does nothing. The pending fields are cleared
                // afterwards, because nothing else will come back for this request.
                case 1: {
                    setTrackAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setTrackAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setTrackAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default: {
                    break;
                }
            }
            pendingRequestType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * The same click listener serves both buttons and tells them apart by the "which" value. The
     * cancel listener covers back presses and touches outside the dialog.
     */
    private void showConfirmDialog(
            final String message,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener
    ) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Empty or null text shows nothing. One Toast instance is created the first time and reused
     * with new text, so quick messages replace each other instead of queuing.
     */
    private void showToast(final String text) {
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
     * Request codes 1 to 3 come from requestSetSound and name the sound type to set if storage
     * permission was granted. An empty result array means the request was cancelled and nothing is
     * set. Other codes go to the base class. The pending request is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED
                ) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED
                ) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED
                ) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * First step of setting a sound on systems that need the user to turn on WRITE_SETTINGS. After
     * OK, the system settings page for this package opens with request code 50, and
     * onActivityResult continues from there. Cancel or dismissing the dialog clears the pending
     * request.
     */
    private void requestWriteSettingsPermission(int requestType, int trackIndex) {
        pendingRequestType = requestType;
        pendingTrackIndex = trackIndex;

        DialogInterface.OnClickListener confirmListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.brirotec.touba"));
                        startActivityForResult(intent, 50);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default: {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), confirmListener, cancelListener);
    }

    /**
     * Before API 23, WRITE_SETTINGS is granted at install time, so it counts as granted. From 23
     * on, the user-controlled setting is checked.
     */
    @android.annotation.TargetApi(23)
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * -1 means no background color was supplied, and the current control bar color stays. The
     * foreground color goes to applyThemeColors, where -1 again means derive it from the theme.
     */
    @Override
    protected final void applyColors(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            controlsBackgroundColor = backgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(controlsBackgroundColor);
            }
        }
        applyThemeColors(foregroundColor);
    }

    /**
     * Finds the view on first use. A missing view is skipped.
     */
    private void setTotalTimeText(String durText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(durText);
        }
    }

    /**
     * Works out activeColor from the given color, or with -1 from the text color of the toolbar
     * theme. If that theme attribute is missing, the previous activeColor stays. inactiveColor is
     * the theme's secondary text color for activeColor, or equal to activeColor when no theme is
     * found. Shuffle and repeat start with the inactive tint; their update methods retint them
     * later.
     */
    private void applyThemeColors(int themeColor) {
        if (themeColor == -1) {
            int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
                activeColor = themeColor;
            }
        } else {
            activeColor = themeColor;
        }
        inactiveColor = activeColor;
        int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeId), activeColor);
        }
        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleText = (TextView) findViewById(R.id.track_title);
        if (trackTitleText != null) {
            trackTitleText.setTextColor(activeColor);
        }
        TextView currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(activeColor);
        }
        ImageView prevIcon = (ImageView) findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextIcon = (ImageView) findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(activeColor);
        }
    }

    /**
     * Final step of setting a sound. It checks in order that external storage is mounted, the row
     * holds an item, the item is not a live stream, and for ringtones that the device has a phone
     * radio. The first failure shows a toast. Otherwise SetRingtoneService gets the item, the
     * playlist folder and the type, and its outcome comes back through SetRingtoneReceiver.
     */
    private void setTrackAsSound(int position, final int ringtoneType) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage, soundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG
            ).show();
            return;
        }
        AudioItem item = null;
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                item = playlist.getItem(position);
            }
            if (item == null) {
                Toast.makeText(
                        this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG
                ).show();
                return;
            }
            if (item.type.isLiveStream()) {
                Toast.makeText(
                        this,
                        getString(R.string.unable_to_set_live_stream, soundTypeName(ringtoneType)),
                        Toast.LENGTH_LONG
                ).show();
                return;
            }
            if (!hasCellularPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                return;
            }
            // Start background task to save and set ringtone.
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.brirotec.touba.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.brirotec.touba.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.brirotec.touba.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            startService(intent);
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
    }

    /**
     * A missing TelephonyManager counts as having a phone. Only PHONE_TYPE_NONE counts as no
     * phone.
     */
    private boolean hasCellularPhone() {
        TelephonyManager phone = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return phone == null
                ? true
                : phone.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Only the three RingtoneManager types used here are named. Any other value throws
     * IllegalArgumentException.
     */
    private String soundTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: {
                resId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                resId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                resId = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
        return getString(resId);
    }

    /**
     * Finds the view on first use and skips the update when it is missing.
     */
    private void setCurrentTimeText(String posText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(posText);
        }
    }

    /**
     * onCreateItemContextMenu sets each entry's item id to the row position and its group id to
     * the action, and this switch dispatches on the group. Position -1 and unknown groups go to
     * the base class. Every handled group returns true, even when its checks let nothing happen.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        switch (groupId) {
            // Sound entries check WRITE_SETTINGS first. If it is missing, the settings page opens
            // and onActivityResult later calls requestSetSound. Otherwise requestSetSound goes on
            // directly to the storage permission step.
            case 1: {
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestSetSound(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;
            }
            case 2: {
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestSetSound(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;
            }
            case 3: {
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestSetSound(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;
            }
            // Shares the item's description through an ACTION_SEND text chooser. If the built text
            // is empty, the listening_to text with the default station name is used instead.
            case 4: {
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String sharedText = buildNowPlayingText(audioItem);
                            if (sharedText.length() == 0) {
                                sharedText = getString(
                                        R.string.listening_to,
                                        StationNames.getName(this, defaultTextId)
                                );
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, sharedText);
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
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            }
            // Only stores the item and opens progress dialog 3. onPrepareDialog starts the actual
            // info fetch.
            case 6: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            }
            // Download and play. A PLAY intent for AudioService, carrying the row index, playlist
            // id, manager prefix, title and a pending intent that reloads the playlist, is wrapped
            // in a PendingIntent and given to the cache service to fire when the download
            // finishes. Each PendingIntent gets its own IdGenerator request code, so the system
            // does not treat them as the same PendingIntent.
            case 11: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        int requestCode = IdGenerator.next();
                        Playlist playlistCopy = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.brirotec.touba.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.brirotec.touba.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.brirotec.touba.extra.PLAYER_TYPE", 0);
                        if (playlistCopy != null) {
                            playIntent.putExtra("com.brirotec.touba.extra.PLAYLIST_ID", playlistCopy.id);
                        }
                        playIntent.putExtra("com.brirotec.touba.extra.PLAYLIST_MANAGER_PREFIX", Audio73870_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.brirotec.touba.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio73870_PlaylistManager.createLoadIntent(this, "Audio73870_playlist.json");
                        playIntent.putExtra("com.brirotec.touba.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(
                                this,
                                IdGenerator.next(),
                                loadIntent,
                                0
                        ));
                        PendingIntent pendingIntent = PendingIntent.getService(
                                this,
                                requestCode,
                                playIntent,
                                0
                        );
                        if (pendingIntent != null) {
                            // A bound cache service gets the request directly. Otherwise the same
                            // download is started through a DOWNLOAD intent with the autoplay flag
                            // and pending intent as extras.
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true, pendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.brirotec.touba.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.brirotec.touba.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.brirotec.touba.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.brirotec.touba.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(downloadIntent);
                            }
                            analyticsEventName();
                            getString(R.string.Audio73870_activity_title);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            // Download only. It uses the bound service when there is one, and otherwise a DOWNLOAD
            // intent with autoplay off.
            case 12: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.downloadFile(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.brirotec.touba.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.brirotec.touba.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.brirotec.touba.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            // Cancelling needs the bound service. Without it the entry does nothing.
            case 13: {
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }
            // Playing a downloaded copy and streaming take the same path, so playTrack is left to
            // pick the source.
            case 14:
            case 15: {
                playTrack(position);
                analyticsEventName();
                getString(R.string.Audio73870_activity_title);
                break;
            }
            // Pause is sent only when the service is on this playlist and this row is its current
            // track. The start position is reset and autoplay turned off first.
            case 16: {
                if (playerService != null && playlist != null) {
                    Playlist servicePlaylist = playerService.getPlaylist();
                    if (playlist.isSamePlaylist(servicePlaylist) && playlist.isCurrentIndex(position)) {
                        // Our playlist is playing, and it has such an item
                        playerService.startPosition = 0;
                        playerService.setAutoPlay(false);
                        startService(new Intent(playerService.getPauseAction(), null, this, playerService.getClass()));
                    }
                }
                break;
            }
            // Same checks as pause, but sends the service's stop action.
            case 17: {
                if (playerService != null && playlist != null) {
                    Playlist servicePlaylist = playerService.getPlaylist();
                    if (playlist.isSamePlaylist(servicePlaylist) && playlist.isCurrentIndex(position)) {
                        // Our playlist is playing, and it has such an item
                        playerService.startPosition = 0;
                        playerService.setAutoPlay(false);
                        startService(new Intent(playerService.getStopAction(), null, this, playerService.getClass()));
                    }
                }
                break;
            }
            // Rewind. For the current track of this playlist the player seeks to 0. In every other
            // case only the stored cache progress for that URI is reset, when the cache service is
            // bound. The rows are redrawn only when something was reset.
            case 18: {
                if (playerService != null && playlist != null) {
                    boolean refresh = false;
                    Playlist servicePlaylist = playerService.getPlaylist();
                    if (playlist.isSamePlaylist(servicePlaylist) && playlist.isCurrentIndex(position)) {
                        // Our playlist is playing, and it has such an item
                        playerService.startPosition = 0;
                        playerService.setAutoPlay(false);
                        playerService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(position), 0);
                        }
                        refresh = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(position), 0);
                        refresh = true;
                    }
                    if (refresh) {
                        android.support.v7.widget.RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Deleting the cached copy uses the bound service, or a DELETE intent when there is
            // none.
            case 19: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (cacheService == null) {
                            Intent intent = new Intent("com.brirotec.touba.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.brirotec.touba.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        } else {
                            cacheService.deleteCachedFile(audioItem.uri);
                        }
                    }
                }
                break;
            }
            default: {
                return super.onContextItemSelected(item);
            }
        }
        return true;
    }

    /**
     * True only with a bound service whose playlist counts as the same playlist as the one this
     * screen shows. Most handlers use it to ignore a service busy with another list.
     */
    private boolean isPlayingThisPlaylist() {
        return
                playerService != null
                        && playlist != null
                        && playlist.isSamePlaylist(playerService.getPlaylist());
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio73870_activity_title);
    }

    @Override
    protected final boolean shouldShowAds() {
        // adGate is static, so the answer comes from one gate shared by all instances.
        return adGate.isAllowed(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Gives "audio_event": "Audio" lowercased with "_event" appended.
     */
    private static String analyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Hands the manager an empty playlist with this screen's key, current shuffle and repeat modes
     * and the class name as its id. The EXPAND intent then names the resource arrays to fill it
     * from and asks for a save afterwards. The result arrives as PLAYLIST_EXPANDED or ERROR, and
     * the refresh spinner shows until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.brirotec.touba.Audio73870.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio73870_PlaylistManager.class
        );
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio73870/playlist_54";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.playlistId = getClass().getName();
        Audio73870_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.brirotec.touba.PlaylistManager.extra.FILES_RES_ID", R.array.Audio73870_track_files);
        intent.putExtra("com.brirotec.touba.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio73870_track_titles);
        intent.putExtra("com.brirotec.touba.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio73870_track_descriptions);
        intent.putExtra("com.brirotec.touba.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio73870_track_types);
        intent.putExtra("com.brirotec.touba.PlaylistManager.extra.FILENAME", "Audio73870_playlist.json");
        intent.putExtra("com.brirotec.touba.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        updateRefreshState();
    }

    /**
     * Restarts the pass that lines the cache entries up with the files and the player.
     */
    private void syncCache() {
        // The pass that is already running is cancelled with interruption allowed, so two passes
        // never work on the cache at the same time.
        if (cacheTask != null) {
            cacheTask.cancel(true);
        }
        cacheTask = new CacheStateUpdateTask();
        cacheTask.activity = this;
        cacheTask.execute();
    }

    /**
     * Creates the adapter on first use, with this activity as context and both listeners. Later
     * calls only hand it the new playlist. It then restores the scroll position, starts a cache
     * pass and, with a bound service, plays a requested track. If the service is not bound yet,
     * the autoplay fields are kept for onServiceConnected.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter playAdapter = new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio73870
            );
            recyclerView.setAdapter(playAdapter);
        } else {
            PlaylistAdapter playAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playAdapter != null) {
                playAdapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        syncCache();
        if (playlist != null) {
            if (playerService != null) {
                if (autoPlayTrack >= 0) {
                    boolean playing = playlist.isSamePlaylist(playerService.getPlaylist());
                    // Autoplay starts only when the player is stopped, or paused on another
                    // playlist. A player paused on this list is left alone.
                    if (playerService.isStopped() || (playerService.isPaused() && !playing)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    playFirstOnLoad = false;
                } else if (playFirstOnLoad) {
                    boolean playing = playlist.isSamePlaylist(playerService.getPlaylist());
                    if (playerService.isStopped() || (playerService.isPaused() && !playing)) {
                        playTrack(0);
                    }
                    playFirstOnLoad = false;
                }
            }
            // Else better luck next time.
        }
    }

    // Hands the newly loaded playlist to the player service, keeping the current track where possible.
    private void attachPlaylistToService(Playlist newPlaylist) {
        // Does nothing until both the service and the new playlist exist.
        if (playerService != null && newPlaylist != null) {
            Playlist current = playerService.getPlaylist();
            if (current != null) {
                Playlist.sync();
                // Both callers assign playlist before calling, so playlist and newPlaylist are the
                // same object here. A service playlist that doesn't match it but is a different
                // playlist returns at once and is never replaced.
                if (!current.matches(playlist)) {
                    if (!current.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's current index is kept only if it still points at the item the
                    // service is actually playing. Otherwise the playing item is looked up in the
                    // new playlist, first as an item and then by URI. An index of -1 leaves the
                    // new playlist's index as it was.
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), playerService.getCurrentItem())) {
                        AudioItem currentItem = playerService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes over the service's playback state, so rows and saved
                // state agree with the player.
                newPlaylist.playbackState = playerService.getState();
            }
            playerService.setPlaylist(newPlaylist);
            playerService.startPosition = 0;
        }
    }

    /**
     * Receives the manager's results. LOADED and EXPANDED adopt the manager's current playlist,
     * and LOADED also saves it and resyncs the controls. NOT_LOADED starts an expansion. SAVED
     * needs nothing. ERROR only stops the spinner after a failed expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.brirotec.touba.Audio73870.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist field is replaced, so it compares the service's
                // playlist with the previous one. A service with no playlist counts as the same.
                boolean samePlaylist = playerService != null
                        && (playerService.getPlaylist() == null
                        || playerService.getPlaylist().isSamePlaylist(playlist));
                // The saved modes replace whatever the loaded file holds, so a list that was
                // reloaded keeps the user's current shuffle and repeat choices.
                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio73870_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    attachPlaylistToService(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Writes the adopted list back at once, with the mode fields as they are now.
                    savePlaylist();
                    if (samePlaylist) {
                        playerService.setPlaylist(playlist);
                        playerService.startPosition = 0;
                    }
                    updatePlaybackControls();
                    // A player paused on this list makes the current time blink, the same as a
                    // Paused broadcast does.
                    if (playerService != null
                            && isPlayingThisPlaylist()
                            && playerService.getState() == AudioService.PlaybackState.Paused
                    ) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.brirotec.touba.Audio73870.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be loaded, so the list is rebuilt from the resources.
                expandPlaylist();
            } else if ("com.brirotec.touba.Audio73870.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean samePlaylist = playerService != null
                        && (playerService.getPlaylist() == null
                        || playerService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio73870_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    attachPlaylistToService(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (samePlaylist) {
                        playerService.setPlaylist(playlist);
                        playerService.startPosition = 0;
                    }
                }
                // Runs whether or not a playlist came back, so the spinner stops after every
                // expansion result.
                hideRefreshAction();
            } else if ("com.brirotec.touba.Audio73870.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.brirotec.touba.Audio73870.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.brirotec.touba.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant. Only ERROR_EXPANDING changes anything.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            hideRefreshAction();
                            break;
                        }
                        default: {
                            break;
                        }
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
     * Turns the player's state, position, text and error broadcasts into control updates.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Every broadcast is dropped while the service is on a different playlist, so another
            // list's player never changes this screen.
            if (!isPlayingThisPlaylist()) {
                // This update has nothing to do with our current display, it's for a different player
                return;
            }
            if ("com.brirotec.touba.broadcast.STATE_CHANGED".equals(action)) {
                String newStateName = intent.getStringExtra("com.brirotec.touba.extra.STATE");
                intent.getIntExtra("com.brirotec.touba.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(newStateName);
                switch (newState) {
                    default:
                        break;
                    // Shows play and makes the current time blink while paused.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    }
                    // A new track is loading. Its title is shown, pause is offered so the load can
                    // be stopped, and the position starts again at 0.
                    case Preparing: {
                        if (playerService != null) {
                            setTrackTitle(playerService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    // A full resync also sets the seek range from the new duration and starts the
                    // progress loop.
                    case Playing: {
                        updatePlaybackControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }
                    // Resets the position. The title is cleared unless it is the no_track
                    // placeholder or nothing at all, because the player may have set it already.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText == null
                                || statusText.equals(getString(R.string.no_track))) {
                            // Do nothing. Setting status text may have happened in player.
                        } else {
                            setTrackTitle("");
                        }
                        break;
                    }
                }
                // Rows are redrawn after every state change, so the playing row's marker follows
                // the player.
                android.support.v7.widget.RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.brirotec.touba.broadcast.POSITION_CHANGED".equals(action)) {
                // Only applied when the seek bar is known. onStop sets it to null, and
                // updatePlaybackControls looks it up again.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.brirotec.touba.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.brirotec.touba.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // A blank text becomes no_track. A non-blank text is cleared while the player is
                // stopped and a real status is shown, which matches the Stopped branch.
                String nowPlayingText = intent.getStringExtra("com.brirotec.touba.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    // Service is playing, or playable.
                    if (playerService != null
                            && playerService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                } else {
                    nowPlayingText = getString(R.string.no_track);
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.brirotec.touba.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.brirotec.touba.broadcast.ERROR".equals(action)) {
                // Error text is shown in the title spot and also becomes statusText.
                String errorMessage = intent.getStringExtra("com.brirotec.touba.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * A fixed file name, so every screen that opens it reads the same repeat and shuffle settings.
     */
    private SharedPreferences getPlayerPreferences() {
        SharedPreferences sharedPreferences = getSharedPreferences("com.brirotec.touba.AudioActivity", Context.MODE_PRIVATE);
        return sharedPreferences;
    }

    /**
     * The stored mode wins. Because savedRepeatMode defaults to OFF when nothing is stored, the
     * playlist and service fallbacks apply only when there are no preferences at all.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode savedMode = savedRepeatMode();
        if (savedMode == null) {
            if (playlist != null) {
                savedMode = playlist.repeatMode;
            } else if (playerService != null) {
                savedMode = playerService.getRepeatMode();
            } else {
                savedMode = Playlist.RepeatMode.OFF;
            }
        }
        return savedMode;
    }

    /**
     * Same rule for shuffle. A missing stored value gives SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode savedMode = savedShuffleMode();
        if (savedMode == null) {
            if (playlist != null) {
                savedMode = playlist.shuffleMode;
            } else if (playerService != null) {
                savedMode = playerService.getShuffleMode();
            } else {
                savedMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return savedMode;
    }

    private Playlist.RepeatMode savedRepeatMode() {
        SharedPreferences prefs = getPlayerPreferences();
        Playlist.RepeatMode repeatMode = null;
        if (prefs != null) {
            String repeatText = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            // valueOf throws IllegalArgumentException if the stored text is not a RepeatMode
            // constant name.
            repeatMode = Playlist.RepeatMode.valueOf(repeatText);
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode savedShuffleMode() {
        SharedPreferences prefs = getPlayerPreferences();
        Playlist.ShuffleMode shuffleMode = null;
        if (prefs != null) {
            String shuffleText = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleText);
        }
        return shuffleMode;
    }

    /**
     * Reads "listIndex" from this activity's own preference file and scrolls there. With nothing
     * stored, the list goes to the top.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * Order matters here. Controls are inflated and wired first, then the list is set up, saved
     * state is restored, the autoplay extra is read once, and finally the playlist is either
     * loaded through the manager or built directly. Binding and receivers wait for onStart, so a
     * load result that arrives later is handled there.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio73870_activity_title);

        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            View inflated = null;
            // -1 is View.NO_ID, so inflate() keeps the id of the inflated layout's root.
            controlsStub.setInflatedId(-1);
            inflated = controlsStub.inflate();
            if (inflated == null) {
                controlsStub.setVisibility(View.GONE);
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

        // No null check follows; the audio_main layout must contain this RecyclerView.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // use this setting to improve performance if you know that changes in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A restored pendingItem means an info fetch was interrupted. It counts as restoring
            // track info, which sets the playlist's load age to 0 below.
            if (pendingItem != null) {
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
        // Read only on a fresh start, so recreating after rotation does not start the track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        playFirstOnLoad = false;

        // When the manager is already loading, no second load is started. The result is picked up
        // by the receiver that onStart registers.
        boolean loading = Audio73870_PlaylistManager.isLoading(this);
        if (!loading) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio73870_track_types,
                    R.array.Audio73870_track_files
            );

            if (playlistExpandable) {
                needRefreshAction = true;
                // 24 * 60 * 60 * 1000 = 86,400,000 ms, that is 24 hours. It becomes 0 when the
                // track info dialog is or was being shown.
                long maxAge = (showingTrackInfo || restoringTrackInfo) ? 0 : 24 * 60 * 60 * 1000;
                loadPlaylist(maxAge);
            } else {
                // A playlist that needs no expansion is built at once from the four resource
                // arrays and shown without the manager.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio73870/playlist_54";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(
                        this,
                        R.array.Audio73870_track_files,
                        R.array.Audio73870_track_titles,
                        R.array.Audio73870_track_descriptions,
                        R.array.Audio73870_track_types
                );
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.playlistId = getClass().getName();
                playlist = resourceExpander.build();
                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio73870_track_types,
                        R.array.Audio73870_track_files
                );
                // On a fresh start during a load, the refresh item is kept only for expandable
                // lists. A recreated activity keeps the restored flag instead.
                needRefreshAction = playlistExpandable;
            }
            if (Audio73870_PlaylistManager.isExpanding(this)) {
                updateRefreshState();
            }
        }

        // Hardware volume keys change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 derives the control colors from the toolbar theme.
        applyThemeColors(-1);
    }

    // ////////////////////////////
    // Dialog-related overrides
    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs: 2 is the track info dialog, 3 is the progress dialog shown while info
        // is fetched. Each is created once and reused, and onPrepareDialog refills it before every
        // showing. removeDialog(3) drops the progress dialog, so each request gets a new one.
        switch (id) {
            case 2: {
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(
                        R.layout.audio_track_info,
                        null
                );

                builder.setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(
                            android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    // Closing the dialog clears the flag, so the next saved state
                                    // no longer asks for the info dialog.
                                    showingTrackInfo = false;
                                }
                            }
                        ).setOnCancelListener(
                            new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    showingTrackInfo = false;
                                }
                            }
                        );
                return builder.create();
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog also cancels the fetch, so no late result
                        // opens the info dialog.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
            default: {
                return super.onCreateDialog(id);
            }
        }
    }

    /**
     * For dialog 2, fills the title and shows or hides the artist, album, year, metadata and
     * description sections by whether each field has text. For dialog 3, starts the fetch that
     * fits the item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: {
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        // An empty or null title shows the track_has_no_title text.
                        titleText.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
                                ? trackInfoTitle
                                : getString(R.string.track_has_no_title)
                        );
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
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

                    View siteHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View siteLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView siteText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (siteHeading != null) {
                            siteHeading.setVisibility(View.VISIBLE);
                        }
                        if (siteLine != null) {
                            siteLine.setVisibility(View.VISIBLE);
                        }
                        if (siteText != null) {
                            siteText.setText(trackInfoShoutcast);
                            siteText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (siteHeading != null) {
                            siteHeading.setVisibility(View.GONE);
                        }
                        if (siteLine != null) {
                            siteLine.setVisibility(View.GONE);
                        }
                        if (siteText != null) {
                            siteText.setVisibility(View.GONE);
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
                            // Restore the saved scroll position.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll runs after the dialog has laid out and the
                                // saved offset lies within its scroll range.
                                scrollView.post(new Runnable() {
                                    @Override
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
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            case 3: {
                // Fixed in a final local, because the listeners below run later, when pendingItem
                // may already be cleared.
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // Shoutcast stream.
                        if (differsFromLastBadUrl(item.uri)) {
                            MetadataFetchTask.Listener listener = new MetadataFetchTask.Listener() {
                                @Override
                                public void onShoutcastInfo(final ShoutcastInfo info) {
                                    pendingTask = null;
                                    pendingItem = null;
                                    showTrackInfo(item, info);
                                }

                                @Override
                                public void onError(final String url, final int code) {
                                    // Only codes -3 and -1 mark the URL as bad.
                                    if ((code == -3) || (code == -1)) {
                                        lastBadUrl = url;
                                    }
                                }
                            };
                            // Stored before the task starts, so a rotation during the fetch saves
                            // the item and onCreate knows a fetch was running.
                            pendingItem = item;
                            MetadataFetchTask task = new MetadataFetchTask(listener);
                            pendingTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(
                                    item,
                                    ShoutcastInfo.empty()
                            );
                        }
                    } else {
                        pendingItem = item;
                        // Some kind of file.
                        final TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(final String title, final String album, final String artist,
                                                    final String year) {
                                pendingTask = null;
                                pendingItem = null;
                                if (uiHandler != null) {
                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            // File info uses the item's own title and description
                                            // with the fetched album, artist and year, and no
                                            // metadata section.
                                            trackInfoTitle = item.title;
                                            trackInfoAlbum = album;
                                            trackInfoArtist = artist;
                                            trackInfoYear = year;
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = item.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                            // Success clears the bad-URL mark.
                                            lastBadUrl = null;
                                        }
                                    });
                                }
                            }
                        };
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            pendingTask = task;
                            try {
                                // Asset paths are relative to the playlist folder. For example,
                                // folder "audio" and uri "a.mp3" give "audio/a.mp3". A null or
                                // empty folder leaves the uri unchanged.
                                String path = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null) {
                                    if (!"".equals(folder)) {
                                        path = folder + "/" + path;
                                    }
                                }
                                // openFd throws IOException when the asset cannot be opened, for
                                // example when it is missing. The handler clears the fetch state
                                // and shows an error toast instead of the dialog.
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;
                                if (uiHandler != null) {
                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            lastBadUrl = null;
                                            removeDialog(3);
                                            Audio73870.this.showToast(getString(R.string.error_getting_audio_info, item.title));
                                        }
                                    });
                                }
                                return;
                            }
                        } else {
                            // Items that are neither assets nor live streams are read by URI in
                            // StreamInfoTask.
                            StreamInfoTask task = new StreamInfoTask(listener);
                            pendingTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // Without an item to fetch, for example after a restore without one, the
                    // progress dialog is closed again.
                    if (uiHandler != null) {
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            // Return from the WRITE_SETTINGS page opened with code 50. The permission is checked
            // again rather than trusting the result code. If it is granted, the saved request goes
            // on to the storage step. Otherwise it is dropped.
            case 50: {
                if (canWriteSettings()) {
                    // Redo requested operation (setting ringtone, etc.), now possible.
                    if (pendingRequestType != -1 && pendingTrackIndex != -1) {
                        requestSetSound(pendingRequestType, pendingTrackIndex);
                    }
                } else {
                    // Canceled by user
                   pendingRequestType = -1;
                   pendingTrackIndex = -1;
                }
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Shows share as an always-visible action with its icon, or removes it. The refresh item is
     * kept only while needRefreshAction is set, and is stored so the spinner can be attached.
     * Otherwise it is removed and forgotten.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            // Remove the "share" option from the menu.
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                updateRefreshState();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public void onDestroy() {
        // Stops a running info fetch so its callback cannot open a dialog for a destroyed
        // activity.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        playerService = null;
        super.onDestroy();
    }

    /**
     * Handled items return true. Shuffle items and repeat items with no playlist set processed to
     * false, so the base class also gets the selection. A stop intent is sent after the switch.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = true;
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        Intent intent = null;
        switch (item.getItemId()) {
            case R.id.share: {
                // Uses the service's now-playing text, plus the URI for remote items. Without a
                // service track, it uses the playlist's current item. If either gives no text, it
                // falls back to the listening_to text with the default station name.
                String shareText = "";
                if (playerService != null && playerService.hasTrack()) {
                    String nowPlaying = playerService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = playerService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        shareText = (shareText.length() > 0 ? shareText + " " : shareText) + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    shareText = buildNowPlayingText(currentItem);
                }
                if (shareText.length() == 0) {
                    shareText = getString(
                            R.string.listening_to,
                            StationNames.getName(this, defaultTextId)
                    );
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                break;
            }
            case R.id.shuffle_mode_on: {
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                processed = false;
                break;
            }
            case R.id.shuffle_mode_off: {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                processed = false;
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                } else {
                    processed = false;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                } else {
                    processed = false;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                } else {
                    processed = false;
                }
                break;
            }
            case R.id.stop: {
                if (playerService != null) {
                    intent = new Intent(playerService.getStopAction(), null, this, playerService.getClass());
                }
                break;
            }
            // Only shows a toast saying there is no current track.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            // Saves the scroll position before rebuilding, so the expanded list opens at the same
            // place.
            case R.id.refresh: {
                saveListPosition();
                expandPlaylist();
                analyticsEventName();
                getString(R.string.Audio73870_activity_title);
                break;
            }
            default: {
                processed = false;
                break;
            }
        }
        if (intent != null) {
            startService(intent);
        }
        return processed || super.onOptionsItemSelected(item);
    }

    /**
     * Checks the submenu entry that matches the stored shuffle and repeat modes. An unknown repeat
     * mode checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu shuffleSubMenu = shuffleMenu.getSubMenu();
            if (shuffleSubMenu != null) {
                int itemId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem subItem = shuffleSubMenu.findItem(itemId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu repeatSubMenu = repeatMenu.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (mode) {
                    default:
                    case OFF: {
                        itemId = R.id.repeat_mode_off;
                        break;
                    }
                    case ONE_TRACK: {
                        itemId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        itemId = R.id.repeat_mode_all;
                        break;
                    }
                }
                MenuItem subItem = repeatSubMenu.findItem(itemId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Binds the player, unless a bind is already done or pending, and the cache service. It
     * registers the three receivers with LocalBroadcastManager, which carries only broadcasts from
     * this process. Controls show idle until onServiceConnected resyncs them.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            // The START action with player type 0 is the intent used to bind. playTrack may later
            // bind with a PLAY intent instead.
            Intent intent = new Intent("com.brirotec.touba.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.brirotec.touba.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            // Create the receiver to get information from the AudioService
            IntentFilter filter = new IntentFilter("com.brirotec.touba.broadcast.STATE_CHANGED");
            filter.addAction("com.brirotec.touba.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.brirotec.touba.broadcast.POSITION_CHANGED");
            filter.addAction("com.brirotec.touba.broadcast.TRACK_CHANGED");
            filter.addAction("com.brirotec.touba.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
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
            IntentFilter filter = new IntentFilter("com.brirotec.touba.Audio73870.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.brirotec.touba.Audio73870.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.brirotec.touba.Audio73870.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.brirotec.touba.Audio73870.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.brirotec.touba.Audio73870.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        updatePlaybackControls();
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable list is saved on every stop unless the manager is saving already.
        if (playlistExpandable && !Audio73870_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinding resets bindRequested so the next onStart binds again. playerService itself
        // keeps its last value.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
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
        // Cached views are dropped, so the next updates look them up again.
        titleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        activityRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys match what onCreate reads. The scroll offset is read live from the dialog's scroll
     * view, and only while the info dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadUrl);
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * When returning to a stopped screen with an expandable list, the manager's last status
     * decides the refresh. EXPANDED rebuilds from resources, SAVED loads the file if it is under
     * 24 hours old (86400000 ms), and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio73870_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L); // 24 hours
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The scroll position is saved on every pause, so restoreListPosition can return to it
        // after a reload.
        saveListPosition();
        activityRetained = false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Stores the first fully visible row under "listIndex". When no row is fully visible,
     * findFirstCompletelyVisibleItemPosition returns -1 and 0 is stored. With a playlist, its
     * playback state name and current index are stored too.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    // ServiceConnection is used to detect binding and unbinding of the player service
    private ServiceConnection playerConnection = new ServiceConnection() {

        // Takes the service from the binder's reference. If this screen's playlist matches the
        // service's non-empty one, it adopts the service's object, so both share one index and
        // state. Otherwise it gives the service its own list. A pending autoplay then runs, and
        // the shuffle and repeat indicators are refreshed.
        public void onServiceConnected(ComponentName className, IBinder rawBinder) {
            playerService = (AudioService) ((ServiceBinder) rawBinder).serviceRef.get();
            serviceBound = true;
            updatePlaybackControls();
            // Blinks the time text when the player is paused on this list, as it does after a
            // load.
            if (playerService != null && isPlayingThisPlaylist()
                    && playerService.getState() == AudioService.PlaybackState.Paused
            ) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            if (playlist != null && playerService != null) {
                Playlist servicePlaylist = playerService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        playerService.startPosition = 0;
                        playerService.setAutoPlay(false);
                        PlaylistAdapter playAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (playAdapter != null) {
                            playAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The standard attachment when binding
                    playerService.setPlaylist(playlist);
                    playerService.startPosition = 0;
                    playerService.setAutoPlay(false);
                }

                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstOnLoad = false;
                } else if (playFirstOnLoad) {
                    playTrack(0);
                    playFirstOnLoad = false;
                }
            }
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only the bound flag is cleared. playerService keeps pointing at the old service until
        // onDestroy.
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        // Points the cache at its data files and starts a reconciliation pass now that cache state
        // can be read.
        public void onServiceConnected(ComponentName className, IBinder rawBinder) {
            cacheService = (AudioCacheService) ((ServiceBinder) rawBinder).serviceRef.get();
            cacheBound = true;
            cacheService.selectFile("audio_cache.dat");
            cacheService.prefetch("Audio73870_cache.dat");
            syncCache();
        }

        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            playbackTimer = null;
        }
    };

    /**
     * Sets the playlist cursor, then reads the item through the adapter at the same position. With
     * an item and a service, it hands the list to the service and starts playback with a PLAY
     * intent carrying the index. If the connection has dropped, it binds again with that intent.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        AudioItem selectedItem = null;
        PlaylistAdapter playAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (playAdapter != null) {
            selectedItem = playAdapter.getItem(position);
        }
        if (selectedItem != null && playerService != null) {
            playerService.setPlaylist(playlist);
            playerService.startPosition = 0;
            playerService.setAutoPlay(false);
            // Send intent to request that this track is selected and resolved, then played when ready.
            Intent intent = new Intent(playerService.getPlayAction(), null, this, playerService.getClass());
            intent.putExtra("com.brirotec.touba.extra.TRACK_INDEX", position);
            startService(intent);
            // Set to null so the next title update looks the view up again.
            titleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackControls();
            }
        }
    }

    /**
     * statusText changes even when the view is missing, so the comparisons elsewhere see the
     * latest text.
     */
    private void setTrackTitle(String newTitle) {
        statusText = newTitle;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(newTitle);
        }
    }

    /**
     * Play restarts the service on this playlist at its current index, or 0 without a playlist.
     * Previous and next go to the service while it is on this list; otherwise they only move the
     * local cursor and redraw the rows. Shuffle toggles. Repeat cycles OFF, ONE_TRACK, ALL_TRACKS
     * and back to OFF, with a toast at each step.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (playerService != null) {
                    playerService.setPlaylist(playlist);
                    playerService.startPosition = 0;
                    Intent intent = new Intent(playerService.getPlayAction(), null, this, playerService.getClass());
                    intent.putExtra("com.brirotec.touba.extra.TRACK_INDEX", playlist != null
                            ? playlist.getCurrentIndex()
                            : 0
                    );
                    intent.putExtra("com.brirotec.touba.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    analyticsEventName();
                    getString(R.string.Audio73870_activity_title);
                }
            } else if (id == R.id.pause) {
                if (playerService != null) {
                    Intent intent = new Intent(playerService.getPauseAction(), null, this, playerService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (playerService != null) {
                    Intent intent = new Intent(playerService.getStopAction(), null, this, playerService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(playerService.getPrevAction(), null, this, playerService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    android.support.v7.widget.RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(playerService.getNextAction(), null, this, playerService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    android.support.v7.widget.RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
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
            }
        }
    }

    /**
     * Each run shows or hides the current-time text and flips blinkOn. blinker schedules the runs
     * while the player is paused.
     */
    class BlinkHandler implements Runnable {

        @Override
        public void run() {
            // Read the value.
            final boolean show = blinkOn;
            // Update where we draw.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
                // Set for next time.
                blinkOn = !show;
            }
        }
    }

    private BlinkTimer blinker = new BlinkTimer(new BlinkHandler());
    /**
     * Polls the player once a second. A position of -1 shows "0:00". It stops rescheduling itself
     * once the player is no longer playing, and it does nothing without a service or seek bar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (playerService != null) {
                if (seekBar != null) {
                    String posText;
                    int progress = playerService.getPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        posText = TimeFormatter.format(progress);
                    } else {
                        seekBar.setProgress(progress);
                        posText = "0:00";
                    }
                    setCurrentTimeText(posText);
                    // reschedule progress updater if still playing
                    if (playerService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Runs on a background thread and reads the activity's fields through "activity", which must
     * be set before execute. For each track it checks the cache entry against the file on disk,
     * restarts queued downloads when auto-download is on, and moves playing and streaming marks to
     * the track the player really plays. It returns whether any entry changed.
     */
    final class CacheStateUpdateTask extends AsyncTask {
        Audio73870 activity;

        @Override
        protected final void onCancelled() {
            // Nothing to save or clean up.
        }

        @Override
        protected Object doInBackground(Object[] params) {
            boolean changed = false;
            int count;
            Playlist playlistCopy = activity.playlist;
            if (playlistCopy != null && activity.cacheService != null) {
                boolean cacheingEnabled = CacheSettings.isCacheEnabled();
                boolean queueingEnabled = CacheSettings.isAutoDownloadEnabled();
                if (activity.playerService != null) {
                    // Without our playlist in the player, AudioItem.empty() is the comparison
                    // item, and the playing-state changes below do not apply.
                    boolean isOurPlaylist = activity.playlist.isSamePlaylist(activity.playerService.getPlaylist());
                    AudioItem playerItem = (isOurPlaylist
                            ? activity.playerService.getCurrentItem()
                            : AudioItem.empty()
                    );
                    count = activity.playlist.size();
                    for (int i = 0; i < count; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean playingThis = item.isSameAs(playerItem);
                            CacheItem cacheItem;
                            if (activity.cacheService.hasCacheEntry(url)) {
                                cacheItem = activity.cacheService.getItem(url);
                                // An entry marked downloaded whose file is missing, or whose
                                // caching is turned off, is marked not downloaded.
                                if (cacheItem.downloaded) {
                                    // File MIGHT be worth looking for
                                    boolean found = cacheingEnabled
                                            && activity.cacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (!found) {
                                        activity.cacheService.setDownloaded(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean found = cacheingEnabled
                                            && activity.cacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (found) {
                                        activity.cacheService.setDownloaded(url, true);
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries are sent to the downloader again when
                                // auto-download is on, except for items that cannot be downloaded
                                // and live streams.
                                if (queueingEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.downloadFile(item.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!(playingThis && isOurPlaylist)) {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current track gets STREAMING or PLAYING while it plays and
                            // PAUSED while it is paused.
                            if (playingThis && isOurPlaylist) {
                                if (activity.playerService.isPlaying()) {
                                    AudioCacheService cache = activity.cacheService;
                                    CacheItem.CacheState newState;
                                    if (activity.playerService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                    cache.setStatus(url, newState);
                                    changed = true;
                                } else if (activity.playerService.isPaused()) {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound player, only the file checks run.
                    count = activity.playlist.size();
                    for (int i = 0; i < count; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;

                            if (activity.cacheService.hasCacheEntry(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);

                                if (cacheItem.downloaded) {
                                    // File MIGHT be worth looking for
                                    boolean found = cacheingEnabled
                                            && activity.cacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (!found) {
                                        activity.cacheService.setDownloaded(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean found = cacheingEnabled
                                            && activity.cacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (found) {
                                        activity.cacheService.setDownloaded(url, true);
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cache = activity.cacheService;
            }
            return changed;
        }

        @Override
        protected void onPostExecute(Object result) {
            // Runs on the UI thread. The rows are redrawn only when the pass changed something and
            // was not cancelled.
            boolean changed = (Boolean) result;
            if (!isCancelled()) {
                if (changed && activity.recyclerView != null) {
                    android.support.v7.widget.RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * A negative index from the adapter is ignored. Any other index starts that track.
     */
    @Override
    public final void onItemClick(int trackIndex) {
        if (trackIndex < 0) {
            return;
        }

        playTrack(trackIndex);
        analyticsEventName();
        getString(R.string.Audio73870_activity_title);

    }

    /**
     * Adds entries only for a valid row. Each entry's group id is the action number that
     * onContextItemSelected switches on, and its item id is the row position. The sound and share
     * entries depend on the enabled flags and are added even when the row's item could not be
     * read.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                    // Cache entries follow the item's copy: play or delete it, cancel it while it
                    // downloads, otherwise stream or download it.
                    if (cacheService != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        CacheItem cacheItem = cacheService.getItem(item.uri);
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
                        // Pause and stop appear only for the row the service is playing from this
                        // list, and pause only while it is playing.
                        if (playerService != null && playlist.isSamePlaylist(playerService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            if (playerService.isPlaying()) {
                                menu.add(16, position, 0, R.string.audio_context_menu_pause);
                            }
                            menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        }
                        // Rewind appears for every downloadable row that is not a live stream.
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    // Error: could not get selected item
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                // The ringtone entry needs a phone radio, which matches the check in
                // setTrackAsSound.
                if (ringtoneEnabled && hasCellularPhone()) {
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
    }
    // Context menu on playlist text -- END

}
