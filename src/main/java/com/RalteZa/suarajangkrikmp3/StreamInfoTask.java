package com.RalteZa.suarajangkrikmp3;

// SKELETON: to be written for real (issue 4).
public class StreamInfoTask extends TrackInfoTask<String, ShoutcastMetadata> {

    interface Listener {
        void onInfo(ShoutcastMetadata info);

        void onError(String html, int code);
    }

    private final TrackInfoTask.TrackInfoCallback callback;

    StreamInfoTask(TrackInfoTask.TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected ShoutcastMetadata doInBackground(String... uris) {
        return ShoutcastMetadata.empty();
    }

    @Override
    protected void onPostExecute(ShoutcastMetadata metadata) {
        callback.onTrackInfo(metadata);
    }
}
