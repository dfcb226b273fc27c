package com.brirotec.touba;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Saves the cache map that AudioCacheService registered under the file name in the intent, on a
 * worker thread. The outcome is reported as a SAVED, CANCELLED or ERROR local broadcast carrying
 * the file name.
 */
public class AudioCacheSaver extends IntentService {
    private Cancelable cancelable;
    private LocalBroadcastManager broadcastManager;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Started with startForegroundService, so it has to enter the foreground at once.
        startForeground(R.id.audio_cache_save_notification, new NotificationCompat.Builder(this, "audio_cache")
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
        final String fileName = workIntent.getStringExtra("com.brirotec.touba.extra.FILENAME");
        Intent result = new Intent();
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.brirotec.touba.extra.FILENAME", fileName);
        AudioCacheMap cache = AudioCacheService.getCache(fileName);
        result.setAction("com.brirotec.touba.AudioCacheSaver.broadcast.ERROR");
        if (cache != null) {
            cancelable = new CancelToken();
            try {
                if (cache.save(this, fileName, cancelable)) {
                    result.setAction("com.brirotec.touba.AudioCacheSaver.broadcast.SAVED");
                } else {
                    result.setAction("com.brirotec.touba.AudioCacheSaver.broadcast.CANCELLED");
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        broadcastManager.sendBroadcast(result);
    }
}
