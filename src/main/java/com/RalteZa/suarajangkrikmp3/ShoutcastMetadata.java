package com.RalteZa.suarajangkrikmp3;

/**
 * A live stream's statistics as its SHOUTcast v1 server reports them on its {@code /7.html} page.
 */
public class ShoutcastMetadata {
    private static final ShoutcastMetadata EMPTY = new ShoutcastMetadata();
    int status;
    int currentListeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;
    int bitrate;
    String title = "";

    /**
     * The shared "nothing known" instance; the screen tells it apart by identity.
     */
    static ShoutcastMetadata empty() {
        return EMPTY;
    }

    String getTitle() {
        return title;
    }

    /**
     * Reads the page's text, {@code CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,
     * UNIQUELISTENERS,BITRATE,SONGTITLE}, once the HTML tags are dropped. The song title is the
     * rest of the line, commas included. Null when a field is missing or a count is no number.
     */
    static ShoutcastMetadata parse(String html) {
        String[] fields = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        ShoutcastMetadata metadata = new ShoutcastMetadata();
        try {
            metadata.currentListeners = Integer.parseInt(fields[0].trim());
            metadata.status = Integer.parseInt(fields[1].trim());
            metadata.peakListeners = Integer.parseInt(fields[2].trim());
            metadata.maxListeners = Integer.parseInt(fields[3].trim());
            metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
            metadata.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        metadata.title = fields[6].trim();
        return metadata;
    }
}
