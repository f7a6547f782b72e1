/*
 * Drives the player screen under Robolectric through clicks, options-menu items and row taps, then
 * checks the bound playback service's state and what the screen shows: title, play/pause buttons,
 * seek bar, time labels and row markers. Each action goes through settle(), which runs the main
 * looper and then hands queued service starts to the AudioService instance Host created, so the
 * service has acted before anything is asserted. Every track is reported as 60000 ms long, which
 * is where the 60000 seek-bar maximum, the "1:00" total and the 60000 ms waits come from. The last
 * test drives Playlist directly, with no screen.
 */
package com.RalteZa.suarajangkrikmp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private ActivityController<Audio165097> controller;
    private Audio165097 a;

    @Before
    public void launch() {
        // Every data source gets a 60000 ms duration and no preparation delay; it is set before
        // launching so any player the service prepares already sees it.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        controller = Host.launch();
        a = controller.get();
    }

    private String text(int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * Order matters: idling first runs the work a click posted, so its startService calls are
     * queued before deliver() hands them to the service, which idles again after each one.
     */
    private void settle() {
        Host.idle();
        Host.deliver(AudioService.class, Host.audioService);
    }

    /**
     * Any click that only changes the screen still gets settled; with nothing queued for
     * AudioService, deliver() just empties the queue.
     */
    private void click(int id) {
        a.findViewById(id).performClick();
        settle();
    }

    private void menu(int id) {
        shadowOf(a).clickMenuItem(id);
        settle();
    }

    private void tap(int n) {
        row(n).performClick();
        settle();
    }

    /**
     * Under Robolectric the list has no size until it is measured and laid out, and
     * findViewHolderForAdapterPosition gives null for a position with no bound holder, so each
     * call lays it out at 480x800 first.
     */
    private View row(int n) {
        RecyclerView list = a.findViewById(R.id.recycler);
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        return list.findViewHolderForAdapterPosition(n).itemView;
    }

    private String marker(int n) {
        return ((TextView) row(n).findViewById(R.id.row_marker)).getText().toString();
    }

    /**
     * Moves the main looper clock forward by ms and runs what falls due, which is how playback
     * progress, the blinking label and track completion are reached without real waiting.
     */
    private void idle(int ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    private AudioService.State state() {
        return Host.audioService.getState();
    }

    private int current() {
        return Host.audioService.getPlaylist().getCurrentIndex();
    }

    /**
     * Titles are one-based, so index 1 must show "Suara Jangkrik 2"; while playing, only the pause
     * button is visible.
     */
    private void assertPlaying(int index) {
        assertEquals(AudioService.State.Playing, state());
        assertEquals(index, current());
        assertEquals("Suara Jangkrik " + (index + 1), text(R.id.track_title));
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));
    }

    @Test
    public void tappingARowPlaysIt() {
        // The playing row's marker is "▶" and any other row's is empty; a 60000 ms duration gives
        // a maximum of 60000 and a total of "1:00".
        tap(1);
        assertPlaying(1);
        assertEquals(60000, ((SeekBar) a.findViewById(R.id.seekbar)).getMax());
        assertEquals("1:00", text(R.id.time_total));
        assertEquals("▶", marker(1));
        assertEquals("", marker(0));
    }

    @Test
    public void pauseBlinksPlayResumesStopResets() {
        click(R.id.play);
        assertPlaying(0);
        // Five seconds of playback before pausing, so the resumed position can be checked to be at
        // least 5000 ms.
        idle(5000);
        click(R.id.pause);
        assertEquals(AudioService.State.Paused, state());
        assertTrue(shown(R.id.play));
        // Half a second into the pause the current-time label is expected to be hidden, and it
        // must be visible again once playback resumes.
        idle(500);
        assertFalse(shown(R.id.time_current));
        click(R.id.play);
        assertPlaying(0);
        assertTrue(shown(R.id.time_current));
        assertTrue(Host.audioService.getPosition() >= 5000);
        // Stop returns the seek bar to 0 and the label to "0:00" and shows play again.
        click(R.id.stop);
        assertEquals(AudioService.State.Stopped, state());
        assertEquals(0, ((SeekBar) a.findViewById(R.id.seekbar)).getProgress());
        assertEquals("0:00", text(R.id.time_current));
        assertTrue(shown(R.id.play));
    }

    @Test
    public void nextPreviousAndCompletion() {
        // Next while stopped only moves the current track from 0 to 1, so play then starts track
        // 1.
        click(R.id.next);
        assertEquals(AudioService.State.Stopped, state());
        click(R.id.play);
        assertPlaying(1);
        click(R.id.next);
        assertPlaying(2);
        click(R.id.prev);
        assertPlaying(1);
        // Track 3 is the last of the four; with repeat off, its completion after 60000 ms leaves
        // the service stopped.
        tap(3);
        idle(60000);
        assertEquals(AudioService.State.Stopped, state());
        // The first repeat click selects ONE_TRACK, so track 3 starts again when it completes; the
        // second selects ALL_TRACKS, so its next completion wraps to track 0.
        click(R.id.indicator_repeat);
        tap(3);
        idle(60000);
        assertPlaying(3);
        click(R.id.indicator_repeat);
        idle(60000);
        assertPlaying(0);
    }

    @Test
    public void repeatAndShuffleModesPersist() {
        // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, OFF, with a toast for each step; shuffle
        // toggles separately.
        click(R.id.indicator_repeat);
        assertEquals("Repeating current song", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, Host.audioService.getRepeatMode());
        click(R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.OFF, Host.audioService.getRepeatMode());
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, Host.audioService.getShuffleMode());
        // Repeat is set to ALL_TRACKS through the menu, then the screen is torn down and
        // Host.launch builds new service objects, so the modes read back afterwards must have been
        // kept beyond the old instances.
        menu(R.id.repeat_mode_all);
        controller.pause().stop().destroy();
        a = Host.launch().get();
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, Host.audioService.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, Host.audioService.getShuffleMode());
        // The options menu is built and prepared by hand so the check marks the screen sets can be
        // read.
        Menu options = new MenuBuilder(a);
        a.onCreateOptionsMenu(options);
        a.onPrepareOptionsMenu(options);
        assertTrue(options.findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(options.findItem(R.id.shuffle_mode_on).isChecked());
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, Host.audioService.getShuffleMode());
    }

    @Test
    public void draggingTheSeekBarSeeks() {
        tap(0);
        SeekBar bar = a.findViewById(R.id.seekbar);
        // Calling the listener with fromUser true stands for a drag to 30 s; only the looper needs
        // running, since no service start is expected.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 30000, true);
        Host.idle();
        assertEquals(30000, Host.audioService.getPosition());
        // A second later the bar must have moved past 30000, so it keeps following playback after
        // a seek.
        idle(1000);
        assertTrue(bar.getProgress() > 30000);
    }

    @Test
    public void shareNamesWhatPlaysOrTheRow() {
        tap(1);
        // The options-menu share names the playing track, index 1, as "Suara Jangkrik 2".
        menu(R.id.share);
        Intent sent = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to Suara Jangkrik 2", sent.getStringExtra(Intent.EXTRA_TEXT));
        // Each item of group 4 in row 2's context menu is selected; its share names that row,
        // "Suara Jangkrik 3", though track 2 is playing.
        ContextMenu context = new ContextMenuBuilder(a);
        row(2).createContextMenu(context);
        for (int i = 0; i < context.size(); i++) {
            if (context.getItem(i).getGroupId() == 4) {
                a.onContextItemSelected(context.getItem(i));
            }
        }
        assertEquals("Listening to Suara Jangkrik 3", shadowOf(a).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void menuStopsAndGoesToCurrentTrack() {
        tap(0);
        // After a menu stop there is no current track, so going to it only shows a toast.
        menu(R.id.stop);
        assertEquals(AudioService.State.Stopped, state());
        assertTrue(shown(R.id.play));
        menu(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rotationKeepsTheScreenInStep() {
        tap(1);
        // recreate() replaces the activity as a configuration change would, so the new instance is
        // fetched and must show the still-running track 1 without further taps.
        controller.recreate();
        a = controller.get();
        Host.idle();
        assertPlaying(1);
        assertEquals(60000, ((SeekBar) a.findViewById(R.id.seekbar)).getMax());
        assertEquals("▶", marker(1));
        click(R.id.pause);
        assertEquals(AudioService.State.Paused, state());
        // While paused, the current row's marker is "❚❚".
        assertEquals("❚❚", marker(1));
    }

    @Test
    public void playlistFollowsRepeatAndShuffle() {
        // Three tracks and no current one: isCurrent(-1) is false, and a manual next starts at 0.
        Playlist p = new Playlist();
        for (int n = 0; n < 3; n++) {
            p.items.add(new AudioItem("t" + n, "", "", AudioItem.TrackType.ASSET));
        }
        assertFalse(p.isCurrent(-1));
        assertTrue(p.next(Playlist.Trigger.MANUAL));
        assertEquals(0, p.getCurrentIndex());
        // previous from 0 wraps to 2; a completion at 2 with repeat off returns false and stays,
        // but a manual next wraps to 0.
        assertTrue(p.previous());
        assertEquals(2, p.getCurrentIndex());
        assertFalse(p.next(Playlist.Trigger.COMPLETION));
        assertEquals(2, p.getCurrentIndex());
        assertTrue(p.next(Playlist.Trigger.MANUAL));
        assertEquals(0, p.getCurrentIndex());
        // ONE_TRACK keeps index 0 on completion; ALL_TRACKS wraps completion from 2 to 0.
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(p.next(Playlist.Trigger.COMPLETION));
        assertEquals(0, p.getCurrentIndex());
        p.setCurrentIndex(2);
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(p.next(Playlist.Trigger.COMPLETION));
        assertEquals(0, p.getCurrentIndex());
        // With order [2, 0, 1] and current 0 at position 1, next goes to 1; two previous calls go
        // 1 to 0 to 2.
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.shuffleOrder = Arrays.asList(2, 0, 1);
        p.next(Playlist.Trigger.MANUAL);
        assertEquals(1, p.getCurrentIndex());
        p.previous();
        p.previous();
        assertEquals(2, p.getCurrentIndex());
        // Index 1 is last in the shuffle order, so a completion with repeat off returns false.
        p.repeatMode = Playlist.RepeatMode.OFF;
        p.setCurrentIndex(1);
        assertFalse(p.next(Playlist.Trigger.COMPLETION));
        // A fresh shuffle must hold exactly the values 0, 1 and 2.
        p.shuffle();
        assertEquals(Arrays.asList(0, 1, 2), new java.util.TreeSet<>(p.shuffleOrder).stream().toList());
        // isSameAs compares ids: "x" against a playlist with no id set is false, and matching ids
        // give true.
        Playlist q = new Playlist();
        p.id = "x";
        assertFalse(p.isSameAs(q));
        q.id = "x";
        assertTrue(p.isSameAs(q));
    }
}
