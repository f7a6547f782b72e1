package com.RalteZa.suarajangkrikmp3;

/**
 * A file track's tags.
 */
public class TrackInfo {
    String artist = "";
    String album = "";
    String year = "";
}
