/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome through local broadcasts whose action names start with getPrefix().
 * Progress is kept in two places: the volatile status field for this instance, and private
 * SharedPreferences written by setStatus, so static helpers such as isLoading can read it without
 * a reference to the service. The static currentPlaylist links the actions: a successful LOAD or
 * EXPAND replaces it, while EXPAND and SAVE read it, so one of the first two must run before them.
 * A CANCEL intent is caught in onStartCommand on the main thread and flags the running loader or
 * expander.
 */
package com.brirotec.touba;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio68161_PlaylistManager extends IntentService {

    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Volatile because onDestroy and onStartCommand read it on the main thread while
     * onHandleIntent writes it on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL intent and never reset, so LOAD and EXPAND jobs handled later by this
     * instance are all treated as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives the service instance, which IntentService stops once its queue is
     * empty, and it is shared with the static getters.
     */
    private static Playlist currentPlaylist;

    /**
     * Hold the current worker objects so that cancellation from the main thread can reach them;
     * each job replaces them with new ones.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader store;

    public Audio68161_PlaylistManager() {
        super("Audio68161_PlaylistManager");
    }

    /**
     * Builds a LOAD request whose max age of 0 turns off the staleness check in loadPlaylist, so
     * any file that is read successfully counts as fresh.
     */
    static Intent createLoadIntent(Context context, String fileName){
        Intent intent = new Intent("com.brirotec.touba.Audio68161.PlaylistManager.action.LOAD", null, context, Audio68161_PlaylistManager.class);
        intent.putExtra("com.brirotec.touba.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("com.brirotec.touba.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns the status most recently persisted by setStatus, or UNKNOWN when nothing is stored;
     * values are written as enum names, so valueOf maps them back.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPref = contextWrapper.getSharedPreferences("com.brirotec.touba.Audio68161.PlaylistManager",Context.MODE_PRIVATE);
        if(sharedPref != null && sharedPref.contains("STATUS"))
            status = PlaylistStatus.valueOf(sharedPref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));

        return status;
    }

    public static String getPrefix(){
        return "com.brirotec.touba.Audio68161.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist(){
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper){
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as both loading and saving, so isLoading and isSaving both return true
     * while an expansion runs.
     */
    static boolean isLoading(ContextWrapper contextWrapper){
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper){
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish; otherwise a pending or running load is marked
        // cancelled, and any pending or running expansion is cancelled before the service goes
        // away.
        if(status != PlaylistStatus.SAVING && store != null && (store.isRunning() || store.isPending()))
            store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if(expander != null && (expander.isRunning() || expander.isPending()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Checked here rather than in onHandleIntent because IntentService queues intents and runs
        // them one by one, so a CANCEL there would wait behind the very job it targets; this
        // method runs on the main thread as soon as the intent arrives.
        if(intent!= null && "com.brirotec.touba.Audio68161.PlaylistManager.action.CANCEL".equals(intent.getAction())){
            // the caller wants to stop the thread
            cancelled = true;
            // load
            if(store != null)
                store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            // expand
            if(expander != null)
                expander.cancel();
            stopSelf();
        }
        // The CANCEL intent is still passed on and queued, and its branch in onHandleIntent does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.brirotec.touba.Audio68161.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra("com.brirotec.touba.PlaylistManager.extra.FILENAME");
                // defaults to one day
                final long maxAgeMilliseconds = intent.getLongExtra("com.brirotec.touba.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                // A null or empty file name skips loading and reports ERROR_LOADING.
                if(fileName != null && !"".equals(fileName)) {
                    Playlist loadedPlaylist = loadPlaylist(fileName, maxAgeMilliseconds);
					// Cancellation takes priority over any result: even a playlist that did load
					// is dropped, and CANCELLED_LOADING is reported.
					if(cancelled
							|| ((store != null && store.isCancelled())
							|| (expander != null && expander.isCancelled()))){
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
					else {
						if (loadedPlaylist != null) {
							if (loadedPlaylist != null) {
								// report loaded playlist
								Intent bcIntent = new Intent();
								bcIntent.setAction(getPrefix() + "broadcast.PLAYLIST_LOADED");
								bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The loaded playlist becomes the input for later EXPAND and SAVE
								// requests.
								setCurrentPlaylist(loadedPlaylist);
								bcIntent.putExtra("com.brirotec.touba.PlaylistManager.extra.FILENAME", fileName);
								bcIntent.putExtra("com.brirotec.touba.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
								broadcastManager.sendBroadcast(bcIntent);
							}
						} else {
							// Reached for stale, missing or unreadable files; receivers read the
							// reason from the STATUS extra, for example STALE when the file is
							// older than the max age.
							Intent bcIntent = new Intent();
							bcIntent.setAction(getPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
							bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// If the loader was cancelled without throwing, the status sent here
							// is still LOADING.
							bcIntent.putExtra("com.brirotec.touba.PlaylistManager.extra.STATUS", status.name());
							bcIntent.putExtra("com.brirotec.touba.PlaylistManager.extra.FILENAME", fileName);
							broadcastManager.sendBroadcast(bcIntent);
						}
					}
                }else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            } else if ("com.brirotec.touba.Audio68161.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist inputPlaylist = getCurrentPlaylist();
                // Expansion needs a playlist from an earlier LOAD or EXPAND; without one,
                // ERROR_EXPANDING is sent with no file name or id.
                if(inputPlaylist != null) {
                    String inputPlaylistId = inputPlaylist.id;
                    // note that for arrays 0 is a default, invalid value
                    int filesArrayId = intent.getIntExtra("com.brirotec.touba.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesArrayId = intent.getIntExtra("com.brirotec.touba.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsArrayId = intent.getIntExtra("com.brirotec.touba.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesArrayId = intent.getIntExtra("com.brirotec.touba.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String outputPlaylistFileName = intent.getStringExtra("com.brirotec.touba.PlaylistManager.extra.FILENAME");
                    // A null file name passes the empty-string test, but savePlaylist later
                    // rejects it with ERROR_SAVING.
                    boolean saveOutputPlaylist = !"".equals(outputPlaylistFileName)
                            && intent.getBooleanExtra("com.brirotec.touba.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    Playlist playlistOutput = null;
                    // A cancel that arrived before expansion starts skips the work entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, inputPlaylist.id);
                        return;
                    }else if(inputPlaylist != null){
                        Resources resources = getResources();
                        if(resources != null){
                            expander = new Playlist.PlaylistExpander(inputPlaylist.id, inputPlaylist.title);
                            if(expander != null) {
                                String[] filesArray = resources.getStringArray(filesArrayId);
                                String[] titlesArray = resources.getStringArray(titlesArrayId);
                                String[] descriptionsArray = resources.getStringArray(descriptionsArrayId);
                                String[] trackTypesArray = resources.getStringArray(trackTypesArrayId);
                                Playlist.PlaylistExpander currentExpander = expander;
                                // carry the input playlist's details over to the expanded one
                                currentExpander.description = inputPlaylist.description;
                                currentExpander.category = inputPlaylist.category;
                                currentExpander.author = inputPlaylist.author;
                                currentExpander.language = inputPlaylist.language;
                                // The four resource arrays go to the expander together, and the
                                // result of expand is built into the output playlist.
                                playlistOutput = currentExpander.expand(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
                            }
                        }
                    }
                    // Checked after expand returns, since a CANCEL can flag the expander while it
                    // runs; the input playlist's id is reported in this case.
                    if(expander != null && expander.isCancelled()){
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, inputPlaylistId);
                    }else if(playlistOutput != null){
                        setStatus(PlaylistStatus.EXPANDED);
                        // Receives the output, which also replaces currentPlaylist below.
                        AudioService.onPlaylistExpanded(playlistOutput);
                        if(playlistOutput != null) {
                            Intent bcIntent = new Intent();
                            bcIntent.setAction(getPrefix() + "broadcast.PLAYLIST_EXPANDED");
                            bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(playlistOutput);
                            bcIntent.putExtra("com.brirotec.touba.PlaylistManager.extra.PLAYLIST_ID", playlistOutput.id);
                            broadcastManager.sendBroadcast(bcIntent);
                        }
                        // Saving runs after the EXPANDED broadcast, so listeners see EXPANDED
                        // first and then SAVING followed by SAVED or ERROR_SAVING.
                        if(saveOutputPlaylist){
                            savePlaylist(playlistOutput, outputPlaylistFileName);
                        }

                    }else{
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, inputPlaylistId);
                    }
                }else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }else if("com.brirotec.touba.Audio68161.PlaylistManager.action.SAVE".equals(action)) {
                // SAVE writes whatever currentPlaylist holds; if there is no playlist or no file
                // name, savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = getCurrentPlaylist();
                String fileName = intent.getStringExtra("com.brirotec.touba.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, fileName);
            }else if("com.brirotec.touba.Audio68161.PlaylistManager.action.CANCEL".equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Returns null unless the load succeeded and the data is fresh. Status ends as FRESH, STALE,
     * NOT_FOUND or ERROR_LOADING, or stays LOADING on cancel.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMilliseconds){
        store = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if(store != null) {
            try {
                // now is taken before the load, so age is measured from the time of the request;
                // with a one-day max age, a timestamp two days old gives 172800000 ms, which
                // exceeds 86400000 and yields STALE.
                long now = System.currentTimeMillis();
                store.load(this, fileName);
                if(!store.isCancelled() && !store.hasFailed()) {
                    long ageMillisecs = now - store.timestamp;
                    // A timestamp in the future gives a negative age and also counts as stale; a
                    // max age of 0 or less accepts any age.
                    if (maxAgeMilliseconds > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMilliseconds)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = store.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService receives the playlist before the caller broadcasts
                        // PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if(store.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Each status change goes to the field, which this instance and its broadcasts use, and to
     * SharedPreferences, which readStatus uses.
     */
    private void setStatus(PlaylistStatus status){
        this.status = status;
        putStatus("STATUS", status);
    }

    private void savePlaylist(Playlist playlist, String fileName){
        try {
            if(playlist != null && fileName != null && !"".equals(fileName)){
                setStatus(PlaylistStatus.SAVING);
                // Because status is already SAVING when store is replaced, onDestroy will not
                // cancel this save.
                store = new Playlist.PlaylistLoader(playlist);
                if(store != null) {
                    store.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    Intent bcIntent = new Intent();
                    bcIntent.setAction(getPrefix() + "broadcast.PLAYLIST_SAVED");
                    bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    bcIntent.putExtra("com.brirotec.touba.PlaylistManager.extra.FILENAME", fileName);
                    broadcastManager.sendBroadcast(bcIntent);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(fileName, null);
            }
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }

    }

    private void broadcastError(String fileName, String playlistId){
        Intent bcIntent = new Intent();
        bcIntent.setAction(getPrefix() + "broadcast.ERROR");
        bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The current status tells receivers which stage failed, for example CANCELLED_EXPANDING
        // or ERROR_SAVING.
        bcIntent.putExtra("com.brirotec.touba.PlaylistManager.extra.STATUS", status.name());
        if(fileName != null)
            bcIntent.putExtra("com.brirotec.touba.PlaylistManager.extra.FILENAME", fileName);
        if(playlistId != null)
            bcIntent.putExtra("com.brirotec.touba.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcastManager.sendBroadcast(bcIntent);
    }

    private void putStatus(String key, PlaylistStatus value){
        SharedPreferences sharedPref = getSharedPreferences("com.brirotec.touba.Audio68161.PlaylistManager",Context.MODE_PRIVATE);
        if(sharedPref != null) {
            SharedPreferences.Editor editor = sharedPref.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously on the worker thread, so a readStatus right after
                // setStatus sees the new value.
                editor.commit();
            }
        }
    }

}
