/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * chosen by the intent action, and reports each outcome through local broadcasts. Every step
 * records a PlaylistStatus both in a field and in private shared preferences, so the static
 * isLoading, isSaving and isExpanding checks can read progress from any context. The static
 * currentPlaylist passes results between requests: a successful load or expansion stores it, and
 * later expand and save requests read it. A CANCEL intent is acted on in onStartCommand on the
 * main thread, where it sets flags that the worker checks between steps.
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

public class Audio69059_PlaylistManager extends IntentService{
  private LocalBroadcastManager broadcaster;
  /**
   * Mirrors the last value passed to setStatus; broadcastError and the not-loaded broadcast send
   * its name, so each must come after the matching setStatus call.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Static, so it outlives a single service instance and is shared with setCurrentPlaylist and
   * getCurrentPlaylist; it stays null until a load, expand or outside call stores one.
   */
  private static Playlist currentPlaylist = null;
  /**
   * Kept in fields so onStartCommand and onDestroy, which run on the main thread, can cancel work
   * the worker thread is doing; volatile makes the newly created objects visible across threads.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Set only by a CANCEL intent and never cleared, so it stays true for the rest of this instance.
   */
  private volatile boolean cancelled;

  public Audio69059_PlaylistManager(){
    super("Audio69059_PlaylistManager");
  }

