/*
 * Keeps one screen's ordered tracks together with the index of the current track, and moves that
 * index through a play order that is either plain index order or a stored random permutation.
 * Builder makes a new playlist from parallel resource arrays, and PlaylistExpander first replaces
 * each .pls or .m3u entry with the streams it lists, fetched over HTTP. PlaylistFile turns the
 * whole state into JSON in an app file and parses it back. Reading and expanding poll a volatile
 * state field between steps, so another thread can cancel them. A failed fetch during expansion
 * makes the resulting builder's build() return null.
 */
package com.RalteZa.suarajangkrikmp3;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A screen's list of tracks with the current track, the play order (sequential or shuffled) and
 * the repeat mode. Bundled tracks are assets under audioFolder.
 */
public class Playlist {

    enum RepeatMode {OFF, ONE_TRACK, ALL_TRACKS}

    enum ShuffleMode {SEQUENTIAL, SHUFFLE}

    enum Mode {AUTOMATIC, MANUAL}

    /**
     * MANUAL: the user asked for another track. COMPLETION: the current track finished.
     */
    enum Trigger {MANUAL, COMPLETION}

    static final String AUDIO_FOLDER = "audio";

    String id;
    String name;
    String title;
    String description;
    String artwork;
    String category;
    Builder.Source source = Builder.Source.RESOURCES;
    String audioFolder = AUDIO_FOLDER;
    String type = "audio";
    int version = 1;
    List<AudioItem> items = new ArrayList<AudioItem>();
    /**
     * A permutation of 0..size()-1 that is used only in SHUFFLE mode; playOrder replaces it when
     * it is null or its length no longer matches the item count.
     */
    List<Integer> shuffleOrder;
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    RepeatMode repeatMode = RepeatMode.OFF;
    Mode mode = Mode.AUTOMATIC;
    /**
     * Nothing in this class changes it; PlaylistAdapter reads it to pick the marker for the
     * current row.
     */
    AudioService.State playerState = AudioService.State.Stopped;
    /**
     * -1 means there is no current track. setCurrentIndex only accepts indices inside the list,
     * but the constructors and read copy the stored value as it is.
     */
    private int currentIndex = -1;

    Playlist() {
    }

    /**
     * The playlist that a file read back.
     */
    Playlist(PlaylistFile file, Context context) {
        // The item and shuffle lists are shared with the file's playlist, not copied. Mode and
        // playerState are not stored in files, so they keep their defaults, AUTOMATIC and Stopped.
        Playlist p = file.playlist;
        id = p.id;
        name = p.name;
        title = p.title;
        description = p.description;
        artwork = p.artwork;
        category = p.category;
        source = p.source;
        audioFolder = p.audioFolder;
        type = p.type;
        version = p.version;
        items = p.items;
        shuffleOrder = p.shuffleOrder;
        shuffleMode = p.shuffleMode;
        repeatMode = p.repeatMode;
        currentIndex = p.currentIndex;
    }

    /**
     * Kept for callers that compare playlists field by field; the class needs no set-up.
     */
    static void checkInitialized() {
    }

