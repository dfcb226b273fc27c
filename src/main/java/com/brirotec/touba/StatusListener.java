package com.brirotec.touba;

/**
 * Told when the state of a cache entry changes.
 */
public interface StatusListener {
    void onStatusChanged(String fromUri, CacheItem.CacheState state);
}
