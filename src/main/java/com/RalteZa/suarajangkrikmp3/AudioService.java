/*
 * One MediaPlayer exists at a time: play releases the old one, builds a new one and prepares it
 * asynchronously, and onPrepared starts it. When a track ends, onCompletion asks the playlist for
 * the next track, and an error releases the player and stops. Every change goes through setState,
 * which mirrors the state into the playlist's playerState and broadcasts it, so the playlist and
 * the clients see the same state. Clients must hand over a playlist with setPlaylist through the
 * binder, because play does nothing without one.
 */
package com.RalteZa.suarajangkrikmp3;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays the current playlist with MediaPlayer: bundled tracks from the app's assets (under the
 * playlist's audio folder), web files and streams by URL. Clients bind for its state and start it
 * with the actions that the action getters name; every change is broadcast.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    enum State {Preparing, Playing, Paused, Stopped}

    static final String ACTION_START = "com.RalteZa.suarajangkrikmp3.audio.action.START";
    static final String ACTION_PLAY = "com.RalteZa.suarajangkrikmp3.audio.action.PLAY";
    static final String ACTION_PAUSE = "com.RalteZa.suarajangkrikmp3.audio.action.PAUSE";
    static final String ACTION_STOP = "com.RalteZa.suarajangkrikmp3.audio.action.STOP";
    static final String ACTION_PREVIOUS = "com.RalteZa.suarajangkrikmp3.audio.action.PREVIOUS";
    static final String ACTION_NEXT = "com.RalteZa.suarajangkrikmp3.audio.action.NEXT";
    static final String EXTRA_TRACK_INDEX = "com.RalteZa.suarajangkrikmp3.extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = "com.RalteZa.suarajangkrikmp3.extra.PLAYER_TYPE";
    static final String BROADCAST_STATE_CHANGED = "com.RalteZa.suarajangkrikmp3.broadcast.STATE_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = "com.RalteZa.suarajangkrikmp3.broadcast.POSITION_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.RalteZa.suarajangkrikmp3.broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = "com.RalteZa.suarajangkrikmp3.broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = "com.RalteZa.suarajangkrikmp3.broadcast.ERROR";
    static final String EXTRA_STATE = "com.RalteZa.suarajangkrikmp3.extra.STATE";
    static final String EXTRA_SEEK_POSITION = "com.RalteZa.suarajangkrikmp3.extra.SEEK_POSITION";
    static final String EXTRA_NOW_PLAYING_TEXT = "com.RalteZa.suarajangkrikmp3.extra.NOW_PLAYING_TEXT";
    static final String EXTRA_ERROR_MESSAGE = "com.RalteZa.suarajangkrikmp3.extra.ERROR_MESSAGE";

    /**
     * Where the next prepared track starts, in milliseconds, when resume playback is on.
     */
    int resumePosition;
    /**
     * This flag applies once: onPrepared clears it after the first prepared track, so only that
     * track seeks to resumePosition.
     */
    private boolean resumePlayback;
    private Playlist playlist;
    private MediaPlayer player;
    private State state = State.Stopped;
    private AudioItem currentItem;
    /**
     * Holds the current item's title. getNowPlayingText hides it once playback has stopped.
     */
    private String nowPlayingText = "";

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder wrapping this service, so clients call its package methods
        // directly.
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            // -1 means the intent named no track.
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            // Play on the paused track resumes it where it stopped.
            if (state == State.Paused && player != null && (index == -1 || playlist == null || playlist.isCurrent(index))) {
                player.start();
                setState(State.Playing);
            } else {
                // With no index and no playlist, -1 reaches play, which ignores it.
                play(index != -1 ? index : (playlist != null ? playlist.getCurrentIndex() : -1));
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action) || ACTION_NEXT.equals(action)) {
            // With nothing playing, only the playlist's selection moves.
            boolean moved = playlist != null && (ACTION_NEXT.equals(action) ? playlist.next(Playlist.Trigger.MANUAL) : playlist.previous());
            // When the playlist cannot move, next or previous returns false and the current track
            // goes on as it was.
            if (moved && state != State.Stopped) {
                play(playlist.getCurrentIndex());
            }
        }
        // Each start intent is one command, so the service is not restarted on its own with a null
        // intent.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        super.onDestroy();
    }

    /**
     * Starts preparing the track at index; an index the playlist doesn't hold does nothing.
     */
    private void play(int index) {
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        // The old player is released first, so two tracks never sound together.
        releasePlayer();
        // The playlist's index moves before the broadcasts, so receivers that read the playlist
        // see the new track.
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        nowPlayingText = currentItem.title != null ? currentItem.title : "";
        // Clients learn of the new track before its source is set, so a track that then fails
        // still shows, followed by the ERROR broadcast.
        sendBroadcast(new Intent(BROADCAST_TRACK_CHANGED).putExtra(EXTRA_TRACK_INDEX, index));
        sendBroadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText));
        try {
            if (currentItem.isAsset()) {
                // For example, the audio folder "audio" and the uri "a.mp3" open "audio/a.mp3".
                AssetFileDescriptor afd = getAssets().openFd(currentItem.assetPath(playlist.audioFolder));
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // The player needs the descriptor only during setDataSource, so it is closed
                // straight away.
                afd.close();
            } else {
                player.setDataSource(currentItem.uri);
            }
            // The state stays Preparing until onPrepared moves it to Playing.
            setState(State.Preparing);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // Any setup failure, such as a missing asset or a bad URL, releases the player and
            // reports Stopped with the message.
            fail(e.getMessage());
        }
    }

    private void pause() {
        // Only a playing track pauses. A call while Preparing, Paused or Stopped is ignored.
        if (state == State.Playing && player != null) {
            player.pause();
            // The paused position is saved so that a later prepared track can seek back to it when
            // resume playback is on.
            resumePosition = player.getCurrentPosition();
            setState(State.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        // Reset so that the next start begins at the start of the track.
        resumePosition = 0;
        setState(State.Stopped);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            // Cleared so that isPrepared, getPosition and getDuration report the player as gone.
            player = null;
        }
    }

    private void fail(String message) {
        releasePlayer();
        setState(State.Stopped);
        // A null message becomes "", so receivers always get a string.
        sendBroadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message != null ? message : ""));
    }

    private void setState(State newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        // The player type sent is always 0 here.
        sendBroadcast(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, newState.name()).putExtra(EXTRA_PLAYER_TYPE, 0));
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // For example, a track paused at 42000 ms with resume playback on starts again at 42 s. A
        // position of 0 skips the seek.
        if (resumePlayback && resumePosition > 0) {
            mp.seekTo(resumePosition);
        }
        resumePlayback = false;
        mp.start();
        setState(State.Playing);
    }

    /**
     * The playlist's repeat and shuffle modes choose the next track; with none, playback stops.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // True means the playlist picked a next track under its repeat and shuffle modes and set
        // it as current.
        if (playlist != null && playlist.next(Playlist.Trigger.COMPLETION)) {
            play(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail(getString(R.string.unable_to_play_track, what, extra));
        // Returning true marks the error as handled, so the player does not go on to call
        // onCompletion.
        return true;
    }

    void seekTo(int position) {
        // Seeks only on a prepared player. While Preparing or Stopped, nothing moves and nothing
        // is broadcast.
        if (isPrepared()) {
            player.seekTo(position);
            sendBroadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, position));
        }
    }

    Playlist getPlaylist() {
        return playlist;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            // The new playlist takes on the service's current state.
            playlist.playerState = state;
        }
    }

    void setResumePlayback(boolean resume) {
        resumePlayback = resume;
    }

    State getState() {
        return state;
    }

    String getNowPlayingText() {
        return state == State.Stopped ? "" : nowPlayingText;
    }

    AudioItem getCurrentItem() {
        return currentItem;
    }

    boolean isPlaying() {
        return state == State.Playing;
    }

    boolean isPaused() {
        return state == State.Paused;
    }

    boolean isStopped() {
        return state == State.Stopped;
    }

    boolean isPrepared() {
        // Preparing does not count, so position and duration are read only from a started or
        // paused player.
        return player != null && (state == State.Playing || state == State.Paused);
    }

    /**
     * True while the current track comes over the network rather than from the app's assets.
     */
    boolean isStreaming() {
        return currentItem != null && !currentItem.isAsset() && state != State.Stopped;
    }

    int getPosition() {
        // -1 stands for no known position, as in getDuration.
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    Playlist.ShuffleMode getShuffleMode() {
        // Without a playlist these getters give fixed defaults, and setRepeatMode does nothing.
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    /**
     * Clients build their start intents from these getters, and onStartCommand matches the same
     * strings.
     */
    String getPlayAction() {
        return ACTION_PLAY;
    }

    String getPauseAction() {
        return ACTION_PAUSE;
    }

    String getStopAction() {
        return ACTION_STOP;
    }

    String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    String getNextAction() {
        return ACTION_NEXT;
    }
}
