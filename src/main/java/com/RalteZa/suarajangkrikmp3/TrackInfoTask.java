package com.RalteZa.suarajangkrikmp3;

import android.os.AsyncTask;

/**
 * A look-up of a track's details off the main thread.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    /**
     * Receives a live stream's statistics.
     */
    interface TrackInfoCallback {
        void onTrackInfo(ShoutcastMetadata metadata);
    }
}
