/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. Every state change goes through setStatus, which
 * also persists the PlaylistStatus to SharedPreferences, so the static isLoading, isSaving and
 * isExpanding checks work from any context without a service instance. A loaded or expanded
 * playlist is stored in the static currentPlaylist before its broadcast is sent, so receivers can
 * read it with getCurrentPlaylist. A CANCEL intent is acted on in onStartCommand on the main
 * thread, by raising a flag and cancelling the live loader or expander.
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

public class Audio63068_PlaylistManager extends IntentService {
  //-- Private Constants --//

  private static final String PREFS_NAME = "com.brirotec.touba.Audio63068.PlaylistManager";
  private static final String KEY_STATUS = "STATUS";
  /**
   * Every action and broadcast name below starts with this prefix, which getPrefix returns; the
   * extra keys use a different namespace and do not.
   */
  private static final String ACTION_PREFIX = "com.brirotec.touba.Audio63068.PlaylistManager.";

  private static final String ACTION_LOAD = "com.brirotec.touba.Audio63068.PlaylistManager.action.LOAD";
  private static final String ACTION_EXPAND = "com.brirotec.touba.Audio63068.PlaylistManager.action.EXPAND";
  private static final String ACTION_SAVE = "com.brirotec.touba.Audio63068.PlaylistManager.action.SAVE";
  private static final String ACTION_CANCEL = "com.brirotec.touba.Audio63068.PlaylistManager.action.CANCEL";

  private static final String BROADCAST_PLAYLIST_SAVED = "com.brirotec.touba.Audio63068.PlaylistManager.broadcast.PLAYLIST_SAVED";
  private static final String BROADCAST_ERROR = "com.brirotec.touba.Audio63068.PlaylistManager.broadcast.ERROR";
  private static final String BROADCAST_PLAYLIST_LOADED = "com.brirotec.touba.Audio63068.PlaylistManager.broadcast.PLAYLIST_LOADED";
  private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.brirotec.touba.Audio63068.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_PLAYLIST_EXPANDED = "com.brirotec.touba.Audio63068.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

  /**
   * EXPAND needs all four *_RES_ID extras, each naming a string-array resource.
   */
  private static final String EXTRA_FILENAME = "com.brirotec.touba.PlaylistManager.extra.FILENAME";
  private static final String EXTRA_MAX_AGE_MILLISECS = "com.brirotec.touba.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_STATUS = "com.brirotec.touba.PlaylistManager.extra.STATUS";
  private static final String EXTRA_PLAYLIST_ID = "com.brirotec.touba.PlaylistManager.extra.PLAYLIST_ID";
  private static final String EXTRA_FILES_RES_ID = "com.brirotec.touba.PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = "com.brirotec.touba.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.brirotec.touba.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = "com.brirotec.touba.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.brirotec.touba.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  //-- Private Static Fields --//

  /** Playlist shared between this service and its callers. */
  private static Playlist currentPlaylist = null;

  //-- Private Fields --//

  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  /**
   * Volatile because onStartCommand and onDestroy touch these on the main thread while
   * onHandleIntent uses them on the worker thread; loader is replaced by each load and each save.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;

  /**
   * Set by a CANCEL intent; the LOAD and EXPAND branches check it and end with a cancelled status.
   */
  private volatile boolean cancelled;

  /**
   * Created in onCreate; every broadcast goes through it, so broadcasts reach only receivers
   * registered in this app's process.
   */
  private LocalBroadcastManager broadcaster;

  public Audio63068_PlaylistManager() {
    super("Audio63068_PlaylistManager");
  }

