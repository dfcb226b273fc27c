/*
 * Runs an audio player screen that shows a playlist in a RecyclerView and hands it to a bound
 * AudioService, which does the playback, while a bound AudioCacheService keeps track of downloaded
 * copies. Buttons, the options menu and per-track context menus turn into intents or direct calls
 * on those services. Three local broadcast receivers carry results back and update the seek bar,
 * the title, the list and the refresh spinner. Playlists built from resource arrays are used
 * directly, while expandable ones are loaded, expanded and saved by Audio67540_PlaylistManager
 * through a static current-playlist slot that is filled before each request and read back when its
 * broadcast arrives. Services are bound and receivers registered in onStart and released in
 * onStop, so service references can be null or stale outside that window.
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
 * Player to play audio tracks either on demand or streaming.
 */
public class Audio67540 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {

    /**
     * Static, so one gate is shared by every instance of this activity; shouldShowAds asks it with
     * the placement name "none".
     */
    private static AndromoActivity.AdGate adGate = new AndromoActivity.AdGate();
    private static boolean firstRun = true;
    /**
     * Last text passed to setTrackTitle. It is kept even when the title view is missing, saved
     * across recreation, and compared with the no_track string to decide whether a new title may
     * overwrite it.
     */
    private String statusText;
    /**
     * Set in onCreate and used by onStart and onStop to register and unregister the three
     * receivers, so it must exist before onStart runs.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Inflated when the ID_TRACK_INFO dialog is created, filled in onPrepareDialog, and read in
     * onSaveInstanceState for the description's scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info description, saved across rotation and reapplied
     * through a posted scrollTo once the dialog has been laid out.
     */
    int trackInfoScrollY;
    /**
     * These six strings are the track info dialog's contents. setTrackInfo or the TrackInfoTask
     * callback writes them before showDialog(ID_TRACK_INFO), and they are saved and restored with
     * the instance state so a rotated dialog shows the same text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose information is being fetched. Non-null means the "getting track info" dialog's
     * work is still outstanding; it is saved as a Parcelable so a recreated activity restarts the
     * fetch in onPrepareDialog.
     */
    AudioItem pendingItem;
    /**
     * The fetch in progress for the track info dialog. It can hold a MetadataFetchTask,
     * AssetInfoTask or StreamInfoTask; the progress dialog's cancel listener and onDestroy cancel
     * it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * At most one cache sync pass is kept here; syncCache cancels the previous pass before
     * starting a new one, and onStop cancels it.
     */
    private CacheSyncTask cacheTask;
    /**
     * URI of the last live stream whose metadata fetch reported an error. isHtmlChanged compares
     * against it so the same station is not queried again; it is saved in the instance state.
     * Declared volatile so a write from a task callback is seen by other threads.
     */
    volatile String lastBadHtml;
    // Flag to set when an expandable playlist is expected.
    private boolean playlistExpandable;

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate; each pair must use the
     * same key or the value silently comes back as its default.
     */
    private static final String LAST_BAD_7HTML_KEY = "LastBad7Html";
    private static final String EXPANDABLE_PLAYLIST_KEY = "PlaylistIsExpandable";
    private static final String PENDING_ITEM_KEY = "GettingTrackInfo";
    private static final String STATUS_TEXT_KEY = "StatusText";
    private static final String RESTART_REFRESH_KEY = "NeedRefreshAction";
    private static final String INITIAL_SPINNER_KEY = "StartProgressWhenActionReady";
    private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
    private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    /**
     * When true, the first track is played once both the service and the playlist are ready; it is
     * cleared after use. onCreate sets it to false, so only code that sets it later can trigger
     * this path.
     */
    private boolean autoPlayFirst;

    /**
     * The three receivers are non-null only between onStart and onStop; the null checks in onStart
     * keep a second registration from happening.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Options menu refresh item, kept only when needsRefresh is true. While it is null,
     * startRefreshAnimation records the request in spinnerActive instead of showing the spinner.
     */
    private MenuItem refreshItem;
    /**
     * The activity's own playlist. The receivers may replace it, and the service may hold the same
     * list or a different one, as decided by isSamePlaylist.
     */
    private Playlist playlist;
    /**
     * Taken from the binder in onServiceConnected and cleared in onDestroy. onStop unbinds but
     * leaves the reference in place, so null checks guard every use.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * Tracks the cache binding so onStop unbinds only what onStart bound, and onStart does not
     * bind twice.
     */
    private boolean cacheBound;
    private PlaybackTimer cacheSession;
    /**
     * True while the track info dialog is on screen. It is saved across recreation, and in
     * onCreate it makes loadPlaylist use a max age of 0 instead of one day.
     */
    boolean showingTrackInfo;
    private boolean retainingInstance;
    /**
     * A spinner request that arrived before the refresh menu item existed; onCreateOptionsMenu
     * starts the spinner when it finds this set.
     */
    private boolean spinnerActive;
    /**
     * Whether the refresh action stays in the options menu; it is true only for expandable
     * playlists and is saved across recreation.
     */
    private boolean needsRefresh;
    /**
     * Passed to StationNames.getName for the fallback share text; nothing in this class changes it
     * from -1.
     */
    int currentPlayerId = -1;
    // The action associated with a pending request code from a Permission Request or Intent result.
    private int pendingRequestCode = -1;
    // The track used in a pending Permission Request or Intent result.
    private int pendingRingtoneType = -1;
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * These keys live in the activity's own preferences (getPreferences). LIST_INDEX_KEY is
     * restored by restoreListPosition. The two mode keys live in the shared file from
     * getAudioPreferences.
     */
    private static final String LIST_INDEX_KEY = "listIndex";
    private static final String PLAYER_STATE_KEY = "playerState";
    private static final String CURRENT_TRACK_KEY = "currentTrack";
    private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";

    /**
     * 24 × 60 × 60 × 1000 ms; passed to loadPlaylist as the maximum age of the saved playlist
     * file.
     */
    private static final long ONE_DAY_MILLIS = 86400000L;

    /**
     * PLAYLIST_KEY is the expander key for both the resource-built and expanded playlists;
     * PLAYLIST_FILENAME names the file the manager loads, saves and expands into.
     */
    private static final String PLAYLIST_KEY = "Audio67540/playlist_16";
    private static final String PLAYLIST_FILENAME = "Audio67540_playlist.json";
    private static final String EXTRA_FILENAME = "com.brirotec.touba.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_TRACK_INDEX = "com.brirotec.touba.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.brirotec.touba.extra.PLAYER_TYPE";
    private static final String EXTRA_FROM_URI = "com.brirotec.touba.extra.FROM_URI";

    /**
     * Actions the activity listens for. They must match the filters built in onStart and the
     * actions the services and playlist manager broadcast, or the receivers stay silent.
     */
    private static final String BROADCAST_STATE_CHANGED = "com.brirotec.touba.broadcast.STATE_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.brirotec.touba.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "com.brirotec.touba.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.brirotec.touba.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "com.brirotec.touba.broadcast.ERROR";
    private static final String BROADCAST_RINGTONE_SET = "com.brirotec.touba.SetRingtoneService.RINGTONE_SET";
    private static final String BROADCAST_RINGTONE_ERROR = "com.brirotec.touba.SetRingtoneService.ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.brirotec.touba.Audio67540.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.brirotec.touba.Audio67540.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.brirotec.touba.Audio67540.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.brirotec.touba.Audio67540.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_ERROR = "com.brirotec.touba.Audio67540.PlaylistManager.broadcast.ERROR";

    // Request codes for permissions and the settings screen.
    private static final int MY_PERMISSIONS_REQUEST_SET_RINGTONE = 1;
    private static final int MY_PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND = 2;
    private static final int MY_PERMISSIONS_REQUEST_SET_ALARM_SOUND = 3;
    /**
     * Request code for the system write-settings screen, kept apart from permission codes 1 to 3
     * so onActivityResult can recognize it.
     */
    private static final int MY_PERMISSIONS_REQUEST_CHANGE_SETTINGS = 50;

    // Dialog ids.
    private static final int ID_TRACK_INFO = 2;
    private static final int ID_GETTING_TRACK_INFO = 3;

    // Context menu group ids.
    private static final int GROUP_RINGTONE = 1;
    /**
     * Every context menu item carries the track position as its item id, so onContextItemSelected
     * reads the group for the action and the id for the track.
     */
    private static final int GROUP_NOTIFICATION_SOUND = 2;
    private static final int GROUP_ALARM_SOUND = 3;
    private static final int GROUP_SHARE = 4;
    private static final int GROUP_TRACK_INFO = 6;
    private static final int GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int GROUP_DOWNLOAD = 12;
    private static final int GROUP_CANCEL_DOWNLOAD = 13;
    private static final int GROUP_PLAY = 14;
    private static final int GROUP_PLAY_ALTERNATE = 15;
    private static final int GROUP_PAUSE = 16;
    private static final int GROUP_STOP = 17;
    private static final int GROUP_RESTART = 18;
    private static final int GROUP_DELETE = 19;

