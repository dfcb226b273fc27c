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
 * Activity that listens to its own buttons, row long-presses and row taps; PlaylistAdapter calls
 * onCreateItemContextMenu and onItemClick with a playlist row index.
 */
public class Audio73872 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {

    private static boolean debugEnabled = true;
    /**
     * One gate shared by every instance of the activity; shouldShowAds asks it whether ads may
     * appear.
     */
    private static AndromoActivity.AdGate adsHelper = new AndromoActivity.AdGate();

    /**
     * Passed to StationNames.getName to build the fallback share text; it starts at -1.
     */
    int selectedIndex = -1;
    /**
     * Local playlist behind the list. onServiceConnected replaces it with the service's copy when
     * isSamePlaylist says they match, and the manager's LOADED and EXPANDED broadcasts replace it
     * with the shared playlist. A reference to an older object can therefore go stale.
     */
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * True when Playlist.isExpandable accepts the resource track arrays. It selects the manager
     * path in onCreate, makes onRestart reload or re-expand, and makes onStop save the playlist.
     */
    private boolean playlistExpandable;
    /**
     * Keeps the refresh item in the options menu; when false, onCreateOptionsMenu removes the item
     * and refreshItem stays null.
     */
    private boolean needRefreshAction;
    /**
     * Set when startRefreshAnimation runs before the menu item exists; onCreateOptionsMenu starts
     * the spinner once it finds the item.
     */
    private boolean startProgressWhenReady;
    /**
     * When true, the next point where both service and playlist are present plays track 0.
     * onCreate resets it to false.
     */
    private boolean autoStartPending;
    /**
     * Row taken from the launch intent's AutoPlayTrack extra on a fresh start, or -1 for none.
     * onServiceConnected or loadPlaylistUi consumes it, whichever first sees both service and
     * playlist, and then resets it to -1.
     */
    private int autoPlayTrack = -1;

    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * Local broadcast channel for registering the three receivers; it is created in onCreate,
     * which therefore has to run before onStart.
     */
    private LocalBroadcastManager broadcastManager;

    // Ringtone, Notification, and Alarm
    private int pendingType = -1;
    /**
     * While a permission dialog or the write-settings screen is open, pendingType holds a
     * REQUEST_SET_* code and pendingIndex the playlist row. Both go back to -1 when the flow ends.
     * pendingType is also the request code passed to requestPermissions.
     */
    private int pendingIndex = -1;

    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;
    /**
     * URI of the last live stream whose metadata came back null or empty. isHtmlNew compares
     * against it so the same URI is not fetched again. It is saved and restored with the instance
     * state.
     */
    volatile String lastBadHtml;
    /**
     * Set true when a non-configuration instance is retained and cleared in onPause.
     */
    private boolean configChanging;

    /**
     * Feature switches for the row context menu; each entry is added and handled only while its
     * flag is true. The ringtone entry also needs a phone radio.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * When true, the options menu shows share as an always-visible icon; when false, the item is
     * removed.
     */
    private boolean showShareAction = true;
    /**
     * Last text given to setTrackTitle. Comparisons with the no_track string decide whether a
     * service title may overwrite it, and it survives recreation.
     */
    private String statusText;


    /**
     * Background applied to the controls bar by applyColors unless the requested color is white.
     */
    private int controlsColor;
    /**
     * ARGB default used until applyColors runs. It tints play, pause, prev and next, the title and
     * time texts, and the active shuffle and repeat icons.
     */
    private int accentColor = 0xdfffffff;
    /**
     * Tint for the inactive shuffle and repeat indicators; applyColors derives it from accentColor
     * and the toolbar theme.
     */
    private int secondaryColor = 0xdfffffff;

    // Async task used to sync the cache state of the playlist items.
    private CacheSyncTask cacheSyncTask;
    /**
     * Cleared when the cache service disconnects.
     */
    private PlaybackTimer cacheObserver;
    /**
     * Player type read from PodcastPreferences in each onStart.
     */
    private PlayerType playbackMode = PlayerType.STREAM;
    /**
     * One toast reused by showToast, so a new message replaces the text of the one on screen.
     */
    private Toast toast = null;
    /**
     * Created with the activity on the main thread, so runnables posted here touch dialogs and
     * views on the UI thread even when a task listener posts them.
     */
    private final Handler handler = new Handler();