  /**
   * A max age of 0 turns off the staleness check in loadPlaylist; a LOAD intent without this extra
   * gets the 86,400,000 ms (24 hour) default instead.
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent(ACTION_LOAD, null, context, Audio63068_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  /**
   * Loads a {@link Playlist} file; a file older than maxAgeMillis (when positive) is treated as stale.
   *
   * Note: Exceptions are caught and handled in this method and not bubbled up.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    Playlist playlist = null;
    loader = new Playlist.PlaylistLoader();
    if (loader == null) return null;
    try {
      // The time is read before loading, so age is measured from when the request started rather
      // than from when reading finished.
      final long now = System.currentTimeMillis();
      loader.load(this, filename);
      // A cancelled open returns null without touching the status, which stays as the caller left
      // it; a failed open returns null with ERROR_LOADING.
      if (!loader.isCancelled() && !loader.hasFailed()) {
        // Example: now 10,000, file timestamp 4,000 and maxAgeMillis 5,000 give diff 6,000, which
        // is over the limit, so the status becomes STALE and null is returned; a timestamp later
        // than now makes diff negative and also counts as stale.
        final long diff = now - loader.timestamp;
        boolean stale = false;
        // A zero or negative maxAgeMillis accepts a file of any age.
        if (maxAgeMillis > 0) {
          stale = diff < 0 || diff > maxAgeMillis;
        }
        if (stale) {
          setStatus(PlaylistStatus.STALE);
          return null;
        }
        playlist = loader.getPlaylist(this);
        setStatus(PlaylistStatus.FRESH);
        // AudioService is told only about a fresh load; stale, failed, cancelled or missing files
        // never reach it.
        AudioService.onPlaylistLoaded(playlist);
      } else if (loader.hasFailed()) {
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    } catch (FileNotFoundException fnf) {
      setStatus(PlaylistStatus.NOT_FOUND);
    } catch (IOException e) {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);
    }
    return playlist;
  }

  /**
   * Reads the persisted status, so it reflects the last setStatus of any instance; with nothing
   * stored it returns UNKNOWN, and a stored string that is not a PlaylistStatus name makes valueOf
   * throw IllegalArgumentException.
   */
  static PlaylistStatus readStatus(ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    if (prefs != null && prefs.contains(KEY_STATUS)) {
      status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }

  public static String getPrefix() {
    return ACTION_PREFIX;
  }

  /**
   * Sets the playlist that later EXPAND and SAVE requests work on.
   */
  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  /**
   * A null playlist, or a null or empty filename, is reported as ERROR_SAVING with an error
   * broadcast before anything is written.
   */
  private void savePlaylist(final Playlist playlist, final String filename) {
    if (playlist == null || filename == null || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    }

    setStatus(PlaylistStatus.SAVING);
    // Keeping the saver in loader lets onStartCommand cancel it; onDestroy leaves it alone while
    // the status is SAVING.
    loader = new Playlist.PlaylistLoader(playlist);
    if (loader == null) return;
    try {
      loader.save(this, filename);
      setStatus(PlaylistStatus.SAVED);

      broadcastPlaylistSaved(filename);
    } catch (IOException e) {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_SAVING);

      broadcastError(filename, null);
    }
  }

  /**
   * broadcastError and the not-loaded broadcast read this field, so callers must set the status
   * before broadcasting.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    saveStatus(KEY_STATUS, status);
  }

  private void broadcastPlaylistSaved(final String filename) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_PLAYLIST_SAVED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, filename);
    broadcaster.sendBroadcast(intent);
  }

  private void saveStatus(final String key, final PlaylistStatus status) {
    final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor edit = prefs.edit();
      if (edit != null) {
        edit.putString(key, status.name());
        // commit writes synchronously, so a readStatus made after setStatus returns already sees
        // the new value.
        edit.commit();
      }
    }
  }

  /**
   * Sends the current status name plus whichever of filename and playlistId is non-null; receivers
   * tell the failed step apart by that status.
   */
  private void broadcastError(final String filename, final String playlistId) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      intent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcaster.sendBroadcast(intent);
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  static boolean isExpanding(ContextWrapper context) {
    return readStatus(context) == PlaylistStatus.EXPANDING;
  }