    /**
     * View references are looked up lazily with findViewById. onStop clears seekBar and titleView
     * so they are found again after the activity restarts.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Toast toast=null;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    // Colors we get from the theme.
    private int accentColor = -536870913;
    /**
     * Color for the inactive shuffle and repeat indicators; applyThemeColor derives it from the
     * toolbar theme and the accent color.
     */
    private int tintColor = -536870913;
    private int backgroundColor;
    /**
     * serviceBinding is set as soon as bindService is requested, so onStart does not bind again
     * before onServiceConnected sets serviceBound.
     */
    private boolean serviceBound=false;
    private boolean serviceBinding = false;
    /**
     * Feature switches for the context and options menus; all start true and nothing in this class
     * turns them off.
     */
    private boolean ringtoneEnabled=true;
    private boolean notificationEnabled=true;
    private boolean alarmEnabled=true;
    private boolean shareEnabled=true;
    private boolean optionsShareEnabled=true;
    /**
     * Flipped on each blink tick to alternate the current-time label between visible and
     * invisible.
     */
    private boolean titleBlinkOn=false;
    /**
     * Created on the thread that builds the activity, which for an Activity is the main thread;
     * task callbacks post dialog and UI work through it.
     */
    private final Handler handler=new Handler();
    private int rotation = -1;
    // The track to auto-play, -1 if none.
    private int autoPlayTrack = -1;

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The service object comes from the binder's serviceRef, so audioService may still be
            // null after this line and the checks below handle that.
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceRef.get();
            serviceBound=true;
            // Sync the seek bar, times and buttons first, so the UI shows the service's state
            // before the list is reconciled.
            syncPlaybackState();
            // If the service is paused, blink the current time.
            if (audioService != null && isQueueActive()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                // A paused service on this list makes the current time blink, matching what
                // AudioServiceReceiver does for a Paused broadcast.
                startTitleBlink();
            }
            // Now that the service is bound, we can sync up the list.
            if (playlist != null && audioService != null) {
                // Reconcile lists. If the service already holds a non-empty list, the service's
                // instance is adopted only when it is the same playlist, so both sides share the
                // current index and state. A different non-empty list is left untouched. With no
                // list or an empty one, the activity's list is pushed to the service.
                Playlist fetchedPlaylist = audioService.getPlaylist();
                if (fetchedPlaylist != null && fetchedPlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(fetchedPlaylist)) {
                        playlist = fetchedPlaylist;
                        // Handing over resets startPosition and turns auto-play off, so the sync
                        // itself does not start playback.
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(fetchedPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                // A track requested through the launch intent wins over autoPlayFirst. Both are
                // cleared, so each request plays once even if the service reconnects.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
            // Set the indicators, once the service is connected.
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound=false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            cacheService = (AudioCacheService)binder.serviceRef.get();
            cacheBound = true;
            cacheService.selectFile("audio_cache.dat");
            cacheService.prefetch("Audio67540_cache.dat");
            // The cache sync pass does nothing without a bound cache service, so it is restarted
            // as soon as the binding arrives.
            syncCache();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // The binding is gone, so the flag and the session are dropped; the next onStart binds
            // again.
            cacheSession = null;
        }
    };

    // Blinks the current time while playback is paused.
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                // INVISIBLE keeps the label's layout space, so the controls do not shift while the
                // time blinks.
                currentTimeView.setVisibility(titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });

