/*
 * Runs an Android service that holds one audio cache map, named by a cache file name, and answers
 * the PlaybackTimer calls by passing them to that map. Downloads, loads, saves and updates of
 * other cache files are started as separate services by intent. Their results come back as local
 * broadcasts to four inner receivers, which update the map, the set of tracked download URIs and
 * the foreground count, then send AudioCache broadcasts of their own. A static registry, shared
 * across the process, maps cache file names to maps so that a map can be adopted again on a later
 * switch or merge. Unsaved work is found by comparing the time of the last status change with the
 * start time of the last save that succeeded. onCreate has to run before anything is broadcast,
 * because it sets the broadcast manager and registers the receivers.
 */
package com.brirotec.touba;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements PlaybackTimer {
    /**
     * Name of the private SharedPreferences file that holds the per-cache-file not-found flags
     * read by isNotFound and written by markNotFound.
     */
    private static final String PLOG_PREFS = "AudioCacheService";
    /**
     * Key prefix for those flags. The key is the prefix followed by the cache file name, so a name
     * "a.cache" is stored under "notfound_a.cache".
     */
    private static final String EXTRA_NOTFOUND = "notfound_";
    /**
     * Static, so every instance in the process shares it and it outlives a destroyed service. It
     * is null until registerCache first gets a non-empty name. Because it is a ConcurrentHashMap
     * it cannot hold null keys or values, and registerCache removes the entry rather than storing
     * a null map.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;
    /**
     * Count of foreground holds. download adds one for each new download request, and each
     * DOWNLOADED, CANCELLED or ERROR result for a tracked URI takes one away. At zero,
     * releaseForeground removes the notification and starts a save if there are changes.
     */
    private int foregroundCount;
    /**
     * Name under which currentCache is saved and registered. While it is empty, selectFile merges
     * the gathered entries into the selected file instead of saving them first.
     */
    private String currentFileName = "";
    /**
     * Load to run once the running save reports back. The saver receiver loads it on any outcome
     * and clears it, and loadFile clears it when it starts that same name.
     */
    private String pendingFileName = "";
    /**
     * Name of the load in flight. loadFile uses it to drop a second request for the same name, and
     * the loader receiver uses it to match CANCELLED, FILE_NOT_FOUND and ERROR results. It is null
     * until onCreate sets it to empty.
     */
    private String loadingFileName;
    /**
     * Stamped by cacheStatusListener on every status change and forced after each applied load, so
     * hasUnsavedChanges turns true.
     */
    private long lastModifiedTime;
    /**
     * Set to savingStartTime only when a save of savingFileName succeeds. A change made while that
     * save was running therefore stays newer and still counts as unsaved.
     */
    private long lastSavedTime;
    private long savingStartTime;
    /**
     * Name of the save in flight, or empty. Only a saver result carrying this exact name is acted
     * on.
     */
    private String savingFileName;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * URIs whose download this service is tracking for its foreground hold. It goes back to null
     * when it empties, so isDownloading treats null and empty alike.
     */
    private Set<String> downloadingKeys;
    /**
     * Extra listener that cacheStatusListener calls after broadcasting, whenever it is not null.
     */
    private StatusListener statusListener;
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Installed on every map this service creates or adopts. It turns a map's delete outcome into
     * a DELETED broadcast or an ERROR broadcast with a formatted message.
     */
    private AudioCacheMap.CacheDeleteListener cacheDeleteListener = (fromUri, toPath, deletedOk) -> {
        if (deletedOk) {
            broadcastDeleted(fromUri, toPath);
        } else {
            broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
        }
    };
    /**
     * Starts as a fresh map built with 1024, the same value getDefaultCacheSize returns. onDestroy
     * sets it to null, and the PlaybackTimer getters then fall back to empty results.
     */
    private AudioCacheMap currentCache = new AudioCacheMap(1024, cacheDeleteListener);
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Each map status change marks the cache as modified before anything else. It then broadcasts
     * STATUS_CHANGE and informs the optional external listener.
     */
    private StatusListener cacheStatusListener = (fileName, cacheState) -> {
        lastModifiedTime = System.currentTimeMillis();
        broadcastStatusChange(fileName, cacheState);
        if (statusListener != null) {
            statusListener.onStatusChanged(fileName, cacheState);
        }
    };
    /**
     * Assigned in onCreate. Every broadcast and receiver registration in this class goes through
     * it, so these events stay inside the app process.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Matches the first constructor argument used for every AudioCacheMap built in this class.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    /**
     * Returns the part after the last '/', or after the last '\' only when there is no '/'. For
     * example, "C:\x\y.mp3" gives "y.mp3", "a/b\c.mp3" gives "b\c.mp3", a name without separators
     * is returned as it is, and null gives "".
     */
    private static String getFileName(String path) {
        if (path == null) {
            return "";
        }
        int slash = path.lastIndexOf('/');
        if (slash < 0) {
            slash = path.lastIndexOf('\\');
        }
        String fileName;
        if (slash >= 0) {
            fileName = path.substring(slash + 1);
        } else {
            fileName = path;
        }
        return fileName;
    }

    /**
     * An empty or null name is ignored. A null map removes the entry for the name, and a non-null
     * map replaces any earlier one, so each name maps to at most one map.
     */
    public static void registerCache(String fileName, AudioCacheMap cacheMap) {
        if (fileName == null || fileName.length() <= 0) {
            return;
        }
        // Lazy creation of the shared registry. This is not synchronized, so two first calls made
        // at the same time can each create a registry.
        if (cacheRegistry == null) {
            cacheRegistry = new ConcurrentHashMap<>();
        }
        if (cacheRegistry == null) {
            return;
        }
        if (cacheMap != null) {
            cacheRegistry.put(fileName, cacheMap);
        } else {
            cacheRegistry.remove(fileName);
        }
    }

    /**
     * Returns null for an empty name, before any registration, or when the name is not registered.
     * Callers use null to mean "must load".
     */
    public static AudioCacheMap getCache(String fileName) {
        if (fileName != null && fileName.length() > 0 && cacheRegistry != null) {
            return cacheRegistry.get(fileName);
        }
        return null;
    }

    /**
     * Registers the map under the name before the saver service starts with that name. The saver
     * is started as a foreground service, so on newer Android versions it must call
     * startForeground soon after it starts. The start time is recorded for hasUnsavedChanges.
     */
    private void startSaving(String fileName, AudioCacheMap cache) {
        if (fileName == null || fileName.length() <= 0 || cache == null) {
            return;
        }
        // Only a repeat of the same name is dropped. A request for another name replaces
        // savingFileName, and from then on the saver receiver ignores results for the earlier
        // name.
        if (fileName.equals(savingFileName)) {
            return; // already saving
        }

        Intent intent = new Intent(this, AudioCacheSaver.class);
        registerCache(fileName, cache);
        intent.putExtra("com.brirotec.touba.extra.FILENAME", fileName);
        savingFileName = fileName;
        savingStartTime = System.currentTimeMillis();
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Always saves currentCache under the given name, whichever map is registered for that name.
     */
    private void saveFile(String audioCacheFileName) {
        startSaving(audioCacheFileName, currentCache);
    }

    /**
     * The loaded result arrives later as a loader broadcast. A plain load is applied only if its
     * name is still currentFileName when LOADED arrives.
     */
    final void loadFile(String audioCacheFileName) {
        if (audioCacheFileName == null || audioCacheFileName.length() <= 0) {
            return;
        }
        // Guards against starting the loader twice for one name while the first load has not
        // reported back.
        if (audioCacheFileName.equals(loadingFileName)) {
            return; // already loading
        }
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.brirotec.touba.extra.FILENAME", audioCacheFileName);
        loadingFileName = audioCacheFileName;
        startService(intent);
        if (audioCacheFileName.equals(pendingFileName)) {
            pendingFileName = "";
        }
    }

    /**
     * If the name is not registered yet, the current map when merging, or else an empty map, is
     * registered and used at once and a load is
     * requested. When LOADED arrives this runs again with mergeCurrent true. If the registry then
     * holds a different map for the name, the entries gathered in the meantime are merged into it.
     */
    private void switchToFile(String audioCacheFileName, boolean mergeCurrent) {
        AudioCacheMap cached = getCache(audioCacheFileName);
        if (cached == null) {
            // When it is not merging, the map of the file being left (registered by
            // persistCurrent) is left in the registry, and a fresh map takes over, so the old
            // entries do not carry over into the new file.
            if (!mergeCurrent || currentCache == null) {
                currentCache = new AudioCacheMap(1024, cacheDeleteListener);
            }
            // The status listener is set on the map now in use, so its changes stamp
            // lastModifiedTime and broadcast right away, even before the load finishes.
            currentCache.statusListener = cacheStatusListener;
            registerCache(audioCacheFileName, currentCache);
            loadFile(audioCacheFileName);
        } else {
            // An adopted map may come from the registry with stale listeners or none. Resetting
            // them ties its events to this service.
            cached.deleteListener = cacheDeleteListener;
            cached.statusListener = cacheStatusListener;
            // The entries gathered in currentCache are merged into the registered map only when
            // the two are distinct objects. Merging a map into itself is skipped.
            if (mergeCurrent && currentCache != null && cached != currentCache) {
                cached.mergeFrom(currentCache);
            }
            currentCache = cached;
        }
        currentFileName = audioCacheFileName;
    }

    /**
     * Returns false for an empty name and by default. Only markNotFound sets the flag to true.
     */
    private static boolean isNotFound(Context context, String fileName) {
        if (fileName == null || fileName.length() <= 0) {
            return false;
        }
        SharedPreferences prefs = context.getSharedPreferences(PLOG_PREFS, Context.MODE_PRIVATE);
        if (prefs != null) {
            return prefs.getBoolean(EXTRA_NOTFOUND + fileName, false);
        }
        return false;
    }

    /**
     * apply() writes the flag in the background. Nothing in this class clears the flag, so
     * prefetch skips that name from then on.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName == null || fileName.length() <= 0) {
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences(PLOG_PREFS, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putBoolean(EXTRA_NOTFOUND + fileName, true);
                editor.apply();
            }
        }
    }

    /**
     * Handles a MERGE_AND_DELETE load. The map registered for fileName absorbs the current
     * entries, becomes current under currentFileName, and then its source file is deleted, flagged
     * as not found and dropped from the registry. It returns true only when that happened.
     */
    private boolean mergeCache(String fileName) {
        if (fileName == null || fileName.length() <= 0) {
            return false;
        }
        // Merging the current file into itself would then delete its own file, so this is refused.
        if (fileName.equals(currentFileName)) {
            return false; // cannot merge cache that is already the current cache
        }
        AudioCacheMap cached = getCache(fileName);
        if (cached == null) {
            return false; // only a loaded cache can be merged
        }
        if (cached != null) {
            cached.deleteListener = cacheDeleteListener;
            cached.statusListener = cacheStatusListener;
            if (cached != currentCache && currentCache != null) {
                cached.mergeFrom(currentCache);
            }
            currentCache = cached;
            // Registers the merged map under the current name, so a later save or switch back
            // finds it. fileName still points at it until the removal below.
            registerCache(currentFileName, currentCache);
        }
        File file = getFileStreamPath(fileName);
        final String path = file.getAbsolutePath();
        if (file.exists()) {
            // The delete outcome is ignored, and a failure is not reported. The not-found flag
            // below stops a reload either way.
            FileDeleteTask deleteTask = new FileDeleteTask(result -> {
            }); // delete the merged cache file
            deleteTask.execute(path);
        }
        // prefetch checks this flag, so the deleted file is not requested again even when deletion
        // failed.
        markNotFound(this, fileName); // this prevents this process from trying to load that cache
        if (fileName != null && fileName.length() > 0 && cacheRegistry != null) {
            cacheRegistry.remove(fileName); // remove this cache as it is merged
        }
        return true;
    }

    /**
     * For example, a save starts at t=100, a status change comes at t=150, and the save then
     * succeeds: lastSavedTime becomes 100, which is below 150, so the result is still true.
     */
    private boolean hasUnsavedChanges() {
        return (lastModifiedTime > lastSavedTime);
    }

    /**
     * Saves currentCache under currentFileName. An empty name makes startSaving return without
     * doing anything.
     */
    private void saveIfModified() {
        if (hasUnsavedChanges()) {
            long now = System.currentTimeMillis();
            startSaving(currentFileName, currentCache);
        }
    }

    /**
     * Builds the builder once and reuses it. Each caller changes the shared builder, so the text
     * and progress set by one call stay in place until another call overwrites them. The channel
     * id matches the channel created in onCreate.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        String notification_channel = "audio_cache";
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), notification_channel)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Each call adds a hold and reposts the same notification id, so a single notification is
     * updated in place rather than stacked.
     */
    private void showForegroundNotification(Notification audioDownloadNotification) {
        foregroundCount++;
        startForeground(R.id.audio_download_notification, audioDownloadNotification);
    }

    /**
     * The count is clamped at zero so that extra releases cannot drive it negative. The last
     * release saves pending changes and removes the notification through stopForeground(true).
     */
    private void releaseForeground() {
        foregroundCount--;
        if (foregroundCount <= 0) {
            foregroundCount = 0;
            saveIfModified();
            stopForeground(true);
        }
    }

    /**
     * False for a null URI and whenever no downloads are tracked.
     */
    boolean isDownloading(String fromUri) {
        return (downloadingKeys != null && (fromUri != null && downloadingKeys.contains(fromUri)));
    }

    private void removeDownloading(String fromUri) {
        if (downloadingKeys != null) {
            downloadingKeys.remove(fromUri);
            if (downloadingKeys.isEmpty()) {
                downloadingKeys = null;
            }
        }
    }

    /**
     * ArraySet drops duplicates, so tracking the same URI again does not add a second entry, while
     * foregroundCount does count each hold.
     */
    private void trackDownload(String fromUri) {
        if (downloadingKeys == null) {
            downloadingKeys = new ArraySet<>();
        }
        downloadingKeys.add(fromUri);
    }

    // Records a download finished for another cache file in that cache file.
    private void sendSetDownloaded(String audioCacheFileName, String fromUri, String toPath, Intent downloadedIntent) {
        // All three values are needed by the updater service, so a call missing any of them sends
        // nothing.
        if (audioCacheFileName == null || audioCacheFileName.isEmpty() ||
                fromUri == null || fromUri.isEmpty() ||
                toPath == null || toPath.isEmpty()) {
            return;
        }
        final String AUDIO_CACHE_FILENAME_EXTRA = "com.brirotec.touba.extra.AUDIO_CACHE_FILENAME";
        Intent updateIntent = new Intent("com.brirotec.touba.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                getApplicationContext(), AudioCacheUpdater.class);
        // Copies every extra from the downloader broadcast first, such as AUTOPLAY and
        // AUTOPLAY_INTENT. The three explicit extras put below then override any keys with the
        // same names.
        if (downloadedIntent != null) {
            updateIntent.putExtras(downloadedIntent.getExtras());
        }
        updateIntent.putExtra(AUDIO_CACHE_FILENAME_EXTRA, audioCacheFileName);
        updateIntent.putExtra("com.brirotec.touba.extra.KEY", fromUri);
        updateIntent.putExtra("com.brirotec.touba.extra.PATH", toPath);
        // Started as a foreground service, like the saver. Its result comes back through
        // AudioCacheUpdaterReceiver.
        ContextCompat.startForegroundService(this, updateIntent);
    }

    /**
     * The status is sent by enum name, so receivers compare it with CacheState names.
     */
    void broadcastStatusChange(String fileName, CacheItem.CacheState status) {
        Intent result = new Intent();
        result.setAction("com.brirotec.touba.AudioCache.broadcast.STATUS_CHANGE");
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.brirotec.touba.extra.STATUS", status.name());
        result.putExtra("com.brirotec.touba.extra.FILE", fileName);
        broadcastManager.sendBroadcast(result);
    }

    void broadcastSaved(String fileName) {
        Intent result = new Intent();
        result.setAction("com.brirotec.touba.AudioCache.broadcast.SAVED");
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.brirotec.touba.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(result);
    }

    void broadcastLoaded(String fileName) {
        Intent result = new Intent();
        result.setAction("com.brirotec.touba.AudioCache.broadcast.LOADED");
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.brirotec.touba.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(result);
    }

    void broadcastCancelled(String fileName) {
        Intent result = new Intent();
        result.setAction("com.brirotec.touba.AudioCache.broadcast.CANCELLED");
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.brirotec.touba.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(result);
    }

    /**
     * An ERROR with an empty FILE extra and no ERROR_MESSAGE. Saver, loader and download failures
     * use it when there is no text to pass on.
     */
    void broadcastError() {
        Intent result = new Intent();
        result.setAction("com.brirotec.touba.AudioCache.broadcast.ERROR");
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.brirotec.touba.extra.FILE", "");
        broadcastManager.sendBroadcast(result);
    }

    /**
     * Puts the text in ERROR_MESSAGE and the URI or name in FILE. The delete paths use it with the
     * unable_to_delete_file string.
     */
    void broadcastErrorMessage(String fileName, String errorMessage) {
        Intent result = new Intent();
        result.setAction("com.brirotec.touba.AudioCache.broadcast.ERROR");
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.brirotec.touba.extra.ERROR_MESSAGE", errorMessage);
        result.putExtra("com.brirotec.touba.extra.FILE", fileName);
        broadcastManager.sendBroadcast(result);
    }

    /**
     * Sent after a download is recorded in the current map, and after another cache file has been
     * updated for a download.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent result = new Intent();
        result.setAction("com.brirotec.touba.AudioCache.broadcast.DOWNLOADED");
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.brirotec.touba.extra.FROM_URI", fromUri);
        result.putExtra("com.brirotec.touba.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(result);
    }

    void broadcastDeleted(String fromUri, String toPath) {
        Intent result = new Intent();
        result.setAction("com.brirotec.touba.AudioCache.broadcast.DELETED");
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.brirotec.touba.extra.FROM_URI", fromUri);
        result.putExtra("com.brirotec.touba.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(result);
    }

    /**
     * Sent instead of starting a download when the entry is cached and its file exists, so
     * listeners still get a path for the URI.
     */
    private void broadcastAlreadyCached(String fromUri, String toPath) {
        Intent result = new Intent();
        result.setAction("com.brirotec.touba.AudioCache.broadcast.ALREADY_IN_CACHE");
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.brirotec.touba.extra.FROM_URI", fromUri);
        result.putExtra("com.brirotec.touba.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(result);
    }

    /**
     * This and the PlaybackTimer methods below pass each call to the current map. When the map is
     * null after onDestroy, they do nothing or return empty defaults.
     */
    @Override
    public void setStatus(String fromUri, CacheItem.CacheState status) {
        if (currentCache != null) {
            currentCache.setStatus(fromUri, status);
        }
    }

    @Override
    public void setProgress(String fromUri, int progress) {
        if (currentCache != null) {
            currentCache.setProgress(fromUri, progress);
        }
    }

    @Override
    public void setProgressWithStatus(String fromUri, int progress, CacheItem.CacheState status) {
        if (currentCache != null) {
            currentCache.setProgressWithStatus(fromUri, progress, status);
        }
    }

    @Override
    public void setDownloaded(String fromUri, boolean isDownloaded) {
        if (currentCache != null) {
            currentCache.setDownloaded(fromUri, isDownloaded);
        }
    }

    @Override
    public CacheItem getItem(String fromUri) {
        // CacheItem.empty() stands in for an item when there is no map, so callers never get null
        // here.
        return (currentCache != null) ? currentCache.getItem(fromUri) : CacheItem.empty();
    }

    @Override
    public boolean hasCacheEntry(String fromUri) {
        return (currentCache != null) ? currentCache.hasEntry(fromUri) : false;
    }

    @Override
    public boolean isCached(String fromUri) {
        return (currentCache != null) ? currentCache.isCached(fromUri) : false;
    }

    @Override
    public String getFilePath(String fromUri) {
        return (currentCache != null) ? currentCache.getFilePath(fromUri) : "";
    }

    @Override
    public String getPartialPath(String fromUri) {
        return (currentCache != null) ? currentCache.getPartialPath(fromUri) : "";
    }

    @Override
    public String getCacheDirectory() {
        return (currentCache != null) ? currentCache.getDirectory() : "";
    }

    /**
     * A plain download, with no overwrite and no autoplay.
     */
    @Override
    public boolean downloadFile(String fromUri) {
        return download(fromUri, false, false, null);
    }

    /**
     * Returns true when a download is already tracked, when a cached file already exists, or when
     * a new download was started. It returns false with no map, an empty URI, or caching disabled.
     * A new download takes a foreground hold, marks the entry QUEUED, creates the cache directory
     * and a temp path, starts the downloader, and then tracks the URI.
     */
    public boolean download(String fromUri, boolean overwriteExisting, boolean autoplay, PendingIntent autoplayIntent) {
        if (isDownloading(fromUri)) {
            return true;
        }
        if (currentCache == null || (fromUri == null || fromUri.length() <= 0)) {
            return false;
        }
        // An entry marked cached whose file is gone falls through and is downloaded again, so it
        // is not reported as already cached.
        if (!overwriteExisting && currentCache.isCached(fromUri)) { // if file is already cached
            String toPath = currentCache.getFilePath(fromUri);
            if ((new File(toPath)).exists()) {
                currentCache.setStatus(fromUri, CacheItem.CacheState.READY);
                broadcastAlreadyCached(fromUri, toPath);
                return true;
            }
        }
        // This check comes after the already-cached shortcut, so files that exist are still
        // reported even when caching is off.
        if (!CacheSettings.isCacheEnabled()) {
            return false;
        }
        // The foreground hold is taken before the downloader starts. The receivers release it on
        // DOWNLOADED, CANCELLED or ERROR for this URI.
        showForegroundNotification(getNotificationBuilder().setContentText("").build());
        currentCache.setStatus(fromUri, CacheItem.CacheState.QUEUED);
        (new File(currentCache.getDirectory())).mkdirs();
        // The temp path is stored on the entry before the request goes out, so getPartialPath can
        // report it while downloading.
        String partialPath = currentCache.createTempPath(fromUri);
        currentCache.setPartialPath(fromUri, partialPath);
        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("com.brirotec.touba.extra.FROM_URI", fromUri);
        intent.putExtra("com.brirotec.touba.extra.TO_PATH", currentCache.getFilePath(fromUri));
        intent.putExtra("com.brirotec.touba.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.brirotec.touba.extra.AUTOPLAY", autoplay);
        // Tags the request with the cache file it belongs to, so the receiver can tell whether a
        // result is for the current map after a switch.
        intent.putExtra("com.brirotec.touba.extra.AUDIO_CACHE_FILENAME", currentFileName);
        long timestamp = System.currentTimeMillis();
        intent.putExtra("com.brirotec.touba.extra.TIMESTAMP", timestamp);

        if (autoplayIntent != null) {
            intent.putExtra("com.brirotec.touba.extra.AUTOPLAY_INTENT", autoplayIntent);
        }
        intent.putExtra("com.brirotec.touba.extra.OVERWRITE", false);
        final String extra_unacceptable_mime_types = "com.brirotec.touba.extra.UNACCEPTABLE_MIME_TYPES";
        // Lists text/html as an unacceptable type and sends it to the downloader as a string list.
        final String[] mime_types = {
                "text/html"
        };
        ArrayList<String> unacceptable_mime_types = new ArrayList<>();
        for (String type : mime_types) {
            unacceptable_mime_types.add(type);
        }
        intent.putStringArrayListExtra(extra_unacceptable_mime_types, unacceptable_mime_types);
        startService(intent);
        // Tracking after the start lets isDownloading return true for repeated requests, which
        // then return early.
        trackDownload(fromUri);
        return true;
    }

    /**
     * Returns true when the entry is marked cached, even if its path is empty or the delete later
     * fails. It returns false otherwise, or when caching is disabled. Deleting the file runs
     * asynchronously.
     */
    @Override
    public boolean deleteCachedFile(String fromUri) {
        if (currentCache == null || (fromUri == null || fromUri.length() <= 0 || !CacheSettings.isCacheEnabled())) {
            return false;
        }
        if (currentCache.isCached(fromUri)) {
            final String path = currentCache.getFilePath(fromUri);
            if (path != null && path.length() > 0) {
                File nativeFile = new File(path);
                if (nativeFile.exists()) {
                    // Holds the map that is current now, so the delete result updates that map
                    // even if a switch happens before the task finishes.
                    final AudioCacheMap cache = currentCache;
                    FileDeleteTask deleteTask = new FileDeleteTask(result -> {
                        if (result) {
                            cache.setDownloaded(fromUri, false); // and data accordingly
                            cache.setStatus(fromUri, CacheItem.CacheState.READY);
                            broadcastDeleted(fromUri, path);
                        } else {
                            broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                        }
                    });
                    deleteTask.execute(path);
                } else {
                    // The file is already gone, so the entry is reset at once and no DELETED
                    // broadcast is sent.
                    currentCache.setDownloaded(fromUri, false); // and data accordingly
                    currentCache.setStatus(fromUri, CacheItem.CacheState.READY);
                }
            }
            return true;
        }
        return false;
    }

    @Override
    public void cancelDownload(String fromUri) {
        if (currentCache == null || (fromUri == null || fromUri.length() <= 0)) {
            return;
        }
        CacheItem.CacheState status = currentCache.getStatus(fromUri);
        if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
            Intent intent = new Intent("com.brirotec.touba.FileDownloader.action.CANCEL", null,
                    getApplicationContext(), FileDownloader.class);
            intent.putExtra("com.brirotec.touba.extra.FROM_URI", fromUri);
            long timestamp = System.currentTimeMillis();
            intent.putExtra("com.brirotec.touba.extra.TIMESTAMP", timestamp);
            intent.putExtra("com.brirotec.touba.extra.AUDIO_CACHE_FILENAME", currentFileName);
            startService(intent);
        }
    }

    @Override
    public void selectFile(String fileName) {
        if (fileName.length() > 0) {
            if (currentCache != null) {
                if (fileName.equals(currentFileName)) {
                    return; // no change
                }
                if (currentFileName == null || currentFileName.length() <= 0) {
                    // no named cache yet, so its items go into the selected one
                    switchToFile(fileName, true);
                    return;
                }
                // The save is started before switching because saveFile reads currentCache, which
                // switchToFile replaces.
                persistCurrent(); // save current cache first before switching
            }
            // Passing false means entries of the file being left are never copied into the
            // selected one.
            switchToFile(fileName, false);
        }
    }

    @Override
    public void prefetch(String fileName) {
        if (fileName.length() <= 0) {
            return; // invalid parameter
        }
        if (isNotFound(this, fileName)) {
            return; // this cache is marked as not to be loaded
        }
        if (fileName.equals(currentFileName)) {
            return; // already the current one
        }

        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.brirotec.touba.extra.FILENAME", fileName);
        intent.putExtra("com.brirotec.touba.extra.MERGE_AND_DELETE", true); // merge this cache with the current one
        startService(intent);
    }

    /**
     * Registers before saving so a later switch back to this name adopts the same map instead of
     * loading it again.
     */
    private void persistCurrent() {
        registerCache(currentFileName, currentCache);
        saveFile(currentFileName);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return (new ServiceBinder<AudioCacheService>(this));
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String notification_channel = "audio_cache";
            NotificationChannel channel = new NotificationChannel(notification_channel,
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // A null map, or the shared EMPTY map, is replaced by a fresh map before listeners are
        // attached.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
            currentCache = new AudioCacheMap(1024, cacheDeleteListener);
        }
        currentCache.statusListener = cacheStatusListener;
        if (downloaderReceiver == null) {
            // Catches the five downloader outcomes. The results arrive in FileDownloaderReceiver
            // through the local broadcast manager.
            IntentFilter fileFilter = new IntentFilter("com.brirotec.touba.FileDownloader.broadcast.DOWNLOADED");
            fileFilter.addAction("com.brirotec.touba.FileDownloader.broadcast.DOWNLOADING");
            fileFilter.addAction("com.brirotec.touba.FileDownloader.broadcast.PROGRESS");
            fileFilter.addAction("com.brirotec.touba.FileDownloader.broadcast.CANCELLED");
            fileFilter.addAction("com.brirotec.touba.FileDownloader.broadcast.ERROR");
            fileFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, fileFilter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter("com.brirotec.touba.AudioCacheSaver.broadcast.SAVED");
            cacheFilter.addAction("com.brirotec.touba.AudioCacheSaver.broadcast.CANCELLED");
            cacheFilter.addAction("com.brirotec.touba.AudioCacheSaver.broadcast.ERROR");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, cacheFilter);
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.brirotec.touba.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.brirotec.touba.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.brirotec.touba.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.brirotec.touba.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                loadingFileName = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("com.brirotec.touba.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.brirotec.touba.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.brirotec.touba.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfModified(); // before destroying
        // The map can stay in the static registry after this service is gone. Removing its
        // listeners stops it from calling into the destroyed service.
        if (currentCache != null) {
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }
        currentCache = null;
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();
        if (action.equals("com.brirotec.touba.AudioCache.action.START")) {
            // Do nothing
        } else if (action.equals("com.brirotec.touba.AudioCache.action.SAVE_CACHE")) {
            final String AUDIO_CACHE_FILENAME_EXTRA = "com.brirotec.touba.extra.FILENAME";
            String fileName = intent.getStringExtra(AUDIO_CACHE_FILENAME_EXTRA);
            // A missing name falls back to the current file. If both are empty, saveFile finds an
            // empty name and does nothing.
            if (fileName == null || fileName.length() == 0) {
                if (currentFileName != null && currentFileName.length() > 0) {
                    fileName = currentFileName; // current cache
                }
            }
            final String ONLY_IF_MODIFIED_EXTRA = "com.brirotec.touba.extra.ONLY_IF_CHANGED";
            boolean onlyIfChanged = intent.getBooleanExtra(ONLY_IF_MODIFIED_EXTRA, false);
            // With ONLY_IF_CHANGED set, the save runs only when a status change is newer than the
            // last successful save.
            if (!onlyIfChanged || hasUnsavedChanges()) {
                saveFile(fileName);
            }
        } else if (action.equals("com.brirotec.touba.AudioCache.action.LOAD_CACHE")) {
            final String AUDIO_CACHE_FILENAME_EXTRA = "com.brirotec.touba.extra.FILENAME";
            String fileName = intent.getStringExtra(AUDIO_CACHE_FILENAME_EXTRA);
            // Same fallback as for SAVE_CACHE. loadFile ignores a name that is still empty.
            if (fileName == null || fileName.length() == 0) {
                if (currentFileName != null && currentFileName.length() > 0) {
                    fileName = currentFileName; // current cache
                }
            }
            loadFile(fileName);
        } else if (action.equals("com.brirotec.touba.AudioCache.action.SET_ITEM")) {
            // Do nothing
        } else if (action.equals("com.brirotec.touba.AudioCache.action.DOWNLOAD")) {
            // Reads the same options that download takes, so a started intent can request
            // overwrite and autoplay as a bound caller can.
            String fromUri = intent.getStringExtra("com.brirotec.touba.extra.FROM_URI");
            boolean overwriteExisting = intent.getBooleanExtra("com.brirotec.touba.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.brirotec.touba.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.brirotec.touba.extra.AUTOPLAY_INTENT");
            download(fromUri, overwriteExisting, autoplay, autoplayIntent);
        } else if (action.equals("com.brirotec.touba.AudioCache.action.DELETE")) {
            // The result of deleteCachedFile is not reported back to the sender of the intent.
            String fromUri = intent.getStringExtra("com.brirotec.touba.extra.FROM_URI");
            deleteCachedFile(fromUri);
        }
        return Service.START_NOT_STICKY;
    }

    /**
     * Acts only on results whose name equals savingFileName, so results for a replaced save are
     * dropped. Only SAVED advances lastSavedTime. Every outcome clears savingFileName and starts
     * any pending load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            String fileName;
            if ("com.brirotec.touba.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                fileName = intent.getStringExtra("com.brirotec.touba.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    // Uses the start time rather than now, so changes made during the save still
                    // count as unsaved.
                    lastSavedTime = savingStartTime;
                    broadcastSaved(fileName);
                    savingFileName = "";
                    // load the cache that was requested while saving
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadFile(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.brirotec.touba.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                fileName = intent.getStringExtra("com.brirotec.touba.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadFile(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.brirotec.touba.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                fileName = intent.getStringExtra("com.brirotec.touba.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadFile(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * A broadcast is handled when its cache name is current, or when the current map already has
     * an entry for the URI. A result for another tracked URI only releases its download.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final String audioCacheFileName = intent.getStringExtra("com.brirotec.touba.extra.AUDIO_CACHE_FILENAME");
            // True when the result is tagged with the current file name. Results for other names
            // can still be applied when the current map has an entry for the URI.
            final boolean currentCacheSelected = (audioCacheFileName != null && audioCacheFileName.equals(currentFileName));
            String fromUri;
            String toPath;
            if ("com.brirotec.touba.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                fromUri = intent.getStringExtra("com.brirotec.touba.extra.FROM_URI");
                // Marks the entry DOWNLOADING and tracks the URI again, which has no effect if
                // download already tracked it. No foreground hold is taken here.
                if (fromUri != null && fromUri.length() > 0 && (currentCacheSelected || currentCache.hasEntry(fromUri))) {
                    toPath = intent.getStringExtra("com.brirotec.touba.extra.TO_PATH");
                    currentCache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                    trackDownload(fromUri);
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.brirotec.touba.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.brirotec.touba.extra.FROM_URI", fromUri);
                    downloadingIntent.putExtra("com.brirotec.touba.extra.TO_PATH", toPath);
                    broadcastManager.sendBroadcast(downloadingIntent);
                }
            }
            if ("com.brirotec.touba.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                fromUri = intent.getStringExtra("com.brirotec.touba.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if ((currentCacheSelected || currentCache.hasEntry(fromUri))) {
                        toPath = intent.getStringExtra("com.brirotec.touba.extra.TO_PATH");
                        // Records the file and its state in the current map. The status change
                        // stamps lastModifiedTime, so the last release of the foreground starts a
                        // save.
                        currentCache.setDownloaded(fromUri, true);
                        currentCache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                        // The pending intent is sent only when the request asked for autoplay. A
                        // cancelled pending intent is ignored.
                        if (intent.getBooleanExtra("com.brirotec.touba.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.brirotec.touba.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Read before removeDownloading clears the URI. A result tagged with the
                        // current file releases a hold even if the URI was not tracked.
                        boolean wasDownloading = (currentCacheSelected || isDownloading(fromUri));
                        removeDownloading(fromUri);
                        broadcastDownloaded(fromUri, toPath);
                        if (wasDownloading) {
                            releaseForeground();
                        }
                    } else if (isDownloading(fromUri)) {
                        removeDownloading(fromUri);
                        releaseForeground();
                    }
                    // A result tagged with another file is written to that file through the
                    // updater. This happens even when the current map also had the entry.
                    if (!currentCacheSelected) {
                        // the download belongs to another cache file, so update that file
                        toPath = intent.getStringExtra("com.brirotec.touba.extra.TO_PATH");
                        sendSetDownloaded(audioCacheFileName, fromUri, toPath, intent);
                    }
                }
            }
            if ("com.brirotec.touba.FileDownloader.broadcast.PROGRESS".equals(action)) {
                fromUri = intent.getStringExtra("com.brirotec.touba.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (currentCacheSelected || currentCache.hasEntry(fromUri))) {
                    // Byte counts are cast to int for the notification's progress bar. Missing
                    // extras default to 0.
                    long progress = intent.getLongExtra("com.brirotec.touba.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.brirotec.touba.extra.TOTAL_BYTES", 0);
                    String name = "";
                    String fileName = intent.getStringExtra("com.brirotec.touba.extra.TO_PATH");
                    if (fileName != null) {
                        name = AudioCacheService.getFileName(fileName);
                    }
                    Notification notification = getNotificationBuilder()
                            .setContentText(name)
                            .setProgress((int) total, (int) progress, false)
                            .build();
                    // Uses the foreground notification's id, so the download notification is
                    // updated in place.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            if ("com.brirotec.touba.FileDownloader.broadcast.CANCELLED".equals(action)) {
                fromUri = intent.getStringExtra("com.brirotec.touba.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (currentCacheSelected || currentCache.hasEntry(fromUri))) {
                    // CANCELLED is stored on the entry, and the hold is released only when the
                    // result is current or the URI was tracked.
                    currentCache.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
                    if (currentCacheSelected || isDownloading(fromUri)) {
                        removeDownloading(fromUri);
                        releaseForeground();
                    }
                } else if (isDownloading(fromUri)) {
                    removeDownloading(fromUri);
                    releaseForeground();
                }
            }
            if ("com.brirotec.touba.FileDownloader.broadcast.ERROR".equals(action)) {
                fromUri = intent.getStringExtra("com.brirotec.touba.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (currentCacheSelected || currentCache.hasEntry(fromUri))) {
                    currentCache.setStatus(fromUri, CacheItem.CacheState.ERROR);
                    String errorMessage = intent.getStringExtra("com.brirotec.touba.extra.ERROR_MESSAGE");
                    // A non-empty error text is sent in the FILE extra of an ERROR broadcast.
                    // Otherwise the bare ERROR from broadcastError is sent.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.brirotec.touba.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.brirotec.touba.extra.FILE", errorMessage);
                        broadcastManager.sendBroadcast(errorIntent);
                    } else {
                        broadcastError();
                    }
                    if (currentCacheSelected || isDownloading(fromUri)) {
                        removeDownloading(fromUri);
                        releaseForeground();
                    }
                } else if (isDownloading(fromUri)) {
                    removeDownloading(fromUri);
                    releaseForeground();
                }
            }
        }
    }

    /**
     * LOADED with MERGE_AND_DELETE goes to mergeCache. A plain LOADED is applied only when its
     * name is still current, through switchToFile with merging, which folds in entries gathered
     * while loading. In both paths lastModifiedTime is forced, so the merged result is saved
     * later.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            String fileName;
            if ("com.brirotec.touba.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                fileName = intent.getStringExtra("com.brirotec.touba.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    if (intent.getBooleanExtra("com.brirotec.touba.extra.MERGE_AND_DELETE", false)) {
                        if (mergeCache(fileName)) {
                            // There may be no status change after the merge, so the stamp is set
                            // by hand to make hasUnsavedChanges true.
                            lastModifiedTime = System.currentTimeMillis(); // force saving
                            broadcastLoaded(fileName);
                        }
                    } else if (fileName.equals(currentFileName)) {
                        switchToFile(fileName, true);
                        if (fileName.equals(pendingFileName)) {
                            pendingFileName = "";
                        }
                        lastModifiedTime = System.currentTimeMillis(); // force saving
                        broadcastLoaded(fileName);
                        loadingFileName = "";
                    }
                }
            } else if ("com.brirotec.touba.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                fileName = intent.getStringExtra("com.brirotec.touba.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            } else if ("com.brirotec.touba.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                fileName = intent.getStringExtra("com.brirotec.touba.extra.FILENAME");
                // A missing source file for a merge load is flagged so prefetch does not ask for
                // it again. It causes no error broadcast.
                if (intent.getBooleanExtra("com.brirotec.touba.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, fileName); // do not try to merge this cache again
                } else if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            } else if ("com.brirotec.touba.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                fileName = intent.getStringExtra("com.brirotec.touba.extra.FILENAME");
                // Errors from merge loads are ignored. A plain load error is reported only when it
                // matches the load in flight.
                if (!intent.getBooleanExtra("com.brirotec.touba.extra.MERGE_AND_DELETE", false) &&
                        (fileName != null && fileName.equals(loadingFileName))) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * Handles results from the updater started by sendSetDownloaded for another cache file. SAVED
     * sends DOWNLOADED and, if autoplay was requested, the autoplay intent. Each outcome frees the
     * foreground hold only for a URI that is still tracked.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            String fromUri;
            String toPath;
            if ("com.brirotec.touba.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                fromUri = intent.getStringExtra("com.brirotec.touba.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    toPath = intent.getStringExtra("com.brirotec.touba.extra.PATH");
                    // Reads AUTOPLAY and AUTOPLAY_INTENT from the updater's own broadcast.
                    // sendSetDownloaded copied the downloader extras into the request it started.
                    if (intent.getBooleanExtra("com.brirotec.touba.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.brirotec.touba.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // DOWNLOADED is broadcast on both branches. Only a tracked URI also releases a
                    // foreground hold, so an untracked one cannot lower the count.
                    if (isDownloading(fromUri)) {
                        removeDownloading(fromUri);
                        broadcastDownloaded(fromUri, toPath);
                        releaseForeground();
                    } else {
                        broadcastDownloaded(fromUri, toPath);
                    }
                }
            } else if ("com.brirotec.touba.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                fromUri = intent.getStringExtra("com.brirotec.touba.extra.KEY");
                // A cancelled or failed update sends no broadcast. It only frees the hold of a URI
                // that is still tracked.
                if (fromUri != null && fromUri.length() > 0 && isDownloading(fromUri)) {
                    removeDownloading(fromUri);
                    releaseForeground();
                }
            } else if ("com.brirotec.touba.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                fromUri = intent.getStringExtra("com.brirotec.touba.extra.KEY");
                if (fromUri != null && fromUri.length() > 0 && isDownloading(fromUri)) {
                    removeDownloading(fromUri);
                    releaseForeground();
                }
            }
        }
    }
}
