/*
 * Runs playlist work on IntentService's single worker thread. LOAD reads a playlist file and
 * checks its age. EXPAND builds a longer playlist from the current one plus string-array resources
 * named in the intent. SAVE writes the current playlist to a file. Each step records a
 * PlaylistStatus both in a volatile field and in private SharedPreferences, so static helpers such
 * as isLoading can query progress without a service instance. Results reach the app as local
 * broadcasts and, for loaded or expanded playlists, as calls into AudioService. The loaded or
 * expanded playlist is kept in a static field that EXPAND and SAVE read, so either one needs a
 * prior LOAD or setCurrentPlaylist. CANCEL is acted on in onStartCommand, which flags and cancels
 * the loader and expander and then stops the service.
 */
package com.brirotec.touba;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio67540_PlaylistManager extends IntentService {
  /**
   * Written on the worker thread and read or cancelled from onStartCommand and onDestroy on the
   * main thread, hence volatile.
   */
  private volatile Playlist.PlaylistLoader playlistLoader;
  private volatile Playlist.PlaylistExpander playlistExpander;
  private android.support.v4.content.LocalBroadcastManager broadcaster;
  /**
   * Set only by a CANCEL intent and kept for the life of this service instance; checked after a
   * load and before an expand.
   */
  private volatile boolean cancelled;
  /**
   * Mirror of the last status written to preferences; broadcastError reads it, so setStatus must
   * run before each error broadcast.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  /**
   * Static so it outlives the service instance between intents; replaced after each successful
   * load or expand.
   */
  private static Playlist currentPlaylist;

  public Audio67540_PlaylistManager() {
    super("Audio67540_PlaylistManager");
  }

  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent("com.brirotec.touba.Audio67540.PlaylistManager.action.LOAD",
        null,
        context,
        Audio67540_PlaylistManager.class);
    intent.putExtra("com.brirotec.touba.PlaylistManager.extra.FILENAME", filename);
    // A max age of 0 turns off the staleness check in loadPlaylist, which needs maxAge > 0; an
    // intent without this extra gets one day instead.
    intent.putExtra("com.brirotec.touba.PlaylistManager.extra.MAX_AGE_MILLISECS", 0l);
    return intent;
  }

  private Playlist loadPlaylist(String filename, long maxAge) {
    Playlist playlist = null;

    // Each load creates a new loader, so a cancel from onStartCommand or onDestroy reaches the one
    // in use.
    playlistLoader = new Playlist.PlaylistLoader();

    if (playlistLoader != null) {
      try {
        long time = System.currentTimeMillis();
        playlistLoader.load(this, filename);
        // A cancelled read sets no status here and returns null, leaving the status at LOADING; a
        // failed read sets ERROR_LOADING.
        if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
          long lastModified = playlistLoader.timestamp;

          long age = time - lastModified;
          // With maxAge of one day (86,400,000 ms) and a file last modified two days ago, age is
          // 172,800,000 and the playlist is STALE; a timestamp in the future gives a negative age
          // and also counts as stale.
          boolean stale = (maxAge > 0) && ((age < 0) || (age > maxAge));

          if (stale) {
            setStatus(PlaylistStatus.STALE);
          } else {
            // Only a fresh playlist is built and handed to AudioService; on STALE the method
            // returns null and the caller broadcasts PLAYLIST_NOT_LOADED.
            playlist = playlistLoader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
          }
        } else if (playlistLoader.hasFailed()) {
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
   * Reads the status that putStatus persisted, returning UNKNOWN when none is stored; valueOf
   * accepts the stored string because putStatus writes only enum names.
   */
  static PlaylistStatus readStatus(ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences preferences = context.getSharedPreferences(
        "com.brirotec.touba.Audio67540.PlaylistManager", MODE_PRIVATE);
    if ((preferences != null) && preferences.contains("STATUS")) {
      status = PlaylistStatus.valueOf(preferences.getString("STATUS",
          PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }

  public static String getPrefix() {
    return "com.brirotec.touba.Audio67540.PlaylistManager.";
  }

  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  /**
   * Saves by wrapping the playlist in a new loader. A null playlist, a null or empty filename, or
   * an IOException each end in ERROR_SAVING and an error broadcast carrying the filename; only
   * success gives SAVED and PLAYLIST_SAVED.
   */
  private void savePlaylist(Playlist playlist, String playlistFilename) {
    boolean saved = false;

    if ((playlist != null) && (playlistFilename != null)
        && !"".equals(playlistFilename)) {
      setStatus(PlaylistStatus.SAVING);

      playlistLoader = new Playlist.PlaylistLoader(playlist);

      if (playlistLoader == null) {
        return;
      }

      try {
        playlistLoader.save(this, playlistFilename);
        saved = true;
        setStatus(PlaylistStatus.SAVED);
        broadcastSaved(playlistFilename);
      } catch (IOException e) {
        e.printStackTrace();
      }
    }

    if (!saved) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(playlistFilename, null);
    }
  }

  /**
   * Updates the field and the preference together so in-process readers and readStatus agree.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    putStatus("STATUS", status);
  }

  private void broadcastSaved(String filename) {
    Intent intent = new Intent();
    intent
        .setAction("com.brirotec.touba.Audio67540.PlaylistManager.broadcast.PLAYLIST_SAVED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.brirotec.touba.PlaylistManager.extra.FILENAME", filename);
    broadcaster.sendBroadcast(intent);
  }

  private void putStatus(String key, PlaylistStatus status) {
    SharedPreferences preferences = getSharedPreferences(
        "com.brirotec.touba.Audio67540.PlaylistManager", MODE_PRIVATE);
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString(key, status.name());
        // commit writes synchronously, so the status is in preferences before the next step or
        // broadcast runs on this thread.
        editor.commit();
      }
    }
  }

  /**
   * Receivers get the current status as the reason; filename and playlist id are added only when
   * non-null.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent intent = new Intent();
    intent
        .setAction("com.brirotec.touba.Audio67540.PlaylistManager.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.brirotec.touba.PlaylistManager.extra.STATUS", status.name());

    if (filename != null) {
      intent.putExtra("com.brirotec.touba.PlaylistManager.extra.FILENAME", filename);
    }

    if (playlistId != null) {
      intent.putExtra("com.brirotec.touba.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }

    broadcaster.sendBroadcast(intent);
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  static boolean isExpanding(ContextWrapper context) {
    return readStatus(context) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoading(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.LOADING)
        || (status == PlaylistStatus.EXPANDING);
  }

  static boolean isSaving(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.SAVING)
        || (status == PlaylistStatus.EXPANDING);
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Created before any intent is handled, since every broadcast method uses it.
    broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // A save in progress is left to finish; only a pending or running load is marked cancelled,
    // while the expander is cancelled whatever the status.
    if (status != PlaylistStatus.SAVING) {
      if (playlistLoader != null) {
        if (playlistLoader.isPending() || playlistLoader.isRunning()) {
          playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
      }
    }

    if (playlistExpander != null) {
      if (playlistExpander.isPending() || playlistExpander.isRunning()) {
        playlistExpander.cancel();
      }
    }

    super.onDestroy();
  }

  /**
   * @inheritDoc (non-Javadoc)
   * @see android.app.IntentService#onHandleIntent(android.content.Intent)
   */
  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();

      if ("com.brirotec.touba.Audio67540.PlaylistManager.action.LOAD".equals(action)) {
        // LOADING is stored before the filename is checked, so even a rejected request passes
        // through LOADING.
        setStatus(PlaylistStatus.LOADING);

        final String filename = intent.getStringExtra("com.brirotec.touba.PlaylistManager.extra.FILENAME");
        long maxAge = intent.getLongExtra("com.brirotec.touba.PlaylistManager.extra.MAX_AGE_MILLISECS",
            DateUtils.DAY_IN_MILLIS);

        if ((filename != null) && !"".equals(filename)) {
          Playlist playlist = loadPlaylist(filename, maxAge);

          // A cancel can arrive while the load runs; any of the three flags, including an expander
          // left cancelled by an earlier EXPAND on this instance, turns the outcome into
          // CANCELLED_LOADING even when a playlist was read.
          if (cancelled || ((playlistLoader != null) && playlistLoader.isCancelled())
              || ((playlistExpander != null) && playlistExpander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          } else {
            if (playlist != null) {
              if (playlist != null) {
                Intent msg = new Intent();
                msg.setAction("com.brirotec.touba.Audio67540.PlaylistManager.broadcast.PLAYLIST_LOADED");
                msg.addCategory(Intent.CATEGORY_DEFAULT);

                // The static playlist is replaced before the broadcast goes out, so receivers
                // calling getCurrentPlaylist see the new one.
                currentPlaylist = playlist;

                msg.putExtra("com.brirotec.touba.PlaylistManager.extra.FILENAME", filename);
                msg.putExtra("com.brirotec.touba.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

                broadcaster.sendBroadcast(msg);
              }
            } else {
              Intent msg = new Intent();
              msg.setAction("com.brirotec.touba.Audio67540.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
              msg.addCategory(Intent.CATEGORY_DEFAULT);
              // Receivers read the reason here: STALE, NOT_FOUND or ERROR_LOADING.
              msg.putExtra("com.brirotec.touba.PlaylistManager.extra.STATUS", status.name());
              msg.putExtra("com.brirotec.touba.PlaylistManager.extra.FILENAME", filename);

              broadcaster.sendBroadcast(msg);
            }
          }
        } else {
          // A null or empty filename ends the request with ERROR_LOADING without touching the file
          // system.
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      } else if ("com.brirotec.touba.Audio67540.PlaylistManager.action.EXPAND".equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);

        // EXPAND works on whatever LOAD or setCurrentPlaylist left in the static field; with none
        // it ends in ERROR_EXPANDING with neither filename nor id.
        Playlist playlist = currentPlaylist;

        if (playlist != null) {
          String playlistId = playlist.id;

          // Resource ids default to 0 when the extra is missing; the four arrays are passed
          // together to expand.
          int filesResId = intent.getIntExtra("com.brirotec.touba.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResId = intent.getIntExtra("com.brirotec.touba.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsResId = intent.getIntExtra(
              "com.brirotec.touba.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesResId = intent.getIntExtra(
              "com.brirotec.touba.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

          final String filename = intent.getStringExtra("com.brirotec.touba.PlaylistManager.extra.FILENAME");
          // Saving after expanding needs the SAVE_AFTER_EXPANDING flag and a filename that is not
          // empty; a null filename passes this test, but savePlaylist then reports ERROR_SAVING.
          boolean save = !"".equals(filename)
              && intent.getBooleanExtra("com.brirotec.touba.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

          Playlist expandedPlaylist = null;

          // A cancel received before expanding starts ends the request at once, with the playlist
          // id in the error broadcast.
          if ((cancelled)) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
            return;
          } else if (playlist != null) {
            Resources resources = getResources();

            if (resources != null) {
              playlistExpander = new Playlist.PlaylistExpander(
                  playlist.id, playlist.title);

              if (playlistExpander != null) {
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources
                    .getStringArray(titlesResId);
                String[] descriptions = resources
                    .getStringArray(descriptionsResId);
                String[] trackTypes = resources
                    .getStringArray(trackTypesResId);

                // Metadata not passed to the constructor is copied from the source playlist so the
                // expanded playlist keeps it.
                playlistExpander.description = playlist.description;
                playlistExpander.category = playlist.category;
                playlistExpander.language = playlist.language;
                playlistExpander.author = playlist.author;

                expandedPlaylist = playlistExpander.expand(files, titles,
                    descriptions, trackTypes).build();
              }
            }
          }

          // Cancellation is checked before the result, so a cancelled expand reports
          // CANCELLED_EXPANDING even if build returned a playlist.
          if ((playlistExpander != null) && playlistExpander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          } else if (expandedPlaylist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService is told before the broadcast is sent and before the static playlist is
            // replaced.
            AudioService.onPlaylistExpanded(expandedPlaylist);

            if (expandedPlaylist != null) {
              Intent msg = new Intent();
              msg.setAction("com.brirotec.touba.Audio67540.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              msg.addCategory(Intent.CATEGORY_DEFAULT);

              currentPlaylist = expandedPlaylist;

              msg.putExtra("com.brirotec.touba.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);

              broadcaster.sendBroadcast(msg);
            }

            if (save) {
              // Saving runs on the same worker thread right after expanding, so its status follows
              // EXPANDED.
              savePlaylist(expandedPlaylist, filename);
            }
          } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      } else if ("com.brirotec.touba.Audio67540.PlaylistManager.action.SAVE".equals(action)) {
        // SAVE writes the static current playlist, not one carried in the intent.
        setStatus(PlaylistStatus.SAVING);

        Playlist playlist = currentPlaylist;
        String filename = intent.getStringExtra("com.brirotec.touba.PlaylistManager.extra.FILENAME");

        savePlaylist(playlist, filename);
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      final String action = intent.getAction();

      // CANCEL is handled here on the main thread because onHandleIntent would only see it after
      // the running request finishes; the intent still goes to super, and onHandleIntent then
      // matches no action and ignores it.
      if ("com.brirotec.touba.Audio67540.PlaylistManager.action.CANCEL".equals(action)) {
        cancelled = true;

        if (playlistLoader != null) {
          playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (playlistExpander != null) {
          playlistExpander.cancel();
        }

        // stopSelf ends the service, so onDestroy also runs its cancellation checks.
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
