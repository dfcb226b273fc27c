/*
 * Holds at most one MediaPlayer at a time. start releases the old one, builds a new one and
 * prepares it asynchronously, and onPrepared starts playback only while the state is still
 * Preparing. The Playlist holds the cursor and the repeat and shuffle modes, and next, previous
 * and track completion move that cursor through advance and previous. A static instance lets
 * playlist managers hand over a loaded playlist from any thread; the hand-over is posted to the
 * main thread and plays the waiting track when the ids match. A remote track whose copy is marked
 * downloaded in the audio_cache.dat index plays from that file instead of the network.
 */
package com.brirotec.touba;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Plays the tracks of one playlist with MediaPlayer and reports its state, track, position,
 * now-playing text and errors as local broadcasts. Commands arrive as started intents; the screens
 * bind to read the state and hand over playlists.
 */
import java.io.File;

public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {

    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    private static final String ACTION = "com.brirotec.touba.audio.action.";
    private static final String BROADCAST = "com.brirotec.touba.broadcast.";
    private static final String EXTRA = "com.brirotec.touba.extra.";

    /**
     * Set in onCreate and cleared in onDestroy; handOver reads it on the main thread.
     */
    private static AudioService instance;

    /** Milliseconds into the next prepared track at which it starts; used once. */
    public int startPosition;

    private LocalBroadcastManager broadcasts;
    private MediaPlayer player;
    /**
     * True from onPrepared until the next releasePlayer; duration, position and seeking depend on
     * it.
     */
    private boolean prepared;
    /**
     * Set for each track in start: true for a remote track with no usable cached copy.
     */
    private boolean streaming;
    private PlaybackState state = PlaybackState.Stopped;
    private Playlist playlist;
    private AudioItem track;
    private String nowPlayingText = "";
    /**
     * Taken from each start intent's PLAYER_TYPE extra, keeping the previous value when the extra
     * is absent, and sent with every STATE_CHANGED broadcast.
     */
    private int playerType;

    /**
     * These fields describe one waiting PLAY request; setAutoPlay(false) ends the wait by clearing
     * the id and the manager receiver.
     */
    private boolean autoPlay;
    private String pendingPlaylistId;
    private int pendingIndex;
    private String pendingTitle;
    private BroadcastReceiver managerReceiver;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcasts = LocalBroadcastManager.getInstance(this);
        instance = this;
    }

    @Override
    public void onDestroy() {
        // Ends any waiting playlist request and unregisters its receiver before the player is
        // released.
        setAutoPlay(false);
        releasePlayer();
        // Guarded so a service created after this one keeps its place in instance.
        if (instance == this)
            instance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null)
            return START_NOT_STICKY;
        String action = intent.getAction();
        playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
        if (getPlayAction().equals(action)) {
            // Without TRACK_INDEX, the playlist's current index is used, or 0 when no playlist is
            // held.
            int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
            String id = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
            // An id the service does not hold starts a load and a wait. Otherwise the held
            // playlist is used, even when the intent names no id.
            if (id != null && (playlist == null || !id.equals(playlist.id)))
                requestPlaylist(id, index, intent);
            else
                play(index);
        } else if (getPauseAction().equals(action)) {
            pause();
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getNextAction().equals(action)) {
            // advance and previous move the playlist's cursor; skip acts only if the cursor
            // actually moved.
            skip(playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL));
        } else if (getPrevAction().equals(action)) {
            skip(playlist != null && playlist.previous());
        }
        return START_NOT_STICKY;
    }

    public String getPlayAction() {
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    public String getNextAction() {
        return ACTION + "NEXT";
    }

    public String getPrevAction() {
        return ACTION + "PREVIOUS";
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Takes the list the service plays from; the track in the player, if any, plays on. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /**
     * Whether the track of a PLAY intent for a playlist the service does not hold plays when the
     * manager hands that playlist over; false drops such a request.
     */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
        // Turning it off also drops the waiting id and stops listening for the manager's failure
        // broadcasts.
        if (!autoPlay) {
            pendingPlaylistId = null;
            if (managerReceiver != null) {
                broadcasts.unregisterReceiver(managerReceiver);
                managerReceiver = null;
            }
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null)
            playlist.repeatMode = repeatMode;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** Whether a track is prepared in the player, so its duration and position can be read. */
    public boolean hasTrack() {
        return player != null && prepared;
    }

    /** Whether the track in the player comes from the network. */
    public boolean isStreaming() {
        return player != null && streaming;
    }

    /** The item in the player, or null when none is. */
    public AudioItem getCurrentItem() {
        return track;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    /** In milliseconds, or -1 when no track is prepared. */
    public int getDuration() {
        return hasTrack() ? player.getDuration() : -1;
    }

    /** In milliseconds, or -1 when no track is prepared. */
    public int getPosition() {
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    public void seekTo(int position) {
        if (hasTrack())
            player.seekTo(position);
    }

    /** Called by the playlist managers when they have loaded a playlist; any thread. */
    public static void onPlaylistLoaded(Playlist playlist) {
        handOver(playlist);
    }

    /** Called by the playlist managers when they have expanded a playlist; any thread. */
    public static void onPlaylistExpanded(Playlist playlist) {
        handOver(playlist);
    }

    private static void handOver(final Playlist playlist) {
        // Managers may call from background threads, so the check and the play are posted to the
        // main thread, where onStartCommand also runs.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                // Plays only when a request is waiting for exactly this id and the playlist has
                // tracks. If the loaded and expanded calls both arrive for one list, playback
                // starts once, because setAutoPlay(false) ends the wait.
                if (service != null && playlist != null && service.autoPlay
                        && playlist.id != null && playlist.id.equals(service.pendingPlaylistId)
                        && playlist.size() > 0) {
                    int index = service.pendingIndex;
                    service.setAutoPlay(false);
                    service.setPlaylist(playlist);
                    service.play(index);
                }
            }
        });
    }

    /**
     * Plays track index of a playlist the service does not hold: the manager's load intent is sent,
     * and the track plays when the manager hands the playlist over. A failed load ends the wait.
     */
    private void requestPlaylist(String id, int index, Intent intent) {
        // The earlier wait and its receiver are dropped before this one is recorded, so at most
        // one manager receiver is registered.
        setAutoPlay(false);
        autoPlay = true;
        pendingPlaylistId = id;
        pendingIndex = index;
        pendingTitle = intent.getStringExtra(EXTRA + "TITLE");
        String prefix = intent.getStringExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX");
        // Without a manager prefix, a failed load can't be heard, and the request waits until a
        // later call ends it.
        if (prefix != null) {
            // Either PLAYLIST_NOT_LOADED or ERROR from the manager ends the wait with an error
            // broadcast.
            IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(prefix + "broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            managerReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    playlistNotLoaded();
                }
            };
            broadcasts.registerReceiver(managerReceiver, filter);
        }
        // Without a load intent nothing asks the manager, but the request is still served if that
        // playlist is handed over.
        PendingIntent load = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
        if (load != null) {
            try {
                load.send();
            } catch (PendingIntent.CanceledException e) {
                playlistNotLoaded();
            }
        }
    }

    private void playlistNotLoaded() {
        setAutoPlay(false);
        // setAutoPlay(false) leaves pendingTitle set, so the message can still name it; a missing
        // title gives an empty string.
        broadcastError(getString(R.string.audio_error_playlist, pendingTitle != null ? pendingTitle : ""));
    }

    private void play(int index) {
        // Without a playlist, or with an index outside it, the request is ignored.
        if (playlist == null || !playlist.isValidIndex(index))
            return;
        AudioItem item = playlist.getItem(index);
        playlist.setCurrentIndex(index);
        // When the same track is already in the player, a paused one resumes and a preparing or
        // playing one is left alone; otherwise the track is started afresh.
        if (player != null && item.isSameAs(track)) {
            if (state == PlaybackState.Paused)
                resume();
            if (state != PlaybackState.Stopped)
                return;
        }
        start(item);
    }

    private void resume() {
        // Paused before preparation ended: returning to Preparing lets onPrepared start the track.
        if (prepared) {
            player.start();
            setState(PlaybackState.Playing);
        } else {
            setState(PlaybackState.Preparing);
        }
    }

    private void pause() {
        // A pause during preparation only changes the state, and onPrepared then leaves the track
        // unstarted.
        if (state == PlaybackState.Playing)
            player.pause();
        if (state == PlaybackState.Playing || state == PlaybackState.Preparing)
            setState(PlaybackState.Paused);
    }

    private void stop() {
        // track is cleared so play treats the next request as a new track.
        releasePlayer();
        track = null;
        if (state != PlaybackState.Stopped)
            setState(PlaybackState.Stopped);
        // The service also ends itself, though screens still bound to it keep it running.
        stopSelf();
    }

    /** After next or previous moved the cursor: plays the new track unless stopped. */
    private void skip(boolean moved) {
        if (!moved)
            return;
        // A move while stopped only announces the new track; nothing plays.
        if (state == PlaybackState.Stopped)
            broadcast(new Intent(BROADCAST + "TRACK_CHANGED"));
        else
            start(playlist.getCurrentItem());
    }

    private void start(AudioItem item) {
        releasePlayer();
        track = item;
        // A remote track with an offline copy in the cache index plays that copy.
        AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
        // The copy is used only if the index marks it downloaded and the file is still on disk;
        // otherwise the URI is streamed.
        String copy = cache != null && item.isRemote() && cache.isCached(item.uri) ? cache.getFilePath(item.uri) : null;
        if (copy != null && !new File(copy).exists())
            copy = null;
        streaming = item.isRemote() && copy == null;
        // Falls back to the uri when the title is null or empty.
        nowPlayingText = item.title != null && item.title.length() > 0 ? item.title : item.uri;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnSeekCompleteListener(this);
        setState(PlaybackState.Preparing);
        broadcast(new Intent(BROADCAST + "TRACK_CHANGED"));
        broadcast(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", nowPlayingText));
        try {
            if (item.isAsset()) {
                // Asset uris are relative to the playlist's folder: folder "clips" and uri "a.mp3"
                // give "clips/a.mp3". With no folder, the uri is used as is.
                String folder = playlist != null ? playlist.folder : null;
                String path = folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri;
                AssetFileDescriptor fd = getAssets().openFd(path);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // The player keeps its own reference to the file, so the descriptor is closed at
                // once.
                fd.close();
            } else {
                player.setDataSource(copy != null ? copy : item.uri);
            }
            player.prepareAsync();
        } catch (Exception e) {
            fail();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        // A start position is applied once and then cleared, so the next track starts at 0.
        if (startPosition > 0)
            mp.seekTo(startPosition);
        startPosition = 0;
        // Only a track still in Preparing starts; one paused during preparation stays prepared and
        // paused.
        if (state == PlaybackState.Preparing) {
            mp.start();
            setState(PlaybackState.Playing);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // advance decides by the playlist's modes whether another track follows; if none does,
        // playback and the service stop.
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.TRACK_COMPLETED))
            start(playlist.getCurrentItem());
        else
            stop();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        fail();
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        // Reports the position reached once the seek has finished.
        broadcast(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", getPosition()));
    }

    /** The track can't be played: playback stops, and the message follows, so it stays on show. */
    private void fail() {
        String title = nowPlayingText;
        stop();
        broadcastError(getString(R.string.audio_error_track, title));
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        // Reset even when there is no player, so hasTrack stays false.
        prepared = false;
    }

    private void setState(PlaybackState state) {
        this.state = state;
        // The held playlist records every state change too.
        if (playlist != null)
            playlist.playbackState = state;
        broadcast(new Intent(BROADCAST + "STATE_CHANGED").putExtra(EXTRA + "STATE", state.name())
                .putExtra(EXTRA + "PLAYER_TYPE", playerType));
    }

    private void broadcastError(String message) {
        broadcast(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", message));
    }

    private void broadcast(Intent intent) {
        // Every local broadcast here carries the default category, so receivers' filters have to
        // list it as well.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcasts.sendBroadcast(intent);
    }
}
