/*
 * Exercises the audio cache under Robolectric. A local HTTP server on a free port serves one fixed
 * random body as audio, as an HTML page or slowly in chunks, and a receiver records the cache and
 * downloader broadcasts in order. Services the code starts are only recorded, so the tests pull
 * each intent with next and run the downloader, loader or saver themselves. They then check the
 * recorded broadcasts, files on disk and cache entries. Map rules and parcelling are checked on a
 * bare AudioCacheMap.
 */
package com.RalteZa.suarajangkrikmp3;

import static com.RalteZa.suarajangkrikmp3.CacheItem.Status.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Parcel;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    /**
     * Prefix of every action and extra; the receiver strips it, so recorded names read like
     * AudioCache.broadcast.LOADED.
     */
    private static final String P = "com.RalteZa.suarajangkrikmp3.";
    /**
     * Filled from a Random seeded with 7 in setUp, so every test sends the same 40000 bytes and a
     * download can be compared byte for byte.
     */
    private static final byte[] BODY = new byte[40000];
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Actions in the order they were received; the tests assert on both contents and positions.
     */
    private final List<String> seen = new ArrayList<>();
    /**
     * Serves requests on pool threads, so a handler that sleeps does not hold up the test thread;
     * shut down in tearDown.
     */
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private HttpServer server;

    @Before
    public void setUp() throws IOException {
        new Random(7).nextBytes(BODY);
        // Port 0 lets the system pick a free port, and url() reads the real one back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/song.mp3", x -> send(x, "audio/mpeg", 1));
        // Same bytes but typed as HTML, the case the download test expects to end in ERROR.
        server.createContext("/page", x -> send(x, "text/html; charset=utf-8", 1));
        // 100 chunks with 30 ms pauses take about three seconds, long enough to cancel the
        // download while it runs.
        server.createContext("/slow.mp3", x -> send(x, "audio/mpeg", 100));
        server.setExecutor(pool);
        server.start();
        IntentFilter f = new IntentFilter();
        for (String a : "DOWNLOADING DOWNLOADED ALREADY_IN_CACHE DELETED ERROR LOADED SAVED".split(" ")) {
            f.addAction(P + "AudioCache.broadcast." + a);
        }
        f.addAction(P + "FileDownloader.broadcast.DOWNLOADING");
        f.addAction(P + "FileDownloader.broadcast.CANCELLED");
        // Broadcasts that carry the default category still match, since every category of an
        // intent must be in the filter.
        f.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                seen.add(i.getAction().substring(P.length()));
            }
        }, f);
    }

    @After
    public void tearDown() {
        server.stop(0);
        pool.shutdownNow();
    }

    private static void send(HttpExchange x, String type, int chunks) throws IOException {
        x.getResponseHeaders().set("Content-Type", type);
        // A length of 0 makes the server send a chunked reply of unknown length; a single chunk is
        // sent with its exact length.
        x.sendResponseHeaders(200, chunks == 1 ? BODY.length : 0);
        try (OutputStream out = x.getResponseBody()) {
            for (int n = 0; n < chunks; n++) {
                // Chunk n starts at n*40000/chunks; with 100 chunks each is 400 bytes, so offsets
                // 0, 400, up to 39600 cover the body exactly.
                out.write(BODY, n * BODY.length / chunks, BODY.length / chunks);
                out.flush();
                Thread.sleep(chunks > 1 ? 30 : 0);
            }
        } catch (IOException | InterruptedException e) {
            // the client went away
        }
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private static Intent cache(String action, String uri) {
        return new Intent(P + "AudioCache.action." + action).putExtra(P + "extra.FROM_URI", uri);
    }

    /**
     * The next intent started for cls; bindService records its intents here too.
     */
    private Intent next(Class<?> cls) {
        Intent i;
        // Intents for other services, including the bind intents recorded here, are taken off the
        // queue and dropped.
        while (!(i = shadowOf(app).getNextStartedService()).getComponent().getClassName().equals(cls.getName())) {
        }
        return i;
    }

    private Intent download() {
        Intent i = next(FileDownloader.class);
        // The service is created but not started; calling onHandleIntent directly runs the whole
        // download on the test thread before Host.idle.
        Robolectric.buildService(FileDownloader.class, i).create().get().onHandleIntent(i);
        Host.idle();
        return i;
    }

    private String load() {
        Intent i = next(AudioCacheLoader.class);
        Robolectric.buildService(AudioCacheLoader.class, i).create().get().onHandleIntent(i);
        Host.idle();
        // Returns the file name the cache service asked the loader to read.
        return i.getStringExtra(P + "extra.FILENAME");
    }

    private void await(String action) throws InterruptedException {
        // Polls up to 500 times at 10 ms, about five seconds, for work done on other threads; the
        // assert message names the action that never came.
        for (int n = 0; n < 500 && !seen.contains(action); n++) {
            Thread.sleep(10);
            Host.idle();
        }
        assertTrue(action, seen.contains(action));
    }

    /**
     * The items are distinct objects, so they are compared by these five fields per uri.
     */
    private static void assertSame(CacheStore a, CacheStore b, String... uris) {
        for (String u : uris) {
            CacheItem x = a.getItem(u), y = b.getItem(u);
            assertEquals(Arrays.asList(x.cached, x.status, x.filePath, x.position, x.progress),
                    Arrays.asList(y.cached, y.status, y.filePath, y.position, y.progress));
        }
    }

    /**
     * One complete track with a file path and position 1234, and one with only an ERROR status, so
     * round trips cover a full and a bare entry.
     */
    private static AudioCacheMap sample() {
        AudioCacheMap m = new AudioCacheMap();
        m.setAvailable("http://h/a.mp3", true);
        m.setProgressStatus("http://h/a.mp3", 100, DOWNLOADED);
        m.setFilePath("http://h/a.mp3", m.createPath("http://h/a.mp3"));
        m.setPosition("http://h/a.mp3", 1234);
        m.setStatus("http://h/b.mp3", ERROR);
        return m;
    }

    @Test
    public void screenBindsCacheServiceWhichLoadsItsFile() {
        Host.launch();
        // Launching the screen alone must start a loader for its own cache file.
        assertEquals("Audio165097_cache.dat", load());
        assertEquals("Audio165097_cache.dat", Host.cacheService.loadedFileName);
        assertTrue(seen.contains("AudioCache.broadcast.LOADED"));
    }

    @Test
    public void downloadWebTrack() throws Exception {
        AudioCacheService s = Robolectric.setupService(AudioCacheService.class);
        String u = url("/song.mp3"), h = url("/page");
        s.onStartCommand(cache("DOWNLOAD", u), 0, 1);
        download();
        // Exact order: the downloader's broadcast, then the cache's progress and completion
        // broadcasts, and nothing else.
        assertEquals(Arrays.asList("FileDownloader.broadcast.DOWNLOADING", "AudioCache.broadcast.DOWNLOADING",
                "AudioCache.broadcast.DOWNLOADED"), seen);
        assertArrayEquals(BODY, Files.readAllBytes(new File(s.getTargetPath(u)).toPath()));
        assertTrue(s.isComplete(u));
        s.onStartCommand(cache("DOWNLOAD", u), 0, 2);
        Host.idle();
        // A second download of a complete track is answered with ALREADY_IN_CACHE, and the next
        // assert checks that no downloader starts.
        assertEquals("AudioCache.broadcast.ALREADY_IN_CACHE", seen.get(3));
        assertNull(shadowOf(app).peekNextStartedService());
        // An HTML reply to an audio request must leave status ERROR and no file behind.
        s.onStartCommand(cache("DOWNLOAD", h), 0, 3);
        download();
        assertEquals("AudioCache.broadcast.ERROR", seen.get(4));
        assertEquals(ERROR, s.getStatus(h));
        assertFalse(new File(s.getTargetPath(h)).exists());
    }

    @Test
    public void deleteCachedTrack() throws Exception {
        AudioCacheService s = Robolectric.setupService(AudioCacheService.class);
        String u = url("/song.mp3");
        s.onStartCommand(cache("DOWNLOAD", u), 0, 1);
        download();
        s.onStartCommand(cache("DELETE", u), 0, 2);
        await("AudioCache.broadcast.DELETED");
        assertFalse(new File(s.getTargetPath(u)).exists());
        assertFalse(s.getItem(u).cached);
        assertFalse(s.isComplete(u));
    }

    @Test
    public void saveThenLoadIntoFreshService() {
        AudioCacheService s = Robolectric.setupService(AudioCacheService.class);
        s.cache = sample();
        s.onStartCommand(new Intent(P + "AudioCache.action.SAVE_CACHE").putExtra(P + "extra.FILENAME", "c.dat"), 0, 1);
        Intent i = next(AudioCacheSaver.class);
        s.onStartCommand(new Intent(P + "AudioCache.action.LOAD_CACHE").putExtra(P + "extra.FILENAME", "c.dat"), 0, 2);
        // The load is queued behind the unfinished save, so no loader may start yet; it starts
        // once the saver has run.
        assertNull(shadowOf(app).peekNextStartedService());
        Robolectric.buildService(AudioCacheSaver.class, i).create().get().onHandleIntent(i);
        Host.idle();
        assertEquals("AudioCache.broadcast.SAVED", seen.get(0));
        load();
        assertEquals("c.dat", s.loadedFileName);
        // A fresh service loading c.dat must end up with the same entries as sample(), which shows
        // the file held them.
        AudioCacheService fresh = Robolectric.setupService(AudioCacheService.class);
        fresh.onStartCommand(new Intent(P + "AudioCache.action.LOAD_CACHE").putExtra(P + "extra.FILENAME", "c.dat"), 0, 1);
        load();
        assertSame(sample(), fresh, "http://h/a.mp3", "http://h/b.mp3");
        assertTrue(fresh.isComplete("http://h/a.mp3"));
    }

    @Test
    public void cancelSlowDownload() throws Exception {
        AudioCacheService s = Robolectric.setupService(AudioCacheService.class);
        String u = url("/slow.mp3");
        s.onStartCommand(cache("DOWNLOAD", u), 0, 1);
        Intent i = next(FileDownloader.class);
        FileDownloader d = Robolectric.buildService(FileDownloader.class, i).create().get();
        // Unlike download(), this goes through onStartCommand so the download runs off the test
        // thread and the cancel below reaches it mid-transfer.
        d.onStartCommand(i, 0, 1);
        await("FileDownloader.broadcast.DOWNLOADING");
        d.onStartCommand(new Intent(P + "FileDownloader.action.CANCEL").putExtra(P + "extra.FROM_URI", u), 0, 2);
        await("FileDownloader.broadcast.CANCELLED");
        // A cancelled download leaves status CANCELLED, no DOWNLOADED broadcast and no partial
        // file.
        assertEquals(CANCELLED, s.getStatus(u));
        assertFalse(seen.contains("AudioCache.broadcast.DOWNLOADED"));
        assertFalse(new File(s.getTargetPath(u)).exists());
    }

    /**
     * Selects a context menu item identified only by its group id; the test below traces what each
     * group does.
     */
    private static void menu(Audio165097 a, int group) {
        RoboMenuItem item = new RoboMenuItem(0);
        item.setGroupId(group);
        assertTrue(a.onContextItemSelected(item));
    }

    @Test
    public void contextMenuReachesBoundCacheService() throws Exception {
        Audio165097 a = Host.launch().get();
        String u = url("/song.mp3");
        Playlist.Builder b = new Playlist.Builder(a);
        b.id = "Audio165097/playlist_637213_643741_165097";
        // Installs a one-track playlist holding only the local song, then announces it loaded so
        // the screen uses it.
        Audio165097_PlaylistManager.setCurrentPlaylist(b.setTracks(new String[] {u}, new String[] {"Web"},
                new String[] {""}, new String[] {"file"}).build());
        a.sendBroadcast(new Intent(P + "Audio165097.PlaylistManager.broadcast.PLAYLIST_LOADED"));
        Host.idle();
        AudioCacheService s = Host.cacheService;
        menu(a, 11);
        // Group 11 starts a download with the autoplay extra set.
        assertTrue(download().getBooleanExtra(P + "extra.AUTOPLAY", false));
        assertTrue(s.isComplete(u));
        // Group 12 on a track already cached is answered with ALREADY_IN_CACHE.
        menu(a, 12);
        Host.idle();
        assertTrue(seen.contains("AudioCache.broadcast.ALREADY_IN_CACHE"));
        s.setPosition(u, 5000);
        // Group 18 resets the saved position of 5000 to 0.
        menu(a, 18);
        assertEquals(0, s.getItem(u).position);
        // Group 19 deletes the cached file.
        menu(a, 19);
        await("AudioCache.broadcast.DELETED");
        assertFalse(new File(s.getTargetPath(u)).exists());
        // Marked DOWNLOADING by hand, so group 13 sends the downloader a CANCEL for this uri.
        s.setStatus(u, DOWNLOADING);
        menu(a, 13);
        Intent c = next(FileDownloader.class);
        assertEquals(P + "FileDownloader.action.CANCEL", c.getAction());
        assertEquals(u, c.getStringExtra(P + "extra.FROM_URI"));
    }

    @Test
    public void mapRules() {
        AudioCacheMap m = new AudioCacheMap();
        List<String> told = new ArrayList<>();
        m.setListener((uri, status) -> told.add(status.name()));
        // The two uris differ only in their folder, and both hold a space and a query, to test how
        // file names are made.
        String u = "http://h/a/x y.mp3?k=1", v = "http://h/b/x y.mp3?k=1";
        assertFalse(m.hasItem(u) || m.isComplete(u));
        assertEquals(NONE, m.getStatus(u));
        m.setAvailable(u, true);
        // Being available alone makes an item complete.
        assertTrue(m.hasItem(u) && m.isComplete(u));
        m.setStatus(u, DOWNLOADING);
        // Setting the same status twice notifies the listener once, as the told list below shows.
        m.setStatus(u, DOWNLOADING);
        assertFalse(m.isComplete(u));
        m.setProgressStatus(u, 100, DOWNLOADED);
        assertTrue(m.isComplete(u));
        assertEquals(Arrays.asList("DOWNLOADING", "DOWNLOADED"), told);
        String t = m.getTargetPath(u);
        assertEquals(new File(m.getCacheDirectory(), m.getFileName(u)).getPath(), t);
        // The target path lies under the app's external files folder and ends in x_y.mp3, with the
        // space replaced and the query dropped.
        assertTrue(t.startsWith(app.getExternalFilesDir(null).getPath()) && t.endsWith("x_y.mp3"));
        // Same file name in different folders must still give different paths.
        assertNotEquals(t, m.getTargetPath(v));
        m.setFilePath(u, "/elsewhere/f.mp3");
        // An explicit file path takes precedence over the computed one.
        assertEquals("/elsewhere/f.mp3", m.getTargetPath(u));
    }

    @Test
    public void mapParcelRoundTrip() {
        Parcel p = Parcel.obtain();
        sample().writeToParcel(p, 0);
        // Writing left the position at the end, so it is rewound before reading.
        p.setDataPosition(0);
        assertSame(sample(), AudioCacheMap.CREATOR.createFromParcel(p), "http://h/a.mp3", "http://h/b.mp3");
    }
}
