/*
 * Downloads one URL per queued request on the service's worker thread and reports each stage as a
 * local broadcast: DOWNLOADING, PROGRESS, then DOWNLOADED, ERROR or CANCELLED. onStartCommand runs
 * on the main thread and can flag a running download as cancelled. onHandleIntent, downloadFile
 * and ProgressListener run one request at a time on the worker thread. The url, timestamp and
 * cancelled fields are the state the two threads share, so they are volatile. Each broadcast
 * copies the request's extras, so receivers can match replies to their own request.
 */
package com.brirotec.touba;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    /**
     * Written by the worker thread for each request and read by onStartCommand on the main thread
     * to decide whether a cancel targets the running download.
     */
    private volatile String url;
    private volatile boolean cancelled;
    private volatile long timestamp;
    LocalBroadcastManager broadcastManager;
    ProgressListener progressListener;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Stops an in-flight transfer at its next progress callback, since onProgress then returns
        // true.
        cancelled = true;
        if(null != progressListener) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel request is fully handled in onStartCommand and starts no download.
        if ("com.brirotec.touba.FileDownloader.action.CANCEL".equals(intent.getAction())) return;
        // The flag outlives a request, so without this reset an earlier cancel would abort every
        // later queued download.
        cancelled = false;
        url = intent.getStringExtra("com.brirotec.touba.extra.FROM_URI");
        timestamp = intent.getLongExtra("com.brirotec.touba.extra.TIMESTAMP", 0);
        String path = intent.getStringExtra("com.brirotec.touba.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.brirotec.touba.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.brirotec.touba.extra.UNACCEPTABLE_MIME_TYPES");
        // Defaults to true, so an existing file is replaced unless the caller explicitly asks
        // otherwise.
        boolean overwrite = intent.getBooleanExtra("com.brirotec.touba.extra.OVERWRITE", true);

        if(url == null || path == null) {
            sendErrorBroadcast(url, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File downloadedFile = downloadFile(url, path, acceptHeader, unacceptableMimeTypes, overwrite, intent);
        // Checked before the result so that a cancelled download is reported as CANCELLED and
        // never as DOWNLOADED.
        if(cancelled) {
            sendCancelledBroadcast(url, intent);
            return;
        }
        // A null result means the error broadcast was already sent in downloadFile, so nothing
        // more is reported here.
        if(downloadedFile != null) {
            sendDownloadedBroadcast(url, downloadedFile.getAbsolutePath(), intent);
        }
    }

    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent intent) {
        if(fromUri == null || toPath == null) {
            return null;
        }

        File destinationFile = new File(toPath);
        // When the target is a directory, the file name is guessed from the URL and placed inside
        // it.
        if(destinationFile.isDirectory()) {
            String downloadFilename = URLUtil.guessFileName(fromUri, null, null);
            if(downloadFilename == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            destinationFile = new File(destinationFile, downloadFilename);
        }

        // An existing file is returned untouched without any network access, so the caller still
        // receives a DOWNLOADED broadcast for it.
        if(!overwrite && destinationFile.exists()) {
            return destinationFile;
        }

        WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiManager.WifiLock wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
        try {
            if(wifiLock != null) {
                // Not reference counted, so the single release in the finally block frees the lock
                // however it was acquired.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch(UnsupportedOperationException e1) {
                e1.printStackTrace();
                }
            }
            String title = destinationFile.getAbsolutePath();
            Intent sendIntent = new Intent();
            sendIntent.setAction("com.brirotec.touba.FileDownloader.broadcast.DOWNLOADING");
            sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if(intent != null) {
                Bundle extras = intent.getExtras();
                if(extras != null) {
                    sendIntent.putExtras(extras);
                }
            }
            // Set after the extras are copied so that these values replace any same-named keys
            // from the request; TO_PATH becomes the resolved absolute file path.
            sendIntent.putExtra("com.brirotec.touba.extra.FROM_URI", fromUri);
            sendIntent.putExtra("com.brirotec.touba.extra.TO_PATH", title);
            broadcastManager.sendBroadcast(sendIntent);
            // Kept in a field so onStartCommand and onDestroy can set its cancelled flag while
            // DownloadEngine is running.
            progressListener = new ProgressListener(fromUri, new Intent(intent));
            DownloadEngine.download(fromUri, destinationFile, acceptHeader, unacceptableMimeTypes, progressListener);
            return destinationFile;
        } catch (IOException e) {
            e.printStackTrace();
            sendErrorBroadcast(fromUri, e.getMessage(), intent);
        } finally {
            // Released only if held, which covers the case where acquire threw and the lock was
            // never taken.
            if(wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null) {
            String action = intent.getAction();
            if ("com.brirotec.touba.FileDownloader.action.CANCEL".equals(action)) {
                String fromUri = intent.getStringExtra("com.brirotec.touba.extra.FROM_URI");
                long intentTimestamp = intent.getLongExtra("com.brirotec.touba.extra.TIMESTAMP", 0);
                // A cancel request older than the running download is ignored
                boolean isCurrent = (intentTimestamp == 0 || timestamp == 0 || intentTimestamp >= timestamp);
                // A cancel with no URL stops whatever is running; an empty URL never matches
                // anything.
                if(fromUri == null || (fromUri.length() > 0 &&  fromUri.equals(url) && isCurrent)) {
                    cancelled = true;
                    if(progressListener != null) {
                        progressListener.cancelled = true;
                    }
                    sendCancelledBroadcast(url, intent);
                    stopSelf();
                }
            }
        }
        // Cancel intents are still passed on and queued, which is why onHandleIntent returns early
        // for them.
        return super.onStartCommand(intent, flags, startId);
    }

    private void sendCancelledBroadcast(String url, Intent intent) {
        Intent sendIntent = new Intent();
        sendIntent.setAction("com.brirotec.touba.FileDownloader.broadcast.CANCELLED");
        sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if(intent != null) {
            Bundle extras = intent.getExtras();
            if(extras != null) {
                sendIntent.putExtras(extras);
            }
        }
        sendIntent.putExtra("com.brirotec.touba.extra.FROM_URI", url);
        broadcastManager.sendBroadcast(sendIntent);
    }

    private void sendErrorBroadcast(String url, String errorMessage, Intent intent) {
        Intent sendIntent = new Intent();
        sendIntent.setAction("com.brirotec.touba.FileDownloader.broadcast.ERROR");
        sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if(intent != null) {
            Bundle extras = intent.getExtras();
            if(extras != null) {
                sendIntent.putExtras(extras);
            }
        }
        sendIntent.putExtra("com.brirotec.touba.extra.FROM_URI", url);
        sendIntent.putExtra("com.brirotec.touba.extra.ERROR_MESSAGE", errorMessage);
        broadcastManager.sendBroadcast(sendIntent);
    }

    private void sendDownloadedBroadcast(String url, String path, Intent intent) {
        Intent sendIntent = new Intent();
        sendIntent.setAction("com.brirotec.touba.FileDownloader.broadcast.DOWNLOADED");
        sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if(intent != null) {
            Bundle extras = intent.getExtras();
            if(extras != null) {
                sendIntent.putExtras(extras);
            }
        }
        sendIntent.putExtra("com.brirotec.touba.extra.FROM_URI", url);
        sendIntent.putExtra("com.brirotec.touba.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(sendIntent);
    }

    /**
     * The name is passed to IntentService, which uses it to name its worker thread.
     */
    public FileDownloader() {
        super("FileDownloader");
    }

    final class ProgressListener implements DownloadEngine.ProgressCallback {
        boolean cancelled;
        private long totalBytes;
        private String url;
        private Intent intent;

        ProgressListener(String url, Intent intent) {
            this.url = url;
            this.intent = intent;
        }

        // Report progress every 5% of the total size, but at least every 2 MiB
        @Override
        public final int getChunkSize() {
            // The result is the larger of 5% of the total and 2097152 bytes. A 100 MiB total gives
            // 5242880, a 10 MiB total gives 2097152, and an unknown total of 0 gives 2097152.
            // Casting a huge double to int saturates at Integer.MAX_VALUE instead of wrapping.
            return Math.max((int)(0.05 * totalBytes), 2097152);
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            // Until this is called totalBytes stays 0, which affects both getChunkSize and the
            // TOTAL_BYTES reported in progress broadcasts.
            this.totalBytes = totalBytes;
        }

        // Returns true when the download should stop
        @Override
        public final boolean onProgress(long totalBytesRead) {
            // Once cancelled, no further progress broadcasts are sent.
            if(!cancelled) {
                sendProgressBroadcast(url, totalBytesRead, totalBytes, intent);
            }
            return cancelled;
        }
    }

    private void sendProgressBroadcast(String url, long totalBytesRead, long totalBytes, Intent intent) {
        Intent sendIntent = new Intent();
        sendIntent.setAction("com.brirotec.touba.FileDownloader.broadcast.PROGRESS");
        sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if(intent != null) {
            Bundle extras = intent.getExtras();
            if(extras != null) {
                sendIntent.putExtras(extras);
            }
        }
        sendIntent.putExtra("com.brirotec.touba.extra.FROM_URI", url);
        sendIntent.putExtra("com.brirotec.touba.extra.PROGRESS_BYTES", totalBytesRead);
        sendIntent.putExtra("com.brirotec.touba.extra.TOTAL_BYTES", totalBytes);
        broadcastManager.sendBroadcast(sendIntent);
    }
}
