package com.RalteZa.suarajangkrikmp3;

/**
 * Told each time a cache item's status changes.
 */
public interface StatusListener {
    void onStatusChanged(String uri, CacheItem.Status status);
}