    /**
     * True when the screen's track list holds an entry that only the network can turn into tracks
     * (a .pls or .m3u playlist URL).
     */
    static boolean isExpandable(Context context) {
        // Stops at the first type code that maps to PLAYLIST; an empty array gives false.
        for (String type : context.getResources().getStringArray(R.array.Audio165097_track_types)) {
            if (AudioItem.TrackType.fromCode(type) == AudioItem.TrackType.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    boolean isSameAs(Playlist other) {
        // Playlists match by id alone, so two playlists that both have a null id count as the
        // same.
        return other != null && EqualityUtils.equal(id, other.id);
    }

    int size() {
        // A null item list counts as empty, so every index check that is built on size() stays
        // false instead of dereferencing it.
        return items != null ? items.size() : 0;
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    AudioItem getItem(int index) {
        // Out-of-range indices, -1 among them, give null instead of throwing.
        return isValidIndex(index) ? items.get(index) : null;
    }

    String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    int getCurrentIndex() {
        return currentIndex;
    }

    void setCurrentIndex(int index) {
        // An invalid index is ignored and the current track stays as it was; for example, 5 on a
        // three-item list changes nothing.
        if (isValidIndex(index)) {
            currentIndex = index;
        }
    }

    AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    boolean isCurrent(int index) {
        // The -1 test keeps a caller's -1 from matching the no-current-track value.
        return index != -1 && index == currentIndex;
    }

    /**
     * A new random play order over all the items.
     */
    void shuffle() {
        List<Integer> order = new ArrayList<Integer>();
        for (int n = 0; n < size(); n++) {
            order.add(n);
        }
        // Collections.shuffle draws from its own default random source, so each call gives a new
        // order.
        Collections.shuffle(order);
        shuffleOrder = order;
    }

    /**
     * The track indices in play order.
     */
    private List<Integer> playOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            // An order that is missing, or stale because the item count changed, is replaced so
            // that each index appears exactly once.
            if (shuffleOrder == null || shuffleOrder.size() != size()) {
                shuffle();
            }
            return shuffleOrder;
        }
        // Sequential order is rebuilt on each call as 0, 1, ..., size()-1.
        List<Integer> order = new ArrayList<Integer>();
        for (int n = 0; n < size(); n++) {
            order.add(n);
        }
        return order;
    }

    /**
     * Moves to the track before the current one in play order, from the first to the last.
     * Returns false for an empty list.
     */
    boolean previous() {
        if (size() == 0) {
            return false;
        }
        List<Integer> order = playOrder();
        // indexOf gives -1 when there is no current track or it is not in the order, and -1 or 0
        // both wrap to the last entry. With order [2, 0, 1], current 2 (pos 0) moves to 1, and
        // current 0 (pos 1) moves to 2.
        int pos = order.indexOf(currentIndex);
        currentIndex = order.get(pos <= 0 ? order.size() - 1 : pos - 1);
        return true;
    }

    /**
     * Moves to the track after the current one in play order. When a track completes, ONE_TRACK
     * keeps it, and past the last track only ALL_TRACKS starts over: with OFF it returns false and
     * the index stays. A manual next always moves, from the last track to the first.
     */
    boolean next(Trigger trigger) {
        if (size() == 0) {
            return false;
        }
        // Repeat-one applies only on completion with a valid current index: it reports success
        // without moving, so the same track plays again.
        if (trigger == Trigger.COMPLETION && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        List<Integer> order = playOrder();
        int pos = order.indexOf(currentIndex);
        // Catches the last position in play order. With order [2, 0, 1] and current 1 (pos 2), a
        // completion with OFF returns false; any other case wraps by setting pos to -1, which
        // makes the new current track 2.
        if (pos >= order.size() - 1) {
            if (trigger == Trigger.COMPLETION && repeatMode == RepeatMode.OFF && pos != -1) {
                return false;
            }
            pos = -1;
        }
        // pos + 1 is 0 after a wrap or when there was no current track (pos -1), so both cases
        // start at the head of the play order.
        currentIndex = order.get(pos + 1);
        return true;
    }

    /**
     * Makes a playlist from a screen's resource arrays.
     */
    static class Builder {
        enum Source {RESOURCES}

        String id;
        String name;
        String title;
        String description;
        String artwork;
        String category;
        Source source = Source.RESOURCES;
        Mode mode = Mode.AUTOMATIC;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        String ownerClassName;
        List<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * Set when a track list could not be made; build() then gives null.
         */
        boolean failed;

        Builder(Context context) {
        }

        /**
         * One item per file, with the title, description and type at the same index.
         */
        Builder setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            items = new ArrayList<AudioItem>();
            // The files array sets the count; a titles, descriptions or types array that is null
            // or shorter gives empty strings, e.g. three files with two titles give the third item
            // an empty title.
            for (int n = 0; n < files.length; n++) {
                items.add(new AudioItem(files[n], at(titles, n), at(descriptions, n), AudioItem.TrackType.fromCode(at(types, n))));
            }
            return this;
        }

        /**
         * Missing values come back as empty strings, so a null or short array never throws here.
         */
        private static String at(String[] values, int n) {
            return values != null && n < values.length ? values[n] : "";
        }

        Playlist build() {
            if (failed) {
                return null;
            }
            Playlist p = new Playlist();
            p.id = id;
            p.name = name;
            p.title = title;
            p.description = description;
            p.artwork = artwork;
            p.category = category;
            p.source = source;
            p.mode = mode;
            p.shuffleMode = shuffleMode;
            p.repeatMode = repeatMode;
            // The list is copied, so later changes to the builder's items don't reach the
            // playlist.
            p.items = new ArrayList<AudioItem>(items);
            // A non-empty playlist starts at index 0; in SHUFFLE mode this is still index 0, not
            // the first entry of the new shuffle order.
            p.currentIndex = p.items.isEmpty() ? -1 : 0;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                p.shuffle();
            }
            return p;
        }
    }

    /**
     * A playlist as JSON in an app file, with the time it was written.
     */
    static class PlaylistFile {
        enum FileState {IDLE, READING, WRITING, CANCELLED, DONE, FAILED}

        /**
         * Volatile so that a CANCELLED set by another thread is seen at the reader's next check.
         */
        volatile FileState state = FileState.IDLE;
        /**
         * Milliseconds since the epoch, taken from the JSON by read; write puts the current time
         * into the JSON but does not set this field.
         */
        long timestamp;
        Playlist playlist;

        PlaylistFile() {
        }

        PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isCancelled() {
            return state == FileState.CANCELLED;
        }

        /**
         * Writes the playlist with the current time as its timestamp.
         */
        void write(DataOutputStream out) throws IOException {
            Playlist p = playlist;
            try {
                JSONObject json = new JSONObject();
                json.put("timestamp", System.currentTimeMillis());
                json.put("id", p.id);
                json.put("name", p.name);
                json.put("title", p.title);
                json.put("description", p.description);
                json.put("artwork", p.artwork);
                json.put("category", p.category);
                // Enums are stored by name and read back with valueOf, so renaming a constant
                // makes older files parse as FAILED.
                json.put("source", p.source.name());
                json.put("audioFolder", p.audioFolder);
                json.put("type", p.type);
                json.put("version", p.version);
                json.put("shuffleMode", p.shuffleMode.name());
                json.put("repeatMode", p.repeatMode.name());
                json.put("currentIndex", p.currentIndex);
                // The key is left out when there is no order; read then leaves shuffleOrder null
                // and playOrder builds one when it is needed.
                if (p.shuffleOrder != null) {
                    json.put("shuffleOrder", new JSONArray(p.shuffleOrder));
                }
                JSONArray items = new JSONArray();
                // Mode and playerState are not written, so a read-back playlist gets their
                // defaults.
                for (AudioItem item : p.items) {
                    JSONObject o = new JSONObject();
                    o.put("uri", item.uri);
                    o.put("title", item.title);
                    o.put("description", item.description);
                    o.put("album", item.album);
                    o.put("artist", item.artist);
                    o.put("year", item.year);
                    o.put("trackType", item.trackType.name());
                    items.put(o);
                }
                json.put("items", items);
                // Encoded as UTF-8 to match the decoding in read; out is neither flushed nor
                // closed here, because the caller owns the stream.
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                // Wrapped so that callers deal with a single exception type for both I/O and JSON
                // errors.
                throw new IOException(e);
            }
        }

        /**
         * Reads the named app file; FileNotFoundException when there is none. A cancel during the
         * read, or before it, leaves state CANCELLED and no playlist; a file that can't be parsed
         * leaves FAILED.
         */
        void read(Context context, String filename) throws IOException {
            // A cancel that came before the read returns at once: no file is opened and the state
            // stays CANCELLED.
            if (isCancelled()) {
                return;
            }
            state = FileState.READING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            InputStream in = context.openFileInput(filename);
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    // Checked after each chunk; returning here still closes the stream through
                    // finally and leaves the playlist field untouched.
                    if (isCancelled()) {
                        return;
                    }
                    bytes.write(buffer, 0, n);
                }
            } finally {
                // An IOException from the stream goes on to the caller and leaves the state at
                // READING.
                in.close();
            }
            try {
                // The whole file is buffered before parsing, because JSONObject needs the complete
                // text.
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                Playlist p = new Playlist();
                // JSONObject.put drops a key whose value is null, so for fields that were null
                // when written the null fallback brings back null.
                p.id = json.optString("id", null);
                p.name = json.optString("name", null);
                p.title = json.optString("title", null);
                p.description = json.optString("description", null);
                p.artwork = json.optString("artwork", null);
                p.category = json.optString("category", null);
                // These keys are required: a missing key throws JSONException and an unknown enum
                // name throws IllegalArgumentException, and both end in FAILED.
                p.source = Builder.Source.valueOf(json.getString("source"));
                p.audioFolder = json.optString("audioFolder", null);
                p.type = json.optString("type", null);
                p.version = json.getInt("version");
                p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                JSONArray order = json.optJSONArray("shuffleOrder");
                if (order != null) {
                    p.shuffleOrder = new ArrayList<Integer>();
                    for (int i = 0; i < order.length(); i++) {
                        p.shuffleOrder.add(order.getInt(i));
                    }
                }
                JSONArray items = json.getJSONArray("items");
                // A cancel stops the item loop early, and the partial playlist is then thrown away
                // by the check below.
                for (int i = 0; i < items.length() && !isCancelled(); i++) {
                    JSONObject o = items.getJSONObject(i);
                    AudioItem item = new AudioItem(o.optString("uri", null), o.optString("title", null),
                            o.optString("description", null), AudioItem.TrackType.valueOf(o.getString("trackType")));
                    // Album, artist and year default to empty strings, not null, when absent.
                    item.album = o.optString("album", "");
                    item.artist = o.optString("artist", "");
                    item.year = o.optString("year", "");
                    p.items.add(item);
                }
                // A file without currentIndex gets -1, meaning no current track.
                p.currentIndex = json.optInt("currentIndex", -1);
                timestamp = json.getLong("timestamp");
                // The parsed playlist is published only if no cancel came in, so a cancelled read
                // keeps state CANCELLED and the earlier playlist value.
                if (!isCancelled()) {
                    playlist = p;
                    state = FileState.DONE;
                }
            } catch (JSONException | IllegalArgumentException e) {
                // On a parse failure the playlist field keeps whatever it held before the read.
                state = FileState.FAILED;
            }
        }
    }

    /**
     * Turns a screen's track arrays into a playlist, fetching each .pls or .m3u entry and putting
     * the streams it lists in its place.
     */
    static class PlaylistExpander {
        enum ExpanderState {PENDING, RUNNING, DONE, FAILED, CANCELLED}

        /**
         * Matches File<N>=value and Title<N>=value in any letter case, capturing the key, the
         * number and the value.
         */
        private static final Pattern PLS_ENTRY = Pattern.compile("^(File|Title)(\\d+)=(.*)$", Pattern.CASE_INSENSITIVE);

        final String id;
        final String name;
        String title;
        String description;
        String artwork;
        String category;
        /**
         * Volatile so that cancel from another thread is seen between entries and between fetched
         * lines.
         */
        volatile ExpanderState state = ExpanderState.PENDING;

        PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        void cancel() {
            state = ExpanderState.CANCELLED;
        }

        boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }

        /**
         * The builder's build() gives null when an entry could not be fetched or read.
         */
        Builder expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            Builder builder = new Builder(null);
            builder.id = id;
            builder.name = name;
            builder.title = title;
            builder.description = description;
            builder.artwork = artwork;
            builder.category = category;
            // A cancel that came first keeps CANCELLED; the loop then breaks at once and the
            // builder is left with no items and no failure flag.
            if (!isCancelled()) {
                state = ExpanderState.RUNNING;
            }
            // A second builder is used only to turn the arrays into items with the same rules for
            // missing values.
            Builder entries = new Builder(null).setTracks(files, titles, descriptions, types);
            for (AudioItem entry : entries.items) {
                if (isCancelled()) {
                    break;
                }
                // Other entries pass through in order, and each playlist entry is replaced in
                // place by its streams: [A, list.pls with two streams, B] becomes [A, s1, s2, B].
                if (entry.trackType != AudioItem.TrackType.PLAYLIST) {
                    builder.items.add(entry);
                    continue;
                }
                try {
                    List<AudioItem> streams = fetch(entry);
                    // A list that yields no streams counts as a failure, just like a network
                    // error.
                    if (streams.isEmpty()) {
                        throw new IOException("No tracks in " + entry.uri);
                    }
                    builder.items.addAll(streams);
                } catch (IOException e) {
                    // When a cancel caused the failure, CANCELLED is kept instead of FAILED.
                    if (!isCancelled()) {
                        state = ExpanderState.FAILED;
                    }
                    // The first bad entry ends the whole expansion; later entries are not fetched.
                    builder.failed = true;
                    break;
                }
            }
            // Only a run that neither failed nor was cancelled ends as DONE.
            if (state == ExpanderState.RUNNING) {
                state = ExpanderState.DONE;
            }
            return builder;
        }

        private List<AudioItem> fetch(AudioItem entry) throws IOException {
            HttpURLConnection connection = (HttpURLConnection) new URL(entry.uri).openConnection();
            // Fifteen-second limits for connecting and for each read; a timeout is an IOException
            // and so fails the expansion.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            List<String> lines = new ArrayList<String>();
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + entry.uri);
                }
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
                String line;
                // A cancel stops reading, and the lines read so far are still parsed; expand then
                // breaks before the next entry.
                while ((line = reader.readLine()) != null && !isCancelled()) {
                    lines.add(line.trim());
                }
            } finally {
                connection.disconnect();
            }
            // The format is chosen by ".pls" anywhere in the URI in any case, e.g.
            // "…/radio.PLS?x=1" is parsed as PLS; everything else is parsed as M3U.
            return entry.uri.toLowerCase(Locale.US).contains(".pls") ? parsePls(lines, entry) : parseM3u(lines, entry);
        }

        /**
         * "#EXTINF:-1,Title" names the URL on the next line; other lines starting with # are
         * comments.
         */
        static List<AudioItem> parseM3u(List<String> lines, AudioItem entry) {
            List<AudioItem> result = new ArrayList<AudioItem>();
            String nextTitle = null;
            for (String line : lines) {
                if (line.startsWith("#EXTINF")) {
                    int comma = line.indexOf(',');
                    // "#EXTINF:-1,Jazz" gives the title "Jazz"; with no comma the title is null
                    // and the entry's own title is used.
                    nextTitle = comma != -1 ? line.substring(comma + 1).trim() : null;
                } else if (line.length() > 0 && !line.startsWith("#")) {
                    result.add(stream(line, nextTitle, entry));
                    // A title applies only to the next URL line; lines such as "#EXTM3U" are
                    // skipped as comments, and so are blank lines.
                    nextTitle = null;
                }
            }
            return result;
        }

        /**
         * FileN=URL with an optional TitleN=title, in the order of N.
         */
        static List<AudioItem> parsePls(List<String> lines, AudioItem entry) {
            // The map is sorted by the number, so File2 comes before File10 even though File10 may
            // appear first in the file.
            java.util.TreeMap<Integer, String[]> tracks = new java.util.TreeMap<Integer, String[]>();
            for (String line : lines) {
                Matcher m = PLS_ENTRY.matcher(line);
                if (m.matches()) {
                    int n = Integer.parseInt(m.group(2));
                    String[] track = tracks.get(n);
                    if (track == null) {
                        track = new String[2];
                        tracks.put(n, track);
                    }
                    // Slot 0 holds the URL and slot 1 the title; a repeated key for the same
                    // number is overwritten by the later line.
                    track["file".equalsIgnoreCase(m.group(1)) ? 0 : 1] = m.group(3).trim();
                }
            }
            List<AudioItem> result = new ArrayList<AudioItem>();
            for (String[] track : tracks.values()) {
                // A number that has only a Title line, or an empty File value, gives no stream.
                if (track[0] != null && track[0].length() > 0) {
                    result.add(stream(track[0], track[1], entry));
                }
            }
            return result;
        }

        /**
         * A missing or blank title falls back to the playlist entry's title; the description is
         * taken from the entry and the type is always STREAM.
         */
        private static AudioItem stream(String uri, String title, AudioItem entry) {
            return new AudioItem(uri, title != null && title.length() > 0 ? title : entry.title,
                    entry.description, AudioItem.TrackType.STREAM);
        }
    }
}