    /**
     * Each receiver is non-null exactly while registered: onStart creates and registers it when
     * null, and onStop unregisters it and sets it back to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Looked up again by refreshPlaybackUi and nulled in onStop. Its range is the service track's
     * duration and its progress the service position.
     */
    private SeekBar seekBar;
    /**
     * Looked up lazily by updatePlayPauseButtons and onCreate, then cached.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Taken from the binder on connect. It is not cleared on disconnect, only in onDestroy, so
     * serviceBound is the flag that tells whether a binding is live.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    /**
     * Stops onStart from binding again while a bind started there or in playTrack has not been
     * released; onStop clears it together with serviceBound.
     */
    private boolean bindPending = false;
    /**
     * On connect this refreshes the controls and resumes blinking if the service is paused on this
     * playlist. It then reconciles the local and service playlists, runs any pending autoplay and
     * refreshes the mode icons.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The service comes from the binder's serviceRef. refreshPlaybackUi and the checks
            // that follow tolerate a null result.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            refreshPlaybackUi();

            // A service found paused on this playlist gets the blinking time label, as a Paused
            // broadcast would give it.
            if (audioService != null && isPlayingCurrentPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null)
                    blinker.start();
            }

            // Nothing below runs until a local playlist exists; if it arrives later, the
            // PlaylistManagerReceiver paths and loadPlaylistUi take over the reconciling and the
            // autoplay.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // An empty service adopts the local playlist. Same reset pattern as playTrack:
                // startPosition 0, then setAutoPlay(false).
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // Replace the local playlist with the
                    // service's version.
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter =
                            (PlaylistAdapter) recyclerView.getAdapter();
                    // Only the adapter needs the new reference here; if no adapter exists yet,
                    // loadPlaylistUi builds one from the replaced playlist.
                    if (adapter != null)
                        adapter.setPlaylist(servicePlaylist);
                }

                // An explicit launch track wins over the generic autostart. Both flags are cleared
                // so the request runs once. Unlike loadPlaylistUi, this path plays without
                // checking whether the service is already busy.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoStartPending = false;
                } else if (autoStartPending) {
                    playTrack(0);
                    autoStartPending = false;
                }
            }

            // The icons follow the saved modes. They fall back to the playlist's or service's
            // modes only when no preferences are available.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag changes; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    // Cache Service
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * On connect, this points the cache service at its data files and restarts the cache sync so
     * row states match the files on disk and the player.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            // The shared audio_cache.dat is selected and this screen's Audio73872_cache.dat is
            // prefetched before syncCache starts reading entries.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.prefetch("Audio73872_cache.dat");
            syncCache();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheObserver = null;
        }
    };

    /**
     * Resolution order is preference, then local playlist, then service, else OFF.
     * getSavedRepeatMode supplies OFF as its default whenever preferences exist, so the fallbacks
     * apply only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = getSavedRepeatMode();

        if (mode == null) {
            if (playlist != null)
                mode = playlist.repeatMode;
            else if (audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }

        return mode;
    }

    /**
     * Same order as getRepeatMode with SEQUENTIAL as the last resort. Because the saved value
     * defaults to SEQUENTIAL, the playlist and service are consulted only without preferences.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = getSavedShuffleMode();

        if (mode == null) {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    /**
     * Reads REPEAT_MODE as an enum name. valueOf throws IllegalArgumentException for a string that
     * is not a RepeatMode name, so setRepeatMode must keep writing mode.name().
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null)
            mode = Playlist.RepeatMode.valueOf(
                    prefs.getString("REPEAT_MODE",
                            Playlist.RepeatMode.OFF.name()));

        return mode;
    }

    /**
     * Shuffle mode is stored under the PLAYLIST_MODE key, the same key setShuffleMode writes.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null)
            mode = Playlist.ShuffleMode.valueOf(
                    prefs.getString("PLAYLIST_MODE",
                            Playlist.ShuffleMode.SEQUENTIAL.name()));

        return mode;
    }

    /**
     * Uses the activity's own preferences from getPreferences, a file separate from getPrefs.
     * listIndex defaults to 0, the top row.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row and, when a playlist exists, its playback state name and
     * current index. findFirstCompletelyVisibleItemPosition gives -1 when no row is fully visible,
     * for example on an empty list; that is stored as 0 so restoreListPosition scrolls to the top.
     */
    private void saveListPosition() {
        if (layoutManager == null) return;

        int index =
                layoutManager.findFirstCompletelyVisibleItemPosition();

        if (index == -1)
            index = 0;

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putInt("listIndex", index);
                if (playlist != null) {
                    editor.putString("playerState",
                            playlist.playbackState.name());
                    editor.putInt("currentTrack",
                            playlist.getCurrentIndex());
                }
                // commit writes synchronously, so the values are on disk by the time onPause
                // returns.
                editor.commit();
            }
        }
    }

    /**
     * True for any non-null URL other than the last one whose metadata came back empty; a null URL
     * counts as not new.
     */
    private boolean isHtmlNew(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist == null) return;

        // An invalid row ends here with no entries. The null-item header below is reached only
        // when getItem returns null for a valid row.
        if (!playlist.isValidIndex(index)) return;

        AudioItem item = playlist.getItem(index);

        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(CONTEXT_MENU_INFO_ID, index, 0,
                    R.string.audio_context_menu_track_info);
            // Cache entries follow the item's copy: play or delete it, cancel it while it
            // downloads, otherwise stream or download it.
            if (audioCacheService != null && item.isDownloadable() && !item.type.isLiveStream()) {
                CacheItem cacheItem = audioCacheService.getItem(item.uri);
                if (cacheItem.downloaded) {
                    menu.add(CONTEXT_MENU_PLAY_CONTEXT_ID, index, 0, R.string.audio_context_menu_play);
                    menu.add(CONTEXT_MENU_CACHE_DELETE_ID, index, 0, R.string.audio_context_menu_delete_download);
                } else if (cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
                    menu.add(CONTEXT_MENU_SELECT_TRACK_ID, index, 0, R.string.audio_context_menu_play_stream);
                    menu.add(CONTEXT_MENU_CACHE_STOP_ID, index, 0, R.string.audio_context_menu_cancel_download);
                } else {
                    menu.add(CONTEXT_MENU_SELECT_TRACK_ID, index, 0, R.string.audio_context_menu_play_stream);
                    menu.add(CONTEXT_MENU_CACHE_PLAY_ID, index, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(CONTEXT_MENU_CACHE_DOWNLOAD_ID, index, 0, R.string.audio_context_menu_download);
                }
                // Pause and stop appear only for the row the service is currently on within this
                // same playlist; pause also needs active playback.
                if (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    if (audioService.isPlaying())
                        menu.add(CONTEXT_MENU_PAUSE_PLAYBACK_ID, index, 0, R.string.audio_context_menu_pause);
                    menu.add(CONTEXT_MENU_STOP_PLAYBACK_ID, index, 0, R.string.audio_context_menu_stop);
                }
                // Rewind is offered for any downloadable, non-live row. When chosen, it seeks only
                // for the current track; for other rows it just zeroes the cached progress.
                menu.add(CONTEXT_MENU_RESET_PLAYBACK_ID, index, 0, R.string.audio_context_menu_rewind);
            }
        } else
            menu.setHeaderTitle(R.string.audio_context_menu_title);

        // These four entries are added for any row that got this far, including one whose item was
        // null, each subject to its own flag.
        if (ringtoneEnabled && hasTelephony())
            menu.add(CONTEXT_MENU_RINGTONE_ID, index, 0, R.string.audio_context_menu_ringtone);
        if (notificationEnabled)
            menu.add(CONTEXT_MENU_NOTIFICATION_SOUND_ID, index, 0,
                    R.string.audio_context_menu_notification_sound);
        if (alarmEnabled)
            menu.add(CONTEXT_MENU_ALARM_SOUND_ID, index, 0, R.string.audio_context_menu_alarm_sound);
        if (shareEnabled)
            menu.add(CONTEXT_MENU_SHARE_ID, index, 0, R.string.audio_context_menu_share);
    }

    /**
     * True only while the service is known and plays from a list that isSamePlaylist matches with
     * ours. Broadcasts and the prev/next buttons ignore the service otherwise.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Maps a RingtoneManager type to its label and throws for anything else, so callers may pass
     * only TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM. SetRingtoneReceiver defaults a missing
     * type extra to TYPE_RINGTONE, which keeps it in that set.
     */
    private String getSetTypeLabel(int type) {
        int stringResId;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                stringResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringResId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(stringResId);
    }

    /**
     * Before Android 6.0 (API 23), writing system settings needs no runtime grant, so only M and
     * later ask Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                Settings.System.canWrite(this);
    }

    /**
     * Defaults to true: only a TelephonyManager reporting PHONE_TYPE_NONE marks the device as
     * phoneless, and a missing manager counts as having a phone.
     */
    private boolean hasTelephony() {
        boolean hasPhone = true;

        TelephonyManager manager = (TelephonyManager)
                getSystemService(TELEPHONY_SERVICE);

        if (manager != null &&
                manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
            hasPhone = false;

        return hasPhone;
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument
     * (BUTTON_POSITIVE or BUTTON_NEGATIVE). Back or an outside tap goes to cancelListener instead.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        (new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create())
                .show();
    }

    /**
     * Null or empty messages are dropped. The toast is created once with empty text and re-texted
     * on each call.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Stores the request, then asks for WRITE_EXTERNAL_STORAGE, first through an explanatory
     * dialog when the system says a rationale is due. If the permission is already granted, it
     * starts the set-sound flow at once. The request code is pendingType, so
     * onRequestPermissionsResult can tell the three kinds apart and read the row from
     * pendingIndex.
     */
    private void requestStoragePermission(int type, int index) {
        pendingType = type;
        pendingIndex = index;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog,
                                                      int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat
                                                .requestPermissions(
                                                        Audio73872.this,
                                                        new String[]{
                                                                Manifest.
                                                                        permission.
                                                                        WRITE_EXTERNAL_STORAGE
                                                        },
                                                        pendingType
                                                );
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Declining clears the pending request, so a later
                                        // permission result or activity result cannot act on it.
                                        pendingType = -1;
                                        pendingIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingType = -1;
                                pendingIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{
                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                        },
                        pendingType);
            }
        } else {
            // Already granted: the REQUEST_SET_* code is mapped to its RingtoneManager type, and
            // other codes do nothing. The pending fields are cleared right after because no
            // callback will follow.
            switch (type) {
                case REQUEST_SET_RINGTONE:
                    startSetRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_SET_NOTIFICATION:
                    startSetRingtone(index,
                            RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_SET_ALARM:
                    startSetRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingType = -1;
            pendingIndex = -1;
        }
    }

    /**
     * Records the request and offers to open the system write-settings screen for this package.
     * onActivityResult with REQUEST_WRITE_SETTINGS continues through requestStoragePermission if
     * access was then granted.
     */
    private void requestWriteSettings(int type, int trackIndex) {
        pendingType = type;
        pendingIndex = trackIndex;

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog,
                                              int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package: URI opens the settings page of this app's package
                                // rather than the general list.
                                intent.setData(Uri.parse("package:com.brirotec.touba"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                });
    }

    /**
     * Checks external storage, playlist, item, live stream and, for ringtones, telephony, in that
     * order, and shows a toast for the first failure. Only when all pass does it send the item,
     * the playlist's folder and the type to SetRingtoneService. The outcome arrives in
     * SetRingtoneReceiver.
     */
    private void startSetRingtone(int index, int type) {
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;

                if (playlist.isValidIndex(index))
                    item = playlist.getItem(index);

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSetTypeLabel(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() &&
                            type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this,
                                SetRingtoneService.class);

                        // AudioItem goes as a parcelable extra, the same way onSaveInstanceState
                        // stores it.
                        intent.putExtra(
                                "com.brirotec.touba.SetRingtoneService.AUDIO_ITEM",
                                item);
                        intent.putExtra(
                                "com.brirotec.touba.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra(
                                "com.brirotec.touba.SetRingtoneService.RINGTONE_TYPE",
                                type);

                        startService(intent);
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG)
                            .show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).
                        show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSetTypeLabel(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * With the menu item present, the spinner layout replaces its icon. Otherwise the request is
     * remembered and onCreateOptionsMenu replays it once refreshItem is set.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else
            startProgressWhenReady = true;
    }

    /**
     * Clears both the spinner and the remembered request, so a menu created later will not start
     * one.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);

        startProgressWhenReady = false;
    }

    /**
     * Shows the pause button only when playing is true and the service is on this playlist;
     * otherwise it shows the play button. Both views are looked up lazily and cached.
     */
    private void updatePlayPauseButtons(boolean playing) {
        playing = playing && isPlayingCurrentPlaylist();

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);

        if (playButton != null) {
            if (playing)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);

        if (pauseButton != null) {
            if (playing)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Like updateTotalTime and setTrackTitle, this looks its view up once and caches it. A missing
     * view leaves the text unset.
     */
    private void updateCurrentTime(String text) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);

        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    private void updateTotalTime(String text) {
        if (totalTimeView == null)
            totalTimeView =
                    (TextView) findViewById(R.id.time_total);

        if (totalTimeView != null)
            totalTimeView.setText(text);
    }

    /**
     * Makes the time label visible again after stopping, since the blinker may have left it
     * invisible mid-cycle. Nothing happens until currentTimeView has been cached.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * statusText is updated even when the view is missing, so saved state and the no_track
     * comparisons stay consistent. playTrack and onStop null trackTitleView to force a fresh
     * lookup.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (trackTitleView == null)
            trackTitleView =
                    (TextView) findViewById(R.id.track_title);

        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * Named preferences file holding REPEAT_MODE and PLAYLIST_MODE, separate from the activity's
     * own preferences used for the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(
                "com.brirotec.touba.AudioActivity",
                Context.MODE_PRIVATE);
    }


    /**
     * Applies the mode to the local playlist and the service's playlist, refreshes the icon,
     * persists the mode under PLAYLIST_MODE and shows any non-empty message.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        Playlist audioServicePlayList = null;

        if (playlist != null) {
            playlist.shuffleMode = mode;

            // Only randomize the playlist if that is the mode.
            // Otherwise, we may create a different random order
            // even if the items didn't change.
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        if (audioService != null)
            audioServicePlayList = audioService.getPlaylist();

        if (audioServicePlayList != null) {
            audioServicePlayList.shuffleMode = mode;

            // The service copy is shuffled on its own only when there is no local playlist or
            // hasSameOrder reports an order different from the local one.
            if (mode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist == null ||
                            !audioServicePlayList.hasSameOrder(playlist)))
                audioServicePlayList.shuffle();
        }

        updateShuffleIcon(mode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * The service gets the mode through setRepeatMode and the local playlist by field. Both end up
     * matching the persisted REPEAT_MODE that getRepeatMode reads back.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;

        updateRepeatIcon(mode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * SEQUENTIAL and any unlisted mode set the shuffle icon and tint it secondaryColor. SHUFFLE
     * keeps the current drawable and tints it accentColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton)
                findViewById(R.id.indicator_shuffle);

        if (button != null) {
            switch (mode) {
                case SEQUENTIAL:
                    Drawable sequential = getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp);
                    button.setImageDrawable(sequential);
                    button.setColorFilter(
                            secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(
                            accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    Drawable shuffle = getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp);
                    button.setImageDrawable(shuffle);
                    button.setColorFilter(
                            secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK swaps in the repeat-one icon. ALL_TRACKS and OFF use the plain repeat icon, tinted
     * accent for ALL_TRACKS and secondary for OFF.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView buttonView = (ImageView)
                findViewById(R.id.indicator_repeat);

        if (buttonView != null) {
            Drawable icon;

            switch (mode) {
                case ALL_TRACKS:
                    icon = getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp);
                    buttonView.setImageDrawable(icon);
                    // Set the indicator to the theme color.
                    buttonView.setColorFilter(
                            ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    buttonView.setColorFilter(
                            accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    icon = getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp);
                    buttonView.setImageDrawable(icon);
                    buttonView.setColorFilter(
                            accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                default:
                    icon = getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp);
                    buttonView.setImageDrawable(icon);
                    buttonView.setColorFilter(
                            secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Restarts the pass that lines the cache entries up with the files and the player.
     */
    private void syncCache() {
        // Any running sync is cancelled before a new one starts; once cancelled, its onPostExecute
        // skips the redraw.
        if (cacheSyncTask != null)
            cacheSyncTask.cancel(true);
        cacheSyncTask = new CacheSyncTask(this);
        cacheSyncTask.execute();
    }

    /**
     * Installs or updates the adapter for the current playlist, restores the saved scroll position
     * and restarts the cache sync, then handles pending autoplay. Autoplay runs only when the
     * service is stopped, or paused on a different playlist, so a service already playing is left
     * alone.
     */
    private void loadPlaylistUi() {
        if (recyclerView == null) return;

        // The adapter will be null when we are loading the
        // activity for the first time.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new PlaylistAdapter(this,
                            this,
                            this,
                            playlist,
                            R.layout.audio_list_row_audio73872));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)
                    recyclerView.getAdapter();

            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        restoreListPosition();
        syncCache();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                Playlist audioServicePlaylist =
                        audioService.getPlaylist();

                boolean samePlaylist =
                        playlist.isSamePlaylist(audioServicePlaylist);

                // Example: service paused on this same playlist gives samePlaylist true, so
                // playTrack is not called, yet autoPlayTrack is still cleared to -1.
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !samePlaylist))
                    playTrack(autoPlayTrack);

                autoPlayTrack = -1;
            } else if (!autoStartPending) {
                // Nothing is pending; autoStartPending is already false, so returning early skips
                // nothing.
                return;
            } else {
                Playlist audioServicePlaylist =
                        audioService.getPlaylist();

                boolean samePlaylist =
                        playlist.isSamePlaylist(audioServicePlaylist);

                if (audioService.isStopped() ||
                        (audioService.isPaused() && !samePlaylist))
                    playTrack(0);
            }

            autoStartPending = false;
        }
    }

    /**
     * Sets the local current index. When the adapter can resolve the row and the service is known,
     * it gives the service this playlist from the start and sends the play action with TRACK_INDEX
     * through startService. It then binds if not yet bound.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);

        // Can the activity handle this track? If not, don't play it.
        AudioItem item = null;
        // recyclerView is set in onCreate, so this must not run before onCreate.
        PlaylistAdapter adapter =
                (PlaylistAdapter) recyclerView.getAdapter();

        if (adapter != null)
            item = adapter.getItem(trackIndex);

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            Intent intent =
                    new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
            intent.putExtra("com.brirotec.touba.extra.TRACK_INDEX", trackIndex);

            startService(intent);

            // Forces setTrackTitle to look the title view up again.
            trackTitleView = null;

            // When unbound, onServiceConnected refreshes the controls once the bind completes;
            // when bound, they are refreshed now.
            if (!serviceBound) {
                bindPending = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Only the MEDIA_MOUNTED state counts; a read-only mount fails this check.
     */
    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment
                .getExternalStorageState());
    }

    /**
     * Hands newPlaylist to the service. When the service already holds a playlist, its current
     * index and playback state are carried over first. If the service list matches neither the
     * local playlist nor newPlaylist, the method returns without touching the service.
     */
    private void syncPlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.sync();

                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                        return;

                    // The service's own index is kept unless it is -1 or its item is not the
                    // service's current item. In that case the current item is looked up in
                    // newPlaylist with indexOf, then by URI. Example: service index 4, current
                    // item now at row 2 of newPlaylist, so indexOf gives 2 and
                    // newPlaylist.setCurrentIndex(2).
                    int index = servicePlaylist.getCurrentIndex();

                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();

                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(current.uri);
                        } else {
                            index = -1;
                        }
                    }

                    // A result of -1 or out of range leaves newPlaylist's current index unchanged.
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }

                newPlaylist.playbackState = audioService.getState();
            }

            // Reached when the service had no playlist, or after the carry-over above. startPosition
            // is zeroed each time the service is given a playlist in this class.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * A path counts as cached only if the cache service maps it to a file that exists on disk. A
     * null or empty path and a missing service give false.
     */
    private boolean isCachedFile(String path) {
        return audioCacheService != null && path != null && path.length() > 0 &&
                new File(audioCacheService.getFilePath(path)).exists();
    }

    /**
     * Receives audio service broadcast messages.
     *
     * @see AudioService
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Every service broadcast is ignored unless the service plays this screen's playlist, so
         * playback started elsewhere leaves these controls unchanged.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (!isPlayingCurrentPlaylist())
                return;

            if ("com.brirotec.touba.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName =
                        intent.getStringExtra("com.brirotec.touba.extra.STATE");
                intent.getIntExtra("com.brirotec.touba.extra.PLAYER_TYPE", 0);
                // valueOf needs a valid PlaybackState name in STATE; a null or unknown value
                // throws.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Preparing shows the pause button at once and resets the position to 0:00
                    // before any position update arrives.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        updateCurrentTime("0:00");
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused starts the blinker; Playing, Preparing and Stopped stop it and leave
                    // the time label visible.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null)
                            blinker.start();
                        break;
                    case Stopped:
                        if (seekBar == null)
                            seekBar =
                                    (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        updateCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // A stopped service clears the title unless the title already shows
                        // no_track.
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.brirotec.touba.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are dropped while seekBar is null, for example before
                // refreshPlaybackUi finds it or after onStop.
                if (seekBar != null) {
                    int pos = intent.getIntExtra(
                            "com.brirotec.touba.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    updateCurrentTime(TimeFormatter.format(pos));
                }
            } else if ("com.brirotec.touba.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.brirotec.touba.extra.NOW_PLAYING_TEXT");

                // An empty title becomes no_track. A non-empty one is replaced by an empty string
                // while the service is stopped and the label shows something other than no_track,
                // matching the Stopped case.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {
                    title = "";
                }

                setTrackTitle(title);
            } else if ("com.brirotec.touba.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.brirotec.touba.broadcast.ERROR".equals(action)) {
                String message =
                        intent.getStringExtra("com.brirotec.touba.extra.ERROR_MESSAGE");
                // An error message replaces the title; a missing one leaves the title as it is.
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Handles Audio73872_PlaylistManager replies. LOADED and EXPANDED adopt the manager's current
     * playlist with the saved modes, sync it to the service and rebuild the list and icons.
     * NOT_LOADED falls back to expanding, and an ERROR_EXPANDING status stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Playlist sharedPlaylist;

            if ("com.brirotec.touba.Audio73872.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Computed before playlist is replaced. It is true when there is no service, no
                // service playlist, or the service is on the old local playlist; in those cases
                // the service is also handed the new playlist below.
                boolean samePlaylist =
                        audioService == null ||
                                audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist);

                sharedPlaylist = Audio73872_PlaylistManager.getCurrentPlaylist();
                if (sharedPlaylist != null) {
                    playlist = sharedPlaylist;
                    // Modes come from preferences rather than the loaded file, so the user's last
                    // choice applies.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // syncPlaylist runs before loadPlaylistUi so the current index carried over
                    // from the service is in place when rows are drawn and autoplay is evaluated.
                    syncPlaylist(playlist);

                    loadPlaylistUi();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Only the LOADED path saves here; the expand request built by expandPlaylist
                    // already carries SAVE_AFTER_EXPANDING.
                    savePlaylist();

                    if (samePlaylist && audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    refreshPlaybackUi();

                    if (audioService != null &&
                            isPlayingCurrentPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null)
                            blinker.start();
                    }
                }
            } else if ("com.brirotec.touba.Audio73872.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No stored playlist: the manager is asked to build one from the resource arrays,
                // and it answers with PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.brirotec.touba.Audio73872.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                boolean samePlaylist =
                        audioService == null ||
                                audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist);

                sharedPlaylist = Audio73872_PlaylistManager.getCurrentPlaylist();

                if (sharedPlaylist != null) {
                    playlist = sharedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylist(playlist);

                    loadPlaylistUi();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (samePlaylist && audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // The spinner stops even when the manager supplied no playlist.
                stopRefreshAnimation();
            } else if ("com.brirotec.touba.Audio73872.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.brirotec.touba.Audio73872.PlaylistManager.broadcast.ERROR".equals(action)) {
                // STATUS holds a PlaylistStatus name that valueOf turns into the enum; only
                // ERROR_EXPANDING has a visible effect.
                String status = intent.getStringExtra(
                        "com.brirotec.touba.PlaylistManager.extra.STATUS");

                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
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

    /**
     * Receives audio cache service broadcast messages.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receives the results of the ringtone service.
     *
     * @see #startSetRingtone(int, int)
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        /**
         * The type extra picks the label for the toast; a missing extra defaults to ringtone.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            int type = intent.getIntExtra("com.brirotec.touba.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
            if ("com.brirotec.touba.SetRingtoneService.RINGTONE_SET".equals(action)) {
                showToast(getString(R.string.sound_set, getSetTypeLabel(type)));
            } else if ("com.brirotec.touba.SetRingtoneService.ERROR".equals(action)) {
                showToast(getString(R.string.unable_to_set_sound, getSetTypeLabel(type)));
            }
        }
    }

    /**
     * Publishes a playlist built with this screen's key, saved modes and class-name id as the
     * manager's current playlist. It then asks the manager to fill it from the four resource
     * arrays, save it to Audio73872_playlist.json and broadcast the result. The spinner runs until
     * PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.brirotec.touba.Audio73872.PlaylistManager.action.EXPAND",
                null, getApplicationContext(),
                Audio73872_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio73872/playlist_55";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.playlistId = getClass().getName();

        Audio73872_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra(
                "com.brirotec.touba.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio73872_track_files);
        intent.putExtra(
                "com.brirotec.touba.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio73872_track_titles);
        intent.putExtra(
                "com.brirotec.touba.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio73872_track_descriptions);
        intent.putExtra(
                "com.brirotec.touba.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio73872_track_types);
        intent.putExtra(
                "com.brirotec.touba.PlaylistManager.extra.FILENAME",
                "Audio73872_playlist.json");
        intent.putExtra(
                "com.brirotec.touba.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        startService(intent);

        startRefreshAnimation();
    }

    /**
     * The manager reads the playlist from its static current slot, so setCurrentPlaylist has to
     * come before startService.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.brirotec.touba.Audio73872.PlaylistManager.action.SAVE",
                null, Audio73872.this,
                Audio73872_PlaylistManager.class);

        intent.putExtra("com.brirotec.touba.PlaylistManager.extra.FILENAME",
                "Audio73872_playlist.json");
        Audio73872_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Callers pass 86400000, which is 24 × 60 × 60 × 1000 ms or one day, or 0 when track info is
     * pending; the value travels as MAX_AGE_MILLISECS.
     */
    private void requestPlaylistLoad(long maxAgeMilliseconds) {
        Intent intent = new Intent(
                "com.brirotec.touba.Audio73872.PlaylistManager.action.LOAD",
                null, Audio73872.this,
                Audio73872_PlaylistManager.class);

        intent.putExtra(
                "com.brirotec.touba.PlaylistManager.extra.FILENAME",
                "Audio73872_playlist.json");
        intent.putExtra(
                "com.brirotec.touba.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMilliseconds);

        startService(intent);
    }

    /**
     * Background pass that reconciles each row's cache entry with the files on disk and with the
     * service. It returns Boolean true when any entry changed, and onPostExecute then redraws the
     * list. The worker reads the activity's fields directly.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio73872 activity;

        CacheSyncTask(Audio73872 activity) {
            this.activity = activity;
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean needsUpdate = false;

            // Without a playlist or cache service there is nothing to reconcile, and false is
            // returned.
            if (activity.playlist == null || activity.audioCacheService == null)
                return needsUpdate;

            // Both cache settings are read once per pass and applied to every row.
            boolean keepDownloadedFiles = CacheSettings.isCacheEnabled();
            boolean enableCacheQueue = CacheSettings.isAutoDownloadEnabled();

            // Without a service there is no current track, so only downloaded flags and DOWNLOADED
            // states are corrected.
            if (activity.audioService == null) {
                int count = activity.playlist.size();

                for (int i = 0; i < count && !isCancelled(); ++i) {
                    AudioItem item = activity.playlist.getItem(i);

                    if (item == null)
                        continue;

                    String uri = item.uri;

                    if (activity.audioCacheService.hasCacheEntry(uri)) {
                        CacheItem cacheItem =
                                activity.audioCacheService.getItem(uri);

                        // A downloaded entry stays so only if caching is enabled and its file
                        // exists; otherwise its flag is cleared.
                        if (cacheItem.downloaded) {
                            if (keepDownloadedFiles &&
                                    activity.isCachedFile(cacheItem.fileName))
                                continue;

                            activity.audioCacheService.setDownloaded(uri, false);
                        } else {
                            // Not flagged as downloaded: only a DOWNLOADED state needs work. It is
                            // re-flagged when caching is on and the file exists, or reset to NONE
                            // otherwise. Example: caching off and state DOWNLOADED lead to
                            // setStatus NONE and needsUpdate true.
                            if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                continue;

                            if (keepDownloadedFiles &&
                                    activity.isCachedFile(cacheItem.fileName)) {
                                activity.audioCacheService.setDownloaded(uri, true);
                            } else {
                                activity.audioCacheService.setStatus(
                                        uri, CacheItem.CacheState.NONE);
                            }
                        }
                        needsUpdate = true;
                    }
                }

                return needsUpdate;
            }

            Playlist servicePlaylist = activity.audioService.getPlaylist();
            boolean samePlaylist = activity.playlist.isSamePlaylist(servicePlaylist);
            // When the service plays another playlist, AudioItem.empty() is compared instead, and
            // the samePlaylist checks below treat every row as not current.
            AudioItem nowPlayingTrack = samePlaylist ?
                    activity.audioService.getCurrentItem() : AudioItem.empty();

            // Go through the playlist, resetting everything except
            // for the currently playing track
            int count = activity.playlist.size();

            for (int i = 0; i < count && !isCancelled(); ++i) {
                AudioItem item = activity.playlist.getItem(i);

                if (item == null)
                    continue;

                String uri = item.uri;
                boolean isCurrentTrack = item.isSameAs(nowPlayingTrack);

                if (activity.audioCacheService.hasCacheEntry(uri)) {
                    CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                    if (cacheItem.downloaded) {
                        if (!(keepDownloadedFiles &&
                                activity.isCachedFile(cacheItem.fileName))) {
                            activity.audioCacheService.setDownloaded(uri, false);
                            needsUpdate = true;
                        }
                    } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                        if (keepDownloadedFiles &&
                                activity.isCachedFile(cacheItem.fileName)) {
                            activity.audioCacheService.setDownloaded(uri, true);
                        } else {
                            activity.audioCacheService.setStatus(uri,
                                    CacheItem.CacheState.NONE);
                        }

                        needsUpdate = true;
                    }

                    CacheItem.CacheState state = cacheItem.state;

                    // QUEUED entries restart their download when auto-download is on and the item
                    // is a downloadable non-live track. Otherwise, rows other than the service's
                    // current one lose a PLAYING or STREAMING state and become STOPPED.
                    if (enableCacheQueue &&
                            state == CacheItem.CacheState.QUEUED) {
                        if (item.isDownloadable() && !item.type.isLiveStream())
                            activity.audioCacheService.downloadFile(item.uri);
                    } else {
                        if (!samePlaylist || !isCurrentTrack) {
                            if (state == CacheItem.CacheState.PLAYING ||
                                    state == CacheItem.CacheState.STREAMING) {

                                activity.audioCacheService.setStatus(
                                        uri, CacheItem.CacheState.STOPPED);

                                needsUpdate = true;

                                continue;
                            }
                        }
                    }
                }

                // Only the current track of the same playlist reaches the status reset below.
                if (!samePlaylist || !isCurrentTrack)
                    continue;

                // Reset the status of the current item so that it
                // matches the state of the service.

                CacheItem.CacheState status = CacheItem.CacheState.NONE;

                // Example: a service playing from cache gives PLAYING, a streaming one STREAMING
                // and a paused one PAUSED; a stopped service leaves the row as it is.
                if (activity.audioService.isPlaying()) {
                    if (activity.audioService.isStreaming())
                        status = CacheItem.CacheState.STREAMING;
                    else
                        status = CacheItem.CacheState.PLAYING;
                } else if (activity.audioService.isPaused()) {
                    status = CacheItem.CacheState.PAUSED;
                } else {
                    continue;
                }

                activity.audioCacheService.setStatus(uri, status);
                needsUpdate = true;
            }

            return needsUpdate;
        }

        @Override
        protected final void onPostExecute(Object needsUpdate) {
            // A cancelled task skips the redraw; onCancelled itself does nothing.
            if (isCancelled())
                return;

            // The cast matches doInBackground, which always returns its boolean boxed.
            if (((Boolean) needsUpdate).booleanValue() &&
                    activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    @Override
    protected final boolean shouldShowAds() {
        // Ads appear only when the shared AdGate allows this activity for the "none" key.
        return adsHelper.isAllowed(this, "none");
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
        // Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
        if (position < 0)
            return;

        playTrack(position);
        getEventName();
        getString(R.string.Audio73872_activity_title);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio73872_activity_title);
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public final void reloadAds() {
        // Reloads the superclass's ads, then the content ad inside contentAdLayout.
        super.reloadAds();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Back from the background, an expandable playlist is refreshed. EXPANDED status
        // re-expands it from resources, SAVED reloads the file with a one-day age limit, and other
        // statuses do nothing.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus state =
                    Audio73872_PlaylistManager.readStatus(this);

            if (state == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (state == PlaylistStatus.SAVED)
                requestPlaylistLoad(86400000L);
        }
    }

    @Override
    protected final void applyColors(int backgroundColor, int foregroundColor) {
        // A white background means no custom color, so the controls bar keeps its layout color;
        // the foreground is then applied by the one-argument overload.
        if (backgroundColor != Color.WHITE) {
            controlsColor = backgroundColor;

            LinearLayout musicControls = (LinearLayout)
                    findViewById(R.id.music_controls);

            if (musicControls != null)
                musicControls.setBackgroundColor(controlsColor);
        }

        applyColors(foregroundColor);
    }

    private void applyColors(int color) {
        // A white foreground means the toolbar theme's text color is used, if that theme attribute
        // resolves; otherwise accentColor keeps its previous value.
        if (color == Color.WHITE) {
            // color is reused, first for a theme resource id, which is 0 when the attribute is
            // unset, and then for the resolved color.
            color =
                    ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (color != 0) {
                color = ThemeUtils.getTextColor(
                        ThemeUtils.getThemedContext(this, color));
                accentColor = color;
            }
        } else {
            accentColor = color;
        }

        secondaryColor = color = accentColor;
        color = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

        // secondaryColor starts equal to accentColor and becomes the theme's secondary text color,
        // derived from the accent, whenever the toolbar theme attribute exists.
        if (color != 0) {
            secondaryColor = ThemeUtils.getSecondaryTextColor(
                    ThemeUtils.getThemedContext(this, color), accentColor);
        }

        ImageView playIcon = (ImageView)
                findViewById(R.id.play);

        if (playIcon != null) {
            playIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseIcon = (ImageView)
                findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView view = (TextView) findViewById(R.id.track_title);
        if (view != null) {
            view.setTextColor(accentColor);
        }

        view = (TextView) findViewById(R.id.time_current);
        if (view != null) {
            view.setTextColor(accentColor);
        }

        ImageView prevIcon = (ImageView) findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextIcon = (ImageView) findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleImage = (ImageView)
                findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            shuffleImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatImage = (ImageView)
                findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            repeatImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeText = (TextView)
                findViewById(R.id.time_total);
        if (timeText != null) {
            timeText.setTextColor(accentColor);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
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

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady)
                startRefreshAnimation();
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The superclass's createOptionsMenu adds its own entries with the same inflater and
        // decides the return value.
        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);

        if (item != null) {
            SubMenu submenu = item.getSubMenu();

            if (submenu != null) {
                int id = R.id.shuffle_mode_on;

                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    id = R.id.shuffle_mode_off;

                MenuItem menuItem = submenu.findItem(id);

                if (menuItem != null)
                    menuItem.setChecked(true);
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();

            if (submenu != null) {
                int id = R.id.repeat_mode_off;
                Playlist.RepeatMode mode = getRepeatMode();

                switch (mode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem menuItem = submenu.findItem(id);

                if (menuItem != null)
                    menuItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        boolean handled = true;

        switch (id) {
            case R.id.repeat_mode_off:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                else
                    handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                else
                    handled = false;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                else
                    handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                // The list position is saved before expanding, so loadPlaylistUi can scroll back
                // to it when the expanded playlist arrives.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getString(R.string.Audio73872_activity_title);
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, Audio73872.this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.share:
                // Share text prefers the service's now-playing text plus a remote track's URI,
                // then the local current item's description, then a station-name fallback.
                // Example: now-playing "Song" with a remote URI u gives the listening_to text for
                // "Song" followed by " u".
                String message = "";

                if (audioService != null && audioService.hasTrack()) {
                    String trackName = audioService.getNowPlayingText();

                    if (trackName != null && trackName.length() > 0 &&
                            !trackName.equals(getString(R.string.no_track)))
                        message = getString(R.string.listening_to, trackName);

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (message.length() > 0)
                            message += " ";
                        message += currentItem.uri;
                    }
                } else if (playlist != null &&
                        playlist.getCurrentIndex() != -1) {
                    message = describeItem(playlist.getCurrentItem());
                }

                if (message.length() == 0) {
                    message = getString(R.string.listening_to,
                            StationNames.getName(this, selectedIndex));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(shareIntent);
                break;
            default:
                handled = false;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();

        if (index == -1)
            return super.onContextItemSelected(item);

        Intent intent = null;

        switch (item.getGroupId()) {
            case CONTEXT_MENU_RINGTONE_ID:
                // Each sound type first needs write-settings access on API 23 and later, then
                // storage permission. requestWriteSettings comes back here through
                // onActivityResult.
                if (ringtoneEnabled) {
                    if (canWriteSettings())
                        requestStoragePermission(REQUEST_SET_RINGTONE, index);
                    else
                        requestWriteSettings(REQUEST_SET_RINGTONE, index);
                }
                break;
            case CONTEXT_MENU_NOTIFICATION_SOUND_ID:
                if (notificationEnabled) {
                    if (canWriteSettings())
                        requestStoragePermission(REQUEST_SET_NOTIFICATION, index);
                    else
                        requestWriteSettings(REQUEST_SET_NOTIFICATION, index);
                }
                break;
            case CONTEXT_MENU_ALARM_SOUND_ID:
                if (alarmEnabled) {
                    if (canWriteSettings())
                        requestStoragePermission(REQUEST_SET_ALARM, index);
                    else
                        requestWriteSettings(REQUEST_SET_ALARM, index);
                }
                break;
            case CONTEXT_MENU_INFO_ID:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        // The row is parked in trackInfoItem; onPrepareDialog starts the metadata
                        // fetch when the progress dialog appears.
                        trackInfoItem = audioItem;
                        showDialog(GETTING_TRACK_INFO);
                    }
                }
                break;
            case CONTEXT_MENU_SHARE_ID:
                if (shareEnabled) {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);

                        if (audioItem != null) {
                            String message = describeItem(audioItem);

                            if (message.length() == 0) {
                                message = getString(R.string.listening_to,
                                        StationNames.getName(
                                                this, selectedIndex));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null)
                        startActivity(intent);
                }
                break;
            // Download-and-play wraps a PLAY intent for this row in a PendingIntent and hands it
            // to the cache service as the autoplay action. The PLAY intent itself carries a second
            // PendingIntent that loads the playlist file. IdGenerator gives each PendingIntent its
            // own request code, so PendingIntent.getService does not return one for the other.
            case CONTEXT_MENU_CACHE_PLAY_ID:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        int requestCode = IdGenerator.next();
                        final Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent serviceIntent =
                                new Intent("com.brirotec.touba.audio.action.PLAY",
                                        null, this, AudioService.class);
                        serviceIntent.putExtra(
                                "com.brirotec.touba.extra.TRACK_INDEX", index);
                        serviceIntent.putExtra(
                                "com.brirotec.touba.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null)
                            serviceIntent.putExtra(
                                    "com.brirotec.touba.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        serviceIntent.putExtra(
                                "com.brirotec.touba.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio73872_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty())
                            serviceIntent.putExtra(
                                    "com.brirotec.touba.extra.TITLE", title);

                        intent = Audio73872_PlaylistManager.createLoadIntent(this,
                                "Audio73872_playlist.json");

                        serviceIntent.putExtra(
                                "com.brirotec.touba.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), intent, 0));

                        PendingIntent pendingIntent =
                                PendingIntent.getService(this, requestCode, serviceIntent, 0);

                        if (pendingIntent != null) {
                            // A bound cache service is called directly; otherwise the same request
                            // goes as a DOWNLOAD intent that starts the service with AUTOPLAY
                            // true.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                            } else {
                                intent = new Intent("com.brirotec.touba.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.brirotec.touba.extra.FROM_URI",
                                        audioItem.uri);
                                intent.putExtra("com.brirotec.touba.extra.AUTOPLAY", true);
                                intent.putExtra("com.brirotec.touba.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }
                            getEventName();
                            getString(R.string.Audio73872_activity_title);
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case CONTEXT_MENU_CACHE_DOWNLOAD_ID:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // An unbound cache service gets a DOWNLOAD intent with AUTOPLAY false; a
                        // bound one is asked directly to download.
                        if (audioCacheService == null) {
                            intent = new Intent("com.brirotec.touba.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.brirotec.touba.extra.FROM_URI",
                                    audioItem.uri);
                            intent.putExtra("com.brirotec.touba.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            audioCacheService.downloadFile(audioItem.uri);
                        }
                    }
                }
                break;
            case CONTEXT_MENU_CACHE_STOP_ID:
                // Cancelling needs the bound cache service; without it the entry does nothing.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null)
                        audioCacheService.cancelDownload(audioItem.uri);
                }
                break;
            case CONTEXT_MENU_CACHE_DELETE_ID:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (audioCacheService == null) {
                            intent = new Intent("com.brirotec.touba.AudioCache.action.DELETE",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.brirotec.touba.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        } else {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        }
                    }
                }
                break;
            case CONTEXT_MENU_PLAY_CONTEXT_ID:
            case CONTEXT_MENU_SELECT_TRACK_ID:
                playTrack(index);
                getEventName();
                getString(R.string.Audio73872_activity_title);
                break;
            case CONTEXT_MENU_PAUSE_PLAYBACK_ID:
                // Pause and stop act only if the row is still the service's current row in this
                // playlist when the entry is picked.
                if (audioService != null &&
                        playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(index)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);

                    intent = new Intent(audioService.getPauseAction(),
                            null, Audio73872.this, audioService.getClass());
                    startService(intent);
                }
                break;
            case CONTEXT_MENU_STOP_PLAYBACK_ID:
                if (audioService != null &&
                        playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(index)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);

                    intent = new Intent(audioService.getStopAction(),
                            null, Audio73872.this, audioService.getClass());
                    startService(intent);
                }
                break;
            case CONTEXT_MENU_RESET_PLAYBACK_ID:
                // Rewind seeks the service to 0 and zeroes the cached progress for the playing
                // row. For any other row it only zeroes the cached progress, and only with the
                // cache service bound. The list redraws only if something changed.
                if (audioService != null && playlist != null) {
                    boolean doRefresh = false;

                    if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(index)) {

                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null)
                            audioCacheService.setProgress(
                                    playlist.getUri(index), 0);
                        doRefresh = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(
                                playlist.getUri(index), 0);
                        doRefresh = true;
                    }

                    if (doRefresh) {
                        RecyclerView.Adapter adapter =
                                recyclerView.getAdapter();

                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Builds the listening_to text from the title plus an optional "(artist, album, year)" suffix
     * of the non-empty parts, and adds the URI for remote items. With no title it uses just the
     * URI, and with neither an empty description goes into the format. Example: title "A", album
     * "B", year "1999", remote URI u gives "A (B, 1999) u".
     */
    private String describeItem(AudioItem item) {
        String description = "";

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
                    String summary = title + " (";
                    if (hasArtist) {
                        summary += artist;
                        if (hasAlbum)
                            summary += ", " + album;
                        if (hasYear)
                            summary += ", " + year;
                    } else if (hasAlbum) {
                        summary += album;
                        if (hasYear)
                            summary += ", " + year;
                    } else if (hasYear) {
                        summary += year;
                    }
                    title = summary + ")";
                }
                if (item.isRemote()) {
                    if (title.length() > 0)
                        title += " ";
                    title += item.uri;
                }
                description = title;
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0)
                    description = item.uri;
            }
        }

        return getString(R.string.listening_to, description);
    }

    /**
     * Keys under which onSaveInstanceState stores the track info texts, status text and refresh
     * flags for onCreate to read back.
     */
    private static final String BUNDLE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String BUNDLE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String BUNDLE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String BUNDLE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String BUNDLE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String BUNDLE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String BUNDLE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String BUNDLE_STATUS_TEXT = "StatusText";
    private static final String BUNDLE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String BUNDLE_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String BUNDLE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * Dialog ids for showDialog: GETTING_TRACK_INFO is the progress dialog that starts a fetch,
     * and SHOWING_TRACK_INFO shows the result.
     */
    private static final int GETTING_TRACK_INFO = 3;
    private static final int SHOWING_TRACK_INFO = 2;
    /**
     * Menu group ids that onContextItemSelected switches on; each has to differ from every other
     * group id, including the cache ones below.
     */
    private static final int CONTEXT_MENU_INFO_ID = 6;
    private static final int CONTEXT_MENU_RINGTONE_ID = 1;
    private static final int CONTEXT_MENU_NOTIFICATION_SOUND_ID = 2;
    private static final int CONTEXT_MENU_ALARM_SOUND_ID = 3;
    private static final int CONTEXT_MENU_SHARE_ID = 4;

    // Context menu groups of the playlist rows.
    private static final int CONTEXT_MENU_CACHE_PLAY_ID = 11;
    /**
     * Each value is one action of the row menu, paired with a string in onCreateItemContextMenu.
     */
    private static final int CONTEXT_MENU_CACHE_DOWNLOAD_ID = 12;
    private static final int CONTEXT_MENU_CACHE_STOP_ID = 13;
    private static final int CONTEXT_MENU_PLAY_CONTEXT_ID = 14;
    private static final int CONTEXT_MENU_SELECT_TRACK_ID = 15;
    private static final int CONTEXT_MENU_PAUSE_PLAYBACK_ID = 16;
    private static final int CONTEXT_MENU_STOP_PLAYBACK_ID = 17;
    private static final int CONTEXT_MENU_RESET_PLAYBACK_ID = 18;
    private static final int CONTEXT_MENU_CACHE_DELETE_ID = 19;

    // Ringtone, Notification Sound, and Alarm Sound
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * The REQUEST_SET_* values serve both as pendingType and as permission request codes;
     * REQUEST_WRITE_SETTINGS is an activity-result code.
     */
    private static final int REQUEST_SET_RINGTONE = 1;
    private static final int REQUEST_SET_NOTIFICATION = 2;
    private static final int REQUEST_SET_ALARM = 3;

    /**
     * Intent extra naming a row to play on launch; it is read only when there is no saved state.
     */
    private static final String EXTRA_AUTOPLAY_TRACK = "AutoPlayTrack";

    // Toggles the current time text while playback is paused.
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        // Each tick flips the current-time label between visible and invisible; blinkVisible holds
        // the visibility the next tick applies.
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView
                        .setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Starts false, so the first tick hides the label.
     */
    private boolean blinkVisible = false;
    /**
     * Polls the service position once a second and reschedules itself only while the service is
     * playing. A position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null || seekBar == null)
                return;
            int pos = audioService.getPosition();
            if (pos != -1) {
                seekBar.setProgress(pos);
                updateCurrentTime(TimeFormatter.format(pos));
            } else {
                seekBar.setProgress(pos);
                updateCurrentTime("0:00");
            }
            // Only post the next update if we are still playing.
            if (audioService.isPlaying())
                seekBar.postDelayed(progressUpdater, 1000);
        }
    };

    /**
     * Fetch in progress for the track info dialog. It can hold a MetadataFetchTask, AssetInfoTask
     * or StreamInfoTask, and it is cancelled when the progress dialog is cancelled or the activity
     * is destroyed.
     */
    TrackInfoTask trackInfoTask;

    // Url and metadata dialog.
    int trackInfoScrollY;
    /**
     * Inflated each time the SHOWING_TRACK_INFO dialog is created, then filled in onPrepareDialog.
     */
    private View trackInfoView;
    /**
     * Texts of the info dialog, set by setTrackInfo or the TrackInfoTask listener and saved across
     * recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Row whose info is being fetched. Non-null tells onPrepareDialog to run a fetch, and it is
     * saved so a recreated activity can resume it.
     */
    AudioItem trackInfoItem;
    /**
     * True while the info dialog is meant to be open; its OK button or a cancel clears it.
     */
    boolean showingTrackInfo;

    /**
     * Refresh menu item kept from onCreateOptionsMenu, or null when the menu has none.
     */
    private MenuItem refreshItem;

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Fills the dialog texts from the item and optional stream metadata. With metadata, the title
     * gains the stream's song title after a blank line, and the stream text lists status,
     * listeners, peak, maximum and bitrate, one per line. Without it, only the item title and
     * description appear. Artist, album and year are blank on this path.
     */
    private void setTrackInfo(AudioItem item, ShoutcastInfo info) {
        String shoutcastText;

        // empty() is compared by reference, so only the instance it returns counts as no metadata.
        if (info != null && info != ShoutcastInfo.empty()) {
            String separator = System.getProperty("line.separator");
            trackInfoTitle = info.getSongTitle().length() > 0 ?
                    item.title + separator + separator + info.getSongTitle() : item.title;
            shoutcastText = new StringBuilder()
                    .append(getString(info.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)))
                    .append(separator)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)))
                    .append(separator)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)))
                    .append(separator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate)))
                    .toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }

        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Clears the fetch state, then on the handler's thread swaps the progress dialog for the info
     * dialog with its scroll reset to the top.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(GETTING_TRACK_INFO);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(SHOWING_TRACK_INFO);
                    isHtmlNew(item.uri);
                }
            });
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case SHOWING_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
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
            case GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch and forgets the item, so it is
                // not resumed after recreation.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(GETTING_TRACK_INFO);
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
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == SHOWING_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or missing title shows track_has_no_title.
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (albumText != null)
                        albumText.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (yearText != null)
                        yearText.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // Restore the scroll position of the dialog.
                        final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the new text is laid out;
                            // scrolling earlier would be limited by the previous content height.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }
            }
        } else if (id == GETTING_TRACK_INFO) {
            final AudioItem item = trackInfoItem;

            // With no item there is nothing to fetch, and the progress dialog is removed on the
            // next pass of the handler rather than while it is being prepared.
            if (item == null) {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(GETTING_TRACK_INFO);
                        }
                    });
                }
                return;
            }

            if (item.type.isLiveStream()) {
                // A live stream whose last fetch came back empty skips the network and shows the
                // dialog without metadata.
                if (isHtmlNew(item.uri)) {
                    trackInfoItem = item;
                    MetadataFetchTask shoutcastTask = new MetadataFetchTask(new MetadataFetchTask.Listener() {
                        @Override
                        public void onShoutcastInfo(ShoutcastInfo info) {
                            // A null or empty result marks the URI in lastBadHtml, so the next
                            // request for it skips the fetch.
                            if (info == null || info == ShoutcastInfo.empty())
                                lastBadHtml = item.uri;
                            showTrackInfo(item, info);
                        }

                        @Override
                        public void onError(String url, int errorCode) {
                            // The empty status that follows is remembered above.
                        }
                    });
                    trackInfoTask = shoutcastTask;
                    shoutcastTask.execute(new String[]{item.uri});
                    return;
                }

                showTrackInfo(item, ShoutcastInfo.empty());
                return;
            }

            trackInfoItem = item;
            // On the handler's thread, the listener swaps dialogs. A missing or empty tag title
            // falls back to the item's title, and the stream text is blanked.
            TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                @Override
                public void onTrackInfo(final String title, final String album,
                                        final String artist, final String year) {
                    trackInfoTask = null;
                    trackInfoItem = null;

                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(GETTING_TRACK_INFO);
                                trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                                trackInfoAlbum = album;
                                trackInfoArtist = artist;
                                trackInfoYear = year;
                                trackInfoShoutcast = "";
                                trackInfoDescription = item.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(SHOWING_TRACK_INFO);
                            }
                        });
                    }
                }
            };

            if (item.isAsset()) {
                AssetInfoTask assetTask = new AssetInfoTask(listener);
                trackInfoTask = assetTask;

                try {
                    String url = item.uri;
                    String folder = playlist != null ? playlist.folder : null;
                    // Assets are opened relative to the playlist folder when it is non-empty.
                    // Example: folder "music" and URI "a.mp3" give "music/a.mp3".
                    String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                    // openFd throws IOException for a missing or compressed asset. The catch then
                    // shows the dialog with the item's own title and description.
                    assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                } catch (IOException e) {
                    e.printStackTrace();
                    trackInfoTask = null;
                    trackInfoItem = null;

                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(GETTING_TRACK_INFO);
                                setTrackInfo(item, null);
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(SHOWING_TRACK_INFO);
                            }
                        });
                    }
                }
                return;
            }

            StreamInfoTask fetchTask = new StreamInfoTask(listener);
            trackInfoTask = fetchTask;
            fetchTask.execute(new String[]{item.uri});
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", trackInfoItem);

        // lastBadHtml is stored under "LastBad7Html", the key onCreate reads back.
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View scrollView =
                    trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                // The scroll position is read from the live view, so the restored dialog reopens
                // at the same place.
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(BUNDLE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        outState.putString(BUNDLE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(BUNDLE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(BUNDLE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(BUNDLE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(BUNDLE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);

        outState.putString(BUNDLE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(BUNDLE_START_PROGRESS_WHEN_READY, startProgressWhenReady);
        outState.putBoolean(BUNDLE_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(BUNDLE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(BUNDLE_STATUS_TEXT, statusText);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the write-settings screen, the stored request continues with the storage
        // permission step if access was granted and is dropped otherwise.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingIndex != -1)
                    requestStoragePermission(pendingType, pendingIndex);
            } else {
                pendingType = -1;
                pendingIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        // The request code is the REQUEST_SET_* value sent as pendingType, and a grant starts the
        // matching set-sound flow for pendingIndex. The pending fields are cleared afterwards in
        // every case, denied or unknown codes included.
        switch (requestCode) {
            case REQUEST_SET_RINGTONE:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    startSetRingtone(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_SET_NOTIFICATION:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    startSetRingtone(pendingIndex,
                            RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_SET_ALARM:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    startSetRingtone(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions,
                        grantResults);
                break;
        }

        pendingType = -1;
        pendingIndex = -1;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio73872_activity_title);

        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);

        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);

            // NO_ID leaves the inflated controls with the id set on the music_controls layout's
            // own root.
            viewStub.setInflatedId(View.NO_ID);

            View controlsView = viewStub.inflate();
            if (controlsView == null)
                viewStub.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // A fixed size lets RecyclerView skip measuring itself again when the adapter's contents
        // change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean trackInfoPending;

        if (bundle != null) {
            // trackInfoPending is true when the info dialog was showing or a fetch was under way;
            // it selects the age limit passed to requestPlaylistLoad.
            trackInfoPending = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = bundle.getString("LastBad7Html");
            trackInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null)
                trackInfoPending = true;

            trackInfoTitle = bundle.getString(BUNDLE_TRACK_INFO_TITLE);
            trackInfoAlbum = bundle.getString(BUNDLE_TRACK_INFO_ALBUM);
            trackInfoArtist = bundle.getString(BUNDLE_TRACK_INFO_ARTIST);
            trackInfoYear = bundle.getString(BUNDLE_TRACK_INFO_YEAR);
            trackInfoShoutcast = bundle.getString(BUNDLE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = bundle.getString(BUNDLE_TRACK_INFO_DESCRIPTION);

            trackInfoScrollY = bundle.getInt(BUNDLE_TRACK_INFO_SCROLL_Y, 0);

            statusText = bundle.getString(BUNDLE_STATUS_TEXT);
            if (statusText != null)
                setTrackTitle(statusText);

            startProgressWhenReady = bundle.getBoolean(BUNDLE_START_PROGRESS_WHEN_READY);
            needRefreshAction = bundle.getBoolean(BUNDLE_NEED_REFRESH_ACTION);
            playlistExpandable = bundle.getBoolean(BUNDLE_PLAYLIST_IS_EXPANDABLE);
        } else {
            trackInfoPending = false;
        }

        Intent intent = getIntent();

        // Autoplay is read only on a fresh start, so recreation does not play the track again.
        if (intent != null && bundle == null) {
            autoPlayTrack =
                    intent.getIntExtra(EXTRA_AUTOPLAY_TRACK, -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoStartPending = false;

        // While the manager is already loading, its pending reply supplies the playlist. Only the
        // refresh flags are set here, and the spinner starts if the manager is expanding.
        if (!Audio73872_PlaylistManager.isLoading(this)) {
            playlistExpandable =
                    Playlist.isExpandable(this,
                            R.array.Audio73872_track_types,
                            R.array.Audio73872_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                // The age limit is one day normally and 0 while track info is pending or showing.
                requestPlaylistLoad(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander expander =
                        new Playlist.PlaylistExpander(this);

                expander.key = "Audio73872/playlist_55";

                Playlist.PlaylistExpander resourceExpander = expander.fromResources(
                        this,
                        R.array.Audio73872_track_files,
                        R.array.Audio73872_track_titles,
                        R.array.Audio73872_track_descriptions,
                        R.array.Audio73872_track_types);

                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.playlistId = getClass().getName();
                // Non-expandable: the playlist is built synchronously from the four resource
                // arrays and shown right away.
                playlist = resourceExpander.build();

                loadPlaylistUi();
            }
        } else {
            if (bundle == null) {
                needRefreshAction =
                        Playlist.isExpandable(this,
                                R.array.Audio73872_track_types,
                                R.array.Audio73872_track_files);
                playlistExpandable = needRefreshAction;
            }

            if (Audio73872_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }

        // Hardware volume keys control the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(
                Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null)
            lastRotation = display.getRotation();

        // White means no custom foreground, so the toolbar theme's text color is used.
        applyColors(Color.WHITE);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The list position is saved every time the activity leaves the foreground.
        saveListPosition();
        configChanging = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Recorded before the superclass supplies the retained instance.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onDestroy() {
        // Only the metadata fetch is cancelled here; bindings and receivers are released in
        // onStop.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();

        playbackMode = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindPending) {
            bindPending = true;
            Intent intent = new Intent("com.brirotec.touba.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.brirotec.touba.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound)
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        if (audioServiceReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.brirotec.touba.broadcast.STATE_CHANGED");

            intentFilter.addAction("com.brirotec.touba.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.brirotec.touba.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.brirotec.touba.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.brirotec.touba.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }

        if (setRingtoneReceiver == null) {
            IntentFilter setFilter =
                    new IntentFilter("com.brirotec.touba.SetRingtoneService.RINGTONE_SET");
            setFilter.addAction("com.brirotec.touba.SetRingtoneService.ERROR");
            setFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null)
                broadcastManager.registerReceiver(setRingtoneReceiver, setFilter);
        }

        // Register the playlist manager receiver.

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.brirotec.touba.Audio73872.PlaylistManager.broadcast.PLAYLIST_LOADED");

            intentFilter.addAction(
                    "com.brirotec.touba.Audio73872.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");

            intentFilter.addAction(
                    "com.brirotec.touba.Audio73872.PlaylistManager.broadcast.PLAYLIST_SAVED");

            intentFilter.addAction(
                    "com.brirotec.touba.Audio73872.PlaylistManager.broadcast.PLAYLIST_EXPANDED");

            intentFilter.addAction(
                    "com.brirotec.touba.Audio73872.PlaylistManager.broadcast.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null)
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);

        }

        refreshPlaybackUi();
    }

    private void refreshPlaybackUi() {

        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) return;

        if (audioService != null && isPlayingCurrentPlaylist()) {
            seekBar.setEnabled(true);

            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());

                if (trackTitleView == null || statusText == null ||
                        statusText.equals(getString(R.string.no_track)))
                    setTrackTitle(audioService.getNowPlayingText());

                int pos = audioService.getPosition();

                if (pos != -1) {
                    seekBar.setProgress(pos);
                    updateCurrentTime(TimeFormatter.format(pos));
                } else {
                    seekBar.setProgress(0);
                    updateCurrentTime("0:00");
                }

                int duration = audioService.getDuration();

                updateTotalTime(duration != -1 ?
                        TimeFormatter.format(duration) : "0:00");

                // The updater starts only for active playback and then keeps rescheduling itself
                // while the service plays.
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            } else {
                seekBar.setProgress(0);
            }

            seekBar.setOnSeekBarChangeListener(
                    new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress,
                                                      boolean fromUser) {
                            // Only user drags seek, and only while the service is on this
                            // playlist; the time label follows the drag either way.
                            if (fromUser && audioService != null) {
                                if (isPlayingCurrentPlaylist())
                                    audioService.seekTo(progress);
                                updateCurrentTime(TimeFormatter.format(progress));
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
            updateCurrentTime("0:00");
            updateTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
    }


    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable &&
                !Audio73872_PlaylistManager.isSaving(this))
            savePlaylist();

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            bindPending = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onClick(View v) {
        Intent intent = null;

        if (v == null) return;

        int buttonId = v.getId();
        if (buttonId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                intent.putExtra("com.brirotec.touba.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.brirotec.touba.extra.PLAYER_TYPE", 0);
                startService(intent);

                getEventName();
                getString(R.string.Audio73872_activity_title);
            }
        } else if (buttonId == R.id.pause) {
            if (audioService != null) {
                intent = new Intent(audioService.getPauseAction(),
                        null, Audio73872.this, audioService.getClass());
                startService(intent);
            }
        } else if (buttonId == R.id.stop) {
            if (audioService != null) {
                intent = new Intent(audioService.getStopAction(),
                        null, Audio73872.this, audioService.getClass());
                startService(intent);
            }
        } else if (buttonId == R.id.prev) {
            if (isPlayingCurrentPlaylist()) {
                intent = new Intent(audioService.getPrevAction(),
                        null, Audio73872.this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(Audio73872.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (buttonId == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                intent = new Intent(audioService.getNextAction(),
                        null, Audio73872.this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(Audio73872.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (buttonId == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
            }
        } else if (buttonId == R.id.indicator_shuffle) {
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        }
    }
}