  /**
   * EXPANDING counts here and in isSaving too, so a caller checking either one treats an expansion
   * as busy.
   */
  static boolean isLoading(ContextWrapper context) {
    final PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isSaving(ContextWrapper context) {
    final PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcaster = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // Destroying the service marks a running or pending load as cancelled, but a save is left to
    // finish while the status is SAVING.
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

            // Runs on the IntentService worker thread, one intent at a time in arrival order.
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {

              // LOADING is stored before validation so isLoading is true from the start
              // of the request.
              setStatus(PlaylistStatus.LOADING);
              final String fileName = intent.getStringExtra(EXTRA_FILENAME);
              final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
              // A null or empty filename fails before any file access, replacing LOADING with
              // ERROR_LOADING.
              if (fileName == null || "".equals(fileName)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(fileName, null);
                return;
              }

              final Playlist playlist = loadPlaylist(fileName, maxAge);
              // Checked after loading because CANCEL arrives on the main thread while load runs;
              // the flag, a cancelled loader or a cancelled expander each turn the request into
              // CANCELLED_LOADING, even when a playlist was read.
              if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(fileName, null);
                return;
              }

              if (playlist != null) {
                if (null != playlist) {
                  final Intent loadedBroadcast = new Intent();
                  loadedBroadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                  loadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                  // Stored before sending so receivers can fetch the playlist with
                  // getCurrentPlaylist.
                  currentPlaylist = playlist;
                  loadedBroadcast.putExtra(EXTRA_FILENAME, fileName);
                  loadedBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                  broadcaster.sendBroadcast(loadedBroadcast);
                }
                return;
              }

              // The status extra carries what loadPlaylist stored, such as STALE, NOT_FOUND or
              // ERROR_LOADING.
              final Intent notLoadedBroadcast = new Intent();
              notLoadedBroadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
              notLoadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
              notLoadedBroadcast.putExtra(EXTRA_STATUS, status.name());
              notLoadedBroadcast.putExtra(EXTRA_FILENAME, fileName);
              broadcaster.sendBroadcast(notLoadedBroadcast);
              return;
            }

            else if (ACTION_EXPAND.equals(action)) {
              setStatus(PlaylistStatus.EXPANDING);
              // The local copy keeps the whole expansion on one playlist even if
              // setCurrentPlaylist runs meanwhile.
              final Playlist current = currentPlaylist;
              if (current == null) {
                  setStatus(PlaylistStatus.ERROR_EXPANDING);
                  broadcastError(null, null);
                  return;
              }
              Playlist expanded = null;
              final String id = current.id;
              // A missing resource ID extra defaults to 0, which is not a valid resource ID.
              final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
              final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
              final int desResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
              final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
              final String filename = intent.getStringExtra(EXTRA_FILENAME);
              // A null filename passes this test when the flag is set; savePlaylist then reports
              // ERROR_SAVING.
              final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

              // A CANCEL that arrived earlier ends the request before any resources are read.
              if (cancelled) {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, current.id);
                  expanded = null;
                  return;
              } else if (current != null) {
                final Resources resources = getResources();
                if (null != resources) {
                  expander = new Playlist.PlaylistExpander(current.id, current.title);
                  if (null != expander) {
                    final String[] files = resources.getStringArray(filesResId);
                    final String[] titles = resources.getStringArray(titlesResId);
                    final String[] descriptions = resources.getStringArray(desResId);
                    final String[] types = resources.getStringArray(typesResId);

                    expander.title = current.title;
                    expander.author = current.author;
                    expander.description = current.description;
                    expander.category = current.category;
                    expanded = expander.expand(files, titles, descriptions, types).build();
                  }
                }
              }

              // A cancel that arrives during expand is seen here, and any result it produced is
              // dropped.
              if (expander != null && expander.isCancelled()) {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, id);
                  return;
              }

              if (expanded != null) {
                  setStatus(PlaylistStatus.EXPANDED);
                  // AudioService gets the expanded playlist; receivers get it through
                  // currentPlaylist.
                  AudioService.onPlaylistExpanded(expanded);

                  if (null != expanded) {
                    final Intent expandedBroadcast = new Intent();
                    expandedBroadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    expandedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = expanded;
                    expandedBroadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                    broadcaster.sendBroadcast(expandedBroadcast);
                  }
                  // Saving moves the status on to SAVING and then SAVED or ERROR_SAVING, so after
                  // a saved expansion the stored status is the save outcome rather than EXPANDED.
                  if (saveAfterExpanding) {
                    savePlaylist(expanded, filename);
                  }
              } else {
                  setStatus(PlaylistStatus.ERROR_EXPANDING);
                  broadcastError(null, id);
              }
              return;
          }

          else if (ACTION_SAVE.equals(action)) {
            // savePlaylist sets SAVING again on valid input, or ERROR_SAVING when there is no
            // current playlist or filename.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            return;
          }
          else if (ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand.
          }
      }
    }

    /**
     * Runs on the main thread before the intent is queued, so CANCEL takes effect during an
     * ongoing load or expand instead of waiting behind it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (null != intent) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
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
        // The CANCEL intent is still handed to IntentService here, and onHandleIntent then does
        // nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
