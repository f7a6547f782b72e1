package com.RalteZa.suarajangkrikmp3;

// SKELETON: to be written for real (issue 4).
public class ShoutcastMetadata {
    private static final ShoutcastMetadata EMPTY = new ShoutcastMetadata();
    int status;
    int currentListeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;
    int bitrate;
    String title = "";

    static ShoutcastMetadata empty() {
        return EMPTY;
    }

    String getTitle() {
        return title;
    }
}
