package com.RalteZa.suarajangkrikmp3;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks a live stream's server (its host and port) for its SHOUTcast v1 statistics page
 * {@code /7.html} and hands the result to the callback, or {@link ShoutcastMetadata#empty()} when
 * the page cannot be had or read, so that the info dialog still opens.
 */
public class StreamInfoTask extends TrackInfoTask<String, ShoutcastMetadata> {

    interface Listener {
        void onInfo(ShoutcastMetadata info);

        void onError(String html, int code);
    }

    private static final int TIMEOUT_MS = 15000;

    private final TrackInfoTask.TrackInfoCallback callback;

    StreamInfoTask(TrackInfoTask.TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected ShoutcastMetadata doInBackground(String... uris) {
        try {
            URL stream = new URL(uris[0]);
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) page.openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // A SHOUTcast v1 server sends the stream itself, not the page, to clients that are not browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return ShoutcastMetadata.empty();
                }
                ShoutcastMetadata metadata = ShoutcastMetadata.parse(read(connection.getInputStream()));
                return metadata != null ? metadata : ShoutcastMetadata.empty();
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            return ShoutcastMetadata.empty();
        }
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    @Override
    protected void onPostExecute(ShoutcastMetadata metadata) {
        callback.onTrackInfo(metadata);
    }
}
