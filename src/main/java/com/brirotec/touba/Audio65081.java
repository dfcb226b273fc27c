/*
 * Runs an audio playlist screen. It asks a playlist manager service, by intents, to load a saved
 * playlist or build one from resource arrays, gets the answer back as local broadcasts, shows the
 * list in a RecyclerView and hands it to a bound audio service that does the playing. The audio
 * service sends back state, position and now-playing text as broadcasts, and these drive the seek
 * bar, times, title and play/pause buttons, but only while the service holds this activity's
 * playlist. Bindings and receivers are set up in onStart and removed in onStop; shuffle and repeat
 * modes are kept in shared preferences and put back onto each playlist that arrives. A bound cache
 * service and a background task keep each row's download and play state in line with the files on
 * disk and with the player. Context menu entries then download, play, reset, share or set tracks
 * as system sounds after permission checks.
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
 * Acts as the click listener for the transport and mode buttons, and as the playlist adapter's
 * item-click and context-menu callback. refreshPlaylistView passes this activity to the adapter
 * for all three roles, so the adapter calls back into onItemClick and onCreateItemContextMenu
 * here.
 */
public class Audio65081 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {

    //region Local fields and inner classes
    private static boolean defaultEnabled = true;
    /**
     * Static, so it is shared by every instance of this screen; shouldShowAds asks it with the
     * placement string "none" each time.
     */
    private static AndromoActivity.AdGate adsHelper = new AndromoActivity.AdGate();

    /**
     * Last text passed to setTrackTitle. It is kept even when the title view cannot be found, so
     * the receivers and updateControls can compare it with the no_track string. It is saved across
     * restarts under "StatusText" and written back to the view in onCreate.
     */
    private String statusText;

    /** Local broadcast receiver to receive broadcasts from the audio service. */
    private AudioServiceReceiver audioServiceReceiver;
    /** Local broadcast receiver to receive broadcasts from the set-ringtone service. */
    private SetRingtoneReceiver ringtoneReceiver;
    /** Local broadcast receiver to receive broadcasts from the playlist manager. */
    private PlaylistManagerReceiver playlistReceiver;
    /** Local broadcast manager used for registering and unregistering local broadcast receivers. */
    private LocalBroadcastManager broadcastManager;

    /**
     * These view references start null and are filled the first time a setter or updater calls
     * findViewById; onStop and playTrack null some of them so they are looked up again, which
     * keeps them from pointing at views of a layout that is no longer shown.
     */
    private TextView trackTitleView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Used as the index passed to StationNames.getName when building share text finds nothing
     * better to say.
     */
    int lastPlaybackIndex = -1;
    //endregion

    private Playlist playlist;
    /**
     * Assigned in onCreate before any receiver is registered; the receivers, click handlers and
     * playTrack call getAdapter on it without a null check, so they depend on onCreate having
     * found the view.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh menu item, kept only when refreshNeeded was true while the menu was built; otherwise
     * null, and the two refresh animation methods then just record or clear progressWhenReady.
     */
    private MenuItem refreshItem;
    /**
     * Records a progress request made before the menu existed, so that onCreateOptionsMenu can
     * replay it through stopRefreshAnimation; it is saved across restarts under
     * "StartProgressWhenActionReady".
     */
    private boolean progressWhenReady;
    /**
     * True when the playlist can be refreshed from its sources; decides whether
     * onCreateOptionsMenu keeps the refresh item.
     */
    private boolean refreshNeeded;
    /**
     * True when the track resources describe a playlist that must be expanded by the manager; when
     * false, onCreate builds a static list at once and onStop and onRestart neither save nor
     * reload it.
     */
    private boolean playlistExpandable;

    /**
     * Starts the manager's LOAD action for the JSON file; the manager answers with PLAYLIST_LOADED
     * or PLAYLIST_NOT_LOADED, which PlaylistManagerReceiver handles, the latter by calling
     * expandPlaylist. The age is in milliseconds and decides how old a saved file may be and still
     * be used.
     */
    private void loadPlaylist(long ageToleranceMillisec) {
        Intent svc = new Intent("com.brirotec.touba.Audio65081.PlaylistManager.action.LOAD", null, this,
                Audio65081_PlaylistManager.class);
        svc.putExtra("com.brirotec.touba.PlaylistManager.extra.FILENAME", "Audio65081_playlist.json");
        svc.putExtra("com.brirotec.touba.PlaylistManager.extra.MAX_AGE_MILLISECS", ageToleranceMillisec);
        startService(svc);
    }