    /**
     * Refreshes the seek bar and the current time, then reschedules itself every 1000 ms only
     * while the service reports playing. A pause or stop ends the chain, and syncPlaybackState
     * starts a new one.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int seekPos = audioService.getPosition();
                // -1 means the service has no position. The bar receives -1, which ProgressBar
                // clamps to its minimum, and the label shows 0:00.
                if (seekPos != -1) {
                    seekBar.setProgress(seekPos);
                    setCurrentTime(TimeFormatter.format(seekPos));
                } else {
                    seekBar.setProgress(seekPos);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    // Posting on the seek bar ties the repeat to that view. Once onStop nulls
                    // seekBar, the check above ends the chain.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    // Set the colors used for UI options.
    @Override
    protected final void applyColors(int bgColor, int fgColor) {
		// -1 means "keep the current background". The foreground value goes to applyThemeColor,
		// which treats -1 as "take it from the toolbar theme".
		if (bgColor != -1) {
			this.backgroundColor=bgColor;
			final LinearLayout musicControls=(LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(backgroundColor);
			}
		}
		applyThemeColor(fgColor);
	}

	/**
	 * Populate the context menu.
	 *
	 * @param menu The context menu to load.
	 * @param track The position of the selected track.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int track) {
		// Every entry added here uses the track position as its item id, which
		// onContextItemSelected reads back.
		AudioItem audioItem;
        if (playlist != null && playlist.isValidIndex(track)) {
            audioItem = playlist.getItem(track);
            if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(GROUP_TRACK_INFO, track, 0, R.string.audio_context_menu_track_info);
				// Cache entries follow the item's copy: play or delete it, cancel it while it
				// downloads, otherwise stream or download it.
				if (cacheService != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
					// The cache entry decides which pair is offered: play or delete for a
					// downloaded copy; stream or cancel while queued or downloading; otherwise
					// stream, download-and-play or download.
					CacheItem cacheItem = cacheService.getItem(audioItem.uri);
					if (cacheItem.downloaded) {
						menu.add(GROUP_PLAY, track, 0, R.string.audio_context_menu_play);
						menu.add(GROUP_DELETE, track, 0, R.string.audio_context_menu_delete_download);
					} else if (cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
						menu.add(GROUP_PLAY_ALTERNATE, track, 0, R.string.audio_context_menu_play_stream);
						menu.add(GROUP_CANCEL_DOWNLOAD, track, 0, R.string.audio_context_menu_cancel_download);
					} else {
						menu.add(GROUP_PLAY_ALTERNATE, track, 0, R.string.audio_context_menu_play_stream);
						menu.add(GROUP_DOWNLOAD_AND_PLAY, track, 0, R.string.audio_context_menu_download_and_play);
						menu.add(GROUP_DOWNLOAD, track, 0, R.string.audio_context_menu_download);
					}
					// Pause appears only while the service is playing this list's current track,
					// and stop whenever that track is current, so these commands cannot reach a
					// track the service is not playing.
					if (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(track)) {
						if (audioService.isPlaying())
							menu.add(GROUP_PAUSE, track, 0, R.string.audio_context_menu_pause);
						menu.add(GROUP_STOP, track, 0, R.string.audio_context_menu_stop);
					}
					// Rewind is offered for every downloadable, non-live item, whether or not it
					// is the current one.
					menu.add(GROUP_RESTART, track, 0, R.string.audio_context_menu_rewind);
				}
			} else {
				// A valid index with a null item still gets a generic header and the sound and
				// share entries below.
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry requires telephony; setAsSound checks this again because the
			// entry can also be reached by other routes.
			if (ringtoneEnabled && hasTelephony()) {
                menu.add(GROUP_RINGTONE, track, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
                menu.add(GROUP_NOTIFICATION_SOUND, track, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
                menu.add(GROUP_ALARM_SOUND, track, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(GROUP_SHARE, track, 0, R.string.audio_context_menu_share);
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
	 * This method is called when an item in the list has been selected.
	 */
	@Override
	public final void onItemClick(int position) {
		// Negative positions such as RecyclerView.NO_POSITION (-1) are ignored.
		if (position < 0) return;
		// Start the selected audio item at the given position.
        playTrack(position);
        analyticsEventName();
        getString(R.string.Audio67540_activity_title);
	}

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Audio67540_activity_title);
	}

	@Override
	protected final boolean shouldShowAds() {
		return adGate.isAllowed(this, "none");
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

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Return from the system write-settings screen. The result code is ignored and the
        // permission is checked again, because the screen reports no grant result.
        if (requestCode == MY_PERMISSIONS_REQUEST_CHANGE_SETTINGS) {
            if (canWriteSettings()) {
                // If granted, continue the chain with the storage permission step using the
                // remembered request and track; otherwise forget the pending request.
                if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
                    requestStoragePermissionThenSet(pendingRequestCode, pendingRingtoneType);
                }
            } else {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int id = v.getId();
        Intent intent;

        if (id == R.id.play) {
            // Start playback of the track in the playlist indicated by the currently selected list item.
            if (audioService != null) {
                // The Play button pushes the activity's list to the service, resets the start
                // position, and starts the service with the play action for the current index, or
                // 0 when there is no playlist.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra(EXTRA_PLAYER_TYPE, 0);
                startService(intent);
                analyticsEventName();
                getString(R.string.Audio67540_activity_title);
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // When the service is playing this list, Previous is sent to the service. Otherwise
            // only the list's own cursor moves and the list is redrawn, without starting playback.
            if (isQueueActive()) {
                intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                // Moving the cursor without playback still needs a redraw so the highlighted row
                // follows.
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isQueueActive()) {
                intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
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
            // Shuffle toggles: SEQUENTIAL becomes SHUFFLE, and any other mode becomes SEQUENTIAL.
            Playlist.ShuffleMode mode = getShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                mode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(mode, getString(R.string.audio_shuffle_is_on));
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(mode, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast naming the new mode.
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode) {
                case OFF:
                    mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AudioItem listItem;
		int track;

		int group;
		// The item id is the track position set in onCreateItemContextMenu; -1 means the menu or
		// submenu title was tapped.
		track = item.getItemId();
		if (track == -1) {
			// Selected the Menu or Submenu title item.
			return super.onContextItemSelected(item);
		}
		group = item.getGroupId();
		switch (group) {
			case GROUP_TRACK_INFO: {
				if (playlist != null) {
					listItem = playlist.getItem(track);
					if (listItem != null) {
						// Storing pendingItem before showDialog matters: onPrepareDialog for
						// ID_GETTING_TRACK_INFO reads it to choose and start the fetch.
						pendingItem = listItem;
						showDialog(ID_GETTING_TRACK_INFO);
					}
				}
				break;
			}
			case GROUP_RINGTONE: {
				// Handle sub-menu selections to change the ringtone.
				if (ringtoneEnabled) {
					// Setting a sound is a chain: the write-settings grant (API 23+) comes first,
					// then the storage permission, then setAsSound. The request code carries the
					// sound type through each step.
					if (canWriteSettings()) {
						requestStoragePermissionThenSet(MY_PERMISSIONS_REQUEST_SET_RINGTONE, track);
					} else {
						requestWriteSettingsPermission(MY_PERMISSIONS_REQUEST_SET_RINGTONE, track);
					}
				}
				break;
			}
			case GROUP_NOTIFICATION_SOUND: {
				// Handle sub-menu selections to change the notification sound.
				if (notificationEnabled) {
					if (canWriteSettings()) {
						requestStoragePermissionThenSet(MY_PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND, track);
					} else {
						requestWriteSettingsPermission(MY_PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND, track);
					}
				}
				break;
			}
			case GROUP_ALARM_SOUND: {
				// Handle sub-menu selections to change the alarm sound.
				if (alarmEnabled) {
					if (canWriteSettings()) {
						requestStoragePermissionThenSet(MY_PERMISSIONS_REQUEST_SET_ALARM_SOUND, track);
					} else {
						requestWriteSettingsPermission(MY_PERMISSIONS_REQUEST_SET_ALARM_SOUND, track);
					}
				}
				break;
			}
			case GROUP_SHARE: {
				// Handle sub-menu selections to share with others.
				if (shareEnabled) {
					Intent intent = null;
                    if (playlist != null) {
						listItem = playlist.getItem(track);
						if (listItem != null) {
							// The track's own description comes first; an empty one falls back to
							// "listening to" with the station name for currentPlayerId.
							String text = describeTrack(listItem);
							if (text.length() == 0) {
								text = getString(R.string.listening_to,
										StationNames.getName(this, currentPlayerId));
							}
							intent = new Intent("android.intent.action.SEND");
							intent.setType("text/plain");
							intent.putExtra("android.intent.extra.TEXT", text);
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
			}
			case GROUP_DOWNLOAD_AND_PLAY: {
				// Save the remote file in cache, then start playback.
                if (playlist != null) {
					listItem = playlist.getItem(track);
					if (listItem != null && listItem.isDownloadable() && !listItem.type.isLiveStream()) {
						// Each PendingIntent gets its own request code from IdGenerator, so the
						// play and load intents do not replace each other or earlier ones, since
						// the system reuses PendingIntents whose request code and intent match.
						int requestCode = IdGenerator.next();
						Playlist currentPlaylist = playlist;
						String title = listItem.title;
						// Make an intent for auto-playing.
						Intent playIntent = new Intent("com.brirotec.touba.audio.action.PLAY", null, this, AudioService.class);
						// The play intent carries the track index, player type, playlist id,
						// manager prefix, an optional title and a nested PendingIntent that loads
						// PLAYLIST_FILENAME. It is handed to the cache service as the autoplay
						// intent for this download.
						playIntent.putExtra(EXTRA_TRACK_INDEX, track);
						playIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
						if (currentPlaylist != null) {
							playIntent.putExtra("com.brirotec.touba.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						playIntent.putExtra("com.brirotec.touba.extra.PLAYLIST_MANAGER_PREFIX",
								Audio67540_PlaylistManager.getPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.brirotec.touba.extra.TITLE", title);
						}
						// Include an intent for reloading the playlist.
						Intent loadIntent = Audio67540_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
						playIntent.putExtra("com.brirotec.touba.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						PendingIntent pending = PendingIntent.getService(this, requestCode, playIntent, 0);
						// If no PendingIntent is produced, a toast reports it and no download
						// starts.
						if (pending == null) {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						} else {
							// A bound cache service is called directly; otherwise an explicit
							// DOWNLOAD intent carrying the same URI and autoplay data starts it.
							if (cacheService != null) {
								cacheService.download(listItem.uri, false, true, pending);
							} else {
								Intent intent = new Intent("com.brirotec.touba.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra(EXTRA_FROM_URI, listItem.uri);
								intent.putExtra("com.brirotec.touba.extra.AUTOPLAY", true);
								intent.putExtra("com.brirotec.touba.extra.AUTOPLAY_INTENT", pending);
								startService(intent);
							}
							analyticsEventName();
							getString(R.string.Audio67540_activity_title);
						}
                    }
                }
				break;
            }
			case GROUP_DOWNLOAD: {
				// Save the remote file in cache.
                if (playlist != null) {
					listItem = playlist.getItem(track);
					if (listItem != null && listItem.isDownloadable() && !listItem.type.isLiveStream()) {
						// Same fallback as download-and-play, but with AUTOPLAY false and no play
						// intent.
						if (cacheService == null) {
							Intent intent = new Intent("com.brirotec.touba.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra(EXTRA_FROM_URI, listItem.uri);
							intent.putExtra("com.brirotec.touba.extra.AUTOPLAY", false);
							startService(intent);
						} else {
							cacheService.downloadFile(listItem.uri);
						}
					}
				}
				break;
			}
            case GROUP_CANCEL_DOWNLOAD: {
                // Cancelling needs a bound cache service; without one this entry does nothing.
                if (playlist != null && cacheService != null) {
                    listItem = playlist.getItem(track);
                    if (listItem != null) {
                        cacheService.cancelDownload(listItem.uri);
                    }
                }
                break;
            }
			case GROUP_PLAY:
			case GROUP_PLAY_ALTERNATE: {
				// Both entries make the same playTrack call; this activity does not itself choose
				// between the cached copy and the stream.
				playTrack(track);
				analyticsEventName();
				getString(R.string.Audio67540_activity_title);
				break;
			}
            case GROUP_PAUSE: {
                // Re-checks that the track is still the service's current one in this list, since
                // playback may have moved on while the menu was open.
                if (audioService != null && playlist != null &&
                        (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(track))) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
			case GROUP_STOP: {
                if (audioService != null && playlist != null &&
                        (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(track))) {
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			}
			case GROUP_RESTART: {
				if (audioService != null && playlist != null) {
					// changed records whether any progress was reset, so the list is redrawn only
					// when something changed.
					boolean changed = false;
					// For the current track, the service seeks to 0 and the stored cache progress
					// is cleared too. For any other track, only the cache progress is reset, which
					// needs a bound cache service.
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(track)) {
						// Restart this item from the beginning.
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setProgress(playlist.getUri(track), 0);
						}
						changed = true;
					} else if (cacheService != null) {
						cacheService.setProgress(playlist.getUri(track), 0);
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
            }
			case GROUP_DELETE: {
                if (playlist != null) {
					listItem = playlist.getItem(track);
					if (listItem != null) {
						// Deleting goes through the bound service when available, otherwise
						// through an explicit DELETE intent with the URI.
						if (cacheService == null) {
							Intent intent = new Intent("com.brirotec.touba.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
							intent.putExtra(EXTRA_FROM_URI, listItem.uri);
							startService(intent);
						} else {
							cacheService.deleteCachedFile(listItem.uri);
						}
					}
				}
				break;
			}
			default: {
				return super.onContextItemSelected(item); // Leave unhandled items for the activity.
			}
		}
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Created before onStart, which registers the receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
		setActivityTitle(R.string.Audio67540_activity_title);
		// Set up the music controls by inflating the view stub.
		final ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
		if (viewStub != null) {
			// Inflates the music controls in place of the stub. A null result hides the stub so no
			// empty space is left.
			viewStub.setLayoutResource(R.layout.music_controls);
			// With NO_ID, the inflated root keeps the id it has in its own layout instead of
			// taking the stub's.
			viewStub.setInflatedId(View.NO_ID);
			if (viewStub.inflate() == null) {
				viewStub.setVisibility(View.GONE);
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
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// The adapter's items do not change the RecyclerView's own size, which lets it skip a full
		// relayout on item changes.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		// True when track info is being shown or fetched.
		boolean keepTrackInfo;
		if (savedInstanceState != null) {
			// Restored state: keepTrackInfo becomes true when the dialog was showing or a fetch
			// was pending, and that choice picks the playlist load age below.
			showingTrackInfo=savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
			keepTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString(LAST_BAD_7HTML_KEY);
            pendingItem = (AudioItem) savedInstanceState.getParcelable(PENDING_ITEM_KEY);
            // A restored pending item means a fetch was in flight; onPrepareDialog restarts it
            // when the managed dialog is re-shown.
            if (pendingItem != null) {
                keepTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            // Showing the saved title right away keeps the title bar from going blank before the
            // service is synced.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // spinnerActive and needsRefresh are restored before the options menu is created, so
            // the refresh item and spinner come back in the same state.
            spinnerActive = savedInstanceState.getBoolean(INITIAL_SPINNER_KEY);
            needsRefresh = savedInstanceState.getBoolean(RESTART_REFRESH_KEY);
            playlistExpandable = savedInstanceState.getBoolean(EXPANDABLE_PLAYLIST_KEY);
        } else {
            keepTrackInfo = false;
        }

        Intent intent = getIntent();
        // Only a fresh start reads the auto-play request, so rotating the screen does not replay
        // the track.
        if (intent != null && savedInstanceState == null) {
            // Auto-play this track after the list of audio tracks has been loaded.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;

        // Set up the playlist for this activity.
        if (!Audio67540_PlaylistManager.isSaving(this)) {
            // When the manager is not saving, this decides how the list is built. Expandable
            // playlists load the saved file in the background; others are built synchronously from
            // resources.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio67540_track_types, R.array.Audio67540_track_files);
            if (playlistExpandable) {
                // Load the saved copy, but only if it is recent enough.
                needsRefresh = true;
                // The saved copy is accepted if younger than a day. When track info is shown or
                // being fetched, the max age passed is 0.
                loadPlaylist(!showingTrackInfo && !keepTrackInfo ? ONE_DAY_MILLIS : 0L);
            } else {
                // Otherwise we'll set it up from known sources.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The resource-built list uses four parallel string arrays (files, titles,
                // descriptions, types), the stored shuffle and repeat modes, and the class name as
                // its playlist id; refreshList then creates the adapter.
                expander.key = PLAYLIST_KEY;
                expander = expander.fromResources(this, R.array.Audio67540_track_files, R.array.Audio67540_track_titles,
                        R.array.Audio67540_track_descriptions, R.array.Audio67540_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.playlistId = getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        } else {
            // While the manager is saving, no load or build starts here, and playlist stays null
            // until a playlist broadcast or onRestart supplies one. Only a fresh start recomputes
            // whether the list is expandable; a restore keeps the saved flag.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio67540_track_types, R.array.Audio67540_track_files);
                needsRefresh = playlistExpandable;
            }
            // If the playlist is loading, show the refresh spinner.
            if (Audio67540_PlaylistManager.isLoading(this)) {
                // A load already in progress shows the spinner, deferred through spinnerActive if
                // the menu is not built yet.
                startRefreshAnimation();
            }
        }

        // Allow the user to adjust volume with the hardware buttons & keys, even if our playback service isn't yet running.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load ad here.
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The current display rotation is read once at creation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

		// Get accent color from the theme.
		applyThemeColor(-1);
	}

    @Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		ProgressDialog progress;
        switch (id) {
            case ID_GETTING_TRACK_INFO:
                // The progress dialog's cancel stops the fetch and forgets the pending item;
                // removeDialog discards the managed dialog so a later request builds a fresh one.
                progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// The listener acts only while a task exists, so cancelling after
						// completion has no effect.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask=null;
							pendingItem=null;
							removeDialog(ID_GETTING_TRACK_INFO);
						}
					}
				});
				break;
            case ID_TRACK_INFO:
                // The content view is kept in trackInfoView, because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll offset.
                trackInfoView=LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // OK and cancel both clear showingTrackInfo, so a later save does
                                // not reopen the dialog after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// When enabled, share is shown as an action bar icon; otherwise it is removed from the
		// menu.
		if (optionsShareEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item survives only for expandable lists. A spinner requested before the menu
		// existed (spinnerActive) starts now.
		if (needsRefresh) {
			// Get a reference to the menu item so we can start and stop any animation.
			refreshItem = menu.findItem(R.id.refresh);
			if (spinnerActive) {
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
        // Cancelling stops the fetch, and pendingItem is cleared so nothing is saved for a dialog
        // that no longer exists.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
		audioService = null;
		super.onDestroy();
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
		boolean processed;
        Playlist.RepeatMode repeatMode;
        Playlist.ShuffleMode shuffleMode;

		// processed starts true. The shuffle entries clear it after acting, and the repeat entries
		// clear it only when there is no playlist; a false value hands the item on to the
		// superclass.
		processed=true;
		switch (item.getItemId()) {
			case R.id.goto_current_track: {
				// This entry only shows a toast; it does not scroll the list.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			}
			case R.id.shuffle_mode_off: {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(shuffleMode, null);
				processed = false;
				break;
			}
			case R.id.shuffle_mode_on: {
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(shuffleMode, null);
				processed = false;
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
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
				} else {
					processed = false;
				}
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
			case R.id.stop: {
				if (audioService != null) {
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			}
			case R.id.refresh: {
				// The list position is saved before expanding, because the expanded list goes
				// through refreshList, which restores the position from these preferences.
				saveListState(); // Save any significant state.
				expandPlaylist();
				analyticsEventName();
				getString(R.string.Audio67540_activity_title);
				break;
			}
			case R.id.share: {
				String description;

				description = "";
				// Share text order: the service's now-playing text plus the URI of a remote
				// current item; else the activity list's current item; else "listening to" with
				// the station name.
				if (audioService != null && audioService.hasTrack()) {
					String nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0 &&
							!nowPlaying.equals(getString(R.string.no_track))) {
						description = getString(R.string.listening_to, nowPlaying);
					}
					// An audio stream playing will include its URL.
					AudioItem currentItem = audioService.getCurrentItem();
					// For a remote item the URI is appended after a space, or stands alone when
					// there is no now-playing text.
					if (currentItem != null && currentItem.isRemote()) {
						if (description.length() > 0) {
							description += " ";
						}
						description += currentItem.uri;
					}
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // describeTrack wraps its result in listening_to, so this branch returns the
                    // formatted text even for an item with no title or URI.
                    description = describeTrack(playlist.getCurrentItem());
				}
				if (description.length() == 0) {
					description=getString(R.string.listening_to, StationNames.getName(Audio67540.this, currentPlayerId));
				}
				intent = new Intent("android.intent.action.SEND");
				intent.setType("text/plain");
				intent.putExtra("android.intent.extra.TEXT", description);
				startActivity(intent);
				break;
			}
			default: {
				processed = false;
				break;
			}
		}
	    return processed || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
        // The scroll position and player state are written on every pause, so onCreate and
        // refreshList can restore them after the process has been stopped.
        saveListState(); // Save any significant state.
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		TextView titleText;
		TextView valueText;
		switch (id) {
			case ID_TRACK_INFO: {
				// Nothing is filled unless the dialog is meant to be showing and its view exists;
				// a dialog recreated without state keeps its blank layout.
				if (!showingTrackInfo || trackInfoView == null) {
					break;
				}
				// Set the title.
				titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					// An empty or missing title shows the track_has_no_title text instead.
					titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle :
                            getString(R.string.track_has_no_title));
				}
				// Set the track artist info.
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				// Each section below follows one rule: the heading, divider and value are visible
				// only when the value is non-empty, and are GONE otherwise so the remaining
				// sections close up.
				View line = trackInfoView.findViewById(R.id.artist_line);
				valueText = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (valueText != null) {
						valueText.setText(trackInfoArtist);
						valueText.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (valueText != null) valueText.setVisibility(View.GONE);
				}
				// Set the track album info.
				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				valueText = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (valueText != null) {
						valueText.setText(trackInfoAlbum);
						valueText.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (valueText != null) valueText.setVisibility(View.GONE);
				}
				// Set the track year info.
				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				valueText = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (valueText != null) {
						valueText.setText(trackInfoYear);
						valueText.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (valueText != null) valueText.setVisibility(View.GONE);
				}
				// Set the shoutcast info.
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				valueText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (valueText != null) {
						valueText.setText(trackInfoShoutcast);
						valueText.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (valueText != null) valueText.setVisibility(View.GONE);
				}
				// Set the description.
				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				valueText = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (valueText != null) {
						valueText.setText(trackInfoDescription);
						valueText.setVisibility(View.VISIBLE);
						final ScrollView scrollView=(ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// When the window size isn't defined yet, scrollTo() won't work till later.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (valueText != null) valueText.setVisibility(View.GONE);
				}
				break;
			}
			case ID_GETTING_TRACK_INFO: {
				// Captured in a final local, because the listeners below need the item after
				// pendingItem has been cleared.
				final AudioItem item = pendingItem;
				if (item == null) {
					// Without a pending item there is nothing to fetch. The removal is posted, so
					// it happens after showDialog has finished with this dialog.
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(ID_GETTING_TRACK_INFO);
							}
						});
					}
					break;
				}
				// Live streams query MetadataFetchTask unless isHtmlChanged reports that this URL
				// was the last to fail; in that case the dialog opens at once with empty info.
				if (item.type.isLiveStream()) {
					// If the last bad response came from the same station, we can give up now.
					if (isHtmlChanged(item.uri)) {
						// Reassigned so the pending item survives a save of the instance state
						// while the fetch runs.
						pendingItem = item;
						MetadataFetchTask.Listener listener = new MetadataFetchTask.Listener() {
							@Override
							public void onError(String url, int errorCode) {
								// The task follows with empty info, which shows the dialog.
								lastBadHtml = item.uri;
							}

							@Override
							public void onShoutcastInfo(ShoutcastInfo shoutcastInfo) {
								showTrackInfo(item, shoutcastInfo);
							}
						};
						// The metadata task is stored in trackInfoTask, so the progress dialog's
						// cancel and onDestroy can stop it.
						MetadataFetchTask task = new MetadataFetchTask(listener);
						trackInfoTask = task;
						task.execute(new String[]{item.uri});
					} else {
						// A station that failed last time opens the dialog directly with
						// ShoutcastInfo.empty(), skipping the network fetch.
						showTrackInfo(item, ShoutcastInfo.empty());
					}
				} else {
					// Other tracks read tags: asset files through AssetInfoTask on an
					// AssetFileDescriptor, everything else through StreamInfoTask on the URI. Both
					// report to the same callback.
					pendingItem = item;
					TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {

						@Override
						public void onTrackInfo(final String title, final String album, final String artist,
								final String year) {
							// Task and pending item are cleared first, then the dialog swap is
							// posted to the handler so it runs on the handler's thread.
							trackInfoTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(ID_GETTING_TRACK_INFO);
										String lineBreak = System.getProperty("line.separator");
										// A fetched title is appended below the item title after a
										// blank line. For item "Track 1" and tag "Intro", the
										// dialog title is "Track 1", an empty line, then "Intro";
										// an empty tag leaves just "Track 1".
										trackInfoTitle = title != null && title.length() > 0 ? item.title
												+ lineBreak + lineBreak + title : item.title;
										trackInfoArtist = artist;
										trackInfoAlbum = album;
										trackInfoYear = year;
										// File tags carry no stream statistics, so the
										// ShoutcastInfo section is emptied and hidden.
										trackInfoShoutcast = "";
										trackInfoDescription = item.description;
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(ID_TRACK_INFO);
									}
								});
							}
						}};
					// Asset-packaged tracks need a file descriptor from AssetManager.
					if (item.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(callback);
						trackInfoTask = task;
						try {
							String url = item.uri;
							// Asset URIs are relative to the playlist folder: folder "audio" and
							// URI "a.mp3" open "audio/a.mp3"; a null or empty folder leaves the
							// URI unchanged.
							String assetFolder = playlist != null ? playlist.folder : null;
							if (assetFolder != null && !"".equals(assetFolder)) {
								url = assetFolder + "/" + url;
							}
							// openFd throws IOException for a missing asset or one stored
							// compressed in the package; the catch below handles both.
							task.execute(new AssetFileDescriptor[]{getAssets().openFd(url)});
						} catch (IOException e) {
							e.printStackTrace();
							// On failure the dialog still opens, showing only the item's own title
							// and description.
							trackInfoTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(ID_GETTING_TRACK_INFO);
										trackInfoTitle = item.title;
										trackInfoArtist = "";
										trackInfoAlbum = "";
										trackInfoYear = "";
										trackInfoShoutcast = "";
										trackInfoDescription = item.description;
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(ID_TRACK_INFO);
									}
								});
							}
						}
					} else {
						// Non-asset files and URLs go to StreamInfoTask with the raw URI.
						StreamInfoTask task = new StreamInfoTask(callback);
						trackInfoTask = task;
						task.execute(new String[]{item.uri});
					}
				}
				break;
			}
			default:
				break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Update the Shuffle menu.
		MenuItem theItem = menu.findItem(R.id.shuffle_mode);
		if (theItem != null) {
			SubMenu subMenu = theItem.getSubMenu();
			if (subMenu != null) {
				// Checks the submenu entry that matches the current shuffle mode; any mode other
				// than SEQUENTIAL checks "on".
				int shuffleModeId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
						R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem modeItem = subMenu.findItem(shuffleModeId);
				if (modeItem != null) modeItem.setChecked(true);
			}
		}
		// Update the Repeat menu.
		theItem = menu.findItem(R.id.repeat_mode);
		if (theItem != null) {
			SubMenu subMenu = theItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// OFF is the default, so any repeat mode other than ONE_TRACK or ALL_TRACKS checks
				// the "off" entry.
				int repeatModeId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK:
						repeatModeId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						repeatModeId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem modeItem = subMenu.findItem(repeatModeId);
				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_SET_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // pendingRingtoneType holds the track position saved by
                    // requestStoragePermissionThenSet; the request code picks the RingtoneManager
                    // type.
                    setAsSound(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case MY_PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case MY_PERMISSIONS_REQUEST_SET_ALARM_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // Clear the last request code to indicate it has been consumed.
        pendingRequestCode = -1;
        // Cleared for every code, including those handed to the superclass.
        pendingRingtoneType = -1;
    }

    @Override
	protected void onRestart() {
		super.onRestart();
        // Only expandable lists re-sync on restart. EXPANDED status triggers a fresh expansion,
        // SAVED reloads the file if it is younger than a day, and any other status leaves the list
        // as it is.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio67540_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(ONE_DAY_MILLIS);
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
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The pending item is written only when present; onCreate reads a missing key as null.
		if (pendingItem != null) {
			outState.putParcelable(PENDING_ITEM_KEY, pendingItem);
		}
		outState.putString(LAST_BAD_7HTML_KEY, lastBadHtml);

		// Track Info
		outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
		// The scroll offset is read from the live view only while the dialog is showing; otherwise
		// the key is omitted and onCreate falls back to 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
			    outState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
			}
        }
        // The dialog strings are saved even when it is closed, so a pending fetch that finishes
        // after restore still has them.
        outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);
        // Action bar state
        outState.putBoolean(INITIAL_SPINNER_KEY, spinnerActive);
        // Spinner, refresh and expandable flags are saved so that onCreate can rebuild the options
        // menu and the list source in the same state.
        outState.putBoolean(RESTART_REFRESH_KEY, needsRefresh);
        outState.putBoolean(EXPANDABLE_PLAYLIST_KEY, playlistExpandable);
        outState.putString(STATUS_TEXT_KEY, statusText);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		// Set up and connect to our audio service.
		if (!serviceBound && !serviceBinding) {
			// serviceBinding blocks a second bind during the window before onServiceConnected sets
			// serviceBound.
			serviceBinding=true;
			// The START action and player type 0 travel in the bind intent; BIND_AUTO_CREATE
			// creates the service if it is not running.
			Intent intent = new Intent("com.brirotec.touba.audio.action.START", null, this, AudioService.class);
			intent.putExtra(EXTRA_PLAYER_TYPE, 0);
			bindService(intent, playerConnection, BIND_AUTO_CREATE);
		}
		// The cache service is bound with a plain explicit intent, with no action.
		if (!cacheBound)
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		if (audioServiceReceiver == null) {
			// Set up a broadcast handler to respond to the audio service.
		    IntentFilter filter = new IntentFilter(BROADCAST_STATE_CHANGED);
		    // Every action the audio service broadcasts is routed to one receiver that dispatches
		    // on the action string.
		    filter.addAction(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
		    filter.addAction(BROADCAST_POSITION_CHANGED);
		    filter.addAction(BROADCAST_TRACK_CHANGED);
		    filter.addAction(BROADCAST_ERROR);
		    filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
		}
		if (ringtoneReceiver == null) {
			// Create the ringtone broadcast receiver & filter.
		    IntentFilter filter = new IntentFilter(BROADCAST_RINGTONE_SET);
		    // Success and failure of SetRingtoneService both come to one receiver, which toasts
		    // the result.
		    filter.addAction(BROADCAST_RINGTONE_ERROR);
		    filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
		}
        if (playlistReceiver == null) {
            // This receiver will read the results of the playlist manager saving & loading.
            IntentFilter filter = new IntentFilter(BROADCAST_PLAYLIST_LOADED);
            // Playlist manager results: loaded, not loaded, saved, expanded and error.
            filter.addAction(BROADCAST_PLAYLIST_NOT_LOADED);
            filter.addAction(BROADCAST_PLAYLIST_SAVED);
            filter.addAction(BROADCAST_PLAYLIST_EXPANDED);
            filter.addAction(BROADCAST_PLAYLIST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
		// Sync the UI state.
		syncPlaybackState();
	}

	@Override
	public void onStop() {
		super.onStop();
        // The expandable list is saved on stop unless an expansion is running; the expansion saves
        // its own result through SAVE_AFTER_EXPANDING.
        if (playlistExpandable && !Audio67540_PlaylistManager.isExpanding(this)) {
            savePlaylist();
        }
        // Stops the background cache sync so it does not run against services that are about to be
        // unbound.
        if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// Both binding flags are reset so the next onStart binds again.
		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
        // Each receiver is unregistered and nulled, matching the null checks that guard
        // registration in onStart.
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
		// Clearing seekBar also ends the progressUpdater chain, which reposts only while seekBar
		// is non-null.
		titleView = null;
		seekBar = null;
        // Also clears spinnerActive, so a stale spinner request does not start after restart.
        stopRefreshAnimation();
	}

	/**
	 * Returns "audio_event": the lower-cased activity type with "_event" appended.
	 */
	private static String analyticsEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	private void playTrack(int track) {
        if (playlist != null) {
			// The list cursor moves even when the service is not available, so the highlighted row
			// follows the selection.
			playlist.setCurrentIndex(track);
		}
		// Get the listItem at the selected position in the list.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		// The item comes from the adapter. With no adapter, no item, or no service, the method
		// stops after moving the cursor.
		AudioItem listItem = adapter != null ? adapter.getItem(track) : null;
		if (listItem == null || audioService == null) {
			return;
		}
        // Now we can tell the service to play this item when it is ready.
        audioService.setPlaylist(playlist);
        // Same handover as the Play button: position reset and auto-play off, then the play action
        // with the chosen track index.
        audioService.startPosition = 0;
        audioService.setAutoPlay(false);
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
		intent.putExtra(EXTRA_TRACK_INDEX, track);
		startService(intent);
		// Nulled so the next setTrackTitle looks the view up again.
		titleView = null; // Be sure to re-read the title.
		// If the service is not bound yet, the same play intent is used to bind, and
		// onServiceConnected later syncs the UI; otherwise it is synced now.
		if (!serviceBound) {
			serviceBinding=true;
		    bindService(intent, playerConnection, BIND_AUTO_CREATE);
		} else {
			syncPlaybackState();
		}
	}

	private void setTrackTitle(String text) {
		// Stored before the view check, so saving and the no_track comparisons see the text even
		// when no title view exists.
		statusText = text;
		if (titleView == null) {
			titleView = (TextView)findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(text);
		}
	}

	/**
	 * Builds "title (artist, album, year)" from the non-empty parts, adds the URI after a space
	 * for remote items, falls back to the URI when there is no title, and wraps the result in
	 * listening_to.
	 */
	private String describeTrack(AudioItem item) {
		String artist;
		String album;
		String year;
		boolean hasAlbum=false, hasArtist=false, hasYear=false;
		String description="";
		String title;
		String subDescription;
		if (item != null) {
			title = item.title;
			if (title != null && title.length() > 0) {
                artist = item.artist;
                album = item.album;
                year = item.year;
				if (artist != null && artist.length() > 0) {
					hasArtist = true;
				}
                if (album != null && album.length() > 0) {
					hasAlbum = true;
				}
				if (year != null && year.length() > 0) {
					hasYear = true;
				}
				// For title "Song", artist "A", no album and year "1999", the commas are placed
				// only between present parts, giving "Song (A, 1999)"; with no artist, album or
				// year the title stays bare.
				if (hasArtist || hasAlbum || hasYear) {
					subDescription="";
					if (hasArtist) {
						subDescription += artist;
						if (hasAlbum) {
							subDescription += ", " + album;
						}
						if (hasYear) {
							subDescription += ", " + year;
						}
					} else if (hasAlbum) {
						subDescription += album;
						if (hasYear) {
							subDescription += ", " + year;
						}
					} else if (hasYear) {
						subDescription += year;
					}
					title += " (" + subDescription + ")";
				}
				if (item.isRemote()) {
					// A remote item gets its URI appended after a space, for example "Song (A) "
					// followed by the URL.
					description = (title.length() > 0 ? title + " " : title) + item.uri;
				} else {
					description = title;
				}
			} else if (item.uri != null && item.uri.length() > 0) {
				// Use the URL if no title is available.
				description = item.uri;
            }
		}
		// An item that is null, or has no title and no URI, yields listening_to formatted with an
		// empty string.
		description = getString(R.string.listening_to, description);
		return description;
	}

	private void setCurrentTime(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void setTotalTime(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * Looks up the seek bar if needed, zeroes it and resets the current-time label; the total time
	 * is left alone.
	 */
	private void resetProgressView() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/** Return whether the playlist queue has been loaded into the audio service. */
	private boolean isQueueActive() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Startup/Resume syncing with Service.
	 */
	private void syncPlaybackState() {
		// The seek bar is looked up on every sync, since onStop nulls it. A layout without a seek
		// bar skips the whole sync, including the buttons and title.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
		// Full sync happens only when the service is playing this activity's list; otherwise the
		// controls are reset below.
		if (audioService != null && isQueueActive()) {
			// Sync the position indicator.
			seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());
				// The service's now-playing text replaces the title only when no title view has
				// been found yet, or when nothing or the no_track text is shown. Other text, such
				// as an error message set by the receiver, stays.
				if (titleView==null || statusText==null || statusText.equals(getString(R.string.no_track))) {
					setTrackTitle(audioService.getNowPlayingText());
				}
                // As in progressUpdater, -1 means no position and shows 0:00; the duration below
                // uses the same convention.
                int seekPos = audioService.getPosition();
                if (seekPos != -1) {
					seekBar.setProgress(seekPos);
					setCurrentTime(TimeFormatter.format(seekPos));
				} else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
                int duration = audioService.getDuration();
                if (duration != -1) {
					setTotalTime(TimeFormatter.format(duration));
				} else {
					setTotalTime("0:00");
				}
				// While playing, keep the progress bar updated.
				if (audioService.isPlaying()) {
					// Starts the once-a-second refresh chain; progressUpdater keeps reposting only
					// while the service plays.
					seekBar.postDelayed(progressUpdater, 1000);
				}
			} else {
				seekBar.setProgress(0);
			}
			// Send the seek position back to the service.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// Only user drags are forwarded to the service, and only while it plays this
					// list. The time label follows the drag either way.
					if (fromUser && audioService != null) {
						if (isQueueActive()) {
							audioService.seekTo(progress);
						}
						setCurrentTime(TimeFormatter.format(progress));
					}
				}
			});
			// Set the play/pause button.
			updatePlayPauseButtons(audioService.isPlaying());
		} else {
			// Reset UI.
			seekBar.setEnabled(false);
			// The controls are reset for a service that is missing or playing another list: no
			// seeking, play button shown, zero times, placeholder title, blinking stopped, list
			// redrawn.
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTime("0:00");
			setTotalTime("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopTitleBlink();
			// The list is redrawn so its rows reflect that this list is not the service's queue.
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

    /**
     * Asks the playlist manager to load PLAYLIST_FILENAME if it is younger than the max age. The
     * answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the receiver expands the
     * playlist on the latter.
     */
    private void loadPlaylist(long maxAgeMilleseconds) {
        Intent intent = new Intent("com.brirotec.touba.Audio67540.PlaylistManager.action.LOAD", null,
                this, Audio67540_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, PLAYLIST_FILENAME);
        intent.putExtra("com.brirotec.touba.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilleseconds);
        startService(intent);
    }

    /**
     * Starts a background expansion of the resource arrays into a full playlist, saves it when
     * done, and shows the spinner until PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.brirotec.touba.Audio67540.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio67540_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = PLAYLIST_KEY;
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.playlistId = getClass().getName();
        // The configured but unexpanded playlist goes into the manager's static slot before
        // startService, so it is in place when the EXPAND action is handled.
        Audio67540_PlaylistManager.setCurrentPlaylist(expander.build());
        // Put the source of audio files in the intent.
        intent.putExtra("com.brirotec.touba.PlaylistManager.extra.FILES_RES_ID", R.array.Audio67540_track_files);
        intent.putExtra("com.brirotec.touba.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio67540_track_titles);
        intent.putExtra("com.brirotec.touba.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio67540_track_descriptions);
        intent.putExtra("com.brirotec.touba.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio67540_track_types);
        // The file name tells the manager where to save the expanded list, which is the same file
        // loadPlaylist reads.
        intent.putExtra(EXTRA_FILENAME, PLAYLIST_FILENAME);
        // Save the playlist to storage once it has been expanded.
        intent.putExtra("com.brirotec.touba.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Saves the activity's list through the same static slot: the slot is set first, then the SAVE
     * action is started.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.brirotec.touba.Audio67540.PlaylistManager.action.SAVE", null, this,
                Audio67540_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, PLAYLIST_FILENAME);
        Audio67540_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Creates the adapter on the first call, with this activity as context and both listeners;
     * later calls only swap the playlist. Then it restores the scroll position, restarts the cache
     * sync and runs any pending auto-play.
     */
    private void refreshList() {
		if (recyclerView == null) {
			return;
		}
        boolean autoPlaying;
		// Without an adapter, playTrack cannot find items, so auto-play must come after this
		// block.
		if (recyclerView.getAdapter() == null) {
            // Initialize the list if it has not yet been created.
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio67540));
		} else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
		}
        // Scrolls back to the first fully visible row saved by saveListState.
        restoreListPosition();
        syncCache();
        if (playlist != null && audioService != null) {
            // A pending auto-play starts only if the service is stopped, or is paused on a list
            // other than this one. The request is consumed either way.
            if (autoPlayTrack >= 0) {
                autoPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                // Reads as isStopped || (isPaused && !autoPlaying): a service paused on this same
                // list keeps its pause, while one paused on another list or stopped is switched to
                // the requested track.
                if (audioService.isStopped() || audioService.isPaused() && !autoPlaying) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (!autoPlayFirst) {
                // Nothing is pending; autoPlayFirst is already false, so returning early skips no
                // needed step.
                return;
            } else {
                autoPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !autoPlaying) {
                    playTrack(0);
                }
            }
            autoPlayFirst = false;
        }
    }

    // Hands the loaded playlist to the audio service, keeping the current track where possible.
    private void mergePlaylist(Playlist newPlaylist) {
        // Without a service or a new list, nothing is handed over.
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.sync();
                // When the service's list differs from the activity's and is not the same playlist
                // as the new one, the service is left untouched.
                if (!current.matches(playlist)) {
                    if (!current.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Keeps the service's current track. The service list's own index is used
                    // while it still points at the service's current item; otherwise that item is
                    // found in the new list, first as an equal item, then by URI. When nothing
                    // matches, the index is -1.
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new list's current index as it
                    // was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's playback state, so the rows show what is
                // actually playing.
                newPlaylist.playbackState = audioService.getState();
            }
            // With no service list at all, the new list is set directly, without matching.
            audioService.setPlaylist(newPlaylist);
            // Every handover in this class sets startPosition to 0 right after setPlaylist.
            audioService.startPosition = 0;
        }
    }

	// Set the playPause button icon.
	private void updatePlayPauseButtons(boolean playing) {
		// Exactly one of the two buttons is visible: pause only while playing this activity's
		// list, play in every other case.
		boolean queueActive = playing && isQueueActive();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (queueActive) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE); // Make sure it is visible.
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (queueActive) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

    private void startTitleBlink() {
        if (progressBlinker != null) {
            // BlinkTimer ticks run progressBlinker's runnable, which alternates the current-time
            // label.
            progressBlinker.start();
        }
    }

    // Stops the blinking and shows the current time again.
    private void stopTitleBlink() {
        // Does nothing until the current-time view has been looked up, because it must make that
        // view visible again.
        if (progressBlinker != null && currentTimeView != null) {
            progressBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Applies the mode to the activity's list and reshuffles it on SHUFFLE. The service's list
     * gets the same mode, then the indicator is updated, the mode is stored, and a non-empty text
     * is toasted.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String notificationText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        // When the service holds a list, it gets the mode too.
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service list is reshuffled only if its order differs from the activity's
                // list, which was just shuffled, or if there is no activity list; this avoids
                // shuffling a shared list twice.
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        // Stored by enum name, so readStoredShuffleMode can restore it with valueOf.
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE_KEY, mode.name());
                // commit writes synchronously, so a following getShuffleMode reads the new value.
                editor.commit();
            }
        }
        // The options menu passes null, so menu changes update state without a toast.
        if (notificationText != null && notificationText.length() > 0) {
            showToast(notificationText);
        }
	}

    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            // SHUFFLE only retints the current icon with the accent color; other modes restore the
            // plain shuffle icon in the muted tint.
            switch (mode) {
                case SHUFFLE:
                    shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (mode) {
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // The second setColorFilter replaces the first, so the icon ends up in the
                    // accent color like ONE_TRACK.
                    repeatButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    // ONE_TRACK switches to the repeat-one icon; every other mode uses the plain
                    // repeat icon.
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Updates the service, the activity's list, the indicator and the stored preference, then
     * toasts a non-empty text.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String notificationText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_KEY, mode.name());
                editor.commit();
            }
        }
        if (notificationText != null && notificationText.length() > 0) {
            showToast(notificationText);
        }
    }

    // Returns the stored shuffle mode, falling back to the playlist's or the audio service's.
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = readStoredShuffleMode();
        // readStoredShuffleMode returns SEQUENTIAL when the key is absent, so the list and service
        // fallbacks run only when no preferences object is returned.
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

    // Returns the stored repeat mode, falling back to the playlist's or the audio service's.
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = readStoredRepeatMode();
        // The same rule as for shuffle: an absent key reads as OFF, so these fallbacks run only
        // without preferences.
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

    private SharedPreferences getAudioPreferences() {
        // A named file, so the modes are shared with any code that opens
        // "com.brirotec.touba.AudioActivity", unlike getPreferences, which is per activity class.
        return getSharedPreferences("com.brirotec.touba.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.ShuffleMode readStoredShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            // The default is the SEQUENTIAL constant's name, so a missing key restores SEQUENTIAL.
            String value = prefs.getString(PLAYLIST_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name());
            // valueOf needs an exact constant name; setShuffleMode writes mode.name(), so
            // "SHUFFLE" round-trips to ShuffleMode.SHUFFLE.
            mode = Playlist.ShuffleMode.valueOf(value);
        }
        return mode;
    }

    private Playlist.RepeatMode readStoredRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            String value = prefs.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(value);
        }
        return mode;
    }

    private void saveListState() {
        // Save the position of the list so we can return to it when we restart.
        if (layoutManager != null) {
            // Only completely visible rows count, so a row cut off at the top is skipped and the
            // list restores slightly lower.
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION (-1) comes back when no row is completely visible, for example in an
            // empty list; 0 is stored instead.
            if (firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX_KEY, firstVisible);
                    // Save the state of the player.
                    if (playlist != null) {
                        // The player state is stored by enum name, together with the current
                        // index, which is -1 when no track is selected.
                        editor.putString(PLAYER_STATE_KEY, playlist.playbackState.name());
                        editor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Defaults to 0, so a first launch shows the top of the list.
            int listIndex = prefs.getInt(LIST_INDEX_KEY, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

	private boolean canWriteSettings() {
		// Before API 23 (M), WRITE_SETTINGS is granted at install time, so no runtime check is
		// needed.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	/**
	 * Second step of the set-sound chain: it remembers the request and track, then either asks for
	 * storage permission, with an optional rationale, or, if already granted, sets the sound at
	 * once and clears the pending pair.
	 */
	private void requestStoragePermissionThenSet(int request, int track) {
		// We need to remember what the pending code was for subsequent callbacks.
		pendingRequestCode = request;
		pendingRingtoneType = track;
		int permission = ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// A missing permission means the result arrives later in onRequestPermissionsResult, keyed
		// by the request code.
		if (permission != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Explain why the permission is needed before asking again.
				DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// Uses pendingRequestCode as it stands when OK is tapped, which is
								// the request stored above unless another request replaced it.
								ActivityCompat.requestPermissions(Audio67540.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								// Cancel, or any button other than OK, drops the pending request
								// so a later result cannot act on it.
								pendingRequestCode = -1;
								pendingRingtoneType = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						pendingRequestCode = -1;
						pendingRingtoneType = -1;
					}
				};
				showConfirmDialog(getString(R.string.file_save_permission_request), clickListener, cancelListener);
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						request);
			}
		} else {
			// The permission was previously granted.
			switch (request) {
				// The request code maps directly to the RingtoneManager type: 1 → ringtone, 2 →
				// notification, 3 → alarm.
				case MY_PERMISSIONS_REQUEST_SET_RINGTONE: {
					setAsSound(track, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case MY_PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND: {
					setAsSound(track, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case MY_PERMISSIONS_REQUEST_SET_ALARM_SOUND: {
					setAsSound(track, RingtoneManager.TYPE_ALARM);
					break;
				}
				default:
					break;
			}
			// Cleared because no asynchronous result will follow in this branch.
			pendingRequestCode = -1;
			pendingRingtoneType = -1;
		}
	}

	/**
	 * First step of the chain on API 23+: after confirmation, it opens the system write-settings
	 * screen for this package, and onActivityResult with code 50 resumes the chain.
	 */
	private void requestWriteSettingsPermission(int request, int track) {
		// We need to remember what the pending code was for subsequent callbacks.
		pendingRequestCode = request;
		pendingRingtoneType = track;
		DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						// This action opens the system screen where the user grants the
						// modify-system-settings permission.
						Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						// The "package:" URI scopes that screen to this application.
						intent.setData(Uri.parse("package:com.brirotec.touba"));
						startActivityForResult(intent, MY_PERMISSIONS_REQUEST_CHANGE_SETTINGS);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestCode = -1;
						pendingRingtoneType = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialogInterface) {
				pendingRequestCode = -1;
				pendingRingtoneType = -1;
			}
		};
		showConfirmDialog(getString(R.string.write_settings_permission_request), clickListener, cancelListener);
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
								   DialogInterface.OnCancelListener cancelListener) {
		// Both buttons share one listener, told apart by the which argument; back or a touch
		// outside triggers the cancel listener.
		final AlertDialog.Builder alertDialog = new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener);
		final AlertDialog dialog = alertDialog.create();
		dialog.show();
	}

	// Asks the ringtone service to set the chosen audio file as ringtone, notification or alarm sound.
	private void setAsSound(final int position, int ringtoneType) {
		String description;
		// External storage is checked first, and the toast names the sound type, for example
		// "ringtone".
		if (!isExternalStorageMounted()) {
			description = soundTypeName(ringtoneType);
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, description), Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist != null) {
			// An invalid position gives a null item and the "could not get selected item" toast.
			AudioItem listItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
			if (listItem != null) {
				// Live streams cannot be set as sounds; a toast names the type that was refused.
				if (listItem.type.isLiveStream()) {
					description = soundTypeName(ringtoneType);
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, description), Toast.LENGTH_LONG).show();
				} else {
					// A device without telephony cannot take a ringtone, though notification and
					// alarm sounds still proceed.
					if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						// A device without a phone has no ringtone.
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
                        // SetRingtoneService receives the item, the playlist folder and the type,
                        // and reports back through SetRingtoneReceiver.
                        Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.brirotec.touba.SetRingtoneService.AUDIO_ITEM", listItem);
                        intent.putExtra("com.brirotec.touba.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.brirotec.touba.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				}
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE, as on a
		// device without a phone radio, returns false.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private String soundTypeName(int ringtoneType) {
		int resId;
		// Only the three RingtoneManager types used in this class have names.
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
			default:
				// Any other type throws IllegalArgumentException, for example "Invalid type: 7"
				// for a value of 7.
				throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
		}
		return getString(resId);
	}

    private static boolean isExternalStorageMounted() {
        // MEDIA_MOUNTED means mounted for reading and writing; a read-only mount reports
        // MEDIA_MOUNTED_READ_ONLY and returns false here.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private void showToast(String message) {
		if (message != null && message.length() > 0) {
			// A single Toast is reused, so quick repeated changes replace the shown text instead
			// of queueing several toasts.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	// Applies the foreground color to the music controls; -1 takes it from the toolbar theme.
	private void applyThemeColor(int color) {
		// With -1 and a toolbar theme, the theme's text color becomes the accent; with no theme,
		// accentColor keeps its previous value.
		if (color == -1) {
			int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
				accentColor = color;
			}
		} else {
			accentColor = color;
		}
		// The tint starts equal to the accent, then, when a toolbar theme exists, becomes the
		// theme's secondary text color, with the accent passed as the second argument.
		tintColor = accentColor;
		int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			tintColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeId), accentColor);
		}
		// Play, pause, previous, next, the title and both time labels take the accent color.
		ImageView view = (ImageView) findViewById(R.id.play);
		if (view != null) {
			view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView) findViewById(R.id.pause);
		if (view != null) {
			view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView text = (TextView) findViewById(R.id.track_title);
		if (text != null) {
			text.setTextColor(accentColor);
		}
		text = (TextView) findViewById(R.id.time_current);
		if (text != null) {
			text.setTextColor(accentColor);
		}
		view = (ImageView) findViewById(R.id.prev);
		if (view != null) {
			view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView) findViewById(R.id.next);
		if (view != null) {
			view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		// The shuffle and repeat indicators take the muted tint; updateShuffleIndicator and
		// updateRepeatIndicator later switch them to the accent when their mode is active.
		view = (ImageView) findViewById(R.id.indicator_shuffle);
		if (view != null) {
			view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView) findViewById(R.id.indicator_repeat);
		if (view != null) {
			view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		text = (TextView) findViewById(R.id.time_total);
		if (text != null) {
			text.setTextColor(accentColor);
		}
	}

	private void startRefreshAnimation() {
		// With the menu item present, its action view becomes the progress layout and the deferred
		// flag is cleared; otherwise the request waits in spinnerActive for onCreateOptionsMenu.
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
			spinnerActive = false;
		} else {
			// Start the spinner once the refresh action is available.
			spinnerActive = true;
		}
	}

	private void stopRefreshAnimation() {
		if (refreshItem != null) {
			// A null action view puts the item's normal icon back.
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
		}
		spinnerActive = false;
	}

	/** Hide the progress dialog and show the track info dialog for the given item. */
	private void showTrackInfo(final AudioItem listItem, final ShoutcastInfo shoutcastInfo) {
		// Clearing these first ends the fetch's bookkeeping; the dialog swap itself is posted to
		// the handler.
		trackInfoTask = null;
		pendingItem = null;
		if (handler != null) {
			// The progress dialog is removed before the info dialog is shown, and the scroll
			// offset resets to the top for new content.
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(ID_GETTING_TRACK_INFO);
					setTrackInfo(listItem, shoutcastInfo);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(ID_TRACK_INFO);
					isHtmlChanged(listItem.uri);
				}
			});
		}
	}

	private void setTrackInfo(AudioItem listItem, ShoutcastInfo shoutcastInfo) {
		String shoutcastStr;
		// Compared by reference, so only the exact ShoutcastInfo.empty() object takes the
		// plain-title branch; a null also lands there.
		if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
			String lineBreak = System.getProperty("line.separator");
			// A non-empty song title is added below the item title after a blank line, as in the
			// file-tag path.
			trackInfoTitle = shoutcastInfo.getSongTitle().length() > 0 ? listItem.title
			        + lineBreak + lineBreak + shoutcastInfo.getSongTitle() : listItem.title;
			// One line each for the status (online when status is non-zero), current and unique
			// listeners, peak, maximum and bitrate, joined with the system line separator.
			shoutcastStr = new StringBuilder()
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
			trackInfoTitle = listItem.title;
			shoutcastStr = "";
		}
		trackInfoShoutcast = shoutcastStr;
		// Stream metadata has no artist, album or year, so those sections are emptied and hidden.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = listItem.description;
	}

	/**
	 * Return whether the given URL is set and differs from the last one that gave a bad response.
	 */
	private boolean isHtmlChanged(String url) {
		// With lastBadHtml null, any non-null URL returns true; a null URL returns false.
		return url != null && !url.equals(lastBadHtml);
	}

	private boolean cachedFileExists(String fileName) {
		// A file counts as cached only with a bound cache service, a non-empty file name and a
		// file that exists at the path the service gives for that name.
		return cacheService != null && fileName != null && fileName.length() > 0
				&& new File(cacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Turns SetRingtoneService results into toasts naming the sound type.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// A missing type extra is read as TYPE_RINGTONE.
			int type = intent.getIntExtra("com.brirotec.touba.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
			if (BROADCAST_RINGTONE_SET.equals(action)) {
				showToast(getString(R.string.sound_set, soundTypeName(type)));
			} else if (BROADCAST_RINGTONE_ERROR.equals(action)) {
				showToast(getString(R.string.unable_to_set_sound, soundTypeName(type)));
			}
		}
	}

	// AudioService broadcast receiver.
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			int seekPos;
			AudioService.PlaybackState state;
			String action = intent.getAction();
			// Every broadcast is ignored unless the service is playing this activity's list, so
			// another list's playback does not move these controls.
			if (!isQueueActive()) {
				return;
			}
			if (BROADCAST_STATE_CHANGED.equals(action)) {
				String value = intent.getStringExtra("com.brirotec.touba.extra.STATE");
				intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
				// The STATE extra must be an exact PlaybackState constant name for valueOf.
				state = AudioService.PlaybackState.valueOf(value);
				switch (state) {
					// Preparing: shows the new title, shows the pause button, stops blinking and
					// zeroes the progress.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopTitleBlink();
						// Reset the progress-bar.
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					// Stopped: resets the progress and shows the play button; the title is cleared
					// to empty unless it already shows the no_track text.
					case Stopped:
						resetProgressView();
						updatePlayPauseButtons(false);
						stopTitleBlink();
						// Only a title other than the no_track text is cleared, so the placeholder
						// stays in place.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					// Playing: a full sync sets the duration and starts the once-a-second progress
					// updates.
					case Playing:
						syncPlaybackState();
						updatePlayPauseButtons(true);
						stopTitleBlink();
						break;
					// Paused: the play button returns and the current time starts blinking.
					case Paused:
						updatePlayPauseButtons(false);
						startTitleBlink();
						break;
					default:
						break;
				}
				// The list is redrawn after any state change, so row indicators follow playback.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if (BROADCAST_POSITION_CHANGED.equals(action)) {
				if (seekBar != null) {
					// A missing position extra is read as 0.
					seekPos = intent.getIntExtra("com.brirotec.touba.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPos);
					setCurrentTime(TimeFormatter.format(seekPos));
				}
			} else if (BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
				String nowPlaying = intent.getStringExtra("com.brirotec.touba.extra.NOW_PLAYING_TEXT");
				// Empty text shows the no_track placeholder. A stopped service with a real title
				// shows an empty title instead, and the next such broadcast then finds statusText
				// no longer equal to the placeholder.
				if (nowPlaying == null || nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.no_track);
				} else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
						(statusText != null && !statusText.equals(getString(R.string.no_track)))) {
					// Clear the stopped track only once.
					nowPlaying = "";
				}
				setTrackTitle(nowPlaying);
			} else if (!BROADCAST_TRACK_CHANGED.equals(action) && BROADCAST_ERROR.equals(action)) {
				// TRACK_CHANGED gets no handling; only ERROR reaches this branch, and its message
				// replaces the title when present.
				String message = intent.getStringExtra("com.brirotec.touba.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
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
	 * Restarts the pass that lines the cache entries up with the files and the player.
	 */
	private void syncCache() {
		// Cancelling the previous pass makes its loop stop at the next isCancelled check.
		if (cacheTask != null)
			cacheTask.cancel(true);
		// A fresh task each time, since an AsyncTask can be executed only once.
		cacheTask = new CacheSyncTask();
		cacheTask.activity = this;
		cacheTask.execute();
	}

	// Synchronizes the cache status of the playlist items with the cache service.
	final class CacheSyncTask extends AsyncTask {
		/**
		 * The owning activity, set by syncCache before execute.
		 */
		Audio67540 activity;

		@Override
		protected Object doInBackground(Object[] params) {
			// Returns true when any cache status changed, so onPostExecute knows to redraw the
			// list. Nothing happens without both a playlist and a bound cache service.
			boolean dirty = false;
			// Both branches reconcile the downloaded flag with the file on disk. The branch with a
			// service also handles prefetching and playing statuses.
			if (activity.playlist != null && activity.cacheService != null) {
				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean prefetchEnabled = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					// Playing statuses are assigned only when the service's list is this
					// activity's list.
					boolean currentListIsPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When another list is playing, the comparison item is AudioItem.empty(), and
					// since currentListIsPlaying is false no track is given a playing status.
					AudioItem nowPlayingItem = currentListIsPlaying ? activity.audioService.getCurrentItem()
							: AudioItem.empty();
					int max = activity.playlist.size();
					// isCancelled is checked on every iteration, so a newer syncCache call ends
					// this pass early.
					for (int i = 0; i < max && !isCancelled(); ++i) {
						AudioItem track = activity.playlist.getItem(i);
						if (track == null) {
							continue;
						}
						String url = track.uri;
						// Computed before the cache check, because the playing-status step below
						// applies even to tracks that have no cache entry yet.
						boolean trackPlaying = track.isSameAs(nowPlayingItem);
						if (activity.cacheService.hasCacheEntry(url)) {
							CacheItem item = activity.cacheService.getItem(url);
							// A downloaded flag with caching off or no file on disk is cleared. A
							// DOWNLOADED state without the flag is set to downloaded if the file
							// exists, else reset to NONE.
							if (item.downloaded) {
								if (!(cacheEnabled && activity.cachedFileExists(item.fileName))) {
									activity.cacheService.setDownloaded(url, false);
									dirty = true;
								}
							} else if (item.state == CacheItem.CacheState.DOWNLOADED) {
								// This check is the same as above; only the outcome differs, so
								// the flag and the state end up agreeing.
								if (cacheEnabled && activity.cachedFileExists(item.fileName)) {
									activity.cacheService.setDownloaded(url, true);
								} else {
									activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
								}
								dirty = true;
							}
							CacheItem.CacheState newStatus = item.state;
							// With auto-download enabled, a QUEUED downloadable, non-live track
							// starts downloading; this branch does not set dirty.
							if (prefetchEnabled && newStatus == CacheItem.CacheState.QUEUED) {
								if (track.isDownloadable() && !track.type.isLiveStream()) {
									activity.cacheService.downloadFile(track.uri);
								}
							} else if ((newStatus == CacheItem.CacheState.PLAYING
									|| newStatus == CacheItem.CacheState.STREAMING)
									&& (!currentListIsPlaying || !trackPlaying)) {
								// A PLAYING or STREAMING entry for a track that is not playing
								// right now is marked STOPPED.
								activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
								dirty = true;
							}
						}
						// The current track gets STREAMING or PLAYING while playing, or PAUSED
						// while paused.
						if (currentListIsPlaying && trackPlaying) {
							CacheItem.CacheState playingStatus;
							// isStreaming tells streaming playback from playback of a local copy.
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									playingStatus = CacheItem.CacheState.STREAMING;
								} else {
									playingStatus = CacheItem.CacheState.PLAYING;
								}
							} else {
								// A current track that is neither playing nor paused, for example
								// preparing or stopped, is skipped and its status left unchanged.
								if (!activity.audioService.isPaused()) {
									continue;
								}
								playingStatus = CacheItem.CacheState.PAUSED;
							}
							activity.cacheService.setStatus(url, playingStatus);
							dirty = true;
						}
					}
				} else {
					// Just synchronize the status flags with the cache service's data.
					int max = activity.playlist.size();
					for (int i = 0; i < max && !isCancelled(); ++i) {
						AudioItem track = activity.playlist.getItem(i);
						if (track == null) {
							continue;
						}
						String url = track.uri;
						if (activity.cacheService.hasCacheEntry(url)) {
							CacheItem item = activity.cacheService.getItem(url);
							if (item.downloaded) {
								// The flag is correct when caching is on and the file is present;
								// only mismatches are written.
								if (cacheEnabled && activity.cachedFileExists(item.fileName)) {
									continue;
								}
								activity.cacheService.setDownloaded(url, false);
							} else {
								// Only DOWNLOADED entries without the flag need resolving; every
								// other state is left as it is.
								if (item.state != CacheItem.CacheState.DOWNLOADED) {
									continue;
								}
								if (cacheEnabled && activity.cachedFileExists(item.fileName)) {
									activity.cacheService.setDownloaded(url, true);
								} else {
									activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
								}
							}
							dirty = true;
						}
					}
				}
			}
			return dirty;
		}

		@Override
		protected void onPostExecute(Object result) {
			Boolean dirty = (Boolean)result;
			// Runs on the UI thread; the list is redrawn only for a pass that was not cancelled
			// and changed something.
			if (!isCancelled() && dirty && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected void onCancelled() {
		}
	}

    /**
     * Handles playlist manager results: adopts loaded or expanded lists, expands when loading
     * fails, and stops the spinner on completion or expansion error.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BROADCAST_PLAYLIST_LOADED.equals(action)) {
                // Computed before playlist is replaced, so it compares the service's list with the
                // old activity list; true also when the service holds no list.
                boolean autoPlaying = audioService != null &&
                                (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio67540_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // The loaded list gets the stored repeat and shuffle modes, is merged into the
                    // service, fills the adapter, updates the indicators, and is saved back to the
                    // file.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // mergePlaylist may skip the handover; the autoPlaying check below hands the
                    // list over again if the service had no list or was playing the old one.
                    mergePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    // The loaded list is written back immediately through the manager's SAVE
                    // action.
                    savePlaylist();
                    // When autoPlaying holds, audioService was non-null when it was computed, so
                    // this direct call is safe from a null service.
                    if (autoPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    syncPlaybackState();
                    // If the service is paused, blink the current time.
                    if (audioService != null && isQueueActive()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startTitleBlink();
                    }
                }
            } else if (BROADCAST_PLAYLIST_NOT_LOADED.equals(action)) {
                // Expand the playlist when the saved file is missing or too old.
                expandPlaylist();
            } else if (BROADCAST_PLAYLIST_EXPANDED.equals(action)) {
                // Same handling as LOADED, except there is no save here, because the expansion was
                // requested with SAVE_AFTER_EXPANDING.
                boolean autoPlaying = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio67540_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    // As in the LOADED branch, the expanded list replaces the service's queue only
                    // if the service had no list or the old one.
                    if (autoPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // Stop the progress indicator started for this expansion.
                stopRefreshAnimation();
            } else if (!BROADCAST_PLAYLIST_SAVED.equals(action) && BROADCAST_PLAYLIST_ERROR.equals(action)) {
                // PLAYLIST_SAVED gets no handling; only ERROR reaches here, and its STATUS extra
                // must be a PlaylistStatus constant name.
                String status = intent.getStringExtra("com.brirotec.touba.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // Only ERROR_EXPANDING stops the spinner; other error statuses leave the UI as
                    // it is.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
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
