package com.RalteZa.suarajangkrikmp3;

/**
 * Receives a file track's tags, or null when they could not be read.
 */
public interface TrackInfoCallback {
    void onTrackInfo(TrackInfo info);
}
