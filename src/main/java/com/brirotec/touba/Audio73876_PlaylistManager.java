/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * keeps the resulting playlist in a static field shared with other classes, and reports each
 * outcome as a local broadcast. Each step records a PlaylistStatus both in a volatile field and in
 * private SharedPreferences, so other components can query progress through readStatus and its
 * helpers without binding to the service. A CANCEL request is caught in onStartCommand on the main
 * thread, which sets a flag and marks the current loader or expander cancelled; onHandleIntent
 * checks for this after its long steps. EXPAND needs a playlist already loaded, because it copies
 * that playlist's id, title and metadata.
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

/**
 * <p>IntentService pour gérer les listes de lecture.</p>
 * <p>Actions:</p>
 * <ul>
 * <li>LOAD charger une playlist à partir d'un fichier</li>
 * <li>EXPAND augmenter la playlist chargée à partir de ressources</li>
 * <li>SAVE sauver une liste de lecture dans un fichier</li>
 * <li>CANCEL annuler le chargement ou l'expansion en cours</li>
 * </ul> <p>Broadcasted Actions</p>
 * <ul>
 * <li>PLAYLIST_LOADED, PLAYLIST_NOT_LOADED</li>
 * <li>PLAYLIST_EXPANDED</li>
 * <li>PLAYLIST_SAVED</li>
 * <li>ERROR</li>
 * </ul>
 * 
 */
public class Audio73876_PlaylistManager extends IntentService {

  /**
   * The extra keys below use a different prefix than this one, so senders must use the EXTRA_
   * constants and cannot build the keys from getPrefix.
   */
  private static final String ACTION_PREFIX =
      "com.brirotec.touba.Audio73876.PlaylistManager.";

  private static final String EXTRA_PREFIX = "com.brirotec.touba.PlaylistManager.extra.";

  private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

  private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

  private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

  private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

  private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

  private static final String BROADCAST_PLAYLIST_LOADED =
      BROADCAST_PREFIX + "PLAYLIST_LOADED";

  private static final String BROADCAST_PLAYLIST_EXPANDED =
      BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

  private static final String BROADCAST_PLAYLIST_SAVED =
      BROADCAST_PREFIX + "PLAYLIST_SAVED";

  private static final String BROADCAST_PLAYLIST_NOT_LOADED =
      BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

  private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

  private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";

  private static final String EXTRA_TITLES_RES_ID =
      EXTRA_PREFIX + "TITLES_RES_ID";

  private static final String EXTRA_DESCRIPTIONS_RES_ID =
      EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";

  private static final String EXTRA_TRACK_TYPES_RES_ID =
      EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

  private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";

  private static final String EXTRA_MAX_AGE_MILLISECS =
      EXTRA_PREFIX + "MAX_AGE_MILLISECS";

  private static final String EXTRA_PLAYLIST_ID =
      EXTRA_PREFIX + "PLAYLIST_ID";

  private static final String EXTRA_SAVE_AFTER_EXPANDING =
      EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

  private static final String EXTRA_STATUS =
      EXTRA_PREFIX + "STATUS";

  private static final String PREFS_NAME = "com.brirotec.touba.Audio73876.PlaylistManager";

  private static final String PREFS_STATUS = "STATUS";

  /**
   * Used only when a LOAD intent has no max-age extra; createLoadIntent always puts 0, which turns
   * the age check off.
   */
  private static final long DEFAULT_MAX_AGE_MILLISECS =
      86400000L; // 1000 X 60 X 60 X 24 = 86400000 ms in a day

  /**
   * Mirrors the persisted status; volatile because onDestroy and onStartCommand run on the main
   * thread while onHandleIntent writes it on the worker thread.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  /**
   * Holds the loader for both loading and saving; savePlaylist replaces it, so a loader from an
   * earlier load is dropped.
   */
  private volatile Playlist.PlaylistLoader store;

  private volatile Playlist.PlaylistExpander expander;

  /**
   * Set by CANCEL on the main thread and read by the worker; once set, every later load or expand
   * handled by this instance ends with a cancelled status.
   */
  private volatile boolean cancelled;

  private LocalBroadcastManager broadcastManager;

  /**
   * Static, so it outlives service instances; a successful load or expand replaces it, and SAVE
   * writes whatever it holds.
   */
  private static Playlist loadedPlaylist;

  public Audio73876_PlaylistManager() {

    super("Audio73876_PlaylistManager");

  }

  public static String getPrefix() {

    return ACTION_PREFIX;

  }

  static Playlist getCurrentPlaylist() {

    return loadedPlaylist;

  }

  static void setCurrentPlaylist(Playlist playlist) {

    Audio73876_PlaylistManager.loadedPlaylist = playlist;

  }

  /**
   * Returns UNKNOWN when the key is absent; values are written by saveStatus with name(), so
   * valueOf gets them back as the same constants.
   */
  static PlaylistStatus readStatus(ContextWrapper caller) {

    PlaylistStatus status = PlaylistStatus.UNKNOWN;

    SharedPreferences settings =
        caller.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (settings != null) {
      if (settings.contains(PREFS_STATUS))
        status =
            PlaylistStatus.valueOf(settings.getString(PREFS_STATUS,
                PlaylistStatus.UNKNOWN.name()));
    }

    return status;
  }

