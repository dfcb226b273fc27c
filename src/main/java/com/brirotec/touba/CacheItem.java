package com.brirotec.touba;

/**
 * One entry of an AudioCacheMap: the local copy of a track and what is happening to it.
 */
public class CacheItem {

    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
    }

    /**
     * Name of the local copy inside the cache directory.
     */
    public String fileName = "";
    /**
     * True once the local copy is complete.
     */
    public boolean downloaded;
    public CacheState state = CacheState.NONE;
    int progress;
    String partialPath = "";

    public static CacheItem empty() {
        return new CacheItem();
    }

    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.fileName = fileName;
        item.downloaded = downloaded;
        item.state = state;
        item.progress = progress;
        item.partialPath = partialPath;
        return item;
    }
}
