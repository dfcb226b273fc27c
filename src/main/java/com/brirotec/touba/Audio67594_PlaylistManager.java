/*
 * Background service that loads, expands and saves a playlist on a worker thread, one intent at a
 * time, and reports each outcome through local broadcasts. LOAD, EXPAND, SAVE and CANCEL intents
 * all arrive through onStartCommand. CANCEL is acted on there at once, while the others are queued
 * and run in onHandleIntent. Each step records a PlaylistStatus both in a field and in shared
 * preferences, so readStatus and the isLoading-style helpers can check progress from another
 * component. The loaded or expanded playlist is kept in a static field that EXPAND and SAVE read
 * and getCurrentPlaylist returns.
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

public class Audio67594_PlaylistManager extends IntentService {
  /**
   * Static, so it outlives a single service instance. A LOAD or EXPAND result stays available to
   * later EXPAND and SAVE intents and to callers of getCurrentPlaylist in the same process.
   */
  static private Playlist currentPlaylist;
  private LocalBroadcastManager broadcastManager;
  /**
   * Mirrors the value last written to preferences. broadcastError and the not-loaded broadcast
   * read it, so it must be updated before they are called. It is volatile because onDestroy reads
   * it on the main thread while onHandleIntent writes it on the worker thread.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Set in onStartCommand on the main thread and read by the worker thread after a load and before
   * an expansion.
   */
  private volatile boolean cancelled;
  /**
   * The loader and expander in use are kept here so onStartCommand and onDestroy can cancel work
   * that is running on the worker thread.
   */
  private volatile Playlist.PlaylistLoader playlistStore;
  private volatile Playlist.PlaylistExpander playlistExpander;

  public Audio67594_PlaylistManager() {
    super("Audio67594_PlaylistManager");
  }

  /**
   * Builds a LOAD intent for this service. The max age of 0 turns off the staleness check in
   * loadPlaylist, whereas an intent without that extra gets a one-day limit.
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent("com.brirotec.touba.Audio67594.PlaylistManager.action.LOAD", null, context,
        Audio67594_PlaylistManager.class);
    intent.putExtra("com.brirotec.touba.PlaylistManager.extra.FILENAME", filename);
    intent.putExtra("com.brirotec.touba.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }

  /**
   * Returns the playlist only when loading succeeded and, if maxAgeMillisecs is positive, the
   * stored timestamp is within that age. Otherwise it returns null with the status set to STALE,
   * NOT_FOUND or ERROR_LOADING, or left at LOADING when the loader was cancelled; onHandleIntent
   * then reports that case as a cancellation.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
    Playlist playlist = null;

    playlistStore = new Playlist.PlaylistLoader();

    if (playlistStore != null) {
      try {
        // Taken before the load, so the age is measured from when loading began. Example: a
        // timestamp 1,000 ms before now with a limit of 86,400,000 gives an age of 1,000, so the
        // playlist is FRESH. A timestamp in the future gives a negative age and counts as STALE.
        long now = System.currentTimeMillis();

        playlistStore.load(this, filename);

        if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
          long age = now - playlistStore.timestamp;
          if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
            updateStatus(PlaylistStatus.STALE);
          } else {
            playlist = playlistStore.getPlaylist(this);
            updateStatus(PlaylistStatus.FRESH);
            // AudioService is notified here, before onHandleIntent stores the playlist as current
            // and broadcasts it.
            AudioService.onPlaylistLoaded(playlist);
          }
        } else if (playlistStore.hasFailed()) {
          updateStatus(PlaylistStatus.ERROR_LOADING);
        }
      } catch (FileNotFoundException e) {
        updateStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        updateStatus(PlaylistStatus.ERROR_LOADING);
      }
    }

    return playlist;
  }

  /**
   * Returns UNKNOWN when no status was ever written. valueOf throws IllegalArgumentException if
   * the stored string is not a PlaylistStatus name.
   */
  static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;

    SharedPreferences prefs =
        contextWrapper.getSharedPreferences(Audio67594_PlaylistManager.getPrefix(), Context.MODE_PRIVATE);
    if (prefs != null && prefs.contains("STATUS")) {
      status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }

    return status;
  }

  /**
   * Also used as the shared preferences file name, so whatever writes or reads STATUS must use
   * this value.
   */
  public static String getPrefix() {
    return "com.brirotec.touba.Audio67594.PlaylistManager.";
  }

  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  /**
   * Saves only a non-null playlist to a non-empty filename. On success it sets SAVED, broadcasts
   * PLAYLIST_SAVED and returns early. A rejected argument or an IOException falls through to
   * ERROR_SAVING and an error broadcast carrying the filename.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    if (playlist != null && filename != null && !"".equals(filename)) {
      updateStatus(PlaylistStatus.SAVING);
      playlistStore = new Playlist.PlaylistLoader(playlist);
      if (playlistStore == null) {
        return;
      }
      try {
        playlistStore.save(this, filename);
        updateStatus(PlaylistStatus.SAVED);
        broadcastPlaylistSaved(filename);
        return;
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    updateStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  /**
   * Keeps the field and the preference in step. commit writes synchronously, so a readStatus call
   * made right after sees the new value.
   */
  private void updateStatus(PlaylistStatus status) {
    this.status = status;
    writePref("STATUS", status);
  }

  private void broadcastPlaylistSaved(String filename) {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction("com.brirotec.touba.Audio67594.PlaylistManager.broadcast.PLAYLIST_SAVED");
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra("com.brirotec.touba.PlaylistManager.extra.FILENAME", filename);
    broadcastManager.sendBroadcast(broadcastIntent);
  }

  /**
   * Stores the enum by its name, which is the form readStatus parses back with valueOf.
   */
  private void writePref(String key, PlaylistStatus status) {
    SharedPreferences prefs = getSharedPreferences(Audio67594_PlaylistManager.getPrefix(), Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(key, status.name());
        editor.commit();
      }
    }
  }

  /**
   * Sends the current status field, so callers set the failure status first. The filename and
   * playlist id are attached only when they are non-null.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction("com.brirotec.touba.Audio67594.PlaylistManager.broadcast.ERROR");
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra("com.brirotec.touba.PlaylistManager.extra.STATUS", status.name());
    if (filename != null) {
      broadcastIntent.putExtra("com.brirotec.touba.PlaylistManager.extra.FILENAME", filename);
    }
    if (playlistId != null) {
      broadcastIntent.putExtra("com.brirotec.touba.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    broadcastManager.sendBroadcast(broadcastIntent);
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  static boolean isExpanding(ContextWrapper contextWrapper) {
    return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoading(ContextWrapper contextWrapper) {
    PlaylistStatus status = readStatus(contextWrapper);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isSaving(ContextWrapper contextWrapper) {
    PlaylistStatus status = readStatus(contextWrapper);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  /**
   * The broadcast manager must exist before any intent is handled, since every outcome is reported
   * through it.
   */
  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // While a save is in progress its loader is left alone, so only a loading loader is marked
    // cancelled.
    if (status != PlaylistStatus.SAVING) {
      if (playlistStore != null && (playlistStore.isRunning() || playlistStore.isPending())) {
        playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
    }
    // The expander is cancelled whatever the status.
    if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
      playlistExpander.cancel();
    }
    super.onDestroy();
  }

  /**
   * Runs on the IntentService worker thread, one queued intent at a time. Each branch sets a
   * starting status, does its work, then sets a final status and sends one outcome broadcast. A
   * successful EXPAND may be followed by a save with its own broadcast, and CANCEL does nothing
   * here.
   */
  @Override
  protected void onHandleIntent(Intent intent) {
    String action;

    if (intent == null) {
      return;
    }

    action = intent.getAction();

    // load
    if ("com.brirotec.touba.Audio67594.PlaylistManager.action.LOAD".equals(action)) {
      updateStatus(PlaylistStatus.LOADING);
      String filename = intent.getStringExtra("com.brirotec.touba.PlaylistManager.extra.FILENAME");
      long maxAgeMillisecs = intent.getLongExtra("com.brirotec.touba.PlaylistManager.extra.MAX_AGE_MILLISECS",
          86400000L);
      Playlist playlist;

      if (filename == null || "".equals(filename)) {
        updateStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename, null);
        return;
      }

      playlist = loadPlaylist(filename, maxAgeMillisecs);

      // Cancellation is checked before the result, so a cancelled load reports CANCELLED_LOADING
      // whatever status loadPlaylist left.
      if (cancelled || (playlistStore != null && playlistStore.isCancelled())
          || (playlistExpander != null && playlistExpander.isCancelled())) {
        updateStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(filename, null);
      } else {
        if (playlist != null) {
          Intent broadcastIntent = new Intent();
          broadcastIntent.setAction("com.brirotec.touba.Audio67594.PlaylistManager.broadcast.PLAYLIST_LOADED");
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          // Stored before the broadcast so a receiver calling getCurrentPlaylist gets the new
          // playlist.
          currentPlaylist = playlist;
          broadcastIntent.putExtra("com.brirotec.touba.PlaylistManager.extra.FILENAME", filename);
          broadcastIntent.putExtra("com.brirotec.touba.PlaylistManager.extra.PLAYLIST_ID",
              playlist.id);
          broadcastManager.sendBroadcast(broadcastIntent);
        } else {
          Intent broadcastIntent = new Intent();
          broadcastIntent.setAction("com.brirotec.touba.Audio67594.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          // The status here may be STALE, NOT_FOUND or ERROR_LOADING.
          broadcastIntent.putExtra("com.brirotec.touba.PlaylistManager.extra.STATUS", status.name());
          broadcastIntent.putExtra("com.brirotec.touba.PlaylistManager.extra.FILENAME", filename);
          broadcastManager.sendBroadcast(broadcastIntent);
        }
      }
    } else
      // expand
      if ("com.brirotec.touba.Audio67594.PlaylistManager.action.EXPAND".equals(action)) {
      updateStatus(PlaylistStatus.EXPANDING);
      Playlist expandedPlaylist = null;
      Resources resources = null;
      // Expansion works on the playlist from the last successful LOAD, EXPAND or
      // setCurrentPlaylist call, and fails at once if there is none.
      Playlist playlist = currentPlaylist;
      if (playlist == null) {
        updateStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      String playlistId = playlist.id;
      int filesResId = intent.getIntExtra("com.brirotec.touba.PlaylistManager.extra.FILES_RES_ID", 0);
      int titlesResId = intent.getIntExtra("com.brirotec.touba.PlaylistManager.extra.TITLES_RES_ID", 0);
      int descriptionsResId = intent.getIntExtra("com.brirotec.touba.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
      int trackTypesResId = intent.getIntExtra("com.brirotec.touba.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
      String expandedPlaylistFilename = intent.getStringExtra("com.brirotec.touba.PlaylistManager.extra.FILENAME");
      // Saving is skipped for an empty filename. A missing (null) filename still follows the flag,
      // and savePlaylist then rejects it with ERROR_SAVING.
      boolean saveAfterExpanding = "".equals(expandedPlaylistFilename) ? false : intent.getBooleanExtra(
          "com.brirotec.touba.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
          false
      );

      if (cancelled) {
        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, playlist.id);
        return;
      } else if (playlist != null && (resources = getResources()) != null) {
        playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
        if (playlistExpander != null) {
          String[] urls = resources.getStringArray(filesResId);
          String[] titles = resources.getStringArray(titlesResId);
          String[] descriptions = resources.getStringArray(descriptionsResId);
          String[] _trackTypes = resources.getStringArray(trackTypesResId);
          // The expanded playlist keeps the source playlist's title, artwork, description and
          // author.
          playlistExpander.title = playlist.title;
          playlistExpander.artwork = playlist.artwork;
          playlistExpander.description = playlist.description;
          playlistExpander.author = playlist.author;
          expandedPlaylist = playlistExpander.expand(urls, titles, descriptions, _trackTypes).build();
        }
      }
      // A cancel during expansion takes precedence over any result the expander returned.
      if (playlistExpander != null && playlistExpander.isCancelled()) {
        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, playlistId);
      } else {
        if (expandedPlaylist != null) {
          updateStatus(PlaylistStatus.EXPANDED);
          AudioService.onPlaylistExpanded(expandedPlaylist);
          if (expandedPlaylist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.brirotec.touba.Audio67594.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The expanded playlist replaces the current one before the broadcast and before any
            // save, so a later SAVE intent writes the expanded version.
            currentPlaylist = expandedPlaylist;
            broadcastIntent.putExtra("com.brirotec.touba.PlaylistManager.extra.PLAYLIST_ID",
                expandedPlaylist.id);
            broadcastManager.sendBroadcast(broadcastIntent);
          }
          if (saveAfterExpanding) {
            savePlaylist(expandedPlaylist, expandedPlaylistFilename);
          }
        } else {
          updateStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
        }
      }
    } else

        // save
        if ("com.brirotec.touba.Audio67594.PlaylistManager.action.SAVE".equals(action)) {
      // Saves whatever playlist is current. If there is none, or no filename, savePlaylist reports
      // ERROR_SAVING.
      updateStatus(PlaylistStatus.SAVING);
      savePlaylist(currentPlaylist, intent.getStringExtra("com.brirotec.touba.PlaylistManager.extra.FILENAME"));
    } else

        // cancel
        if ("com.brirotec.touba.Audio67594.PlaylistManager.action.CANCEL".equals(action)) {
      // NOTE: cancelling is handled in onStartCommand() (below).
    }
  }

  /**
   * Runs on the main thread as each intent arrives, before it is queued for the worker, so a
   * CANCEL takes effect while an earlier intent is still being handled.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      // cancel
      if ("com.brirotec.touba.Audio67594.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
        cancelled = true;
        if (playlistStore != null) {
          playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null) {
          playlistExpander.cancel();
        }
        // stopSelf asks the service to stop, which leads to onDestroy.
        stopSelf();
      }
    }

    // The CANCEL intent is still passed on and queued, and its onHandleIntent branch does nothing.
    return super.onStartCommand(intent, flags, startId);
  }
}
