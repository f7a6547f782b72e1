/*
 * Exercises the playlist manager service, the playlist file and the expander against a local HTTP
 * server and a receiver that records each manager broadcast. Tests build the service with
 * Robolectric and call onHandleIntent directly, often with the intent the screen queued, fetched
 * through started(). They then check the last broadcast, the status kept in shared preferences and
 * the screen's adapter. ArrayManager replaces the four resource track arrays with the test's own,
 * so one entry can point at the server's M3U, and writeFile moves a saved file's timestamp back by
 * a given age to steer the fresh or stale decision.
 */
package com.RalteZa.suarajangkrikmp3;

import static com.RalteZa.suarajangkrikmp3.Audio165097_PlaylistManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    static final String FILE = "Audio165097_playlist.json";
    /**
     * One day in milliseconds, 24 * 60 * 60 * 1000.
     */
    static final long DAY = 86400000L;
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Broadcasts in arrival order; they are only delivered when the main looper runs, which is why
     * last() idles first.
     */
    final List<Intent> got = new ArrayList<>();
    HttpServer server;
    String m3u;

    /** A manager whose four track arrays are the test's own. */
    public static class ArrayManager extends Audio165097_PlaylistManager {
        /**
         * Rows 0 to 3 are files, titles, descriptions and track types; static, so setUp fills them
         * before any manager is built.
         */
        static String[][] arrays;

        @Override
        public Resources getResources() {
            Resources r = super.getResources();
            return new Resources(r.getAssets(), r.getDisplayMetrics(), r.getConfiguration()) {
                @Override
                public String[] getStringArray(int id) {
                    // Each of the four track-array ids picks its row; any other id falls through
                    // to row 3.
                    return arrays[id == R.array.Audio165097_track_files ? 0 : id == R.array.Audio165097_track_titles ? 1
                            : id == R.array.Audio165097_track_descriptions ? 2 : 3];
                }
            };
        }
    }

    @Before
    public void setUp() throws Exception {
        // An intent matches a filter only if every category it carries is in the filter, so
        // CATEGORY_DEFAULT is added alongside the five broadcast actions.
        IntentFilter filter = new IntentFilter(BROADCAST_PLAYLIST_LOAD);
        for (String a : new String[]{BROADCAST_PLAYLIST_NOT_LOAD, BROADCAST_PLAYLIST_EXPAND, BROADCAST_PLAYLIST_SAVE, BROADCAST_PLAYLIST_ERROR}) {
            filter.addAction(a);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                got.add(i);
            }
        }, filter);
        // Port 0 lets the system pick a free port; the URL is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
        m3u = "http://127.0.0.1:" + server.getAddress().getPort() + "/radio.m3u";
        // Track 0 is a bundled asset and track 1 is the server's M3U, typed "playlist".
        ArrayManager.arrays = new String[][]{{"jangkrik_1.wav", m3u}, {"Bundled", "Radio"}, {"d1", "d2"}, {"asset", "playlist"}};
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    static <T extends Audio165097_PlaylistManager> T manager(Class<T> cls) {
        return Robolectric.buildService(cls).create().get();
    }

    /**
     * Drops queued service starts until one has the action; an action nothing uses, such as
     * "none", empties the queue and returns null.
     */
    Intent started(String action) {
        Intent i;
        while ((i = shadowOf(app).getNextStartedService()) != null && !action.equals(i.getAction())) {
        }
        return i;
    }

    Intent last() {
        Host.idle();
        return got.get(got.size() - 1);
    }

    static Intent load(long maxAge) {
        return new Intent(ACTION_PLAYLIST_LOAD).putExtra(EXTRA_FILENAME, FILE).putExtra(EXTRA_MAX_AGE, maxAge);
    }

    /**
     * Two asset tracks with no descriptions, under a fixed id, so each test gets an equal but
     * separate playlist.
     */
    static Playlist two() {
        Playlist.Builder b = new Playlist.Builder(RuntimeEnvironment.getApplication());
        b.id = "Audio165097/playlist_637213_643741_165097";
        return b.setTracks(new String[]{"jangkrik_2.wav", "jangkrik_3.wav"}, new String[]{"B", "C"}, null, new String[]{"asset", "asset"}).build();
    }

    /**
     * The file is written as usual, parsed back as JSON and rewritten with its timestamp moved
     * back by age: DAY + 60000 makes it a minute past a one-day limit, and a negative age puts it
     * in the future.
     */
    void writeFile(Playlist p, long age) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new Playlist.PlaylistFile(p).write(new DataOutputStream(bytes));
        JSONObject json = new JSONObject(bytes.toString("UTF-8"));
        json.put("timestamp", json.getLong("timestamp") - age);
        try (OutputStream out = app.openFileOutput(FILE, 0)) {
            out.write(json.toString().getBytes("UTF-8"));
        }
    }

    /**
     * The handler signals arrived as soon as a request comes in, then waits up to 5 s for release
     * before answering; a release latch of 0 answers at once. It runs on the server's own thread,
     * so the wait never blocks the test thread.
     */
    void serve(String body, CountDownLatch arrived, CountDownLatch release) {
        server.createContext("/", x -> {
            arrived.countDown();
            try {
                release.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                return;
            }
            byte[] b = body.getBytes("UTF-8");
            x.sendResponseHeaders(200, b.length);
            x.getResponseBody().write(b);
            x.close();
        });
    }

    @Test
    public void refreshExpandsShippedArraysAndSaves() throws Exception {
        // The queue is emptied after launch so that the expand start found later is the one the
        // refresh queued.
        Audio165097 a = Host.launch().get();
        assertFalse(Playlist.isExpandable(a));
        started("none");
        // Refresh stores the list position and sets the screen's startProgressWhenReady flag
        // before queuing the expansion.
        assertTrue(a.onOptionsItemSelected(new RoboMenuItem(R.id.refresh)));
        assertTrue(a.getPreferences(0).contains("listIndex"));
        assertTrue((Boolean) ReflectionHelpers.getField(a, "startProgressWhenReady"));
        Intent expand = started(ACTION_PLAYLIST_EXPAND);
        List<PlaylistStatus> seen = new ArrayList<>();
        // The listener snapshots the status on every preference change, recording each status the
        // manager passes through in order.
        SharedPreferences.OnSharedPreferenceChangeListener l = (p, k) -> seen.add(readStatus(app));
        app.getSharedPreferences(PREFS_NAME, 0).registerOnSharedPreferenceChangeListener(l);
        manager(Audio165097_PlaylistManager.class).onHandleIntent(expand);
        assertEquals(Arrays.asList(PlaylistStatus.EXPANDING, PlaylistStatus.EXPANDED, PlaylistStatus.SAVING, PlaylistStatus.SAVED), seen);
        Playlist p = getCurrentPlaylist();
        assertEquals(Arrays.asList("Suara Jangkrik 1", "Suara Jangkrik 2", "Suara Jangkrik 3", "Suara Jangkrik 4"),
                Arrays.asList(p.getItem(0).title, p.getItem(1).title, p.getItem(2).title, p.getItem(3).title));
        // The expand broadcast comes first and the save broadcast last; once they arrive the
        // screen's flag is cleared and its adapter holds the very Playlist object the manager made
        // current.
        assertEquals(BROADCAST_PLAYLIST_SAVE, last().getAction());
        assertEquals(BROADCAST_PLAYLIST_EXPAND, got.get(0).getAction());
        assertFalse((Boolean) ReflectionHelpers.getField(a, "startProgressWhenReady"));
        assertSame(p, ((PlaylistAdapter) ((RecyclerView) a.findViewById(R.id.recycler)).getAdapter()).playlist);
        // Reading the saved file back must give the same items, so the save really reached disk.
        Playlist.PlaylistFile f = new Playlist.PlaylistFile();
        f.read(app, FILE);
        assertEquals(p.items, f.playlist.items);
    }

    @Test
    public void loadFreshStaleAndMissing() throws Exception {
        Audio165097 a = Host.launch().get();
        started("none");
        Audio165097_PlaylistManager pm = manager(Audio165097_PlaylistManager.class);
        // A file of age 0 is fresh under a one-day limit and loads; the adapter then shows its two
        // tracks.
        writeFile(two(), 0);
        pm.onHandleIntent(load(DAY));
        assertEquals(BROADCAST_PLAYLIST_LOAD, last().getAction());
        PlaylistAdapter adapter = (PlaylistAdapter) ((RecyclerView) a.findViewById(R.id.recycler)).getAdapter();
        assertEquals(2, adapter.getItemCount());
        assertEquals("C", adapter.playlist.getItem(1).title);
        // A save start queued after the load is handled, ending with a save broadcast.
        pm.onHandleIntent(started(ACTION_PLAYLIST_SAVE));
        assertEquals(BROADCAST_PLAYLIST_SAVE, last().getAction());

        // A minute past the limit: not loaded with status STALE, and an expand start is queued.
        writeFile(two(), DAY + 60000);
        pm.onHandleIntent(load(DAY));
        assertEquals(BROADCAST_PLAYLIST_NOT_LOAD, last().getAction());
        assertEquals("STALE", last().getStringExtra(EXTRA_STATUS));
        assertNotNull(started(ACTION_PLAYLIST_EXPAND));

        // No file gives NOT_FOUND; unparsable contents give ERROR_LOADING, and loading is no
        // longer flagged afterwards.
        app.deleteFile(FILE);
        pm.onHandleIntent(load(DAY));
        assertEquals("NOT_FOUND", last().getStringExtra(EXTRA_STATUS));

        try (OutputStream out = app.openFileOutput(FILE, 0)) {
            out.write("{not json".getBytes("UTF-8"));
        }
        pm.onHandleIntent(load(DAY));
        assertEquals("ERROR_LOADING", last().getStringExtra(EXTRA_STATUS));
        assertFalse(isLoading(app));
    }

    @Test
    public void fileRoundTripAndTimestamps() throws Exception {
        Playlist p = two();
        p.name = "n";
        p.title = "t";
        p.description = "d";
        p.artwork = "art.png";
        p.category = "c";
        p.version = 3;
        p.items.get(0).artist = "A";
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.shuffleOrder = Arrays.asList(1, 0);
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // The written timestamp must fall between this moment and the end of the read.
        long before = System.currentTimeMillis();
        try (DataOutputStream out = new DataOutputStream(app.openFileOutput(FILE, 0))) {
            new Playlist.PlaylistFile(p).write(out);
        }
        Playlist.PlaylistFile f = new Playlist.PlaylistFile();
        f.read(app, FILE);
        assertEquals(Playlist.PlaylistFile.FileState.DONE, f.state);
        assertTrue(f.timestamp >= before && f.timestamp <= System.currentTimeMillis());
        // A playlist rebuilt from the file must match the original in every listed field,
        // including shuffle order, modes and current index.
        Playlist q = new Playlist(f, app);
        assertEquals(Arrays.asList(p.id, p.name, p.title, p.description, p.artwork, p.category, p.source, p.audioFolder, p.type,
                p.version, p.items, p.shuffleOrder, p.shuffleMode, p.repeatMode, p.getCurrentIndex()),
                Arrays.asList(q.id, q.name, q.title, q.description, q.artwork, q.category, q.source, q.audioFolder, q.type,
                q.version, q.items, q.shuffleOrder, q.shuffleMode, q.repeatMode, q.getCurrentIndex()));
        f = new Playlist.PlaylistFile();
        // A file already marked CANCELLED reads nothing.
        f.state = Playlist.PlaylistFile.FileState.CANCELLED;
        f.read(app, FILE);
        assertNull(f.playlist);

        Audio165097_PlaylistManager pm = manager(Audio165097_PlaylistManager.class);
        // A timestamp an hour ahead counts as STALE under a one-day limit, while a maximum age of
        // 0 accepts a two-day-old file as FRESH and loads its items.
        writeFile(p, -3600000L);
        pm.onHandleIntent(load(DAY));
        assertEquals(PlaylistStatus.STALE, readStatus(app));
        writeFile(p, 2 * DAY);
        pm.onHandleIntent(load(0));
        assertEquals(PlaylistStatus.FRESH, readStatus(app));
        assertEquals(p.items, getCurrentPlaylist().items);
    }

    @Test
    public void m3uEntryExpandsToItsStreamsOrFails() throws Exception {
        // Header, a titled entry, a blank line and two untitled entries; release is already 0, so
        // the server answers at once.
        serve("#EXTM3U\n#EXTINF:-1,First\nhttp://127.0.0.1/s1\n\nhttp://127.0.0.1/s2\nhttp://127.0.0.1/s3\n", new CountDownLatch(1), new CountDownLatch(0));
        String[][] arr = ArrayManager.arrays;
        Playlist.PlaylistExpander x = new Playlist.PlaylistExpander("id", "name");
        // The asset stays and the M3U becomes three streams, four items in all: the titled entry
        // takes "First", the untitled ones take the array title "Radio", and the blank line is
        // skipped.
        Playlist p = x.expand(arr[0], arr[1], arr[2], arr[3]).build();
        assertEquals(Playlist.PlaylistExpander.ExpanderState.DONE, x.state);
        assertEquals(4, p.size());
        assertEquals(AudioItem.TrackType.ASSET, p.getItem(0).trackType);
        assertEquals(Arrays.asList("First", "Radio", "Radio"), Arrays.asList(p.getItem(1).title, p.getItem(2).title, p.getItem(3).title));
        assertEquals("http://127.0.0.1/s3", p.getItem(3).uri);
        assertEquals(AudioItem.TrackType.STREAM, p.getItem(3).trackType);

        // With the server gone the expander fails and build gives null.
        server.stop(0);
        x = new Playlist.PlaylistExpander("id", "name");
        assertNull(x.expand(arr[0], arr[1], arr[2], arr[3]).build());
        assertEquals(Playlist.PlaylistExpander.ExpanderState.FAILED, x.state);

        Audio165097 a = Host.launch().get();
        a.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        // Built through the service, the same failure yields an error broadcast with
        // ERROR_EXPANDING and clears the screen's flag set by refresh.
        ArrayManager pm = manager(ArrayManager.class);
        assertTrue(Playlist.isExpandable(pm));
        pm.onHandleIntent(started(ACTION_PLAYLIST_EXPAND));
        assertEquals(BROADCAST_PLAYLIST_ERROR, last().getAction());
        assertEquals("ERROR_EXPANDING", last().getStringExtra(EXTRA_STATUS));
        assertFalse((Boolean) ReflectionHelpers.getField(a, "startProgressWhenReady"));
    }

    @Test
    public void cancelEndsExpansion() throws Exception {
        CountDownLatch arrived = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        serve("http://127.0.0.1/s1\n", arrived, release);
        setCurrentPlaylist(two());
        ArrayManager pm = manager(ArrayManager.class);
        // The expansion runs on its own thread because it blocks inside the server handler until
        // release; the extras are the resource ids, so ArrayManager's arrays and the M3U entry are
        // used.
        Thread worker = new Thread(() -> pm.onHandleIntent(new Intent(ACTION_PLAYLIST_EXPAND)
                .putExtra(EXTRA_RES_FILES, R.array.Audio165097_track_files).putExtra(EXTRA_RES_TITLES, R.array.Audio165097_track_titles)
                .putExtra(EXTRA_RES_DESCRIPTIONS, R.array.Audio165097_track_descriptions)
                .putExtra(EXTRA_RES_TRACK_TYPES, R.array.Audio165097_track_types)));
        worker.start();
        // Once the request has arrived, the expansion is known to be mid-download when the cancel
        // is sent through onStartCommand.
        assertTrue(arrived.await(5, TimeUnit.SECONDS));
        pm.onStartCommand(new Intent(ACTION_PLAYLIST_CANCEL), 0, 2);
        // Releasing lets the response finish; the worker is then given up to 10 s to end, and the
        // status must be CANCELLED_EXPANDING.
        release.countDown();
        worker.join(10000);
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, readStatus(app));
        assertEquals("CANCELLED_EXPANDING", last().getStringExtra(EXTRA_STATUS));
    }
}
