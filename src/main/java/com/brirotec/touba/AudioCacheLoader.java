package com.brirotec.touba;

import android.app.IntentService;
import android.content.Intent;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads a cache map file on a worker thread and registers it with AudioCacheService. The outcome
 * is reported as a LOADED, CANCELLED, FILE_NOT_FOUND or ERROR local broadcast.
 */
public class AudioCacheLoader extends IntentService {
    public static final String ACTION_CANCEL = "com.brirotec.touba.AudioCacheLoader.action.CANCEL";

    /**
     * Set anew for each request. onStartCommand and onDestroy cancel it from the main thread.
     */
    private Cancelable cancelable;

    private LocalBroadcastManager broadcastManager;

    public AudioCacheLoader() {super("AudioCacheLoader"); }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancels a load still in progress when the service is destroyed.
        if (this.cancelable != null) {
            this.cancelable.cancel();
            this.cancelable = null;
        }
        super.onDestroy();
    }

    /**
     * Loads asynchronously the cache Map from the file named by this intent's
     * "com.brirotec.touba.extra.FILENAME" extra.
     *
     * @param workIntent The starting parameters of the task to handle asynchronously.
     */
    @Override
    protected void onHandleIntent(Intent workIntent) {
        // A cancel request is fully handled in onStartCommand and starts no load.
        if (workIntent != null && ACTION_CANCEL.equals(workIntent.getAction())) return;
        final String filename = workIntent.getStringExtra("com.brirotec.touba.extra.FILENAME");
        // A missing or empty filename reports ERROR without trying to load.
        if (filename == null || filename.length() <= 0) {
            Intent errorBroadcast = new Intent();
            errorBroadcast.setAction("com.brirotec.touba.AudioCacheLoader.broadcast.ERROR");
            errorBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
            if (workIntent == null) broadcastManager.sendBroadcast(errorBroadcast);
            else {
                // The request's extras are copied into each result broadcast so receivers can
                // match it to their request.
                errorBroadcast.putExtras(workIntent.getExtras());
                broadcastManager.sendBroadcast(errorBroadcast);
            }
            return;
        }
        // A new token per request, so a cancel only affects the load running at that moment.
        final Cancelable token = new CancelToken();
        this.cancelable = token;
        try {
            AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
            cache.load(this, filename, token);
            // A cancelled load is not registered.
            if (token.isCancelled()) {
                Intent cancelBroadcast = new Intent();
                cancelBroadcast.setAction("com.brirotec.touba.AudioCacheLoader.broadcast.CANCELLED");
                cancelBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                if (workIntent != null) {
                    cancelBroadcast.putExtras(workIntent.getExtras());
                }
                cancelBroadcast.putExtra("com.brirotec.touba.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(cancelBroadcast);
                return;
            }
            // Registered before LOADED is sent, so receivers can already find the cache.
            AudioCacheService.registerCache(filename, cache);
            Intent done = new Intent();
            done.setAction("com.brirotec.touba.AudioCacheLoader.broadcast.LOADED");
            done.addCategory(Intent.CATEGORY_DEFAULT);
            if (workIntent != null) {
                done.putExtras(workIntent.getExtras());
            }
            broadcastManager.sendBroadcast(done);
            return;
        } catch (FileNotFoundException e) {
            Intent errorBroadcast = new Intent();
            errorBroadcast.setAction("com.brirotec.touba.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            errorBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
            if (workIntent == null) broadcastManager.sendBroadcast(errorBroadcast);
            else {
                errorBroadcast.putExtras(workIntent.getExtras());
                broadcastManager.sendBroadcast(errorBroadcast);
            }
            return;
        } catch (IOException e) {
            // Any other I/O failure falls through to the ERROR broadcast below.
            e.printStackTrace();
        }
        Intent errorBroadcast = new Intent();
        errorBroadcast.setAction("com.brirotec.touba.AudioCacheLoader.broadcast.ERROR");
        errorBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (workIntent == null) broadcastManager.sendBroadcast(errorBroadcast);
        else {
            errorBroadcast.putExtras(workIntent.getExtras());
            broadcastManager.sendBroadcast(errorBroadcast);
        }
    }

    /**
     * Cancels the running load and stops the service when an intent with
     * action {@link #ACTION_CANCEL} is received.
     *
     * @param intent  The Intent supplied to {@link android.content.Context#startService}; may be null.
     * @param flags   Additional data about this start request.
     * @param startId A unique integer representing this specific request to start.
     * @return the value returned by the superclass
     */
    @Override
    public int onStartCommand(@Nullable Intent intent, int flags, int startId) {
        // Handled before the intent is queued, so the running load is cancelled at once rather
        // than after it finishes.
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null) {
                if (action.equals(ACTION_CANCEL)) {
                    if (cancelable != null) cancelable.cancel();
                    this.stopSelf();
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
