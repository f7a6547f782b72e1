/*
 * Tests the track-info flow of the player screen. Choosing the info item on the first playlist row
 * shows a progress dialog, then an info dialog. That dialog is filled either from the file's
 * embedded tags or, for a live stream, from a statistics page fetched over HTTP. Tags come through
 * the shadow metadata retriever, and the page is served or withheld on a loopback port; one test
 * calls the page parser directly.
 */
package com.RalteZa.suarajangkrikmp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    @Test
    public void assetTrackShowsItsTags() throws Exception {
        // The transform ignores descriptor and offset, so any asset the retriever opens resolves
        // to the key "asset" and receives the tags registered below.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "A");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ALBUM, "B");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
        Dialog dialog = showInfo(Host.launch().get());
        assertEquals("Suara Jangkrik 1", text(dialog, R.id.title_text));
        assertEquals("A", text(dialog, R.id.artist_text));
        assertEquals("B", text(dialog, R.id.album_text));
        assertEquals("2001", text(dialog, R.id.year_text));
        assertEquals("Cricket chirp, slow", text(dialog, R.id.description_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_heading).getVisibility());
    }

    @Test
    public void liveStreamShowsServerStatistics() throws Exception {
        // Port 0 lets the system pick a free port; the real one is read back through getAddress
        // when the stream URL is built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            // Judging by the assertions, the fields are current listeners 7, status 1, peak 9, max
            // 100, unique 5, bitrate 128, then the title.
            byte[] body = "<html><body>7,1,9,100,5,128,Night Song</body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            Dialog dialog = showInfo(joinStream(server.getAddress().getPort()));
            // The dialog title joins the playlist title and the stream title with a blank line
            // between them.
            assertEquals("Radio\n\nNight Song", text(dialog, R.id.title_text));
            assertEquals("Stream is online\nListeners: 7 current, 5 unique\nPeak listeners: 9\n"
                    + "Max listeners: 100\nBitrate: 128 kbps", text(dialog, R.id.shoutcast_text));
            assertEquals(View.GONE, dialog.findViewById(R.id.artist_heading).getVisibility());
        } finally {
            // Stopping with zero delay releases the port at once, even when an assertion above
            // failed.
            server.stop(0);
        }
    }

    @Test
    public void liveStreamWithServerDownStillOpensDialog() throws Exception {
        int port;
        // Binding and immediately closing a socket yields a loopback port with nothing listening,
        // so the statistics fetch fails.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            port = socket.getLocalPort();
        }
        Dialog dialog = showInfo(joinStream(port));
        assertEquals("Radio", text(dialog, R.id.title_text));
        assertEquals("Live radio", text(dialog, R.id.description_text));
        // Without statistics the stream section stays hidden while the playlist's title and
        // description still show.
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void statisticsPageParsing() {
        // Commas after the sixth field stay in the title, so "Song, with, commas" survives intact
        // and the header markup before the body is ignored.
        ShoutcastMetadata m = ShoutcastMetadata.parse("<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head>"
                + "<body>3,0,4,50,2,64,Song, with, commas</body></html>");
        assertEquals("Song, with, commas", m.getTitle());
        assertEquals(0, m.status);
        assertEquals(2, m.uniqueListeners);
        assertEquals(64, m.bitrate);
        // A trailing comma with nothing after it gives an empty title rather than null.
        assertEquals("", ShoutcastMetadata.parse("<body>1,1,1,1,1,1,</body>").getTitle());
        // Six fields without a title, a non-numeric status and a body without commas are each
        // rejected with null.
        assertNull(ShoutcastMetadata.parse("<body>7,1,9,100,5,128</body>"));
        assertNull(ShoutcastMetadata.parse("<body>7,up,9,100,5,128,Song</body>"));
        assertNull(ShoutcastMetadata.parse("<html><body>Not found</body></html>"));
    }

    /**
     * Launches the screen and hands it a one-item playlist with a live stream on the given port.
     */
    private static Audio165097 joinStream(int port) {
        Audio165097 activity = Host.launch().get();
        Playlist.Builder builder = new Playlist.Builder(activity).setTracks(new String[]{"http://127.0.0.1:" + port + "/;stream"},
                new String[]{"Radio"}, new String[]{"Live radio"}, new String[]{"stream"});
        builder.id = "Audio165097/playlist_637213_643741_165097";
        Audio165097_PlaylistManager.setCurrentPlaylist(builder.build());
        // Announces the replaced current playlist to the launched screen, then idles so the screen
        // reacts before the dialog is requested.
        activity.sendBroadcast(new Intent("com.RalteZa.suarajangkrikmp3.Audio165097.PlaylistManager.broadcast.PLAYLIST_LOADED"));
        Host.idle();
        return activity;
    }

    /**
     * Picks "Track info" on row 0 and waits for the info dialog that follows the progress dialog.
     */
    private static Dialog showInfo(Audio165097 activity) throws InterruptedException {
        RoboMenuItem item = new RoboMenuItem(0);
        // The group id selects the info action and the item id 0 selects row 0.
        item.setGroupId(6);
        activity.onContextItemSelected(item);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog);
        // The progress dialog is managed under dialog id 3, which the check after the wait expects
        // to be gone.
        assertSame(progress, shadowOf(activity).getDialogById(3));
        // Polls at most 1000 times, 10 ms apart, for about 10 seconds, until a newer dialog
        // replaces the progress one.
        for (int n = 0; n < 1000 && ShadowDialog.getLatestDialog() == progress; n++) {
            Thread.sleep(10);
            Host.idle();
        }
        assertNull(shadowOf(activity).getDialogById(3));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // Asserting visibility first makes a hidden field fail the test instead of returning its
        // leftover text.
        assertEquals(View.VISIBLE, view.getVisibility());
        return view.getText().toString();
    }
}