  /**
   * Builds a LOAD request with a max age of 0, which turns off the staleness check in
   * loadPlaylist, so any playlist that loads is accepted as fresh.
   */
  static Intent createLoadIntent(Context context, String filename){
    Intent intent = new Intent("com.brirotec.touba.Audio69059.PlaylistManager.action.LOAD", null, context,
    Audio69059_PlaylistManager.class);
    intent.putExtra("com.brirotec.touba.PlaylistManager.extra.FILENAME", filename);
    intent.putExtra("com.brirotec.touba.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }

  /**
   * Returns the playlist only when it loads and is fresh; every other outcome returns null and
   * leaves the reason in status, except a cancelled load, which sets no status here and is caught
   * by the cancel check in onHandleIntent.
   */
  private Playlist loadPlaylist(final String filename, final long maxAgeMillis){
    loader = new Playlist.PlaylistLoader();
    Playlist playlist = null;
    if (loader != null){
      try{
        final long now = System.currentTimeMillis();
        loader.load(this, filename);
        if (!loader.isCancelled() && !loader.hasFailed()){
          final long age = now - loader.timestamp;
          // Example: with the 24-hour default of 86,400,000 ms and a timestamp 25 hours before
          // now, age is 90,000,000 ms, so the result is STALE and nothing is returned; a timestamp
          // later than now gives a negative age and is also stale.
          if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) setStatus(PlaylistStatus.STALE);
          else{
            playlist = loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is told before onHandleIntent stores currentPlaylist and broadcasts
            // PLAYLIST_LOADED.
            AudioService.onPlaylistLoaded(playlist);
          }
        }
        else if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
      }
      catch (final FileNotFoundException e){
        // Caught ahead of IOException because it is a subclass; a missing file gets its own status
        // and no stack trace.
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (final IOException e){
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  static PlaylistStatus readStatus(ContextWrapper contextWrapper){
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    // Same preferences file and key that saveStatusPreference writes, so any context sees the
    // worker's latest status.
    SharedPreferences prefs = contextWrapper.getSharedPreferences("com.brirotec.touba.Audio69059.PlaylistManager", Context.MODE_PRIVATE);
    // Without the key the result stays UNKNOWN; a stored value must be a PlaylistStatus name.
    if (prefs != null && prefs.contains("STATUS")) status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    return status;
  }

  public static String getPrefix(){
    // Matches the start of the action and broadcast names used in this class, but not the extra
    // keys.
    return "com.brirotec.touba.Audio69059.PlaylistManager.";
  }

  static void setCurrentPlaylist(Playlist playlist){
    currentPlaylist = playlist;
  }

  private void savePlaylist(final Playlist playlist, final String filename){
    // A missing playlist or a null or empty filename skips the save and falls through to
    // ERROR_SAVING and an error broadcast.
    if (playlist != null && filename != null && !"".equals(filename)){
      setStatus(PlaylistStatus.SAVING);
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader == null) return;
      try{
        loader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        broadcastPlaylistSaved(filename);
        return;
      }
      catch (final IOException e){
        e.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  private void setStatus(final PlaylistStatus status){
    this.status = status;
    saveStatusPreference("STATUS", status);
  }

  private void broadcastPlaylistSaved(final String filename){
    Intent intent = new Intent();
    intent.setAction("com.brirotec.touba.Audio69059.PlaylistManager.broadcast.PLAYLIST_SAVED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.brirotec.touba.PlaylistManager.extra.FILENAME", filename);
    broadcaster.sendBroadcast(intent);
  }

  private void saveStatusPreference(final String key, final PlaylistStatus status){
    SharedPreferences prefs = getSharedPreferences("com.brirotec.touba.Audio69059.PlaylistManager", Context.MODE_PRIVATE);
    if (prefs != null){
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null){
        editor.putString(key, status.name());
        // commit writes synchronously, so a readStatus call made right after sees the new value.
        editor.commit();
      }
    }
  }

  private void broadcastError(final String filename, final String playlistId){
    Intent intent = new Intent();
    intent.setAction("com.brirotec.touba.Audio69059.PlaylistManager.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.brirotec.touba.PlaylistManager.extra.STATUS", status.name());
    if (filename != null) intent.putExtra("com.brirotec.touba.PlaylistManager.extra.FILENAME", filename);
    if (playlistId != null) intent.putExtra("com.brirotec.touba.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    broadcaster.sendBroadcast(intent);
  }

  static Playlist getCurrentPlaylist(){return currentPlaylist;}

  static boolean isExpanding(ContextWrapper contextWrapper){
    return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoading(ContextWrapper contextWrapper){
    final PlaylistStatus status = readStatus(contextWrapper);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isSaving(ContextWrapper contextWrapper){
    final PlaylistStatus status = readStatus(contextWrapper);
    // EXPANDING also counts as saving here, as it does as loading in isLoading.
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  @Override
  public void onCreate(){
    super.onCreate();
    broadcaster = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy(){
    // While status is SAVING the loader belongs to a save and is left to finish; a pending or
    // running load is marked cancelled.
    if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) 
      loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    if (expander != null && (expander.isPending() || expander.isRunning())) expander.cancel();
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(final Intent intent){
    if (intent != null){
      final String action = intent.getAction();
      if ("com.brirotec.touba.Audio69059.PlaylistManager.action.LOAD".equals(action)){
        // LOADING is recorded before the filename is checked, so even an empty request briefly
        // reports as loading.
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra("com.brirotec.touba.PlaylistManager.extra.FILENAME");
        // Without the extra the max age is 24 hours (86,400,000 ms); createLoadIntent always sends
        // 0 instead.
        final long maxAgeMillis = intent.getLongExtra("com.brirotec.touba.PlaylistManager.extra.MAX_AGE_MILLISECS", 24L*60L*60L*1000L);
        if (filename == null || "".equals(filename)){
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
          return;
        }
        final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
        // Checked after loading returns, so a cancelled request reports CANCELLED_LOADING and any
        // playlist that came back is neither stored nor broadcast.
        if (cancelled || (loader != null && loader.isCancelled()) ||
          (expander != null && expander.isCancelled())){
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
          return;
        }
        // Covers STALE, NOT_FOUND and ERROR_LOADING; the broadcast carries whichever status
        // loadPlaylist left.
        if (playlist == null){
          Intent broadcastIntent = new Intent();
          broadcastIntent.setAction("com.brirotec.touba.Audio69059.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          broadcastIntent.putExtra("com.brirotec.touba.PlaylistManager.extra.STATUS", status.name());
          broadcastIntent.putExtra("com.brirotec.touba.PlaylistManager.extra.FILENAME", filename);
          broadcaster.sendBroadcast(broadcastIntent);
          return;
        }
        if (playlist != null){
          Intent broadcastIntent = new Intent();
          broadcastIntent.setAction("com.brirotec.touba.Audio69059.PlaylistManager.broadcast.PLAYLIST_LOADED");
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          // Stored before the broadcast so receivers that call getCurrentPlaylist see the new
          // playlist.
          currentPlaylist = playlist;
          broadcastIntent.putExtra("com.brirotec.touba.PlaylistManager.extra.FILENAME", filename);
          broadcastIntent.putExtra("com.brirotec.touba.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
          broadcaster.sendBroadcast(broadcastIntent);
        }
      }
      else if ("com.brirotec.touba.Audio69059.PlaylistManager.action.EXPAND".equals(action)){
        setStatus(PlaylistStatus.EXPANDING);
        // Expansion works on whatever the last load, expansion or setCurrentPlaylist stored.
        final Playlist unexpandedPlaylist = currentPlaylist;
        Playlist expandedPlaylist = null;
        if (unexpandedPlaylist == null){
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }
        String playlistId = unexpandedPlaylist.id;
        // The four ids default to 0 when absent; each is passed to getStringArray, so each must
        // name a string-array resource.
        final int expandedFilesResId = intent.getIntExtra("com.brirotec.touba.PlaylistManager.extra.FILES_RES_ID", 0);
        final int expandedTitlesResId = intent.getIntExtra("com.brirotec.touba.PlaylistManager.extra.TITLES_RES_ID", 0);
        final int expandedDescriptionsResId = intent.getIntExtra("com.brirotec.touba.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        final int expandedTrackTypesResId = intent.getIntExtra("com.brirotec.touba.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        final String filename = intent.getStringExtra("com.brirotec.touba.PlaylistManager.extra.FILENAME");
        // A missing filename is null, which passes the empty-string test; savePlaylist then
        // rejects it and reports ERROR_SAVING.
        final boolean saveAfterExpanding = !"".equals(filename) &&
          intent.getBooleanExtra("com.brirotec.touba.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
        if (cancelled){
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, unexpandedPlaylist.id);
          return;
        }
        else if (unexpandedPlaylist != null){
          final Resources resources = this.getResources();
          if (resources != null){
            String[] expandedFiles = null;
            String[] expandedTitles = null;
            String[] expandedDescriptions = null;
            String[] expandedTrackTypes = null;
            // Takes id and title, and below the author, url, description and artwork, from the
            // current playlist, so only the track arrays come from resources.
            expander = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.title);
            if (expander != null){
              expandedFiles = resources.getStringArray(expandedFilesResId);
              expandedTitles = resources.getStringArray(expandedTitlesResId);
              expandedDescriptions = resources.getStringArray(expandedDescriptionsResId);
              expandedTrackTypes = resources.getStringArray(expandedTrackTypesResId);
              expander.author = unexpandedPlaylist.author;
              expander.url = unexpandedPlaylist.url;
              expander.description = unexpandedPlaylist.description;
              expander.artwork = unexpandedPlaylist.artwork;
              expandedPlaylist = expander.expand(expandedFiles, 
                expandedTitles, expandedDescriptions, expandedTrackTypes).build();
            }
          }
        }
        // A cancel during expand gives CANCELLED_EXPANDING even if expand still returned a
        // playlist, which is then dropped.
        if (expander != null && expander.isCancelled()){
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
          return;
        }
        if (expandedPlaylist != null){
          setStatus(PlaylistStatus.EXPANDED);
          AudioService.onPlaylistExpanded(expandedPlaylist);
          if (expandedPlaylist != null){
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.brirotec.touba.Audio69059.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = expandedPlaylist;
            broadcastIntent.putExtra("com.brirotec.touba.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
            broadcaster.sendBroadcast(broadcastIntent);
          }
          // The save runs after PLAYLIST_EXPANDED is sent, so status moves from EXPANDED to SAVING
          // and then SAVED or ERROR_SAVING.
          if (saveAfterExpanding) savePlaylist(expandedPlaylist, filename);
        }
        else{
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
        }
      }
      else if ("com.brirotec.touba.Audio69059.PlaylistManager.action.SAVE".equals(action)){
        // Saves the current static playlist; savePlaylist sets SAVING again and deals with a null
        // playlist or filename.
        setStatus(PlaylistStatus.SAVING);
        final Playlist playlist = currentPlaylist;
        final String filename = intent.getStringExtra("com.brirotec.touba.PlaylistManager.extra.FILENAME");
        savePlaylist(playlist, filename);
      }
      else if ("com.brirotec.touba.Audio69059.PlaylistManager.action.CANCEL".equals(action)){
        // cancellation is handled in onStartCommand
      }
    }
  }

  @Override
  public int onStartCommand(final Intent intent, final int flags, final int startId){
    // Runs on the main thread while onHandleIntent may be busy on the worker, so cancelling here
    // reaches work already in progress; super still queues the CANCEL intent, which does nothing
    // when its turn comes.
    if (intent != null && "com.brirotec.touba.Audio69059.PlaylistManager.action.CANCEL".equals(intent.getAction())){
      cancelled = true;
      if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      if (expander != null) expander.cancel();
      // Stopping leads to onDestroy, which again cancels any loader or expander still pending or
      // running.
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