  /**
   * EXPANDING counts as loading too, because an expand produces the playlist that later becomes
   * current.
   */
  static boolean isLoading(ContextWrapper caller) {

    boolean isLoading = false;

    PlaylistStatus status = readStatus(caller);
    if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING)
      isLoading = true;

    return isLoading;

  }

  static boolean isExpanding(ContextWrapper caller) {

    return readStatus(caller) == PlaylistStatus.EXPANDING;

  }

  /**
   * EXPANDING counts as saving as well, since an expand with SAVE_AFTER_EXPANDING ends in
   * savePlaylist.
   */
  static boolean isSaving(ContextWrapper caller) {

    boolean isSaving = false;

    PlaylistStatus status = readStatus(caller);
    if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING)
      isSaving = true;

    return isSaving;

  }

  /**
   * A max age of 0 makes loadPlaylist skip the staleness check, so a file saved two days ago still
   * loads as FRESH.
   */
  static Intent createLoadIntent(Context context, String filename) {

    Intent intent =
        new Intent(ACTION_LOAD, null, context,
            Audio73876_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;

  }

  @Override
  public void onCreate() {

    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);

  }

  /**
   * While saving, the loader is left alone so a file write in progress is not marked cancelled;
   * the expander is cancelled in every case.
   */
  @Override
  public void onDestroy() {

    if (status != PlaylistStatus.SAVING) {
      if (store != null) {
        if (store.isPending() || store.isRunning())
          store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
    }
    if (expander != null) {
      if (expander.isPending() || expander.isRunning())
        expander.cancel();
    }
    super.onDestroy();

  }

  /**
   * CANCEL is handled here because onHandleIntent runs intents in order, and a cancel queued
   * behind a running load would only be seen after the load ended. The intent still goes to super,
   * so it is queued and later reaches onHandleIntent, where it does nothing.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {

    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_CANCEL.equals(action)) {
        cancelled = true;
        if (store != null)
          store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (expander != null)
          expander.cancel();
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);

  }

  @Override
  protected void onHandleIntent(Intent intent) {

    if (intent != null) {
      final String action = intent.getAction();

      // LOADING is stored first so isLoading reports true while the file is read.
      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        final String filename =
            intent
                .getStringExtra(EXTRA_FILENAME);
        final long maxAgeMillis =
            intent
                .getLongExtra(
                    EXTRA_MAX_AGE_MILLISECS,
                    DEFAULT_MAX_AGE_MILLISECS);
        Intent broadcastIntent = null;

        // A null or empty name ends as ERROR_LOADING; for null, the error broadcast carries no
        // filename extra.
        if (filename == null || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
          return;
        } else {
          Playlist playlist = loadPlaylist(filename, maxAgeMillis);
          // A cancelled expander left from an earlier EXPAND on this instance also turns this load
          // into CANCELLED_LOADING.
          if (cancelled
              || (store != null && store.isCancelled())
              || (expander != null && expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
            return;
          } else if (playlist != null) {
            if (playlist != null) {
              broadcastIntent = new Intent();
              broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // Set before sending, so receivers calling getCurrentPlaylist see the new playlist.
              loadedPlaylist = playlist;
              broadcastIntent.putExtra(EXTRA_FILENAME, filename);
              broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
              broadcastManager.sendBroadcast(broadcastIntent);
            }
          } else {
            // Reached when loadPlaylist returned null without any cancel, for example for a stale,
            // missing or unreadable file.
            broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // This is the status loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(broadcastIntent);
          }
        }
        return;
      }
      else if (ACTION_EXPAND.equals(action)) {

        setStatus(PlaylistStatus.EXPANDING);
        // Valeur de playlist initiale sinon nulle
        Playlist playlist = null;
        Intent broadcastIntent = null;

        // Reads the static field once, so a setCurrentPlaylist call from elsewhere cannot swap the
        // prototype part way through the expansion.
        Playlist prototype = loadedPlaylist;
        String playlistId = null;
        if (prototype != null) {
          playlistId = prototype.id;
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }

        // Each id defaults to 0, which is never a valid resource, so getStringArray would throw
        // Resources.NotFoundException; callers must supply all four ids.
        int filesResourceId =
            intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        int titlesResourceId =
            intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        int descriptionsResourceId =
            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        int trackTypesResourceId =
            intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        boolean saveAfterExpanding = false;
        // no save when filename is empty string
        if (!"".equals(filename)) {
          saveAfterExpanding =
              intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
        }

        if (cancelled) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, prototype.id);
          return;
        } else {
          Resources resources;
          if (prototype != null) {
            resources = getResources();
            if (resources != null) {
              // kept in a field so that cancel and destroy can reach it
              expander =
                  new Playlist.PlaylistExpander(prototype.id,
                      prototype.title);
              if (expander != null) {
                String[] files =
                    resources.getStringArray(filesResourceId);
                String[] titles =
                    resources.getStringArray(titlesResourceId);
                String[] descriptions =
                    resources
                        .getStringArray(descriptionsResourceId);
                String[] trackTypes =
                    resources
                        .getStringArray(trackTypesResourceId);
                expander.author = prototype.author;
                expander.url = prototype.url;
                expander.description = prototype.description;
                expander.artwork = prototype.artwork;
                // The prototype's metadata is copied onto the expander first, so the built
                // playlist keeps the author, url, description and artwork of the loaded one.
                playlist =
                    expander.expand(files, titles, descriptions,
                        trackTypes).build();
              }
            }
          }
        }
        // the expander may have been cancelled from onStartCommand or onDestroy
        if (expander != null && expander.isCancelled()) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
          return;
        }

        // On success the order is EXPANDED, then the expanded broadcast, then an optional save
        // that moves the status on to SAVED or ERROR_SAVING and sends PLAYLIST_SAVED after the
        // expanded broadcast.
        if (playlist != null) {
          setStatus(PlaylistStatus.EXPANDED);
          // AudioService receives the expanded playlist before loadedPlaylist is replaced below.
          AudioService.onPlaylistExpanded(playlist);
          broadcastIntent = null;
          if (playlist != null) {
            broadcastIntent = new Intent();
            broadcastIntent
                .setAction(BROADCAST_PLAYLIST_EXPANDED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            loadedPlaylist = playlist;
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                playlist.id);
            broadcastManager.sendBroadcast(broadcastIntent);
          }
          if (saveAfterExpanding) {
            savePlaylist(playlist, filename);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
        }
      }

      else if (ACTION_SAVE.equals(action)) {
        // Saves the current static playlist; if nothing has been loaded, savePlaylist reports
        // ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);
        final String filename =
            intent
                .getStringExtra(EXTRA_FILENAME);
        savePlaylist(loadedPlaylist, filename);
      }

      else if (ACTION_CANCEL.equals(action)) {
        // handled in onStartCommand
      }
    }

  }

  /**
   * The field and the preference are updated together; broadcastError reads the field, so
   * setStatus must run before each error broadcast for the right status to go out.
   */
  private void setStatus(PlaylistStatus status) {

    this.status = status;
    saveStatus(PREFS_STATUS, status);

  }

  /**
   * Only IOException is caught; on success the status becomes SAVED before the PLAYLIST_SAVED
   * broadcast is sent.
   */
  private void savePlaylist(Playlist playlist, final String filename) {

    if (playlist == null || filename == null || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    } else {
      setStatus(PlaylistStatus.SAVING);
      store = new Playlist.PlaylistLoader(playlist);
      if (store == null)
        return;
      try {
        store.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        broadcastSaved(filename);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
      }
    }

  }

  /**
   * Returns null on cancel, failure, staleness or a missing file, leaving the reason in the status
   * field for onHandleIntent to broadcast. On success the status becomes FRESH and AudioService is
   * told of the playlist before the caller sends its broadcast.
   */
  private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {

    store = new Playlist.PlaylistLoader();
    if (store != null) {
      try {
        // The time is taken before reading, so time spent loading does not count toward the file's
        // age.
        final long now = System.currentTimeMillis();
        store.load(this, filename);
        // A cancel leaves the status LOADING for onHandleIntent; a failure sets ERROR_LOADING.
        if (store.hasFailed())
          setStatus(PlaylistStatus.ERROR_LOADING);
        if (store.isCancelled() || store.hasFailed()) {
          return null;
        }
        // With maxAgeMillis 86400000 and a timestamp 25 hours old, ageMillis is 90000000, which is
        // more than the limit, so the status becomes STALE. A timestamp in the future gives a
        // negative age and is also treated as stale.
        long ageMillis = now - store.timestamp;
        if (maxAgeMillis > 0) {
          if (ageMillis < 0 || ageMillis > maxAgeMillis) {
            setStatus(PlaylistStatus.STALE);
            return null;
          }
        }

        Playlist playlist = store.getPlaylist(this);
        setStatus(PlaylistStatus.FRESH);
        AudioService.onPlaylistLoaded(playlist);
        return playlist;
      } catch (FileNotFoundException e) {
        // a missing file is reported as NOT_FOUND, not as an error
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return null;

  }

  /**
   * commit writes synchronously before returning, so the new status is stored before any broadcast
   * that follows and can be seen by readStatus.
   */
  private void saveStatus(String key, PlaylistStatus newValue) {

    SharedPreferences applicationState =
        getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (applicationState != null) {
      SharedPreferences.Editor editor = applicationState.edit();
      if (editor != null) {
        editor.putString(key, newValue.name());
        editor.commit();
      }
    }

  }

  private void broadcastSaved(final String filename) {

    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(broadcastIntent);

  }

  /**
   * EXTRA_STATUS carries the current status field, which lets receivers tell the ERROR_ and
   * CANCELLED_ cases apart; filename and playlist id are added only when non-null.
   */
  private void broadcastError(String filename, String playlistId) {

    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(BROADCAST_ERROR);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcastManager.sendBroadcast(broadcastIntent);

  }

}
