package com.RalteZa.suarajangkrikmp3;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of an audio file on the web from its URL and reports them, or null when the file
 * cannot be read.
 */
public class UrlInfoTask extends TrackInfoTask<String, TrackInfo> {
    private final com.RalteZa.suarajangkrikmp3.TrackInfoCallback callback;

    UrlInfoTask(com.RalteZa.suarajangkrikmp3.TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... sources) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(sources[0], new HashMap<String, String>());
            return TrackInfo.from(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            TrackInfo.release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }
}
