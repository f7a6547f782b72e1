package com.RalteZa.suarajangkrikmp3;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The type comes from the screen's track-type array: "asset" (bundled in
 * the app's assets), "file" (an audio file on the web), "stream" (a live stream) or "playlist" (a
 * .pls or .m3u URL that the playlist manager expands into its streams).
 */
public class AudioItem implements Parcelable {

    enum TrackType {
        ASSET("asset"), FILE("file"), STREAM("stream"), PLAYLIST("playlist");

        final String code;

        TrackType(String code) {
            this.code = code;
        }

        boolean isLiveStream() {
            return this == STREAM;
        }

        /**
         * An unknown or missing code is a file on the web.
         */
        static TrackType fromCode(String code) {
            for (TrackType type : values()) {
                if (type.code.equalsIgnoreCase(code)) {
                    return type;
                }
            }
            return FILE;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.FILE);

    String uri;
    String title;
    String description;
    String album = "";
    String artist = "";
    String year = "";
    TrackType trackType;

    AudioItem(String uri, String title, String description, TrackType trackType) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }

    static AudioItem empty() {
        return EMPTY;
    }

    boolean isAsset() {
        return trackType == TrackType.ASSET;
    }

    /**
     * The asset path of a bundled track: under the folder when one is given, else the uri as is.
     */
    String assetPath(String folder) {
        return folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
    }

    /**
     * Only files on the web can be downloaded into the cache.
     */
    boolean isCacheable() {
        return trackType == TrackType.FILE && hasShareableUri();
    }

    boolean hasShareableUri() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /**
     * Trimmed and without a trailing slash, so that two spellings of one address compare equal.
     */
    static String normalizeUri(String uri) {
        if (uri == null) {
            return "";
        }
        String s = uri.trim();
        while (s.endsWith("/")) {
            s = s.substring(0, s.length() - 1);
        }
        return s;
    }

    /**
     * Two items are the same track when their normalised URIs match, ignoring case.
     */
    static boolean same(AudioItem a, AudioItem b) {
        return a != null && b != null && a.uri != null && b.uri != null
                && normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        return EqualityUtils.equal(uri, other.uri) && EqualityUtils.equal(title, other.title)
                && EqualityUtils.equal(description, other.description) && EqualityUtils.equal(album, other.album)
                && EqualityUtils.equal(artist, other.artist) && EqualityUtils.equal(year, other.year)
                && trackType == other.trackType;
    }

    @Override
    public int hashCode() {
        return uri != null ? uri.hashCode() : 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
        out.writeString(trackType.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            item.trackType = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
