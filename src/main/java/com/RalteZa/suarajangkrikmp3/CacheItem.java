package com.RalteZa.suarajangkrikmp3;

/**
 * One track's entry in the audio cache.
 */
public class CacheItem {
    enum Status {NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, PAUSED, STOPPED}

    private static final CacheItem EMPTY = new CacheItem();

    /**
     * True when the track's file is complete in the cache.
     */
    boolean cached;
    Status status = Status.NONE;
    /**
     * Download progress in percent.
     */
    int progress;
    String filePath = "";
    /**
     * Where playback of the cached track resumes, in milliseconds.
     */
    int position;

    static CacheItem empty() {
        return EMPTY;
    }
}
