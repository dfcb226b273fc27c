/*
 * Runs playlist load, expand and save requests one at a time on a background worker and publishes
 * each outcome as a local broadcast. Every step goes through setStatus, which keeps the status in
 * a field for this instance and commits it to shared preferences, so the static isLoading,
 * isExpanding and isSaving checks can read it from any component. The static currentPlaylist links
 * the actions: a successful LOAD or EXPAND replaces it, while EXPAND and SAVE start from it, so a
 * load or setCurrentPlaylist must come before them. CANCEL is acted on in onStartCommand on the
 * main thread, flagging the running loader or expander while onHandleIntent may still be busy.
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

public class Audio67536_PlaylistManager extends IntentService {
    private LocalBroadcastManager broadcaster;
    /**
     * Written by the worker thread for each load or save, and read or cancelled from the main
     * thread in onStartCommand and onDestroy, hence volatile; each load and save replaces it, so
     * it refers only to the most recent one.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set by a CANCEL and never cleared in this instance, so every later LOAD or EXPAND handled by
     * the same instance ends as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status; broadcast extras and onDestroy read this field, not the
     * persisted value.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Shared by all instances, so a new instance starts from whatever an earlier LOAD, EXPAND or
     * setCurrentPlaylist left; null makes EXPAND fail with ERROR_EXPANDING and SAVE fail with
     * ERROR_SAVING.
     */
    private static Playlist currentPlaylist;

    public Audio67536_PlaylistManager() {
        super("Audio67536_PlaylistManager");
    }

    /**
     * A max age of 0 switches off the staleness check in loadPlaylist, so the file is accepted
     * however old it is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.brirotec.touba.Audio67536.PlaylistManager.action.LOAD", null, context, Audio67536_PlaylistManager.class);
        intent.putExtra("com.brirotec.touba.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.brirotec.touba.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns null when the load is cancelled, fails, is stale, is missing or cannot be read.
     * Cancelled loads leave the status as the caller's LOADING; a failed one sets ERROR_LOADING.
     */
    private Playlist loadPlaylist (String filename, long maxAgeMillis) {

        Playlist playlist = null;

        // Create a new PlaylistLoader
        playlistStore = new Playlist.PlaylistLoader();

        // If we have a PlaylistLoader then load the indicated Playlist
        if (playlistStore != null) {
            try {
                // Sampled before load, so the age is measured from when the request started.
                long now = System.currentTimeMillis ();
                playlistStore.load(this, filename);
                // Stop if loading was cancelled or failed
                if (playlistStore.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                // A cancelled load returns null here, and onHandleIntent then turns the status
                // into CANCELLED_LOADING through its isCancelled check.
                if ((playlistStore.isCancelled()) || (playlistStore.hasFailed())) {
                    return playlist;
                }
                // If a valid max age is specified, and if the Playlist is older than this, handle it
                long age = now - playlistStore.timestamp;
                // Example: with maxAge 86400000 and a file saved 90000000 ms before now, age is
                // 90000000, above the limit, so the result is STALE; a timestamp later than now
                // gives a negative age and is also stale.
                if (maxAgeMillis > 0L && (age < 0L || (age > maxAgeMillis))) {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }
                // Only an accepted file gets here: status becomes FRESH and AudioService is told
                // before onHandleIntent broadcasts it and sets currentPlaylist.
                playlist = playlistStore.getPlaylist (this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    // Get the persisted value of the status
    static PlaylistStatus readStatus (ContextWrapper context) {
        // With no preferences or no stored value the result is UNKNOWN; valueOf needs the stored
        // text to be a constant name, and writeStatus stores only name() values.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences("com.brirotec.touba.Audio67536.PlaylistManager", Context.MODE_PRIVATE);
        if ((settings != null) && (settings.contains("STATUS")) ) {
            status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Matches the start of the action and broadcast names used here, but not the extra keys, which
     * use a shorter prefix without Audio67536.
     */
    public static String getPrefix () {
        return "com.brirotec.touba.Audio67536.PlaylistManager.";
    }

    /**
     * Lets other code supply the playlist that EXPAND and SAVE will use without loading a file.
     */
    static void setCurrentPlaylist (Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist (Playlist playlist, String filename) {
      // Rejected before any file access; when filename is null the error broadcast carries no
      // filename extra.
      if ((playlist == null) || (filename == null) || ("".equals(filename))) {
          setStatus(PlaylistStatus.ERROR_SAVING);
          broadcastError(filename, null);
          return;
      }
      setStatus(PlaylistStatus.SAVING);
      // Replaces playlistStore, so onDestroy's SAVING check is what keeps this save from being
      // flagged as cancelled.
      playlistStore = new Playlist.PlaylistLoader(playlist);
      if (playlistStore == null) {
          return;
      }
      try {
          playlistStore.save(this, filename);
          setStatus(PlaylistStatus.SAVED);
          broadcastSaved(filename);
      } catch (IOException ioe) {
          ioe.printStackTrace();
          setStatus(PlaylistStatus.ERROR_SAVING);
          broadcastError(filename, null);
      }
  }

    // Persist a status under the given key
    private void writeStatus (String key, PlaylistStatus status) {
        // commit writes synchronously, so a static is* check made right after setStatus sees the
        // new value.
        SharedPreferences settings = getSharedPreferences("com.brirotec.touba.Audio67536.PlaylistManager", Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Every status change goes through here, so the field and the persisted copy stay equal.
     */
    private void setStatus (PlaylistStatus status) {
        this.status = status;
        writeStatus("STATUS", status);
    }

    private void broadcastSaved (String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.brirotec.touba.Audio67536.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.brirotec.touba.PlaylistManager.extra.FILENAME", filename);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    private void broadcastError (String filename, String playlistId) {
      Intent broadcastIntent = new Intent();
      broadcastIntent.setAction("com.brirotec.touba.Audio67536.PlaylistManager.broadcast.ERROR");
      broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
      // Carries the status at the time of the call, so receivers can tell which step failed, such
      // as ERROR_SAVING or CANCELLED_EXPANDING.
      broadcastIntent.putExtra("com.brirotec.touba.PlaylistManager.extra.STATUS", status.name());
      if (filename != null) {
        broadcastIntent.putExtra("com.brirotec.touba.PlaylistManager.extra.FILENAME", filename);
      }
      if (playlistId != null) {
        broadcastIntent.putExtra("com.brirotec.touba.PlaylistManager.extra.PLAYLIST_ID", playlistId);
      }
      broadcaster.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        if (status == PlaylistStatus.EXPANDING) {
          return true;
        }
        return false;
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING counts here and in isSaving too; only the persisted value is read, so the
        // answer is the last status any instance committed.
        if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
          return true;
        }
        return false;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
          return true;
        }
        return false;
    }

    @Override
    public void onCreate () {
        super.onCreate();
        // Set up here because every broadcast is sent from onHandleIntent, which runs only after
        // onCreate.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy () {
        // Don't cancel the loader while a save is in progress.
        if (status != PlaylistStatus.SAVING) {
          // Only a pending or running loader is flagged; a finished one is left as it is.
          if ((playlistStore != null) && (playlistStore.isPending() || playlistStore.isRunning())) {
            playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
          }
        }
        if ((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent == null)
            return;

        String action = intent.getAction();

        if ("com.brirotec.touba.Audio67536.PlaylistManager.action.LOAD".equals(action)) {
            // Set before validation, so isLoading is true for the whole request.
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra("com.brirotec.touba.PlaylistManager.extra.FILENAME");
            // An intent without this extra gets a limit of 86400000 ms, one day.
            long maxAgeMillis = intent.getLongExtra("com.brirotec.touba.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            // Fails before loadPlaylist, so no loader is created and playlistStore keeps its
            // previous value.
            if ((filename == null) || ("".equals(filename))) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            // Get the Playlist
            Playlist playlist = loadPlaylist (filename, maxAgeMillis);

            // Bail if the Playlist loading has been cancelled or superseded
            if (cancelled ||
                (playlistStore != null && playlistStore.isCancelled()) ||
                (playlistExpander  != null && playlistExpander.isCancelled())) {

                // Reached through the cancelled flag, a cancelled loader, or an expander cancelled
                // during an earlier EXPAND; this check runs before the null check, so a cancelled
                // load never sends PLAYLIST_NOT_LOADED.
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            // Report on the Playlist loading task
            if (playlist != null) {
            // Broadcast that the Playlist has been loaded
              if (playlist != null) {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.brirotec.touba.Audio67536.PlaylistManager.broadcast.PLAYLIST_LOADED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // currentPlaylist changes only on success; a failed load leaves the previous
                // playlist in place.
                currentPlaylist = playlist;
                broadcastIntent.putExtra("com.brirotec.touba.PlaylistManager.extra.FILENAME", filename);
                broadcastIntent.putExtra("com.brirotec.touba.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                broadcaster.sendBroadcast(broadcastIntent);
              }
            } else {
            // Broadcast error
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.brirotec.touba.Audio67536.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // This is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
                broadcastIntent.putExtra("com.brirotec.touba.PlaylistManager.extra.STATUS", status.name());
                broadcastIntent.putExtra("com.brirotec.touba.PlaylistManager.extra.FILENAME", filename);
                broadcaster.sendBroadcast(broadcastIntent);
            }
        }
        else if ("com.brirotec.touba.Audio67536.PlaylistManager.action.EXPAND".equals(action)) {
            // Builds a new playlist from currentPlaylist plus four string-array resources whose
            // ids come in the extras.
            setStatus(PlaylistStatus.EXPANDING);
            Playlist previousPlaylist = currentPlaylist;
            if (previousPlaylist == null) {
              setStatus(PlaylistStatus.ERROR_EXPANDING);
              broadcastError (null, null);
              return;
            }

            Playlist newPlaylist = null;
            String previousPlaylistId = previousPlaylist.id;
            Resources res = getResources();
            int filesResId = intent.getIntExtra("com.brirotec.touba.PlaylistManager.extra.FILES_RES_ID", 0);
            int titlesResId = intent.getIntExtra("com.brirotec.touba.PlaylistManager.extra.TITLES_RES_ID", 0);
            int descriptionsResId = intent.getIntExtra("com.brirotec.touba.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int trackTypesResId = intent.getIntExtra("com.brirotec.touba.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            String filename = intent.getStringExtra("com.brirotec.touba.PlaylistManager.extra.FILENAME");
            boolean saveAfterExpanding = false;
            // An empty filename rules out saving, but a null one does not, so a requested save
            // then fails in savePlaylist with ERROR_SAVING.
            if (!"".equals(filename))
              saveAfterExpanding = intent.getBooleanExtra("com.brirotec.touba.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

            // Bail if the Playlist expansion has been cancelled or superseded
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError (null, previousPlaylistId);
                return;
            }

            // Expand the Playlist
            else if ((previousPlaylist != null)) {
                if (res != null) {
                    // The expander is seeded with the previous playlist's id and category, then
                    // given its author, title, url and description; the four arrays go to expand.
                    playlistExpander = new Playlist.PlaylistExpander (previousPlaylist.id, previousPlaylist.category);
                    if (playlistExpander != null) {
                        String[] files = res.getStringArray(filesResId);
                        String[] titles = res.getStringArray(titlesResId);
                        String[] descriptions = res.getStringArray(descriptionsResId);
                        String[] trackTypes = res.getStringArray(trackTypesResId);
                        playlistExpander.author = previousPlaylist.author;
                        playlistExpander.title = previousPlaylist.title;
                        playlistExpander.url = previousPlaylist.url;
                        playlistExpander.description = previousPlaylist.description;
                        newPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                    }
                }
            }

            // Bail if the Playlist expansion has been cancelled or superseded
            if ((playlistExpander != null && playlistExpander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError (null, previousPlaylistId);
                return;
            }

            // Report on the Playlist expansion task
            if (newPlaylist != null) {
                // Order: the status becomes EXPANDED and AudioService is told first, then
                // currentPlaylist is replaced and the broadcast sent, and last the optional save
                // moves the status through SAVING to SAVED or ERROR_SAVING.
                setStatus(PlaylistStatus.EXPANDED);
                // Notify the AudioService
                AudioService.onPlaylistExpanded(newPlaylist);
                // Broadcast that the Playlist has been expanded
                if (newPlaylist != null) {
                  Intent broadcastIntent = new Intent();
                  broadcastIntent.setAction("com.brirotec.touba.Audio67536.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                  broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                  currentPlaylist = newPlaylist;
                  broadcastIntent.putExtra("com.brirotec.touba.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
                  broadcaster.sendBroadcast(broadcastIntent);
                }
                // Save the Playlist if requested
                if (saveAfterExpanding) {
                  savePlaylist (newPlaylist, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, previousPlaylistId);
            }
        }
        else if ("com.brirotec.touba.Audio67536.PlaylistManager.action.SAVE".equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // SAVE always writes currentPlaylist; the intent supplies only the filename.
            Playlist playlist = currentPlaylist;
            String filename = intent.getStringExtra("com.brirotec.touba.PlaylistManager.extra.FILENAME");
            savePlaylist (playlist, filename);
        }
        else if ("com.brirotec.touba.Audio67536.PlaylistManager.action.CANCEL".equals(action)) {
            // Cancellation is handled in onStartCommand()
        }
    }

    @Override
    public int onStartCommand (Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent arrives, before IntentService queues it, so a
        // CANCEL reaches the loader and expander while onHandleIntent may still be working on an
        // earlier request.
        String action = null;
        if (intent != null) {
          action = intent.getAction();
        }
        if (action != null) {
            if ("com.brirotec.touba.Audio67536.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (playlistStore != null) {
                    playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        // The CANCEL intent is still queued here, and onHandleIntent ignores it.
        return super.onStartCommand (intent, flags, startId);
    }
}
