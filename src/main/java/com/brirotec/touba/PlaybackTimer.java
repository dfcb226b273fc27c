/*
 * Declares the calls that change and read a track's CacheItem state and progress, and that
 * download, cancel or delete its local copy; all but getCacheDirectory, selectFile and prefetch
 * take the track's URI as key.
 */
package com.brirotec.touba;

/**
 * What the screens ask of the cache of local track copies, keyed by track URI.
 */
public interface PlaybackTimer {
    void setStatus(String fromUri, CacheItem.CacheState status);

    void setProgress(String fromUri, int progress);

    void setProgressWithStatus(String fromUri, int progress, CacheItem.CacheState status);

    void setDownloaded(String fromUri, boolean isDownloaded);

    CacheItem getItem(String fromUri);

    boolean hasCacheEntry(String fromUri);

    boolean isCached(String fromUri);

    String getFilePath(String fromUri);

    String getPartialPath(String fromUri);

    String getCacheDirectory();

    boolean downloadFile(String fromUri);

    boolean deleteCachedFile(String fromUri);

    void cancelDownload(String fromUri);

    void selectFile(String fileName);

    void prefetch(String fileName);
}
