/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * while CANCEL is acted on earlier in onStartCommand. Each request moves a PlaylistStatus through
 * setStatus, which keeps a field and a SharedPreferences entry in step. That lets the static
 * isLoading, isSaving and isExpanding checks read progress from any context. LOAD and EXPAND leave
 * their result in the static currentPlaylist, which EXPAND and SAVE take as input, so those two
 * need a playlist loaded or set first. Results go out as local broadcasts with file name, playlist
 * id or status extras.
 */
package com.brirotec.touba;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio67609_PlaylistManager extends IntentService {

    /**
     * Static, so every instance and the static accessors share it and it outlives one service run;
     * LOAD and EXPAND replace it on success, SAVE only reads it.
     */
    private static Playlist currentPlaylist;

    /**
     * Written by CANCEL on the thread running onStartCommand and read by the worker in
     * onHandleIntent, hence volatile; nothing here resets it, so it stays true for the rest of
     * this instance.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Holds the latest loader, either one reading a file or one built to write a playlist;
     * onStartCommand and onDestroy cancel it by setting its state field directly.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * In-memory copy of the last status set; broadcastError and the PLAYLIST_NOT_LOADED broadcast
     * put its name in the STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio67609_PlaylistManager() {
        super("Audio67609_PlaylistManager");
    }

    /**
     * Reads the persisted value, so it reflects the latest setStatus call; with no STATUS entry it
     * gives UNKNOWN, and a stored name that matches no constant makes valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences("com.brirotec.touba.Audio67609.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio67609_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Every action and broadcast name used here begins with this string, while the extra keys do
     * not.
     */
    public static String getPrefix() {
        return "com.brirotec.touba.Audio67609.PlaylistManager.";
    }

    /**
     * Builds an explicit LOAD intent for this service; the max age of 0 turns off the staleness
     * check in loadPlaylist, so a file of any age loads instead of falling under the one-day
     * default.
     */
    static Intent createLoadIntent(Context context, String playlistFileName) {
        Intent intent = new Intent("com.brirotec.touba.Audio67609.PlaylistManager.action.LOAD", null, context, Audio67609_PlaylistManager.class);
        intent.putExtra("com.brirotec.touba.PlaylistManager.extra.FILENAME", playlistFileName);
        intent.putExtra("com.brirotec.touba.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading too, so this is true through both LOAD and EXPAND requests.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING also counts as saving, so this is true through an expand even when no save
        // follows it.
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns null when the file is missing, unreadable or stale, or when the loader is cancelled
     * or fails. Status is set for the first three and ERROR_LOADING for a failure; a cancel leaves
     * it LOADING.
     */
    private Playlist loadPlaylist(String fileName, long playlistMaxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before load runs, so age is measured from the start of the load. For
                // example, with a maximum of 86400000 ms and a loader timestamp 90000000 ms before
                // now, age exceeds the maximum and the status becomes STALE.
                final long now = System.currentTimeMillis();
                loader.load(this, fileName);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // validate max age
                    final long age = now - loader.timestamp;
                    // A max age of zero or below skips the check; a negative age, from a timestamp
                    // later than now, also counts as stale.
                    if (playlistMaxAge > 0 && (age < 0 || age > playlistMaxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService gets the playlist here, before onHandleIntent stores it in
                        // currentPlaylist and broadcasts PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioex) {
                ioex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String fileName) {
        boolean saved = false;

        // A null playlist or a null or empty name goes straight to ERROR_SAVING and the error
        // broadcast, which leaves out the FILENAME extra when the name is null.
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field, so onStartCommand and onDestroy now see this writing
            // loader; onDestroy leaves it alone while status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }

            try {

                // On IOException saved stays false, so the status ends as ERROR_SAVING, not SAVED.
                loader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                saved = true;
                broadcastPlaylistSaved(fileName);

            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    /**
     * Keeps the in-memory copy used by broadcasts and the persisted copy read by readStatus in
     * step.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences("com.brirotec.touba.Audio67609.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit() writes synchronously, so readStatus sees the new value once this
                // returns.
                editor.commit();
            }
        }
    }

    private void broadcastPlaylistSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.brirotec.touba.Audio67609.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brirotec.touba.PlaylistManager.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The STATUS extra comes from the status field, so callers call setStatus first; null file
     * name or id extras are left out.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.brirotec.touba.Audio67609.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brirotec.touba.PlaylistManager.extra.STATUS", status.name());
        if (fileName != null) {
            intent.putExtra("com.brirotec.touba.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            intent.putExtra("com.brirotec.touba.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any intent is handled, so every broadcast method can use this
        // manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running or pending loader is marked CANCELLED unless status is SAVING; the expander is
        // cancelled whatever the status.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.brirotec.touba.Audio67609.PlaylistManager.action.LOAD".equals(action)) {
                // Set before the file name is checked, so isLoading is true for the whole request,
                // including the immediate failure below.
                setStatus(PlaylistStatus.LOADING);
                String playlistFileName = intent.getStringExtra("com.brirotec.touba.PlaylistManager.extra.FILENAME");
                // one day by default
                long maxAge = intent.getLongExtra("com.brirotec.touba.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                // A missing or empty name fails at once with ERROR_LOADING, and no loader is
                // created.
                if (playlistFileName == null || "".equals(playlistFileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFileName, null);
                } else {
                    Playlist playlist = loadPlaylist(playlistFileName, maxAge);
                    // stop if cancelled
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        // This also catches an expander cancelled during an earlier EXPAND in this
                        // instance, and it overrides whatever status loadPlaylist set.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistFileName, null);
                        return;
                    }

                    // STATUS tells receivers why: STALE, NOT_FOUND or ERROR_LOADING, also when the
                    // loader failed without an exception.
                    if (playlist == null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.brirotec.touba.Audio67609.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.brirotec.touba.PlaylistManager.extra.STATUS", status.name());
                        broadcastIntent.putExtra("com.brirotec.touba.PlaylistManager.extra.FILENAME", playlistFileName);
                        broadcastManager.sendBroadcast(broadcastIntent);
                        return;
                    } else {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.brirotec.touba.Audio67609.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist changes only on success, so a failed load keeps the
                            // previous playlist for later EXPAND and SAVE requests.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra("com.brirotec.touba.PlaylistManager.extra.FILENAME", playlistFileName);
                            broadcastIntent.putExtra("com.brirotec.touba.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                            return;
                        }
                        return;
                    }
                }
            } else if ("com.brirotec.touba.Audio67609.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Takes whatever LOAD, an earlier EXPAND or setCurrentPlaylist left; with none,
                // status becomes ERROR_EXPANDING and the broadcast has no id.
                Playlist basePlaylist = currentPlaylist;
                if (basePlaylist != null) {

                    final String playlistId = basePlaylist.id;
                    // Each resource id is 0 when its extra is absent; the four ids name the string
                    // arrays later passed to expand.
                    int filesResId = intent.getIntExtra("com.brirotec.touba.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.brirotec.touba.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.brirotec.touba.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.brirotec.touba.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String outputFileName = intent.getStringExtra("com.brirotec.touba.PlaylistManager.extra.FILENAME");
                    // Only an empty name turns saving off here; a null name with the flag set
                    // still reaches savePlaylist, which then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(outputFileName) && intent.getBooleanExtra("com.brirotec.touba.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    Playlist expandedPlaylist = null;

                    // A CANCEL that arrived before this point stops the expand before any
                    // resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylist.id);
                        return;
                    } else if (basePlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander starts from the base playlist's id and title and is
                            // given its description, category, artwork and folder as key, while
                            // the tracks come from the four arrays.
                            expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title);
                            if (expander != null) {

                                final String[] fileNames = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);

                                expander.description = basePlaylist.description;
                                expander.key = basePlaylist.folder;
                                expander.category = basePlaylist.category;
                                expander.artwork = basePlaylist.artwork;

                                expandedPlaylist = expander.expand(fileNames, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }

                    // Checked after expand returns, so a CANCEL during expansion discards the
                    // result even when build produced one.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                    if (expandedPlaylist != null) {

                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the expanded playlist, which also becomes
                        // currentPlaylist below.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.brirotec.touba.Audio67609.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra("com.brirotec.touba.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        // Saving runs after the EXPANDED broadcast and moves status on to SAVED or
                        // ERROR_SAVING, so the persisted status ends as the save result.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, outputFileName);
                        }

                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.brirotec.touba.Audio67609.PlaylistManager.action.SAVE".equals(action)) {

                // SAVING is set even for a missing name, so readers see SAVING until savePlaylist
                // replaces it with SAVED or ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra("com.brirotec.touba.PlaylistManager.extra.FILENAME"));

            } else if ("com.brirotec.touba.Audio67609.PlaylistManager.action.CANCEL".equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // CANCEL is handled here on the calling thread instead of being queued behind the
            // running request, so it can flag the loader and expander the worker is using. It
            // still passes to super.onStartCommand, and onHandleIntent ignores it.
            if ("com.brirotec.touba.Audio67609.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
