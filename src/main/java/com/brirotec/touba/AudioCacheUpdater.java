package com.brirotec.touba;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the current one (SET_DOWNLOADED, with the
 * file name, KEY and PATH). A map registered under that name is updated, otherwise the file is
 * loaded, or started when missing. The file is then saved, and a SAVED, CANCELLED or ERROR local
 * broadcast carries the request's extras back.
 */
public class AudioCacheUpdater extends IntentService {
    private Cancelable cancelable;
    private LocalBroadcastManager broadcastManager;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Started with startForegroundService, so it has to enter the foreground at once.
        startForeground(R.id.audio_cache_update_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setContentTitle(getString(R.string.status_saving_cache))
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .build());
    }

    @Override
    public void onDestroy() {
        if (cancelable != null) {
            cancelable.cancel();
            cancelable = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent workIntent) {
        if (!"com.brirotec.touba.AudioCacheUpdater.action.SET_DOWNLOADED".equals(workIntent.getAction())) {
            return;
        }
        final String fileName = workIntent.getStringExtra("com.brirotec.touba.extra.AUDIO_CACHE_FILENAME");
        final String key = workIntent.getStringExtra("com.brirotec.touba.extra.KEY");
        Intent result = new Intent();
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtras(workIntent.getExtras());
        result.setAction("com.brirotec.touba.AudioCacheUpdater.broadcast.ERROR");
        if (fileName != null && fileName.length() > 0 && key != null && key.length() > 0) {
            cancelable = new CancelToken();
            try {
                AudioCacheMap cache = AudioCacheService.getCache(fileName);
                if (cache == null) {
                    cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                    try {
                        cache.load(this, fileName, cancelable);
                    } catch (FileNotFoundException e) {
                        // the first entry of a new file
                    }
                }
                cache.setDownloaded(key, true);
                cache.setStatus(key, CacheItem.CacheState.DOWNLOADED);
                if (!cancelable.isCancelled() && cache.save(this, fileName, cancelable)) {
                    result.setAction("com.brirotec.touba.AudioCacheUpdater.broadcast.SAVED");
                } else {
                    result.setAction("com.brirotec.touba.AudioCacheUpdater.broadcast.CANCELLED");
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        broadcastManager.sendBroadcast(result);
    }
}
