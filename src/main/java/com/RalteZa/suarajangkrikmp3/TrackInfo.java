package com.RalteZa.suarajangkrikmp3;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * A file track's tags.
 */
public class TrackInfo {
    String artist = "";
    String album = "";
    String year = "";

    /**
     * The artist, album and year tags of the retriever's file; a missing tag is an empty string.
     */
    static TrackInfo from(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        info.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
        return info;
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        return value != null ? value : "";
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException ignored) {
        }
    }
}
