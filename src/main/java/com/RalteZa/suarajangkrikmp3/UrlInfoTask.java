package com.RalteZa.suarajangkrikmp3;

import android.content.res.AssetFileDescriptor;

// SKELETON: to be written for real (issue 4).
public class UrlInfoTask extends TrackInfoTask<String, TrackInfo> {
    private final com.RalteZa.suarajangkrikmp3.TrackInfoCallback callback;

    UrlInfoTask(com.RalteZa.suarajangkrikmp3.TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... sources) {
        return null;
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }
}