    /**
     * Builds an empty playlist shell carrying the saved shuffle and repeat modes and the class
     * name as id, parks it in the manager's static slot, then starts the EXPAND action with the
     * ids of the four track resource arrays. The manager replies with PLAYLIST_EXPANDED or ERROR;
     * the progress view put on the refresh item at the end is cleared by either reply.
     */
    private void expandPlaylist() {

        Intent svc = new Intent("com.brirotec.touba.Audio65081.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio65081_PlaylistManager.class);

        // Create a playlist expander.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        // Configure the expander.
        expander.key = "Audio65081/playlist_45";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        // The class name is used as the playlist id here and in onCreate's static build, so both
        // ways of building the list give the same id.
        expander.playlistId = getClass().getName();

        // Create the playlist and hand it to the playlist manager.
        Audio65081_PlaylistManager.setCurrentPlaylist(expander.build());

        // Send the expand playlist intent.
        svc.putExtra("com.brirotec.touba.PlaylistManager.extra.FILES_RES_ID", R.array.Audio65081_track_files);
        svc.putExtra("com.brirotec.touba.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio65081_track_titles);
        svc.putExtra("com.brirotec.touba.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio65081_track_descriptions);
        svc.putExtra("com.brirotec.touba.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio65081_track_types);
        svc.putExtra("com.brirotec.touba.PlaylistManager.extra.FILENAME", "Audio65081_playlist.json");
        // Asks the manager to write the expanded list to the same file loadPlaylist reads, so the
        // next onCreate within the age limit can load it instead of expanding again.
        svc.putExtra("com.brirotec.touba.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(svc);

        // Puts the progress view on the refresh item while expansion runs, or defers that until
        // the menu exists through progressWhenReady.
        stopRefreshAnimation();
    }

    /**
     * The intent carries only the file name; the playlist itself travels through the manager's
     * static current-playlist slot, so it must be set before startService. The PLAYLIST_SAVED
     * reply is ignored by the receiver.
     */
    private void savePlaylist() {
        Intent svc = new Intent("com.brirotec.touba.Audio65081.PlaylistManager.action.SAVE", null, this,
                Audio65081_PlaylistManager.class);
        svc.putExtra("com.brirotec.touba.PlaylistManager.extra.FILENAME", "Audio65081_playlist.json");
        Audio65081_PlaylistManager.setCurrentPlaylist(playlist);
        startService(svc);
    }

    /**
     * Flips on each blink tick, so the current time alternates between visible and invisible while
     * playback is paused.
     */
    private boolean blinkState = false;
    /**
     * The runnable runs on each BlinkTimer tick between start and stop; start is called when this
     * playlist is paused, and stopTimeBlink stops it on play, prepare, stop or when the controls
     * reset.
     */
    private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });

    /**
     * Forces the time back to visible after stopping, because the last tick may have left it
     * hidden; nothing happens if the time view was never found.
     */
    private void stopTimeBlink() {
        if (blinkController != null && currentTimeView != null) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Handles the playlist manager's replies. LOADED and EXPANDED adopt the manager's current
     * playlist, put the user's shuffle and repeat modes on it and pass it to the service;
     * NOT_LOADED falls back to expanding from resources; ERROR with ERROR_EXPANDING clears the
     * refresh progress. SAVED needs no action.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.brirotec.touba.Audio65081.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The playlist exists and was loaded.
                boolean processPlaylist = (audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist)));

                // Keep the user's shuffle and repeat modes on the loaded playlist.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // processPlaylist was computed before the playlist field is replaced here, so it
                // compares the service's list with the previous activity list: true when the
                // service has no list or already holds this one, false while another screen's list
                // is playing.
                Playlist loadedPlaylist = Audio65081_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Carries the service's current track index and playback state over to the
                    // loaded list before the service receives it, so a reload does not lose the
                    // playing position.
                    applyPlaylistToService(playlist);

                    // Rebinds the adapter to the new list, restores the scroll position, restarts
                    // the cache sync and may start a pending autoplay.
                    refreshPlaylistView();

                    // Update the shuffle and repeat mode indicators
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Save the playlist.
                    savePlaylist();

                    // Only when the service had no playlist or held this one is it given the
                    // loaded list with start position 0; a service playing some other list is left
                    // as it is.
                    if (processPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // updateControls runs after the playlist is replaced so isPlayingThisPlaylist
                    // compares against the new object; a paused session resumes the time blink as
                    // in onServiceConnected.
                    updateControls();
                    if (audioService != null && isPlayingThisPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkController != null) {
                            blinkController.start();
                        }
                    }
                }
            } else if ("com.brirotec.touba.Audio65081.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist was found within the age limit, so the list is rebuilt from
                // the resource arrays.
                expandPlaylist();
            } else if ("com.brirotec.touba.Audio65081.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // The playlist was expanded.
                boolean processPlaylist = (audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist)));

                // Keep the user's shuffle and repeat modes on the expanded playlist.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Same adoption as the LOADED branch, but no save is sent afterwards because the
                // expand request already asked the manager to save after expanding.
                Playlist loadedPlaylist = Audio65081_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylistToService(playlist);

                    refreshPlaylistView();

                    // Update the shuffle and repeat mode indicators
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (processPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // Clears the progress view that expandPlaylist put on the refresh item and resets
                // progressWhenReady, whether or not a playlist came back.
                startRefreshAnimation();
            } else if ("com.brirotec.touba.Audio65081.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // ignored
            } else if ("com.brirotec.touba.Audio65081.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra holds an enum constant name; PlaylistStatus.valueOf throws for
                // a string that is not one of its constants.
                String status = intent.getStringExtra("com.brirotec.touba.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        // Only a failed expansion needs handling here: it ends the refresh
                        // progress so the indicator does not keep spinning.
                        case ERROR_EXPANDING:
                            startRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Carries the current track and playback state of the service playlist over to the given
     * playlist and hands it to the audio service.
     */
    private void applyPlaylistToService(Playlist newPlaylist) {
        // Does nothing until the service is bound and a list is given. When the service holds no
        // playlist, the new list is handed over unchanged with start position 0.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.sync();
                // When the service list still matches the activity's current list, the new list
                // keeps its own index and only the playback state is copied. Otherwise the index
                // is carried over from the service, provided the service list is the same playlist
                // by identity.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        // The service is playing a different playlist: return without handing over
                        // the new list, so the service keeps what it is playing.
                        return;
                    }
                    // Starts from the service list's index, which is trusted only if it points at
                    // the item the service actually reports as current.
                    int servicePos = servicePlaylist.getCurrentIndex();
                    // A -1 index, or one whose item differs from getCurrentItem, is looked up
                    // again in the new list, first by item and then by URI; with no current item
                    // in the service the index becomes -1.
                    if (servicePos == -1 || !AudioItem.areSame(servicePlaylist.getItem(servicePos),
                            audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            // Try to get the index by item, then by URI.
                            servicePos = newPlaylist.indexOf(serviceItem);
                            if (servicePos == -1) {
                                servicePos = newPlaylist.indexOfUri(serviceItem.uri);
                            }
                        } else {
                            servicePos = -1;
                        }
                    }
                    // An index that was not found or is out of range leaves the new list's own
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(servicePos)) {
                        newPlaylist.setCurrentIndex(servicePos);
                    }
                }
                // Copies the service's playback state onto the new list; saveListPosition later
                // stores this state name as playerState.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /** Stops the progress animation of the refresh menu item. */
    private void startRefreshAnimation() {
        // Removing the action view returns the refresh item to its normal icon; progressWhenReady
        // is cleared so a menu built later does not restart the progress.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
        }
        progressWhenReady = false;
    }

    /**
     * Starts the progress animation of the refresh menu item, or remembers to start it once the
     * item exists.
     */
    private void stopRefreshAnimation() {
        // Defaults to deferring: while the menu has not been built, onCreateOptionsMenu sees
        // progressWhenReady and calls this method again once refreshItem exists.
        boolean waitForStart = true;
        if (refreshItem != null) {
            // R.layout.refresh_progress replaces the item's icon with a progress view until
            // startRefreshAnimation removes it.
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            waitForStart = false;
        }
        progressWhenReady = waitForStart;
    }

    /**
     * Turns audio service broadcasts into UI updates. Every action is dropped unless the service's
     * playlist is this activity's, so playback started from another screen does not move these
     * controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                // All broadcasts will be ignored if not playing this playlist.
                return;
            }

            // The state arrives as an enum constant name in the STATE extra and is parsed with
            // valueOf.
            if ("com.brirotec.touba.broadcast.STATE_CHANGED".equals(action)) {
                // The player state has changed. Set the appropriate text in the UI.
                String pbStateStr = intent.getStringExtra("com.brirotec.touba.extra.STATE");
                intent.getIntExtra("com.brirotec.touba.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState pbState = AudioService.PlaybackState.valueOf(pbStateStr);
                switch (pbState) {
                    // A new track is being prepared: the title comes from the service, the pause
                    // button is shown, blinking stops, and the seek bar and time go back to zero
                    // before any position arrives.
                    case Preparing:
                        if (audioService != null) {
                            Audio65081.this.setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        break;

                    // updateControls sets the seek bar maximum from the new duration and schedules
                    // progressUpdater, which then refreshes the position once per second.
                    case Playing:
                        updateControls();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;

                    // Paused shows the play button and starts blinking the current time until the
                    // next state change calls stopTimeBlink.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkController != null) {
                            blinkController.start();
                        }
                        break;

                    // The seek bar is found again because onStop may have nulled it; position and
                    // time go to zero and the title is blanked.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) Audio65081.this.findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        // The title is blanked only when it is not already the no_track text, so
                        // that message set by updateControls stays visible after a stop.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }
                // Every state change rebinds all rows, so the playlist rows follow the new
                // playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.brirotec.touba.broadcast.POSITION_CHANGED".equals(action)) {
                // The playout position has changed. Update the seekbar control.
                if (seekBar != null) {
                    // Positions are in milliseconds, the same unit as the seek bar maximum taken
                    // from getDuration; for example 75000 moves the thumb to 75 seconds into the
                    // track and formats the matching time text.
                    int seekPosition = intent.getIntExtra("com.brirotec.touba.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.brirotec.touba.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // The text being streamed from the server has changed. Update the TextView with it.
                String nowPlaying = intent.getStringExtra("com.brirotec.touba.extra.NOW_PLAYING_TEXT");
                // Null or empty text shows the no_track string. Non-empty text that arrives while
                // the service is stopped is replaced by an empty title, unless the title already
                // shows no_track, in which case the new text is written.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else if (audioService != null) {
                    // Clear the text while stopped, unless the title shows the "no track" text.
                    AudioService.PlaybackState pbState = audioService.getState();
                    if (pbState == AudioService.PlaybackState.Stopped && statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                }
                setTrackTitle(nowPlaying);
            }
            else if ("com.brirotec.touba.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do.
            }
            else if ("com.brirotec.touba.broadcast.ERROR".equals(action)) {
                // An error has occurred during playback. Display the error message in the title area.
                String errorMessage = intent.getStringExtra("com.brirotec.touba.extra.ERROR_MESSAGE");
                // A broadcast without a message leaves the title unchanged.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Looks the view up once and caches it; if the layout has no such view the call does nothing.
     */
    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Same lazy lookup as setCurrentTimeText, for the total duration text.
     */
    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * statusText is updated even when the view is missing, so later comparisons with the no_track
     * text see the title that was meant to be shown.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy. Playback commands reach
     * it as intents through startService, using action names taken from its getters, while state
     * is read from it directly.
     */
    private AudioService audioService;

    /**
     * One Toast is reused, so quick messages replace each other on screen instead of queueing.
     */
    private Toast toast = null;

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * Reports the set-ringtone service's result as a toast. The type extra defaults to RINGTONE
     * when absent, and getSoundTypeName throws IllegalArgumentException for any type other than 1,
     * 2 or 4.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            int type = intent.getIntExtra("com.brirotec.touba.SetRingtoneService.RINGTONE_TYPE", RINGTONE);
            if ("com.brirotec.touba.SetRingtoneService.RINGTONE_SET".equals(action)) {
                showToast(getString(R.string.sound_set, getSoundTypeName(type)));
            } else if ("com.brirotec.touba.SetRingtoneService.ERROR".equals(action)) {
                showToast(getString(R.string.unable_to_set_sound, getSoundTypeName(type)));
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /** Tests whether the currently active playlist is the same as the playlist in the service. */
    private boolean isPlayingThisPlaylist() {
        // False while unbound or before any playlist exists. The two lists are compared with
        // isSamePlaylist, not by reference.
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /** Updates the seek bar, times, title and buttons from the state of the audio service. */
    private void updateControls() {
        // The seek bar is fetched again on each call, replacing any cached reference; without it
        // there is nothing to update and the method returns before touching the buttons.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        // Unbound, or the service is playing another list: the seek bar is disabled, times and
        // buttons go back to their idle look, the title shows no_track and the rows are rebound.
        if (audioService == null || !isPlayingThisPlaylist()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTimeBlink();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            return;
        }
        seekBar.setEnabled(true);
        // Without a track only the progress is reset; the seek listener and buttons below are
        // still set.
        if (audioService.hasTrack()) {
            // The maximum is the duration in milliseconds; the duration is read again below for
            // the total text, where -1 shows "0:00".
            int duration = audioService.getDuration();
            seekBar.setMax(duration);

            // The title is taken from the service only when it is unset or shows no_track, so a
            // message written by the ERROR broadcast is not overwritten.
            if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                setTrackTitle(audioService.getNowPlayingText());
            }

            String time;
            int millis = audioService.getPosition();
            // -1 means the service has no position yet; the bar and text fall back to zero.
            if (millis != -1) {
                seekBar.setProgress(millis);
                time = TimeFormatter.format(millis);
            } else {
                seekBar.setProgress(0);
                time = "0:00";
            }
            setCurrentTimeText(time);

            millis = audioService.getDuration();
            if (millis != -1) {
                time = TimeFormatter.format(millis);
            } else {
                time = "0:00";
            }
            setTotalTimeText(time);

            // Position polling starts only while playing; progressUpdater reposts itself every
            // 1000 ms and stops once isPlaying turns false.
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000L);
            }
        } else {
            seekBar.setProgress(0);
        }

        // A new listener is installed on each call. Only changes made by the user seek, and only
        // while this playlist is the one playing; otherwise the time text moves but playback is
        // untouched.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser && audioService != null) {
                    if (isPlayingThisPlaylist()) {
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

        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * Show or hide the play and/or pause button in the music controls.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // Only show the pause button while this playlist is the one playing.
        boolean showPause = playing && isPlayingThisPlaylist();

        // Exactly one of play and pause is visible: pause only when playing is true and this
        // playlist is the service's, play in every other case, including while another playlist
        // plays.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Dispatches the control buttons by view id. Play, pause and stop reach the service as intents
     * built from its action getters; prev and next reach the service only while it plays this
     * playlist, otherwise they move the local selection.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        final int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // Play first gives this playlist to the service with start position 0, so pressing
                // play here switches the service over to this screen's list.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent svc = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // With no playlist, track 0 is requested; otherwise the playlist's current index,
                // which can be -1 when nothing is selected.
                int trackIndex = 0;
                if (playlist != null) {
                    trackIndex = playlist.getCurrentIndex();
                }
                svc.putExtra("com.brirotec.touba.extra.TRACK_INDEX", trackIndex);
                svc.putExtra("com.brirotec.touba.extra.PLAYER_TYPE", 0);
                startService(svc);
                getEventName();
                getString(R.string.Audio65081_activity_title);
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent svc = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(svc);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent svc = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(svc);
            }
        } else if (id == R.id.prev) {
            // While idle or playing another list, prev only moves the local selection and rebinds
            // rows; nothing starts playing. Without a playlist an error toast is shown.
            if (isPlayingThisPlaylist()) {
                Intent svc = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(svc);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent svc = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(svc);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE starting from the saved mode; any
            // mode other than SEQUENTIAL turns shuffle off.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
            // naming the new mode at each step.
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

    //region Initialization------------------------------------------------------------------------
    private final Handler handler = new Handler();

    /** Update the currently playing item's progress position in the UI. */
    private Runnable progressUpdater = new Runnable() {
        // Stops rescheduling when the service is gone, when onStop has nulled the seek bar, or
        // when playback is no longer running; a -1 position is passed to the seek bar unchanged
        // while the text shows "0:00".
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /** Defines callbacks for service binding, passed to bindService(). */
    private ServiceConnection audioConnection = new ServiceConnection() {

        /** Called when the service is connected. */
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The service instance comes from the binder's serviceRef; the null checks below cover
            // the case where it returns null.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Update the user interface to match the state of the service.
            updateControls();
            // If this playlist is paused at bind time, blinking resumes as it would after a Paused
            // broadcast.
            if (audioService != null && isPlayingThisPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkController != null) {
                    blinkController.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A missing or empty service playlist takes this one with autoplay off, so binding
                // alone starts no playback.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // There is no service playlist yet, so hand ours over.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // Use the service playlist, which holds the current playback state.
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);

                    // After adopting the service's list object, the adapter must show that object,
                    // since it holds the live index and state.
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // An AutoPlayTrack index from the launch intent wins over autoPlayOnLoad; both are
                // consumed here, so a later refreshPlaylistView does not start them again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayOnLoad = false;
                } else if (autoPlayOnLoad) {
                    playTrack(0);
                    autoPlayOnLoad = false;
                }
            }
            // Set the state of the shuffle and repeat mode indicators.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        /** Called when the connection to the service is lost. */
        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /** Defines callbacks for binding to the cache service, passed to bindService(). */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        /** Called when the service is connected. */
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // On connect the cache service is pointed at its data files, and a sync pass then
            // reconciles every row of the current list with the cache.
            Audio65081.this.cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.selectFile("audio_cache.dat");
            cacheService.prefetch("Audio65081_cache.dat");
            syncCache();
        }

        /** Called when the connection to the service is lost. */
        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // The pending request belongs to the connection and is dropped with it.
            Audio65081.this.pendingRequest = null;
        }
    };

    /**
     * A color of -1 means none was given: the toolbar theme's text color is used when the theme
     * defines the attribute, otherwise activeColor keeps its previous value. The inactive color is
     * the theme's secondary text color derived from activeColor, or activeColor itself without the
     * theme. Transport icons and texts get the active color; shuffle and repeat get the inactive
     * one, which the indicator updaters later switch per mode.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            // No color given, use the color of the toolbar theme.
            int styleId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (styleId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, styleId));
                activeColor = color;
            }
        } else {
            activeColor = color;
        }
        inactiveColor = activeColor;

        int styleId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (styleId != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, styleId), activeColor);
        }

        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(activeColor);
        }

        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(activeColor);
        }

        ImageView rewindIcon = (ImageView) findViewById(R.id.prev);
        if (rewindIcon != null) {
            rewindIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView ffIcon = (ImageView) findViewById(R.id.next);
        if (ffIcon != null) {
            ffIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleImage = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            shuffleImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            repeatImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(activeColor);
        }
    }

    // Display rotation at creation time.
    private int rotation = -1;

    /** Track which types and items to set when returning from the attempt to get WRITE_SETTINGS permission. */
    private int pendingPermissionType = -1;
    /**
     * Both are -1 when no sound request is pending; the item is the playlist position whose track
     * should become the system sound.
     */
    private int pendingPermissionItem = -1;

    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /** Index of the track to play automatically, or -1. */
    private int autoPlayTrack = -1;

    /** If the autoPlayTrack is not set, set this flag to true to start automatic playback. */
    private boolean autoPlayOnLoad;

    /**
     * Both colors start at the same fixed value until applyThemeColors replaces them.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;

    /**
     * Stored by applyColors only when a color other than -1 is given.
     */
    private int controlsBackgroundColor;

    private PlaybackTimer pendingRequest;
    /**
     * Set on cache service connect; onStart binds only while it is false and onStop unbinds only
     * while it is true.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    /**
     * bindingPending keeps onStart and playTrack from binding a second time while a bind is in
     * flight; onStop clears both flags after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindingPending = false;
    /**
     * The sound-setting entries start disabled and sharing enabled; both the context menu builder
     * and its handler check these flags, so an entry cannot act when its flag is off.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * At most one sync task runs at a time: syncCache cancels the previous one before starting
     * another, and onStop cancels the current one.
     */
    private CacheSyncTask cacheSyncTask;

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final boolean shouldShowAds() {
        return adsHelper.isAllowed(this, "none");
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    /**
     * Lowercases the activity type and appends a suffix, giving "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio65081_activity_title);
    }

    @Override
    public final void reloadAds() {
        super.reloadAds();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }


    /** Called when a playlist item is selected. */
    @Override
    public final void onItemClick(int index) {
        // Negative indices are ignored; any other index goes to playTrack, which selects and plays
        // that row.
        if (index < 0) {
            return;
        }
        playTrack(index);

        getEventName();
        getString(R.string.Audio65081_activity_title);
    }

    /**
     * Selects the index locally first, so row highlighting changes even if nothing plays. The item
     * comes from the adapter, and an index it cannot resolve ends the method. With a service, the
     * playlist is handed over and a play intent names the track; if the binding was lost, the
     * activity binds again with the same intent and onServiceConnected refreshes the controls.
     */
    private void playTrack(int index) {
        // Select the current item in the playlist. This will change the row highlighting.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(index);
        }
        if (item == null) {
            return;
        }
        if (audioService != null) {

            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            Intent svc = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            svc.putExtra("com.brirotec.touba.extra.TRACK_INDEX", index);
            startService(svc);

            // Clearing the cached title view makes the next setTrackTitle look it up again.
            trackTitleView = null;

            if (!serviceBound) {
                bindingPending = true;
                bindService(svc, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                Audio65081.this.updateControls();
            }
        }
    }

    //region Permission requests and dialogs-------------------------------------------------------

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {

        // OK and Cancel share one listener that tells them apart by its which argument; a
        // dismissal without a button goes to the cancel listener instead, and every path that does
        // not proceed resets the pending request.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Asks the user to grant WRITE_SETTINGS permission in the system settings, remembering the
     * sound type and item to set afterwards.
     */
    private void requestWriteSettingsPermission(final int type, final int index) {
        // The pending type and item outlive the trip to the settings screen in these fields and
        // are read back in onActivityResult.
        pendingPermissionType = type;
        pendingPermissionItem = index;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Open the settings screen for the WRITE_SETTINGS permission.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI opens the settings screen on this app's entry;
                                // request code 50 is the one matched in onActivityResult.
                                intent.setData(Uri.parse("package:com.brirotec.touba"));
                                startActivityForResult(intent, 50);
                                break;
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionItem = -1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionItem = -1;
                    }
                });
    }

    // callback from the previous settings activity
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // resultCode is not consulted; canWriteSettings decides. If the permission is now granted,
        // the stored request goes on to the storage permission check; otherwise it is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingPermissionItem != -1) {
                    requestStorageAndSetSound(pendingPermissionType, pendingPermissionItem);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionItem = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /** Request types: 1 = ringtone, 2 = notification sound, 3 = alarm sound. */
    private void requestStorageAndSetSound(final int type, final int index) {
        // Types 1, 2 and 3 map to RINGTONE, NOTIFICATION and ALARM, whose constant is 4; for
        // example type 3 ends in setAsSound(index, 4). The type also serves as the permission
        // request code, so onRequestPermissionsResult switches on the same values 1 to 3.
        pendingPermissionType = type;
        pendingPermissionItem = index;

        boolean needsPermission = ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED;

        if (needsPermission) {
            // When the platform wants a rationale, the user confirms first, and the request then
            // uses pendingPermissionType as its code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Ask for the storage permission.
                                        ActivityCompat.requestPermissions(Audio65081.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;
                                    default:
                                        pendingPermissionType = -1;
                                        pendingPermissionItem = -1;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingPermissionItem = -1;
                            }
                        });
            } else {
                // No rationale is due: the system permission dialog is requested at once, and the
                // pending fields stay set until onRequestPermissionsResult reads them.
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // Storage access is already granted: the sound is set now and the pending request
            // cleared. Types other than 1 to 3 do nothing.
            switch (type) {
                case 1:
                    setAsSound(index, RINGTONE);
                    break;
                case 2:
                    setAsSound(index, NOTIFICATION);
                    break;
                case 3:
                    setAsSound(index, ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionType = -1;
            pendingPermissionItem = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // pendingPermissionItem holds the row saved by requestStorageAndSetSound. An empty or
        // denied result sets nothing, and both pending fields are reset whatever code arrives.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionItem, RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionItem, NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionItem, ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingPermissionType = -1;
        pendingPermissionItem = -1;
    }
    //endregion

    //region Shuffle and Repeat support------------------------------------------------------------
    private SharedPreferences getPrefs() {
        // A fixed preference file name, not tied to this class; the REPEAT_MODE and PLAYLIST_MODE
        // keys are stored here, apart from the per-activity file used for the list position.
        return getSharedPreferences("com.brirotec.touba.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode readSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // A missing key gives OFF; a stored string that is not a RepeatMode constant makes
            // valueOf throw.
            String modeStr = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(modeStr);
        }
        return repeatMode;
    }

    private Playlist.RepeatMode getRepeatMode() {
        // First look in shared prefs.
        Playlist.RepeatMode repeatMode = readSavedRepeatMode();
        // The fallbacks below run only when readSavedRepeatMode returned null, which happens only
        // when getPrefs gave null; then the local playlist, the service and OFF are tried in that
        // order.
        if (repeatMode == null) {
            if (this.playlist != null) {
                // Fallback method is to get it from this activity playlist.
                repeatMode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                // Fallback method is to get it from the audio service.
                repeatMode = this.audioService.getRepeatMode();
            } else {
                // Use this default if all methods fail.
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode readSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // The shuffle mode is stored under PLAYLIST_MODE and defaults to SEQUENTIAL; an
            // unknown stored name makes valueOf throw.
            String modeStr = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(modeStr);
        }
        return shuffleMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // First look in shared prefs.
        Playlist.ShuffleMode shuffleMode = readSavedShuffleMode();
        // As for repeat mode, the fallbacks apply only when no preferences object was available.
        if (shuffleMode == null) {
            if (this.playlist != null) {
                // Fallback method is to get it from this activity playlist.
                shuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                // Fallback method is to get it from the audio service.
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                // Use this default if all methods fail.
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Applies the mode to both the local and the service playlist, updates the indicator, saves it
     * and toasts the message if one is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            // Turning shuffle on reorders the local list; turning it off only changes the mode
            // field, and any reordering is left to Playlist.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist = (this.audioService != null) ? this.audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service list is shuffled only when it does not already have the same order as
            // the local list, so a list that was just shuffled above is not reshuffled into a
            // different order.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                    (this.playlist == null || !servicePlaylist.hasSameOrder(this.playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);

        // Save this setting in shared prefs
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so the saved mode is in the file before the toast
                // appears.
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets the mode through the service's setter and on the local playlist field, then updates the
     * indicator, saves it under REPEAT_MODE and toasts the message if one is given.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        // Save this setting in shared prefs
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleImage = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            int filterColor;
            // The default label sits with SEQUENTIAL, so any other mode is drawn as sequential:
            // the shuffle icon tinted inactive. SHUFFLE keeps the current drawable and tints it
            // active.
            switch (shuffleMode) {
                default:
                case SEQUENTIAL:
                    shuffleImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    filterColor = inactiveColor;
                    break;
                case SHUFFLE:
                    filterColor = activeColor;
                    break;
            }
            shuffleImage.setColorFilter(filterColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            int filterColor;
            // OFF, and any unlisted mode, shows the repeat icon tinted inactive; ONE_TRACK uses
            // the repeat_one icon and ALL_TRACKS the repeat icon, both ending tinted active by the
            // filter applied after the switch.
            switch (repeatMode) {
                default:
                case OFF:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    filterColor = inactiveColor;
                    break;
                case ONE_TRACK:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    filterColor = activeColor;
                    break;
                case ALL_TRACKS:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    filterColor = activeColor;
                    break;
            }
            repeatImage.setColorFilter(filterColor, PorterDuff.Mode.SRC_IN);
        }
    }
    //endregion

    //region Public callbacks----------------------------------------------------------------------
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    //endregion

    //region Options menu--------------------------------------------------------------------------
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Share is pinned to the action bar with its icon when shareActionEnabled is set, and
        // removed otherwise.
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for an expandable playlist; keeping it also replays a
        // deferred progress request, which puts the progress view on the item now that it exists.
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                stopRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.createOptionsMenu(menuInflater, menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // set check marks in repeat and shuffle menu
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        // Runs each time the menu opens, so the submenus tick the current shuffle and repeat modes
        // even after the indicator buttons changed them.
        if (menuItem != null) {
            SubMenu submenu = menuItem.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                MenuItem item = submenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu submenu = menuItem.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Repeat starts at the OFF entry and moves only for ALL_TRACKS or ONE_TRACK.
                int submenuId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ALL_TRACKS:
                        submenuId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        submenuId = R.id.repeat_mode_single;
                        break;
                    default:
                        break;
                }
                MenuItem item = submenu.findItem(submenuId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handled stays false for the shuffle entries, so after applying the mode they are also
        // offered to super; the repeat entries count as handled only when a playlist exists.
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            // The scroll position is saved first, so restoreListPosition, called when the expanded
            // list arrives, returns to the same place.
            case R.id.refresh:
                // Save the list position.
                saveListPosition();

                // Expand the playlist again.
                expandPlaylist();

                getEventName();
                getString(R.string.Audio65081_activity_title);
                handled = true;
                break;

            // Share text is picked in this order: when the service has a track, its now-playing
            // title plus the stream URI for a remote item; else the local current item through
            // buildNowPlayingText; else a station name. The service branch is taken whenever the
            // service has a track, whichever playlist it belongs to.
            case R.id.share:
                String shareText = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String title = this.audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }
                    AudioItem nowPlayingItem = this.audioService.getCurrentItem();
                    if (nowPlayingItem != null && nowPlayingItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += nowPlayingItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    shareText = buildNowPlayingText(playlist.getCurrentItem());
                }
                // An empty result, for example a service track with no title that is not remote,
                // falls back to the station name for lastPlaybackIndex.
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, StationNames.getName(this, this.lastPlaybackIndex));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent svc = new Intent(audioService.getStopAction(), null, Audio65081.this, audioService.getClass());
                    startService(svc);
                }
                handled = true;
                break;

            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }
    //endregion

    //region Context menu--------------------------------------------------------------------------
    @Override
    public final void onCreateItemContextMenu(final ContextMenu contextMenu, final int position) {
        // Each entry carries the row position as its item id and its action as the group id, which
        // onContextItemSelected switches on. An invalid position produces no entries.
        if (this.playlist == null || !this.playlist.isValidIndex(position)) {
            return;
        }
        AudioItem item = this.playlist.getItem(position);
        if (item != null) {
            contextMenu.setHeaderTitle(item.title);
            // The track info entry is offered for every valid item; the cache entries below depend
            // on the item's cache state.
            contextMenu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            // Cache entries follow the item's copy: play or delete it, cancel it while it
            // downloads, otherwise stream or download it.
            if (cacheService != null && item.isDownloadable() && !item.type.isLiveStream()) {
                // A finished download offers play and delete; a queued or downloading item offers
                // streaming and cancel; any other item offers streaming, download-and-play and
                // download.
                CacheItem cacheItem = cacheService.getItem(item.uri);
                if (cacheItem.downloaded) {
                    contextMenu.add(14, position, Menu.NONE, R.string.audio_context_menu_play);
                    contextMenu.add(19, position, Menu.NONE, R.string.audio_context_menu_delete_download);
                } else if (cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
                    contextMenu.add(15, position, Menu.NONE, R.string.audio_context_menu_play_stream);
                    contextMenu.add(13, position, Menu.NONE, R.string.audio_context_menu_cancel_download);
                } else {
                    contextMenu.add(15, position, Menu.NONE, R.string.audio_context_menu_play_stream);
                    contextMenu.add(11, position, Menu.NONE, R.string.audio_context_menu_download_and_play);
                    contextMenu.add(12, position, Menu.NONE, R.string.audio_context_menu_download);
                }
                // For the row that is the service's current item in this playlist: pause is
                // offered only while playing, stop in either case.
                if (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    if (audioService.isPlaying())
                        contextMenu.add(16, position, Menu.NONE, R.string.audio_context_menu_pause);
                    contextMenu.add(17, position, Menu.NONE, R.string.audio_context_menu_stop);
                }
                contextMenu.add(18, position, Menu.NONE, R.string.audio_context_menu_rewind);
            }
        } else {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry also needs a phone radio; hasPhoneService counts a missing
        // TelephonyManager as present.
        if (ringtoneEnabled && hasPhoneService()) {
            contextMenu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            contextMenu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            contextMenu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            contextMenu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The item id is the row position; -1 is left to super.
        final int index = menuItem.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(menuItem);
        }
        switch (menuItem.getGroupId()) {
            // Stores the item and shows dialog 3, whose onPrepareDialog starts the info fetch and
            // then replaces itself with dialog 2.
            case 6:
                // Track info.
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null) {
                        trackInfoItem = item;
                        showDialog(3);
                    }
                }
                break;

            // Each sound type first needs WRITE_SETTINGS; without it the request detours through
            // the settings screen and continues in onActivityResult. A disabled flag makes the
            // entry do nothing.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestStorageAndSetSound(1, index);
                    } else {
                        requestWriteSettingsPermission(1, index);
                    }
                }
                break;

            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStorageAndSetSound(2, index);
                    } else {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                break;

            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStorageAndSetSound(3, index);
                    } else {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                break;

            case 4:
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            String shareText = buildNowPlayingText(item);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, StationNames.getName(this, this.lastPlaybackIndex));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;

            // Builds a PLAY intent for AudioService naming the track, the playlist id, the manager
            // prefix and the title, plus a pending intent that reloads the saved playlist, and
            // gives the cache the result as the action to run once the download finishes.
            case 11:
                // Download, then play when finished.
                if (this.playlist != null) {
                    AudioItem item = this.playlist.getItem(index);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        // Each PendingIntent gets its own IdGenerator id, so the play intent and
                        // the nested load intent do not replace each other.
                        int pendingIntentId = IdGenerator.next();
                        Playlist currentPlaylist = this.playlist;
                        String extraTitle = item.title;
                        Intent autoPlay = new Intent("com.brirotec.touba.audio.action.PLAY", null, this, AudioService.class);
                        autoPlay.putExtra("com.brirotec.touba.extra.TRACK_INDEX", index);
                        autoPlay.putExtra("com.brirotec.touba.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            autoPlay.putExtra("com.brirotec.touba.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        autoPlay.putExtra("com.brirotec.touba.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio65081_PlaylistManager.getPrefix());
                        if (extraTitle != null && !extraTitle.isEmpty()) {
                            autoPlay.putExtra("com.brirotec.touba.extra.TITLE", extraTitle);
                        }
                        Intent plistLoadIntent = Audio65081_PlaylistManager.createLoadIntent(this, "Audio65081_playlist.json");
                        autoPlay.putExtra("com.brirotec.touba.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), plistLoadIntent, 0));
                        PendingIntent autoPlayIntent = PendingIntent.getService(this, pendingIntentId, autoPlay, 0);
                        if (autoPlayIntent != null) {
                            // With the cache service bound the download is requested directly;
                            // otherwise a DOWNLOAD intent carrying AUTOPLAY and the pending intent
                            // starts the cache service.
                            if (cacheService != null) {
                                cacheService.download(item.uri, false, true, autoPlayIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.brirotec.touba.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.brirotec.touba.extra.FROM_URI", item.uri);

                                // Play the file once the download has finished.
                                downloadIntent.putExtra("com.brirotec.touba.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.brirotec.touba.extra.AUTOPLAY_INTENT", autoPlayIntent);

                                startService(downloadIntent);
                            }

                            getEventName();
                            getString(R.string.Audio65081_activity_title);
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case 12:
                // Download.
                if (this.playlist != null) {
                    AudioItem item = this.playlist.getItem(index);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.downloadFile(item.uri);
                        } else {
                            Intent downloadIntent = new Intent("com.brirotec.touba.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.brirotec.touba.extra.FROM_URI", item.uri);
                            downloadIntent.putExtra("com.brirotec.touba.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;

            // Cancelling needs the bound cache service; while it is unbound nothing happens.
            case 13:
                // Cancel download.
                if (this.playlist != null && cacheService != null) {
                    AudioItem item = this.playlist.getItem(index);
                    if (item != null) {
                        cacheService.cancelDownload(item.uri);
                    }
                }
                break;

            // Playing a downloaded copy and streaming both go through playTrack; which source is
            // used is not decided here.
            case 14:
            case 15:
                playTrack(index);
                getEventName();
                getString(R.string.Audio65081_activity_title);
                break;

            // Pause and stop act only on the row that is the service's current item in this
            // playlist; start position and autoplay are reset before the intent is sent.
            case 16:
                // Pause.
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist())
                        && this.playlist.isCurrentIndex(index)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;

            case 17:
                // Stop.
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist())
                        && this.playlist.isCurrentIndex(index)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            // For the service's current row, the player seeks to 0 and the cached progress is
            // zeroed; for any other row only the cached progress is zeroed, which needs the cache
            // service. Rows are rebound only when something was reset.
            case 18:
                // Reset the play position.
                if (this.audioService != null && this.playlist != null) {
                    boolean resetOccurred = false;
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(this.playlist.getUri(index), 0);
                        }
                        resetOccurred = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(this.playlist.getUri(index), 0);
                        resetOccurred = true;
                    }
                    if (resetOccurred) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Deletes through the bound cache service, or through a DELETE intent when it is not
            // bound.
            case 19:
                // Delete the downloaded file.
                if (this.playlist != null) {
                    AudioItem item = this.playlist.getItem(index);
                    if (item != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(item.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.brirotec.touba.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.brirotec.touba.extra.FROM_URI", item.uri);
                            startService(cacheIntent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }
    //endregion

    //region Life cycle----------------------------------------------------------------------------
    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected final void applyColors(int controlsColor, int foregroundColor) {
        // A controls color of -1 keeps the layout's own background; a foreground of -1 lets
        // applyThemeColors take the toolbar theme's color.
        if (controlsColor != -1) {
            this.controlsBackgroundColor = controlsColor;
            LinearLayout controlView = (LinearLayout) findViewById(R.id.music_controls);
            if (controlView != null) {
                controlView.setBackgroundColor(controlsBackgroundColor);
            }
        }
        applyThemeColors(foregroundColor);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stores the pending info item, the dialog texts and scroll offset, and the refresh and
        // title state, all read back by onCreate.
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is taken from the live dialog only while it is showing; otherwise no
        // offset is written and onCreate restores 0.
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

        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Inflates the control stub, wires the buttons to onClick, creates the list, restores
        // saved state, and then either asks the manager for the playlist or builds a static one.
        // When the manager reports it is already loading, no new request is sent and the receiver
        // registered in onStart picks up its reply.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio65081_activity_title);

        // Stub is a place marker for subsequent inflation.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // Setting the inflated id to NO_ID keeps the inflated root's own id, which applyColors
        // looks up as R.id.music_controls.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View controlsView = stub.inflate();
            if (controlsView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Set up listeners for the play and pause buttons.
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

        // Set up listeners for the previous, next, shuffle and repeat buttons.
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Whether track info was being shown or fetched before the restart.
        boolean trackInfoPending;
        if (savedInstanceState != null) {
            // Either a showing dialog or an unfinished info item counts as track info pending,
            // which decides the playlist age limit below.
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                trackInfoPending = true;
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

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            // The autoplay index is read only on a fresh start, so recreating the activity does
            // not start the same track again.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayOnLoad = false;

        if (!Audio65081_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio65081_track_types, R.array.Audio65081_track_files);
            // For an expandable list the refresh item is wanted and the saved file is tried first;
            // 86400000 ms is 24 × 60 × 60 × 1000, one day, and 0 is passed while track info is
            // pending.
            if (playlistExpandable) {
                // Try to load a saved playlist first.
                refreshNeeded = true;

                // A saved playlist is up to date for 24 hours, unless track info is shown, in which
                // case any saved playlist is used.
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                // Build a static playlist from the resources.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // A static list is built synchronously from the same four resource arrays and
                // shown at once; no manager request, save or refresh item is involved.
                expander.key = "Audio65081/playlist_45";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Audio65081_track_files,
                        R.array.Audio65081_track_titles, R.array.Audio65081_track_descriptions,
                        R.array.Audio65081_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.playlistId = getClass().getName();

                // Create the playlist and refresh.
                playlist = resourceExpander.build();
                refreshPlaylistView();
            }
        } else {
            // On a fresh start while the manager is busy, the expandable flags are recomputed;
            // after a restart the restored flags stand. An expansion still running shows the
            // refresh progress again.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio65081_track_types, R.array.Audio65081_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Audio65081_PlaylistManager.isExpanding(this)) {
                stopRefreshAnimation();
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Save the display rotation.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // The rotation at creation time is recorded in the rotation field.
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            this.rotation = display.getRotation();
        }

        // -1 lets applyThemeColors take the toolbar theme's text color.
        applyThemeColors(-1);
    }

    /**
     * Cancels a running info fetch and clears the pending item and the service reference before
     * the activity goes away.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // For an expandable list, the manager's last status decides what happens on return:
        // EXPANDED expands again, SAVED reloads the file if it is at most a day old, and any other
        // status does nothing.
        if (this.playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio65081_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // A saved playlist is up to date for 24 hours.
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The first fully visible row is saved on every pause, so the list reopens at the same
        // place.
        saveListPosition();

        retainingInstance = false;
    }

    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service.
        if (!serviceBound && !bindingPending) {
            // bindingPending is set before bindService, so a second onStart or a playTrack before
            // the connection arrives does not bind again.
            bindingPending = true;
            Intent svc = new Intent("com.brirotec.touba.audio.action.START", null, this, AudioService.class);
            svc.putExtra("com.brirotec.touba.extra.PLAYER_TYPE", 0);
            bindService(svc, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound separately, and its connection starts the cache sync.
        if (!cacheBound)
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Register the broadcast receiver to update the UI on changes.
        if (audioServiceReceiver == null) {
            // Each receiver is registered only while its field is null, and onStop unregisters it
            // and nulls the field, so each start and stop pair registers each receiver once.
            IntentFilter intentFilter = new IntentFilter("com.brirotec.touba.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.brirotec.touba.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.brirotec.touba.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.brirotec.touba.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.brirotec.touba.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        // Register the broadcast receiver for the set-ringtone service.
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.brirotec.touba.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.brirotec.touba.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        // Register the broadcast receiver for the playlist manager.
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.brirotec.touba.Audio65081.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.brirotec.touba.Audio65081.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.brirotec.touba.Audio65081.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.brirotec.touba.Audio65081.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.brirotec.touba.Audio65081.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Update the UI based on the current playback state.
        updateControls();
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable list is saved unless the manager is already saving; the static list is not
        // saved here.
        if (playlistExpandable && !Audio65081_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from the audio service and unregister the broadcast listeners.
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            bindingPending = false;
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
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // The cached views are dropped so the next start looks them up again. The refresh progress
        // is cleared, and startRefreshAnimation also clears progressWhenReady, so a new menu does
        // not replay it.
        trackTitleView = null;
        seekBar = null;
        startRefreshAnimation();
    }
    //endregion

    //region Playlist and RecyclerView support-----------------------------------------------------

    /** Restarts the pass that lines the cache entries up with the files and the player. */
    private void syncCache() {
        // Cancels any earlier pass before starting a new one, so only the newest task's result
        // rebinds rows.
        if (cacheSyncTask != null)
            cacheSyncTask.cancel(true);
        cacheSyncTask = new CacheSyncTask();
        // The task reads the playlist and both services straight from the activity's fields.
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    /**
     * The first call creates the adapter with this activity as context and as both listeners;
     * later calls hand the new playlist to the existing adapter. The scroll position is then
     * restored, a cache sync started and any pending autoplay handled.
     */
    private void refreshPlaylistView() {
        // Either create the adapter or hand it the current playlist.
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio65081));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        syncCache();

        if (this.playlist != null && this.audioService != null) {
            // An autoplay index plays only if the service is stopped, or paused on another
            // playlist, so a session already running is not interrupted; the index is consumed
            // either way. While the service is unbound, onServiceConnected handles the request
            // instead.
            if (autoPlayTrack >= 0) {
                boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlayingThisPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without an index, autoPlayOnLoad plays track 0 under the same rule and is then
                // cleared.
                if (!autoPlayOnLoad) {
                    return;
                }
                boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlayingThisPlaylist)) {
                    playTrack(0);
                }
            }
            autoPlayOnLoad = false;
        }
    }

    private void restoreListPosition() {

        // Uses getPreferences, the file private to this activity, not the shared audio
        // preferences; position 0 when nothing was saved.
        SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
        if (pref != null) {
            int listPosition = pref.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listPosition);
            }
        }
    }

    private void saveListPosition() {

        if (layoutManager != null) {
            // NO_POSITION, returned when no row is fully visible, is stored as 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
            if (pref != null) {
                SharedPreferences.Editor edit = pref.edit();
                if (edit != null) {

                    // Store the index of the first fully visible item.
                    edit.putInt("listIndex", index);
                    if (this.playlist != null) {
                        // Store the current playback state and track.
                        edit.putString("playerState", playlist.playbackState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    edit.commit();
                }
            }
        }
    }

    private boolean retainingInstance;

    /**
     * Dialog 3 is an indeterminate progress shown while track info is fetched; cancelling it
     * cancels the task and removes the dialog, so the next showDialog(3) builds and prepares it
     * again. Dialog 2 shows the fetched info in the inflated audio_track_info view, which is kept
     * in trackInfoView for onPrepareDialog and onSaveInstanceState.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;

            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, int which) {
                                // OK and cancel both clear showingTrackInfo, so the dialog is not
                                // restored after a restart.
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

            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Preparing dialog 3 starts the fetch: live streams go through MetadataFetchTask unless their
     * URI last failed, assets through AssetInfoTask on an opened file descriptor, and other items
     * through StreamInfoTask. Successful paths remove dialog 3 and show dialog 2 filled with the
     * results.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 3: {
                final AudioItem item = this.trackInfoItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // A URI that failed last time is not fetched again; its dialog shows only
                        // the item's own fields.
                        if (isDifferentFromLastHtml(item.uri)) {
                            // Keep the item so the result can be shown if the activity restarts.
                            this.trackInfoItem = item;
                            MetadataFetchTask.Listener metadataListener = new MetadataFetchTask.Listener() {
                                @Override
                                public void onShoutcastInfo(ShoutcastInfo info) {
                                    showTrackInfo(item, info);
                                }

                                @Override
                                public void onError(String url, int errorCode) {
                                    // Only the codes -1 and -3 mark the URI as failed; other
                                    // errors leave it open to another fetch.
                                    if (errorCode == -3 || errorCode == -1)
                                        lastBadHtml = url;
                                }
                            };
                            MetadataFetchTask metadataTask = new MetadataFetchTask(metadataListener);
                            trackInfoTask = metadataTask;
                            metadataTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    } else {
                        // Keep the item so the result can be shown if the activity restarts.
                        this.trackInfoItem = item;
                        // On a result the task and item are released, and the dialog changes are
                        // posted to the main-thread handler.
                        TrackInfoTask.Listener infoListener = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(final String title, final String album, final String artist,
                                    final String year) {
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            // A missing title tag falls back to the playlist item's
                                            // own title.
                                            trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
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
                        // Asset items are read from the app's packaged assets; other items are
                        // read by URI.
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(infoListener);
                            trackInfoTask = assetTask;
                            try {
                                String assetPath = item.uri;
                                // Asset paths are taken relative to the playlist folder when it
                                // has one; for example folder "audio" and uri "a.mp3" open
                                // "audio/a.mp3".
                                String assetFolder = playlist != null ? playlist.folder : null;
                                if (assetFolder != null && !"".equals(assetFolder)) {
                                    assetPath = assetFolder + "/" + assetPath;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(assetPath);
                                assetTask.execute(new AssetFileDescriptor[]{afd});
                            }
                            catch (IOException e) {
                                // If the asset cannot be opened, the dialog still switches to the
                                // info view, filled only from the item's own title and
                                // description.
                                e.printStackTrace();

                                trackInfoTask = null;
                                this.trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(item, null);
                                        }
                                    });
                                }
                            }
                        } else {
                            StreamInfoTask streamTask = new StreamInfoTask(infoListener);
                            trackInfoTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With no item to query, the progress dialog is removed on the next pass of
                    // the message loop instead of fetching anything.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Audio65081.this.removeDialog(3);
                            }
                        });
                    }
                }
                break;
            }

            case 2:
                // Each field's heading, line and text are shown only for a non-empty value and
                // hidden otherwise; an empty title shows track_has_no_title.
                if (showingTrackInfo && this.trackInfoView != null) {
                    TextView title = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                    if (title != null) {
                        title.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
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
                    View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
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

                    View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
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

                    View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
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

                    View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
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
                            // The scroll is posted so it runs after layout, once the text has its
                            // height; trackInfoScrollY is 0 for fresh info and the saved offset
                            // after a restart.
                            final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, Audio65081.this.trackInfoScrollY);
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

            default:
                break;
        }
    }
    //endregion

    //region Miscellaneous-------------------------------------------------------------------------

    /** Sound types passed to the set-ringtone service. */
    private static final int RINGTONE = 1;
    private static final int NOTIFICATION = 2;
    /**
     * The alarm constant is 4, while the context menu and permission request codes use 3 for
     * alarms; requestStorageAndSetSound and onRequestPermissionsResult translate between the two.
     */
    private static final int ALARM = 4;

    /**
     * Sets the specified track as a system sound through the set-ringtone service.
     *
     * @param type sound type: 1 = ringtone, 2 = notification, 4 = alarm.
     */
    private void setAsSound(int trackNumber, int type) {
        // Checks run in this order: storage mounted, playlist present, index valid, item not a
        // live stream, and for ringtones a phone radio; the first failure toasts and returns. On
        // success the set-ringtone service gets the item, the playlist folder and the type, and
        // replies through SetRingtoneReceiver.
        if (!isExternalStorageMounted()) {
            Toast.makeText(Audio65081.this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = null;
        if (playlist != null) {
            if (playlist.isValidIndex(trackNumber)) {
                item = playlist.getItem(trackNumber);
            }
        } else {
            Toast.makeText(Audio65081.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        if (item == null) {
            Toast.makeText(Audio65081.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (item.type.isLiveStream()) {
            Toast.makeText(Audio65081.this, getString(R.string.unable_to_set_live_stream,
                    getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }
        if (!hasPhoneService() && type == RINGTONE) {
            Toast.makeText(Audio65081.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        Intent svc = new Intent(this, SetRingtoneService.class);
        svc.putExtra("com.brirotec.touba.SetRingtoneService.AUDIO_ITEM", item);
        svc.putExtra("com.brirotec.touba.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        svc.putExtra("com.brirotec.touba.SetRingtoneService.RINGTONE_TYPE", type);
        Audio65081.this.startService(svc);
    }

    private boolean hasPhoneService() {
        // A missing TelephonyManager counts as having phone service; otherwise any phone type
        // except NONE does.
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null) {
            return true;
        }
        return tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Only 1, 2 and 4 are valid; for example 3 throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int typeId;
        switch (type) {
            case RINGTONE:
                typeId = R.string.ringtone;
                break;
            case NOTIFICATION:
                typeId = R.string.notification_sound;
                break;
            case ALARM:
                typeId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(typeId);
    }

    /**
     * Checks whether external storage is mounted.
     */
    private static boolean isExternalStorageMounted() {
        // Only MEDIA_MOUNTED counts; a read-only mount has its own state value and returns false.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    /**
     * Below API level 23 there is no runtime check for this setting, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /** Tests whether the cached file at the given path exists. */
    private boolean isCachedFileAvailable(String path) {
        // Turns the cache-relative name into a path through the cache service and tests for the
        // file; a null or empty name or an unbound cache gives false.
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getFilePath(path)).exists();
    }

    /**
     * Runs off the main thread over the activity's playlist, reading the activity's fields
     * directly, and reconciles each row's cache entry with the file on disk and with the player.
     * It returns whether anything changed, so onPostExecute rebinds rows only then; each loop
     * checks isCancelled so a newer pass can stop it early.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

        Audio65081 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean cacheUpdated = false;
            if (this.activity.playlist != null && this.activity.cacheService != null) {
                // With caching disabled no file counts as available, so downloaded entries are
                // reset below.
                boolean keepDownloads = CacheSettings.isCacheEnabled();
                boolean downloadQueued = CacheSettings.isAutoDownloadEnabled();
                if (this.activity.audioService != null) {
                    AudioCacheService service = this.activity.cacheService;
                    // When another list is playing, the rows are compared with an empty item
                    // instead of the service's current item.
                    boolean activePlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    AudioItem currentItem = activePlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = this.activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        boolean isCurrentItem = item.isSameAs(currentItem);
                        if (service.hasCacheEntry(uri)) {
                            CacheItem cacheItem = service.getItem(uri);
                            // A downloaded flag whose file is gone is cleared.
                            if (cacheItem.downloaded) {
                                boolean fileAvailable = keepDownloads && this.activity.isCachedFileAvailable(cacheItem.fileName);
                                if (!fileAvailable) {
                                    service.setDownloaded(uri, false);
                                    cacheUpdated = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean fileAvailable = keepDownloads && this.activity.isCachedFileAvailable(cacheItem.fileName);
                                if (fileAvailable) {
                                    service.setDownloaded(uri, true);
                                } else {
                                    service.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                cacheUpdated = true;
                            }
                            // Queued entries are started when auto-download is on; entries marked
                            // PLAYING or STREAMING that are not the current item of the playing
                            // list are set to STOPPED.
                            CacheItem.CacheState status = cacheItem.state;
                            if (downloadQueued && status == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    service.downloadFile(item.uri);
                                }
                            } else if ((status == CacheItem.CacheState.PLAYING ||
                                    status == CacheItem.CacheState.STREAMING) && (!activePlaylist || !isCurrentItem)) {
                                // Only the current item of the playing playlist can be playing.
                                service.setStatus(uri, CacheItem.CacheState.STOPPED);
                                cacheUpdated = true;
                            }
                        }
                        // The current item of the playing list gets STREAMING, PLAYING or PAUSED
                        // from the service; if the service is neither playing nor paused, the row
                        // is left untouched.
                        if (activePlaylist && isCurrentItem) {
                            CacheItem.CacheState newStatus;
                            if (this.activity.audioService.isPlaying()) {
                                newStatus = this.activity.audioService.isStreaming()
                                        ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                            } else {
                                if (!this.activity.audioService.isPaused()) {
                                    continue;
                                }
                                newStatus = CacheItem.CacheState.PAUSED;
                            }
                            service.setStatus(uri, newStatus);
                            cacheUpdated = true;
                        }
                    }
                } else {
                    // With the audio service unbound, only the download flags are reconciled with
                    // the files on disk, and play states are left as they are.
                    AudioCacheService service = this.activity.cacheService;
                    int count = this.activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        if (service.hasCacheEntry(uri)) {
                            CacheItem cacheItem = service.getItem(uri);
                            if (cacheItem.downloaded) {
                                boolean fileAvailable = keepDownloads && this.activity.isCachedFileAvailable(cacheItem.fileName);
                                if (fileAvailable) {
                                    continue;
                                }
                                service.setDownloaded(uri, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                boolean fileAvailable = keepDownloads && this.activity.isCachedFileAvailable(cacheItem.fileName);
                                if (fileAvailable) {
                                    service.setDownloaded(uri, true);
                                } else {
                                    service.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                            }
                            cacheUpdated = true;
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                AudioCacheService cacheService = this.activity.cacheService;
            }
            return cacheUpdated;
        }

        @Override
        protected void onPostExecute(Boolean updated) {
            // Rows are rebound only when the pass finished without cancellation and changed
            // something.
            if (!isCancelled() && updated && this.activity.recyclerView != null) {
                // Causes the adapter to rebind the rows.
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The title is followed by whichever of artist, album and year are present, comma-separated in
     * parentheses, and remote items get a space and their URI after that; for example title
     * "Song", artist "A", year "1999" gives "Song (A, 1999)". An empty title uses the URI alone,
     * and the result is always wrapped in the listening_to string, with an empty text for a null
     * item.
     */
    private String buildNowPlayingText(AudioItem item) {
        // The title text within parentheses includes artist, album, and year information.
        String text = "";
        if (item != null) {
            text = item.title;
            if (text != null && text.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    text += " (";
                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum) {
                            text += ", " + album;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            text += album;
                            if (hasYear) {
                                text += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                text += year;
                            }
                        }
                    }
                    text += ")";
                }
                if (item.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                text = item.uri;
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * volatile because the metadata task's error callback writes it; it is also saved across
     * restarts under "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * The running info task, if any; cancelled by onDestroy and by cancelling dialog 3.
     */
    TrackInfoTask trackInfoTask;
    /**
     * The item whose info is being fetched; saved across restarts, and its presence makes onCreate
     * treat track info as pending.
     */
    AudioItem trackInfoItem;

    private boolean isDifferentFromLastHtml(String itemUri) {
        // True for any non-null URI other than the one that last failed.
        return itemUri != null && !itemUri.equals(lastBadHtml);
    }

    /**
     * With metadata, the song title is appended to the item title after two line separators, for
     * example "Radio", a blank line, then "Tune", and the online status, listener counts and
     * bitrate are joined into one block. Without metadata, meaning null or the object returned by
     * ShoutcastInfo.empty(), only the item's title and description are shown.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        // Release the task and the item being queried.
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    String title, artist, album, year, shoutcast, description;
                    if (info != null && info != ShoutcastInfo.empty()) {
                        String newline = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            title = item.title + newline + newline + info.getSongTitle();
                        } else {
                            title = item.title;
                        }
                        artist = "";
                        album = "";
                        year = "";
                        // A status of 0 reads as offline, any other value as online.
                        String status = getString(info.status != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline);
                        String listeners = getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners);
                        String peak = getString(R.string.metadata_peak_listeners, info.peakListeners);
                        String maxListeners = getString(R.string.metadata_max_listeners, info.maxListeners);
                        String bitrate = getString(R.string.metadata_bitrate, info.bitrate);
                        shoutcast = status + newline + listeners + newline + peak + newline + maxListeners + newline + bitrate;
                        description = item.description;
                    } else {
                        title = item.title;
                        artist = "";
                        album = "";
                        year = "";
                        shoutcast = "";
                        description = item.description;
                    }
                    trackInfoTitle = title;
                    trackInfoArtist = artist;
                    trackInfoAlbum = album;
                    trackInfoYear = year;
                    trackInfoShoutcast = shoutcast;
                    trackInfoDescription = description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    isDifferentFromLastHtml(item.uri);
                }
            });
        }
    }

    /**
     * True while dialog 2 is showing; saved across restarts and cleared by its OK button or by
     * cancelling.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Scroll offset of the description in dialog 2; reset to 0 for freshly fetched info and
     * restored after a restart.
     */
    int trackInfoScrollY;
    //endregion
}
