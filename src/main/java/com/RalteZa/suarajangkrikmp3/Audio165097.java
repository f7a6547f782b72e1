/*
 * Shows one playlist of audio tracks, plays it through a bound AudioService and caches tracks
 * through a bound AudioCacheService. The playlist is either built straight from resource string
 * arrays or requested from Audio165097_PlaylistManager. PlaylistManagerReceiver turns that
 * manager's broadcasts into a new playlist, which is handed to the playback service. Button and
 * menu actions become intents started on the services, and AudioServiceReceiver feeds state,
 * position and title changes back into the controls. onStart binds both services and registers the
 * receivers, and onStop undoes all of it, so the service fields are usable only between those two
 * calls. Shuffle and repeat modes persist in shared preferences.
 */
package com.RalteZa.suarajangkrikmp3;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The activity is its own click listener for the control buttons and also the PlaylistAdapter's
 * track-click and context-menu listener. The adapter therefore calls back into onTrackSelected and
 * onCreateTrackContextMenu, and those feed playTrack and onContextItemSelected.
 */
public class Audio165097 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener {
    private static boolean isFirstLaunch = true;
    /**
     * Static, so the up-navigation answer cached by isUpEnabled is shared by every instance of
     * this activity for as long as the class stays loaded.
     */
    private static AndromoActivity.CachedFlag upEnabled = new AndromoActivity.CachedFlag();
    /**
     * The same file name goes into the load, expand and save requests sent to the playlist
     * manager, so loadPlaylist, expandPlaylist and savePlaylist all read and write one file.
     */
    private static final String PLAYLIST_FILENAME = "Audio165097_playlist.json";
    /**
     * Identifier given to the playlists built in onCreate and expandPlaylist. Playlist.isSameAs
     * comparisons between this activity and the service depend on it matching.
     */
    private static final String PLAYLIST_ID = "Audio165097/playlist_637213_643741_165097";
    /**
     * Cache file that the cache service is told to load, or switch to, each time it binds (see
     * cacheConnection in the initializer block).
     */
    private static final String CACHE_FILENAME = "Audio165097_cache.dat";

    /**
     * Text shown by the track info dialog (id 2). fillTrackInfo fills these fields and
     * onPrepareDialog reads them. They are written to the instance-state bundle, so the dialog can
     * be refilled after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoDescription;
    String trackInfoShoutcast;
    /**
     * Scroll offset of the track info dialog. onSaveInstanceState captures it, onPrepareDialog
     * restores it with a posted scrollTo, and showTrackInfo resets it to 0 for each newly fetched
     * result.
     */
    int trackInfoScrollY;
    /**
     * Track whose info is being fetched while the progress dialog (id 3) is up. It is parcelled on
     * save, so onPrepareDialog can restart the lookup after recreation, and it is cleared when the
     * lookup finishes or is cancelled.
     */
    AudioItem pendingTrackItem;
    /**
     * Drives the flashing elapsed-time label while playback is paused. The field is built in the
     * initializer block and started and stopped by startBlinking and stopBlinking.
     */
    private BlinkTimer blinkTimer;
    /**
     * Background pass that reconciles cache entries with storage and playback state. It is started
     * each time the cache service connects and cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    private CacheStore pendingTask;
    /**
     * Set in cacheConnection and nulled in onStop. The context-menu handlers check it and fall
     * back to starting AudioCacheService with an intent when it is null.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * Playlist shown in the list. After the service connects it can be the very object the service
     * holds (see serviceConnection), so mode changes made on it can also reach the service.
     */
    private Playlist playlist;
    private AudioService audioService;
    /**
     * serviceBound is set only in onServiceConnected. serviceStarting stops onStart from issuing a
     * second bind while an earlier bind is still pending, and both are cleared again when onStop
     * unbinds.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    private ServiceConnection serviceConnection;
    private ServiceConnection cacheConnection;
    /**
     * Each receiver is created and registered in onStart and unregistered and nulled in onStop; a
     * null field means that receiver is not registered.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * One toast is reused by showToast, so quick repeated mode changes replace the shown text
     * instead of queueing several toasts.
     */
    private Toast toast = null;
    /**
     * Position of this class in the activity_000_classes array, found once in onCreate. It stays
     * -1 when the class is not listed. StationNames uses it for the fallback share text.
     */
    int stationIndex = -1;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * True while the track info dialog is shown. The dialog's OK and cancel handlers clear it, and
     * it is saved so a recreated activity knows it was restoring that dialog.
     */
    boolean showingTrackInfo;
    /**
     * URI of the last live stream whose info lookup came back empty. isNewHtml compares against
     * it, so reopening info for that stream shows the empty result without fetching again.
     */
    volatile String lastBadHtml;
    /**
     * True when the playlist goes through the playlist manager instead of being built from
     * resources in onCreate. It decides the save in onStop, the reload in onRestart and the
     * initial value of needRefreshAction.
     */
    private boolean playlistExpandable;
    private boolean retainingConfig;
    /**
     * When true, the next service connection or list refresh starts track 0 and then clears the
     * flag. onCreate resets it to false.
     */
    private boolean playOnResume;
    /**
     * Whether onCreateOptionsMenu keeps the refresh item; saved across recreation together with
     * playlistExpandable.
     */
    private boolean needRefreshAction;
    private View trackInfoView;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Refresh item whose action view is swapped for a spinner while the playlist expands. It is
     * null until the menu is built or when the menu has no refresh item.
     */
    private MenuItem refreshMenuItem;
    /**
     * Saved across recreation, so a spinner requested before recreation is shown again once
     * onCreateOptionsMenu has the refresh item.
     */
    private boolean startProgressWhenReady;
    /**
     * These flags gate both the context-menu entries in onCreateTrackContextMenu and the matching
     * cases in onContextItemSelected; shareMenuEnabled controls the options-menu share action.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * The sound kind (1 ringtone, 2 notification, 3 alarm) and the track position of an
     * outstanding permission flow. They let onActivityResult and onRequestPermissionsResult finish
     * the job, and -1 in both means nothing is pending.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionTrack = -1;
    /**
     * Refreshed from PodcastPreferences each time the activity starts.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private String statusText;
    private int accentColor = -536870913;
    /**
     * Colour for the shuffle and repeat indicators when their mode is off. applyTheme derives it
     * from accentColor, and the indicators switch to accentColor when their mode is on.
     */
    private int tintColor = -536870913;
    private int controlsBackgroundColor;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private boolean blinkVisible = false;
    /**
     * Handler created with the activity. Dialog removal and display are posted through it from
     * dialog callbacks and info-task results, so they run after the current callback has returned.
     */
    private final Handler handler;
    /**
     * Lookup started by onPrepareDialog for dialog 3. It is cancelled when that dialog is
     * cancelled or the activity is destroyed, and cleared by showTrackInfo when a result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Polls the service position and updates the seek bar and time label. It reposts itself every
     * 1000 ms only while the service reports playing, so the loop stops on its own after pause or
     * stop.
     */
    private Runnable progressRunnable;
    private int displayRotation = -1;

    /**
     * Registered in onStart for the two SetRingtoneService result actions, the ones that
     * setAsSound's request can produce.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.RalteZa.suarajangkrikmp3.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.RalteZa.suarajangkrikmp3.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Turns playlist manager broadcasts into a new playlist for the list and the service, and into
     * hiding the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Computed before playlist is replaced below. It records whether the service had no
            // playlist or was on the old copy of this one, so the new copy can take its place in
            // the service.
            boolean sameAsCurrent = false;
            String action = intent.getAction();
            if ("com.RalteZa.suarajangkrikmp3.Audio165097.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
                    sameAsCurrent = true;
                }
                // The modes come from preferences rather than from the loaded file, so the user's
                // latest shuffle and repeat choices override whatever the saved playlist held.
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist newPlaylist = Audio165097_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // This must happen after playlist is reassigned: handPlaylistToService
                    // compares this.playlist with the service's playlist and carries the service's
                    // current track over into the new list.
                    handPlaylistToService(playlist);
                    refreshList();
                    updateModeIndicators();
                    // Only the LOADED path saves right away; the EXPANDED request already asks the
                    // manager to save after expanding.
                    savePlaylist();
                    if (sameAsCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                    updateSeekBar();
                    // A track of this playlist left paused in the service restarts the flashing
                    // time label, matching what the Paused broadcast would do.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.State.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.RalteZa.suarajangkrikmp3.Audio165097.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved copy exists, so the manager is asked to rebuild the playlist
                // from the resource arrays; the spinner stays until EXPANDED or an expansion error
                // arrives.
                expandPlaylist();
            } else if ("com.RalteZa.suarajangkrikmp3.Audio165097.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same sequence as PLAYLIST_LOADED, except that there is no save here and the seek
                // bar is not refreshed. The spinner started by expandPlaylist is hidden even when
                // the manager returned no playlist.
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
                    sameAsCurrent = true;
                }
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist newPlaylist = Audio165097_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    handPlaylistToService(playlist);
                    refreshList();
                    updateModeIndicators();
                    if (sameAsCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }
                hideProgress();
            } else if ("com.RalteZa.suarajangkrikmp3.Audio165097.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else {
                if ("com.RalteZa.suarajangkrikmp3.Audio165097.PlaylistManager.broadcast.ERROR".equals(action)) {
                    // Only the ERROR_EXPANDING status needs handling, since it is the one that
                    // leaves the spinner from expandPlaylist running; other statuses are ignored.
                    String statusStr = intent.getStringExtra("com.RalteZa.suarajangkrikmp3.PlaylistManager.extra.STATUS");
                    if (statusStr != null) {
                        switch (PlaylistStatus.valueOf(statusStr)) {
                            case ERROR_EXPANDING:
                                hideProgress();
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Broadcasts from the playback service are ignored unless the service holds this activity's
     * playlist, so playback started from another playlist never touches these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (isPlayingThisPlaylist()) {
                String action = intent.getAction();
                if ("com.RalteZa.suarajangkrikmp3.broadcast.STATE_CHANGED".equals(action)) {
                    String stateStr = intent.getStringExtra("com.RalteZa.suarajangkrikmp3.extra.STATE");
                    switch (AudioService.State.valueOf(stateStr)) {
                        // A new track is loading: the title comes from the service, the pause
                        // button shows, blinking stops and progress restarts at 0:00.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayButtons(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        // A stop clears the title unless it already reads the no-track text, so a
                        // "no track" message survives while an old track name does not.
                        case Stopped:
                            resetProgress();
                            updatePlayButtons(false);
                            stopBlinking();
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Playing:
                            updateSeekBar();
                            updatePlayButtons(true);
                            stopBlinking();
                            break;
                        // A pause swaps back to the play button and flashes the elapsed time via
                        // blinkTimer.
                        case Paused:
                            updatePlayButtons(false);
                            startBlinking();
                            break;
                        default:
                            break;
                    }
                    // Rows are rebound after every state change so the list reflects the new
                    // playing state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.RalteZa.suarajangkrikmp3.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Audio165097.this.seekBar != null) {
                        // The position is in the same units as the seek bar maximum, which
                        // updateSeekBar sets from the service duration, so it can be applied
                        // directly.
                        int pos = intent.getIntExtra("com.RalteZa.suarajangkrikmp3.extra.SEEK_POSITION", 0);
                        Audio165097.this.seekBar.setProgress(pos);
                        Audio165097.this.setCurrentTime(TimeFormatter.format(pos));
                    }
                } else if ("com.RalteZa.suarajangkrikmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.RalteZa.suarajangkrikmp3.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes the no-track string. While the service is stopped and the
                    // label does not already read no-track, the title is blanked, matching the
                    // Stopped case above.
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    } else if (Audio165097.this.audioService != null && Audio165097.this.audioService.getState() == AudioService.State.Stopped && Audio165097.this.statusText != null && !Audio165097.this.statusText.equals(Audio165097.this.getString(R.string.no_track))) {
                        text = "";
                    }
                    setTrackTitle(text);
                } else if ("com.RalteZa.suarajangkrikmp3.broadcast.TRACK_CHANGED".equals(action)) {
                } else {
                    if ("com.RalteZa.suarajangkrikmp3.broadcast.ERROR".equals(action)) {
                        // An error message replaces the title; a broadcast without a message
                        // leaves the title unchanged.
                        String message = intent.getStringExtra("com.RalteZa.suarajangkrikmp3.extra.ERROR_MESSAGE");
                        if (message != null) {
                            setTrackTitle(message);
                        }
                    }
                }
            }
        }
    }

    /**
     * Runs off the main thread over every playlist item and returns a Boolean telling whether any
     * cache entry changed. onPostExecute uses that result to rebind the rows. The caller must set
     * activity before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio165097 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            // changed turns true whenever an entry's availability or status is rewritten; a null
            // playlist or unbound cache service returns false at once.
            boolean changed = false;
            if (this.activity.playlist != null && this.activity.audioCacheService != null) {
                String storageState = Environment.getExternalStorageState();
                // Read-only storage still counts as available here, since this pass only needs to
                // see whether cached files exist.
                boolean externalStorageAvailable = "mounted".equals(storageState) || "mounted_ro".equals(storageState);
                boolean connected = ConnectionUtils.isConnected();
                if (this.activity.audioService != null) {
                    // When the service is on another playlist, the current track is
                    // AudioItem.empty(), so no item in this list counts as current.
                    boolean isThisPlaylist = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                    AudioItem currentTrack = isThisPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = this.activity.playlist.size();
                    int n = 0;
                    while (n < count && !isCancelled()) {
                        AudioItem newItem = this.activity.playlist.getItem(n);
                        if (newItem != null) {
                            String uri = newItem.uri;
                            // URIs are normalized and compared ignoring case, so two spellings of
                            // one address differing only in letter case still match the service's
                            // current track.
                            boolean newItemIsCurrent = currentTrack != null && newItem.uri != null && currentTrack.uri != null && AudioItem.normalizeUri(newItem.uri).equalsIgnoreCase(AudioItem.normalizeUri(currentTrack.uri));
                            if (this.activity.audioCacheService.hasItem(uri)) {
                                CacheItem item = this.activity.audioCacheService.getItem(uri);
                                // A cached entry whose file is missing, or whose storage is not
                                // mounted, is marked unavailable so the row stops offering the
                                // cached copy.
                                if (item.cached && !(externalStorageAvailable && this.activity.isCachedFileAvailable(uri))) {
                                    this.activity.audioCacheService.setAvailable(uri, false);
                                    changed = true;
                                }
                                CacheItem.Status status = item.status;
                                // For example, a QUEUED cacheable non-live item while connected
                                // starts a download. When offline, or for any other status, a
                                // PLAYING or STREAMING status on an item that is not the service's
                                // current track is reset to STOPPED.
                                if (!connected || status != CacheItem.Status.QUEUED) {
                                    if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING) && (!isThisPlaylist || !newItemIsCurrent)) {
                                        this.activity.audioCacheService.setStatus(uri, CacheItem.Status.STOPPED);
                                        changed = true;
                                    }
                                } else if (newItem.isCacheable() && !newItem.trackType.isLiveStream()) {
                                    this.activity.audioCacheService.downloadFile(newItem.uri, false, false);
                                }
                            }
                            // The current track's status is then forced to match the service:
                            // STREAMING or PLAYING while it plays, PAUSED while paused. A stopped
                            // service leaves the status as it was.
                            if (isThisPlaylist && newItemIsCurrent) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.audioCacheService.setStatus(uri, CacheItem.Status.STREAMING);
                                        changed = true;
                                    } else {
                                        this.activity.audioCacheService.setStatus(uri, CacheItem.Status.PLAYING);
                                        changed = true;
                                    }
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.audioCacheService.setStatus(uri, CacheItem.Status.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                        n++;
                    }
                } else {
                    // Without a bound playback service, only file availability is checked;
                    // statuses are left as they are.
                    int count = this.activity.playlist.size();
                    int n = 0;
                    while (n < count && !isCancelled()) {
                        AudioItem newItem = this.activity.playlist.getItem(n);
                        if (newItem != null) {
                            String uri = newItem.uri;
                            if (this.activity.audioCacheService.hasItem(uri) && this.activity.audioCacheService.getItem(uri).cached
                                    && !(externalStorageAvailable && this.activity.isCachedFileAvailable(uri))) {
                                this.activity.audioCacheService.setAvailable(uri, false);
                                changed = true;
                            }
                        }
                        n++;
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // Cancellation from onStop is checked again here, so a pass that finishes after the
            // activity stopped does not touch the list.
            if (!isCancelled() && changed.booleanValue() && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public final void onTrackSelected(int index) {
        // Negative positions are ignored, so a click that the adapter reports without a valid
        // position starts nothing.
        if (index >= 0) {
            playTrack(index);
        }
    }

    @Override
    protected final void applyColors(int backgroundColor, int controlColor) {
        // -1 keeps the current controls background; the control colour is passed on to applyTheme,
        // which treats -1 as "use the toolbar theme".
        if (backgroundColor != -1) {
            this.controlsBackgroundColor = backgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.controlsBackgroundColor);
            }
        }
        applyTheme(controlColor);
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem selectedItem = this.playlist.getItem(position);
            if (selectedItem != null) {
                menu.setHeaderTitle(selectedItem.title);
                // Track info is offered only when the position resolves to an item, since the info
                // flow needs that item.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry appears only on devices that isCellularPhone treats as phones.
            if (this.ringtoneEnabled && isCellularPhone()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public final String[] getActivityClassNames() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final boolean isUpEnabled() {
        // Computed once and shared by all instances
        if (!upEnabled.computed) {
            // The expression reduces to whether ActivityHelper finds a parent intent for this
            // activity.
            upEnabled.value = !"none".equals("none") || ActivityHelper.getParentIntent(this) != null;
            upEnabled.computed = true;
        }
        return upEnabled.value;
    }

    @Override
    protected final void loadContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 50 is the write-settings screen opened by requestSettingsPermission. If writing
        // is now allowed, the remembered request continues with the storage permission step;
        // otherwise the pending request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (this.pendingPermissionRequest != -1 && this.pendingPermissionTrack != -1) {
                    requestStoragePermission(this.pendingPermissionRequest, this.pendingPermissionTrack);
                }
            } else {
                this.pendingPermissionRequest = -1;
                this.pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play hands this playlist to the service and plays its current index, or index 0 when
            // there is no playlist. The service reads TRACK_INDEX from the intent.
            if (id == R.id.play) {
                if (Audio165097.this.audioService != null) {
                    Audio165097.this.audioService.setPlaylist(Audio165097.this.playlist);
                    Audio165097.this.audioService.resumePosition = 0;
                    Intent intent = new Intent(Audio165097.this.audioService.getPlayAction(), null, Audio165097.this, Audio165097.this.audioService.getClass());
                    intent.putExtra("com.RalteZa.suarajangkrikmp3.extra.TRACK_INDEX", Audio165097.this.playlist != null ? Audio165097.this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.RalteZa.suarajangkrikmp3.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            } else if (id == R.id.pause) {
                if (Audio165097.this.audioService != null) {
                    startService(new Intent(Audio165097.this.audioService.getPauseAction(), null, Audio165097.this, Audio165097.this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (Audio165097.this.audioService != null) {
                    startService(new Intent(Audio165097.this.audioService.getStopAction(), null, Audio165097.this, Audio165097.this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the service is on another playlist, only the local selection moves back and
                // the rows are rebound; nothing starts playing.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(Audio165097.this.audioService.getPreviousAction(), null, Audio165097.this, Audio165097.this.audioService.getClass()));
                } else if (Audio165097.this.playlist != null) {
                    Audio165097.this.playlist.previous();
                    RecyclerView.Adapter adapter = Audio165097.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio165097.this, R.string.error_no_playlist, 1).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(Audio165097.this.audioService.getNextAction(), null, Audio165097.this, Audio165097.this.audioService.getClass()));
                } else if (Audio165097.this.playlist != null) {
                    Audio165097.this.playlist.next(Playlist.Trigger.MANUAL);
                    RecyclerView.Adapter adapter = Audio165097.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio165097.this, R.string.error_no_playlist, 1).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The toggle reads the stored mode rather than the playlist field, so the button
                // follows the same source the indicators show.
                if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its
                // own toast.
                switch (loadRepeatMode()) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent shareIntent;
        // The item id is the track position set in onCreateTrackContextMenu; -1 marks an item that
        // did not come from a track menu, which goes to the superclass.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            // Setting a sound needs two permissions. If system settings cannot be written yet, the
            // user is sent to the write-settings screen first, and onActivityResult continues with
            // the storage step. Otherwise requestStoragePermission runs directly and ends in
            // setAsSound.
            case 1:
                if (this.ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(1, position);
                        break;
                    }
                    requestSettingsPermission(1, position);
                }
                break;
            case 2:
                if (this.notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, position);
                        break;
                    }
                    requestSettingsPermission(2, position);
                }
                break;
            case 3:
                if (this.alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, position);
                        break;
                    }
                    requestSettingsPermission(3, position);
                }
                break;
            case 4:
                if (this.shareEnabled) {
                    if (this.playlist != null) {
                        AudioItem selectedItem = this.playlist.getItem(position);
                        if (selectedItem != null) {
                            // describeItem returns an empty string for an item without title or
                            // URI, which is then replaced by the station-name text below.
                            String shareText = describeItem(selectedItem);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, StationNames.getName(this, this.stationIndex));
                            }
                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
                            shareIntent = null;
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, 1).show();
                        shareIntent = null;
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            case 6:
                if (this.playlist != null) {
                    AudioItem infoItem = this.playlist.getItem(position);
                    if (infoItem != null) {
                        this.pendingTrackItem = infoItem;
                        // Dialog 3 is the progress dialog; its onPrepareDialog starts the lookup
                        // for pendingTrackItem and later swaps in the info dialog.
                        showDialog(3);
                    }
                }
                break;
            case 11:
                // Download and then autoplay. A bound cache service is called directly; otherwise
                // a DOWNLOAD intent carrying the URI and AUTOPLAY true starts the service. Live
                // streams and non-cacheable items are skipped.
                if (this.playlist != null) {
                    AudioItem downloadAndPlayItem = this.playlist.getItem(position);
                    if (downloadAndPlayItem != null && downloadAndPlayItem.isCacheable() && !downloadAndPlayItem.trackType.isLiveStream()) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.downloadFile(downloadAndPlayItem.uri, false, true);
                            break;
                        }
                        Intent downloadAndPlayIntent = new Intent("com.RalteZa.suarajangkrikmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        downloadAndPlayIntent.putExtra("com.RalteZa.suarajangkrikmp3.extra.FROM_URI", downloadAndPlayItem.uri);
                        downloadAndPlayIntent.putExtra("com.RalteZa.suarajangkrikmp3.extra.AUTOPLAY", true);
                        startService(downloadAndPlayIntent);
                    }
                }
                break;
            case 12:
                // Same as the case above but with autoplay off, so the track is only stored.
                if (this.playlist != null) {
                    AudioItem downloadItem = this.playlist.getItem(position);
                    if (downloadItem != null && downloadItem.isCacheable() && !downloadItem.trackType.isLiveStream()) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.downloadFile(downloadItem.uri, false, false);
                            break;
                        }
                        Intent downloadIntent = new Intent("com.RalteZa.suarajangkrikmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.RalteZa.suarajangkrikmp3.extra.FROM_URI", downloadItem.uri);
                        downloadIntent.putExtra("com.RalteZa.suarajangkrikmp3.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                    }
                }
                break;
            case 13:
                // A cancel request reaches FileDownloader only when the cache shows the URI as
                // DOWNLOADING; an empty URI or a missing cache does nothing.
                if (this.playlist != null && this.audioCacheService != null) {
                    AudioItem cancelItem = this.playlist.getItem(position);
                    if (cancelItem != null) {
                        // Cancel a running download of this track
                        AudioCacheService service = this.audioCacheService;
                        String uri = cancelItem.uri;
                        if (service.cache != null && uri != null && uri.length() > 0) {
                            CacheItem.Status status = service.cache.getStatus(uri);
                            if (status == CacheItem.Status.DOWNLOADING) {
                                Intent cancelIntent = new Intent("com.RalteZa.suarajangkrikmp3.FileDownloader.action.CANCEL", null, service.getApplicationContext(), FileDownloader.class);
                                cancelIntent.putExtra("com.RalteZa.suarajangkrikmp3.extra.FROM_URI", uri);
                                service.startService(cancelIntent);
                            }
                        }
                    }
                }
                break;
            case 14:
                playTrack(position);
                break;
            case 15:
                playTrack(position);
                break;
            case 16:
                // Pausing from the menu applies only when the chosen row is the service's current
                // track in this playlist. The stored resume position is zeroed and resume playback
                // disabled before the pause intent.
                if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrent(position)) {
                    this.audioService.resumePosition = 0;
                    this.audioService.setResumePlayback(false);
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                break;
            case 17:
                // Same checks as the pause case, then a stop intent.
                if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrent(position)) {
                    this.audioService.resumePosition = 0;
                    this.audioService.setResumePlayback(false);
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            case 18:
                // Rewind. For the service's current track it seeks to 0 and also zeroes the cached
                // position. For any other row only the cached position is zeroed, which needs the
                // cache service. Rows are rebound only when something changed.
                if (this.audioService != null && this.playlist != null) {
                    boolean updated;
                    if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrent(position)) {
                        this.audioService.resumePosition = 0;
                        this.audioService.setResumePlayback(false);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setPosition(this.playlist.getUri(position), 0);
                        }
                        updated = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setPosition(this.playlist.getUri(position), 0);
                        updated = true;
                    } else {
                        updated = false;
                    }
                    if (updated) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                if (this.playlist != null) {
                    // Removes the cached copy of the track, through the bound service if there is
                    // one, otherwise through a DELETE intent carrying the URI.
                    AudioItem itemToDelete = this.playlist.getItem(position);
                    if (itemToDelete != null) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.deleteItem(itemToDelete.uri);
                            break;
                        }
                        Intent deleteIntent = new Intent("com.RalteZa.suarajangkrikmp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.RalteZa.suarajangkrikmp3.extra.FROM_URI", itemToDelete.uri);
                        startService(deleteIntent);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Every handled group, including those that did nothing because a flag or object was
        // missing, reports the item as consumed.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayShowTitleEnabled(true);
            ab.setTitle(R.string.Audio165097_activity_title);
        }
        // The controls come from a stub. With the inflated id set to NO_ID, the inflated layout
        // keeps its own ids, which the later lookups here and in applyColors rely on.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Play and pause are kept in fields because updatePlayButtons toggles their visibility on
        // each state change; the other buttons are only wired to this listener.
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // The station index is the position whose entry, prefixed with the package name, equals
        // this class name. For example, with "Audio165097" at position 2 and class name package +
        // ".Audio165097", the index is 2.
        if (this.stationIndex == -1) {
            int i = -1;
            String[] activities = getResources().getStringArray(R.array.activity_000_classes);
            String className = getClass().getName();
            String prefix = getPackageName() + ".";
            int count = activities.length;
            int index = 0;
            while (true) {
                if (index >= count) {
                    break;
                }
                if (className.equals(prefix + activities[index])) {
                    i = index;
                    break;
                }
                index++;
            }
            this.stationIndex = i;
        }
        boolean restoringTrackInfo;
        // Restores what onSaveInstanceState wrote. The keys must match those used there, and
        // restoringTrackInfo marks a recreation in the middle of showing or fetching track info.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            restoringTrackInfo = this.pendingTrackItem != null || this.showingTrackInfo;
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        // A recreated activity never auto-plays on its own; playOnResume must be set again before
        // it has any effect.
        this.playOnResume = false;
        // When the manager is not busy, an expandable playlist is loaded from file with a one-day
        // max age, or with 0 while track info is being restored. A non-expandable playlist is
        // built directly from the four resource arrays and shown at once.
        if (!Audio165097_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                loadPlaylist(!this.showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.id = PLAYLIST_ID;
                builder.source = Playlist.Builder.Source.RESOURCES;
                Resources res = getResources();
                builder.setTracks(res.getStringArray(R.array.Audio165097_track_files), res.getStringArray(R.array.Audio165097_track_titles), res.getStringArray(R.array.Audio165097_track_descriptions), res.getStringArray(R.array.Audio165097_track_types));
                builder.mode = Playlist.Mode.AUTOMATIC;
                builder.shuffleMode = loadShuffleMode();
                builder.repeatMode = loadRepeatMode();
                builder.ownerClassName = getClass().getName();
                this.playlist = builder.build();
                refreshList();
            }
        } else {
            // The manager is already loading, for example after a rotation, so no new request is
            // sent. The flags are recomputed only on a fresh start, since a restore already
            // brought them back, and a running expansion gets its spinner back.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Audio165097_PlaylistManager.isExpanding(this)) {
                showProgress();
            }
        }
        // Volume keys adjust the music stream while this activity is in front, even when nothing
        // is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.setup(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }
        // -1 tells applyTheme to take the accent from the toolbar theme rather than from a given
        // colour.
        applyTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 shows track info and keeps its view in trackInfoView for onPrepareDialog to
        // fill. Dialog 3 is the indeterminate progress shown while a lookup runs.
        switch (id) {
            case 2: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                return builder.setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        Audio165097.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio165097.this.showingTrackInfo = false;
                    }
                }).create();
            }
            case 3: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the lookup, forgets the pending
                        // track and removes the dialog so that it is created fresh next time.
                        if (Audio165097.this.trackInfoTask != null) {
                            Audio165097.this.trackInfoTask.cancel(true);
                            Audio165097.this.trackInfoTask = null;
                            Audio165097.this.pendingTrackItem = null;
                            Audio165097.this.removeDialog(3);
                        }
                    }
                });
                return dialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // When sharing is on, the share item is forced into the action bar with its icon.
        if (this.shareMenuEnabled) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item survives only when needRefreshAction is set. A spinner requested before
        // the menu existed is started here.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                showProgress();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateCommonOptionsMenu(inflater, menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The lookup is cancelled so its result cannot post a dialog to a destroyed activity; the
        // service reference is dropped as well.
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackItem = null;
        this.audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    break;
                }
                break;
            // With a prepared track, the share text is the listening_to string around the
            // now-playing name, followed by a space and the URI when it can be shared. Otherwise
            // the playlist's current item is described; empty text falls back to the station name.
            case R.id.share:
                String shareText = "";
                if (this.audioService != null && this.audioService.isPrepared()) {
                    String name = this.audioService.getNowPlayingText();
                    if (name != null && name.length() > 0 && !name.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, name);
                    }
                    AudioItem nowPlaying = this.audioService.getCurrentItem();
                    if (nowPlaying != null && nowPlaying.hasShareableUri()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + nowPlaying.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    shareText = describeItem(this.playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, StationNames.getName(this, this.stationIndex));
                }
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(shareIntent);
                break;
            // Repeat choices need a playlist; without one they are reported unhandled and go to
            // the superclass.
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    break;
                }
                handled = false;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, 1).show();
                break;
            // The scroll position is saved first so refreshList can return to it when the expanded
            // playlist arrives.
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                break;
            // These cases apply the mode but still leave handled false, so the item is also passed
            // to the superclass.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            default:
                handled = false;
                break;
        }
        if (handled || super.onOptionsItemSelected(item)) {
            return true;
        }
        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list position and player state are stored on each pause; refreshList and a later
        // launch read them back.
        savePlaylistState();
        // Cleared here; onRetainCustomNonConfigurationInstance sets it again when the pause is
        // part of a configuration change.
        this.retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 is filled from the trackInfo fields. Each optional field hides its heading,
        // divider and text when empty, so the dialog shows only the rows that have values.
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // A missing or empty title shows the track_has_no_title text instead of an
                    // empty line.
                    if (this.trackInfoTitle == null || this.trackInfoTitle.length() <= 0) {
                        titleText.setText(getString(R.string.track_has_no_title));
                    } else {
                        titleText.setText(this.trackInfoTitle);
                    }
                }
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                        // The description is the last section, so an empty description ends the
                        // method here.
                        return;
                    }
                    return;
                }
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionText != null) {
                    descriptionText.setText(this.trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);
                    final ScrollView scroll = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                    if (scroll != null) {
                        // The saved scroll offset is applied in a posted runnable, after the newly
                        // set description has been laid out and the scroll view knows its height.
                        scroll.post(new Runnable() {
                            @Override
                            public final void run() {
                                scroll.scrollTo(0, Audio165097.this.trackInfoScrollY);
                            }
                        });
                    }
                }
            }
        } else if (id == 3) {
            // Dialog 3 starts the lookup when it is prepared. A live stream is fetched only when
            // its URI differs from lastBadHtml; otherwise the empty result is shown at once. Files
            // use an asset or URL task with Audio165097_FileTrackInfoCallback.
            final AudioItem item = this.pendingTrackItem;
            if (item != null) {
                if (item.trackType.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        this.pendingTrackItem = item;
                        StreamInfoTask streamTask = new StreamInfoTask(new TrackInfoTask.TrackInfoCallback() {
                            @Override
                            public final void onTrackInfo(ShoutcastMetadata metadata) {
                                Audio165097.this.showTrackInfo(item, metadata);
                            }
                        });
                        this.trackInfoTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, ShoutcastMetadata.empty());
                    }
                } else {
                    this.pendingTrackItem = item;
                    TrackInfoCallback callback = new Audio165097_FileTrackInfoCallback(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        this.trackInfoTask = assetTask;
                        try {
                            String filename = item.uri;
                            String audioFolder = this.playlist.audioFolder;
                            // Asset paths are prefixed with the playlist's audio folder when one
                            // is set; for example, folder "audio" and file "a.mp3" open
                            // "audio/a.mp3".
                            String path = audioFolder != null && !"".equals(audioFolder) ? audioFolder + "/" + filename : filename;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            // If the asset cannot be opened, the info dialog is still shown, with
                            // null metadata; it is posted so it runs after this prepare call
                            // returns.
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            this.pendingTrackItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        Audio165097.this.showTrackInfo(item, null);
                                    }
                                });
                            }
                        }
                    } else {
                        UrlInfoTask urlTask = new UrlInfoTask(callback);
                        this.trackInfoTask = urlTask;
                        urlTask.execute(new String[]{item.uri});
                    }
                }
            } else if (this.handler != null) {
                // Without a pending item there is nothing to look up, so the progress dialog is
                // removed once onPrepareDialog has returned.
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Audio165097.this.removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        SubMenu submenu;
        int shuffleCheckId;
        // Checks the submenu entry that matches the stored shuffle mode; a missing submenu leaves
        // the menu as it is.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (!(shuffleItem == null || (submenu = shuffleItem.getSubMenu()) == null)) {
            if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                shuffleCheckId = R.id.shuffle_mode_off;
            } else {
                shuffleCheckId = R.id.shuffle_mode_on;
            }
            MenuItem checkedShuffleItem = submenu.findItem(shuffleCheckId);
            if (checkedShuffleItem != null) {
                checkedShuffleItem.setChecked(true);
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (!(repeatItem == null || (submenu = repeatItem.getSubMenu()) == null)) {
            int repeatCheckId = R.id.repeat_mode_off;
            // The repeat submenu entry is chosen the same way, with OFF as the default.
            switch (loadRepeatMode()) {
                case OFF:
                    repeatCheckId = R.id.repeat_mode_off;
                    break;
                case ONE_TRACK:
                    repeatCheckId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    repeatCheckId = R.id.repeat_mode_all;
                    break;
                default:
                    repeatCheckId = R.id.repeat_mode_off;
                    break;
            }
            MenuItem checkedRepeatItem = submenu.findItem(repeatCheckId);
            if (checkedRepeatItem != null) {
                checkedRepeatItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean isGranted;
        // The request code is the sound kind used in requestStoragePermission, so each result maps
        // straight back to the kind of sound to set for pendingPermissionTrack.
        switch (requestCode) {
            case 1:
                if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    isGranted = false;
                } else {
                    isGranted = true;
                }
                if (isGranted) {
                    setAsSound(this.pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                break;
            case 2:
                if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    isGranted = false;
                } else {
                    isGranted = true;
                }
                if (isGranted) {
                    setAsSound(this.pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                break;
            case 3:
                if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    isGranted = false;
                } else {
                    isGranted = true;
                }
                if (isGranted) {
                    setAsSound(this.pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                    break;
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared whatever the outcome, so a denied or unknown result
        // cannot be replayed later.
        this.pendingPermissionRequest = -1;
        this.pendingPermissionTrack = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // For an expandable playlist, a return to this activity re-expands it if the manager last
        // left it expanded, or reloads it with a one-day max age if it was saved.
        if (this.playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Audio165097_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the coming stop belongs to a configuration change; onPause clears the flag
        // again.
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only a lookup in progress is parcelled; onCreate uses its presence to pass a max age of
        // 0 and to treat the launch as a track-info restore.
        if (this.pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the live view only while the info dialog is showing;
        // otherwise the last stored value is saved.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View view = this.trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                this.trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The player type is re-read on every start, so a preference change made elsewhere applies
        // on return.
        this.playerType = PodcastPreferences.getPlayerType(this);
        // The bind intent carries the START action, and BIND_AUTO_CREATE creates the service if
        // needed. serviceStarting is set first so a second onStart before the connection arrives
        // does not bind twice.
        if (!this.serviceBound && !this.serviceStarting) {
            this.serviceStarting = true;
            Intent bindIntent = new Intent("com.RalteZa.suarajangkrikmp3.audio.action.START", null, this, AudioService.class);
            bindIntent.putExtra("com.RalteZa.suarajangkrikmp3.extra.PLAYER_TYPE", 0);
            bindService(bindIntent, this.serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on each start; its connection callback loads the cache file
        // and launches CacheSyncTask.
        if (!this.cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioServiceReceiver == null) {
            // The filter lists every action AudioServiceReceiver handles, plus the DEFAULT
            // category.
            IntentFilter filter = new IntentFilter("com.RalteZa.suarajangkrikmp3.broadcast.STATE_CHANGED");
            filter.addAction("com.RalteZa.suarajangkrikmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.RalteZa.suarajangkrikmp3.broadcast.POSITION_CHANGED");
            filter.addAction("com.RalteZa.suarajangkrikmp3.broadcast.TRACK_CHANGED");
            filter.addAction("com.RalteZa.suarajangkrikmp3.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                registerReceiver(this.audioServiceReceiver, filter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.RalteZa.suarajangkrikmp3.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.RalteZa.suarajangkrikmp3.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                registerReceiver(this.ringtoneReceiver, ringtoneFilter);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.RalteZa.suarajangkrikmp3.Audio165097.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.RalteZa.suarajangkrikmp3.Audio165097.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.RalteZa.suarajangkrikmp3.Audio165097.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.RalteZa.suarajangkrikmp3.Audio165097.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.RalteZa.suarajangkrikmp3.Audio165097.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                registerReceiver(this.playlistReceiver, playlistFilter);
            }
        }
        // Refreshes the controls from the service right away, in case it was already bound.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is written back when the activity stops, unless the manager is
        // already saving.
        if (this.playlistExpandable && !Audio165097_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        // The sync task is cancelled before the cache service is unbound, since the task reads
        // activity.audioCacheService.
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        if (this.serviceBound) {
            unbindService(this.serviceConnection);
            this.serviceBound = false;
            this.serviceStarting = false;
        }
        if (this.cacheBound) {
            unbindService(this.cacheConnection);
            this.cacheBound = false;
            this.audioCacheService = null;
        }
        if (this.audioServiceReceiver != null) {
            unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // The cached views are dropped so setTrackTitle and updateSeekBar look them up again after
        // the next start.
        this.trackTitleView = null;
        this.seekBar = null;
        hideProgress();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    {
        // The instance initializer runs when the activity object is built, so the handler, the
        // connections and the runnables exist before onCreate or onStart use them.
        this.handler = new Handler();
        this.serviceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName className, IBinder serviceBinder) {
                // The service object is taken from the binder's reference. Listeners are refreshed
                // at once, and a paused service starts the flashing time label.
                Audio165097.this.audioService = (AudioService) ((ServiceBinder) serviceBinder).reference.get();
                Audio165097.this.serviceBound = true;
                Audio165097.this.updateSeekBar();
                if (Audio165097.this.audioService.getState() == AudioService.State.Paused) {
                    Audio165097.this.startBlinking();
                }
                if (Audio165097.this.playlist != null && Audio165097.this.audioService != null) {
                    Playlist servicePlaylist = Audio165097.this.audioService.getPlaylist();
                    // If the service already holds a non-empty copy of this playlist, the activity
                    // adopts the service's object, so both share one current index and mode. If
                    // the service has no playlist or an empty one, it is given this one instead.
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        if (Audio165097.this.playlist.isSameAs(servicePlaylist)) {
                            Audio165097.this.playlist = servicePlaylist;
                            Audio165097.this.audioService.resumePosition = 0;
                            Audio165097.this.audioService.setResumePlayback(false);
                            PlaylistAdapter adapter = (PlaylistAdapter) Audio165097.this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    } else {
                        Audio165097.this.audioService.setPlaylist(Audio165097.this.playlist);
                        Audio165097.this.audioService.resumePosition = 0;
                        Audio165097.this.audioService.setResumePlayback(false);
                    }
                    // A play requested before the service connected is carried out now, starting
                    // from track 0.
                    if (Audio165097.this.playOnResume) {
                        Audio165097.this.playTrack(0);
                        Audio165097.this.playOnResume = false;
                    }
                }
                Audio165097.this.updateModeIndicators();
            }

            @Override
            public final void onServiceDisconnected(ComponentName className) {
                Audio165097.this.serviceBound = false;
            }
        };
        this.cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName className, IBinder serviceBinder) {
                Audio165097.this.audioCacheService = (AudioCacheService) ((ServiceBinder) serviceBinder).reference.get();
                Audio165097.this.cacheBound = true;
                AudioCacheService cacheService = Audio165097.this.audioCacheService;
                String name = Audio165097.CACHE_FILENAME;
                // If no cache file is loaded, it loads this one. If another file is loaded, this
                // name becomes pending and the old file is saved first. If this file is already
                // loaded, the pending name is cleared.
                if (name.length() > 0) {
                    if (cacheService.loadedFileName == null || cacheService.loadedFileName.length() == 0) {
                        cacheService.loadCache(name);
                    } else if (!name.equals(cacheService.loadedFileName)) {
                        cacheService.pendingLoadFileName = name;
                        cacheService.saveCache(cacheService.loadedFileName);
                    } else {
                        cacheService.pendingLoadFileName = "";
                    }
                }
                // A fresh sync pass runs on every cache connection; onStop cancels it.
                Audio165097.this.cacheSyncTask = new CacheSyncTask();
                Audio165097.this.cacheSyncTask.activity = Audio165097.this;
                Audio165097.this.cacheSyncTask.execute();
            }

            @Override
            public final void onServiceDisconnected(ComponentName className) {
                Audio165097.this.cacheBound = false;
                Audio165097.this.pendingTask = null;
            }
        };
        this.blinkTimer = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                // Each tick alternates the elapsed-time label between VISIBLE (0) and INVISIBLE
                // (4), which makes it flash while paused.
                if (Audio165097.this.currentTimeView != null) {
                    if (Audio165097.this.blinkVisible) {
                        Audio165097.this.currentTimeView.setVisibility(0);
                    } else {
                        Audio165097.this.currentTimeView.setVisibility(4);
                    }
                    Audio165097.this.blinkVisible = !Audio165097.this.blinkVisible;
                }
            }
        });
        this.progressRunnable = new Runnable() {
            @Override
            public final void run() {
                if (Audio165097.this.audioService != null) {
                    if (Audio165097.this.seekBar != null) {
                        // A position of -1 from the service shows 0:00.
                        int position = Audio165097.this.audioService.getPosition();
                        if (position != -1) {
                            Audio165097.this.seekBar.setProgress(position);
                            Audio165097.this.setCurrentTime(TimeFormatter.format(position));
                        } else {
                            Audio165097.this.seekBar.setProgress(position);
                            Audio165097.this.setCurrentTime("0:00");
                        }
                        // The runnable reposts itself through the seek bar only while playing, so
                        // pausing or stopping ends the loop without an explicit cancel.
                        if (Audio165097.this.audioService.isPlaying()) {
                            Audio165097.this.seekBar.postDelayed(Audio165097.this.progressRunnable, 1000L);
                        }
                    }
                }
            }
        };
    }

    /**
     * Builds the text to share. For example, title "Song", album "A" and year "1999" give "Song
     * (A, 1999)", followed by the URI when it can be shared, in the listening_to text. An untitled
     * item falls back to its URI; with no URI either the result is an empty string.
     */
    private String describeItem(AudioItem item) {
        String desc;
        if (item != null) {
            desc = item.title;
            if (desc != null && desc.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    String details = desc + " (";
                    if (hasAlbum) {
                        details = details + album;
                        if (hasArtist) {
                            details = details + ", " + artist;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasArtist) {
                        details = details + artist;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }
                    desc = details + ")";
                }
                if (item.hasShareableUri()) {
                    if (desc.length() > 0) {
                        desc = desc + " ";
                    }
                    desc = desc + item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    desc = uri;
                } else {
                    desc = "";
                }
            }
        } else {
            desc = "";
        }
        return desc.length() > 0 ? getString(R.string.listening_to, desc) : "";
    }

    private boolean isNewHtml(String uri) {
        // A null URI never counts as new, so it never starts a stream lookup.
        return uri != null && !uri.equals(this.lastBadHtml);
    }

    private boolean isPlayingThisPlaylist() {
        // True only when the service is bound and its playlist isSameAs this one; most control
        // updates and the service receiver depend on this check.
        if (this.audioService == null || this.playlist == null || !this.playlist.isSameAs(this.audioService.getPlaylist())) {
            return false;
        }
        return true;
    }

    private void loadPlaylist(long maxAge) {
        // The max age travels with the load request; onCreate and onRestart pass one day, and
        // onCreate passes 0 while restoring track info.
        Intent intent = new Intent("com.RalteZa.suarajangkrikmp3.Audio165097.PlaylistManager.action.LOAD", null, this, Audio165097_PlaylistManager.class);
        intent.putExtra("com.RalteZa.suarajangkrikmp3.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.RalteZa.suarajangkrikmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        // This preferences file also holds REPEAT_MODE and is written by setShuffleMode. The
        // fallbacks to the playlist, then the service, then SEQUENTIAL apply only when there is no
        // preferences object.
        SharedPreferences preferences = getSharedPreferences("com.RalteZa.suarajangkrikmp3.AudioActivity", 0);
        Playlist.ShuffleMode shuffleMode = null;
        if (preferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode != null) {
            return shuffleMode;
        }
        if (this.playlist != null) {
            return this.playlist.shuffleMode;
        }
        if (this.audioService != null) {
            return this.audioService.getShuffleMode();
        }
        return Playlist.ShuffleMode.SEQUENTIAL;
    }

    private void requestStoragePermission(int request, int param) {
        // The request is stored before asking, because the answer arrives later in
        // onRequestPermissionsResult or through the rationale dialog's buttons.
        this.pendingPermissionRequest = request;
        this.pendingPermissionTrack = param;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // If a rationale should be shown, a confirm dialog comes first. OK asks for storage
            // permission with the stored request code, and cancel or dismiss clears the pending
            // request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio165097.this.pendingPermissionRequest = -1;
                                Audio165097.this.pendingPermissionTrack = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio165097.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio165097.this.pendingPermissionRequest);
                                return;
                            default:
                                Audio165097.this.pendingPermissionRequest = -1;
                                Audio165097.this.pendingPermissionTrack = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio165097.this.pendingPermissionRequest = -1;
                        Audio165097.this.pendingPermissionTrack = -1;
                    }
                });
                return;
            }
            // The request code equals the sound kind, which onRequestPermissionsResult maps back
            // to a ringtone type.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, request);
            return;
        }
        // With permission already granted, the sound is set right away and the pending request
        // cleared.
        switch (request) {
            case 1:
                setAsSound(param, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsSound(param, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsSound(param, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        this.pendingPermissionRequest = -1;
        this.pendingPermissionTrack = -1;
    }

    private void savePlaylistState() {
        if (this.layoutManager != null) {
            // The first fully visible row is stored, or 0 when no row is fully visible, in this
            // activity's own preferences. refreshList scrolls back to it.
            int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void setTrackTitle(String message) {
        // statusText is kept as well as shown: it is saved across recreation, and the service
        // receiver checks it to decide when to blank the title.
        this.statusText = message;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(message);
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener onOkListener, DialogInterface.OnCancelListener onCancelListener) {
        // The same listener serves OK and Cancel; the which argument tells the handlers apart.
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onOkListener);
        builder.setNegativeButton(android.R.string.cancel, onOkListener);
        builder.setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * If the refresh item does not exist yet, the request is remembered in startProgressWhenReady.
     * onCreateOptionsMenu shows the spinner once the menu is built.
     */
    private void showProgress() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            this.startProgressWhenReady = false;
            return;
        }
        this.startProgressWhenReady = true;
    }

    private void hideProgress() {
        if (this.refreshMenuItem != null) {
            // The flag is also cleared, so a spinner requested before the menu existed is not
            // started later.
            MenuItemCompat.setActionView(this.refreshMenuItem, (View) null);
        }
        this.startProgressWhenReady = false;
    }

    void showTrackInfo(final AudioItem item, final ShoutcastMetadata shoutcast) {
        // The task fields are cleared at once. The dialog swap itself is posted through the
        // handler, closing the progress dialog, filling the fields and opening the info dialog.
        this.trackInfoTask = null;
        this.pendingTrackItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio165097.this.removeDialog(3);
                    Audio165097.this.fillTrackInfo(item, shoutcast);
                    Audio165097.this.trackInfoScrollY = 0;
                    Audio165097.this.showingTrackInfo = true;
                    Audio165097.this.showDialog(2);
                    // An empty result from a live stream's lookup is its failure; the URI is
                    // kept so the next request for it skips the fetch.
                    if (item.trackType.isLiveStream() && shoutcast == ShoutcastMetadata.empty()) {
                        Audio165097.this.lastBadHtml = item.uri;
                    }
                }
            });
        }
    }

    private void fillTrackInfo(AudioItem item, ShoutcastMetadata shoutcast) {
        // With metadata, the title becomes the item title, two line breaks and the stream title. A
        // block of status, listener counts and bitrate is added, and a status of 0 reads offline.
        // Without metadata, only the item title and description remain.
        if (shoutcast != null && shoutcast != ShoutcastMetadata.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            if (shoutcast.getTitle().length() > 0) {
                this.trackInfoTitle = item.title + lineSeparator + lineSeparator + shoutcast.getTitle();
            } else {
                this.trackInfoTitle = item.title;
            }
            this.trackInfoShoutcast = (shoutcast.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + lineSeparator + getString(R.string.metadata_current_listeners, Integer.valueOf(shoutcast.currentListeners), Integer.valueOf(shoutcast.uniqueListeners)) + lineSeparator + getString(R.string.metadata_peak_listeners, Integer.valueOf(shoutcast.peakListeners)) + lineSeparator + getString(R.string.metadata_max_listeners, Integer.valueOf(shoutcast.maxListeners)) + lineSeparator + getString(R.string.metadata_bitrate, Integer.valueOf(shoutcast.bitrate));
        } else {
            this.trackInfoTitle = item.title;
            this.trackInfoShoutcast = "";
        }
        // Artist, album and year are always blanked here, so onPrepareDialog hides those rows for
        // every lookup that goes through this method.
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    private void applyTheme(int titleTextColor) {
        // -1 takes the accent from the toolbar theme's text colour, when that theme exists. The
        // indicator tint is then the theme's inactive variant of the accent, or the accent itself
        // when there is no theme.
        if (titleTextColor == -1) {
            int toolbarTheme = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                this.accentColor = ThemeUtils.getTextColor(ThemeUtils.wrapTheme(this, toolbarTheme));
            }
        } else {
            this.accentColor = titleTextColor;
        }
        this.tintColor = this.accentColor;
        int tintTheme = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
        if (tintTheme != 0) {
            this.tintColor = ThemeUtils.getInactiveColor(ThemeUtils.wrapTheme(this, tintTheme), this.accentColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView imageView2 = (ImageView) findViewById(R.id.pause);
        if (imageView2 != null) {
            imageView2.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.accentColor);
        }
        TextView currentView = (TextView) findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(this.accentColor);
        }
        ImageView imageView3 = (ImageView) findViewById(R.id.prev);
        if (imageView3 != null) {
            imageView3.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView imageView4 = (ImageView) findViewById(R.id.next);
        if (imageView4 != null) {
            imageView4.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleImageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleImageView != null) {
            shuffleImageView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatImageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImageView != null) {
            repeatImageView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalView = (TextView) findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(this.accentColor);
        }
    }

    private boolean canWriteSettings() {
        // Before Android 6.0 the system-settings write permission is granted at install, so only
        // newer versions need the settings screen.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this)) {
            return true;
        }
        return false;
    }

    private void requestSettingsPermission(int request, int param) {
        this.pendingPermissionRequest = request;
        this.pendingPermissionTrack = param;
        // OK opens the system screen for this package's write-settings permission with request
        // code 50, which onActivityResult picks up; cancel or dismiss clears the pending request.
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio165097.this.pendingPermissionRequest = -1;
                        Audio165097.this.pendingPermissionTrack = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.RalteZa.suarajangkrikmp3"));
                        Audio165097.this.startActivityForResult(intent, 50);
                        return;
                    default:
                        Audio165097.this.pendingPermissionRequest = -1;
                        Audio165097.this.pendingPermissionTrack = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio165097.this.pendingPermissionRequest = -1;
                Audio165097.this.pendingPermissionTrack = -1;
            }
        });
    }

    private void setAsSound(int track, int type) {
        // Checks run in order: storage must be mounted writable, a playlist must exist, the
        // position must hold an item, and the item must not be a live stream. A ringtone is
        // refused on devices that are not phones; anything else starts SetRingtoneService with the
        // item, folder and type.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem audioItem = null;
                if (this.playlist.isValidIndex(track)) {
                    audioItem = this.playlist.getItem(track);
                }
                if (audioItem != null) {
                    if (audioItem.trackType.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), 1).show();
                    } else if (!isCellularPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 1).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.RalteZa.suarajangkrikmp3.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.RalteZa.suarajangkrikmp3.SetRingtoneService.AUDIO_FOLDER", this.playlist.audioFolder);
                        intent.putExtra("com.RalteZa.suarajangkrikmp3.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, 1).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), 1).show();
    }

    private String getRingtoneTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                // Only the three RingtoneManager types used by setAsSound are valid; any other
                // value throws.
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    private Playlist.RepeatMode loadRepeatMode() {
        // Works like loadShuffleMode but reads REPEAT_MODE, defaulting to OFF.
        SharedPreferences preferences = getSharedPreferences("com.RalteZa.suarajangkrikmp3.AudioActivity", 0);
        Playlist.RepeatMode repeatMode = null;
        if (preferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode != null) {
            return repeatMode;
        }
        if (this.playlist != null) {
            return this.playlist.repeatMode;
        }
        if (this.audioService != null) {
            return this.audioService.getRepeatMode();
        }
        return Playlist.RepeatMode.OFF;
    }

    private void expandPlaylist() {
        // The manager's current playlist is replaced with a fresh empty one that carries only the
        // id and modes. The intent then names the four resource arrays to fill it from and asks
        // for a save afterwards. The spinner runs until EXPANDED or an expansion error arrives.
        Intent intent = new Intent("com.RalteZa.suarajangkrikmp3.Audio165097.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio165097_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.id = PLAYLIST_ID;
        builder.mode = Playlist.Mode.AUTOMATIC;
        builder.shuffleMode = loadShuffleMode();
        builder.repeatMode = loadRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio165097_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.RalteZa.suarajangkrikmp3.PlaylistManager.extra.FILES_RES_ID", R.array.Audio165097_track_files);
        intent.putExtra("com.RalteZa.suarajangkrikmp3.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio165097_track_titles);
        intent.putExtra("com.RalteZa.suarajangkrikmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio165097_track_descriptions);
        intent.putExtra("com.RalteZa.suarajangkrikmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio165097_track_types);
        intent.putExtra("com.RalteZa.suarajangkrikmp3.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.RalteZa.suarajangkrikmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showProgress();
    }

    private void refreshList() {
        if (this.recyclerView != null) {
            // The adapter is created on the first call and only has its playlist swapped
            // afterwards, which keeps the RecyclerView's existing adapter.
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }
            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                // Scrolls back to the row saved by savePlaylistState, or the top when none was
                // saved.
                int restoreIndex = preferences.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(restoreIndex);
                }
            }
            // A pending auto-play starts track 0 only if the service is stopped, or paused on
            // another playlist; the request is used up either way.
            if (this.playOnResume && this.playlist != null && this.audioService != null) {
                boolean sameAsCurrent = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !sameAsCurrent) {
                    playTrack(0);
                }
                this.playOnResume = false;
            }
        }
    }

    private void playTrack(int index) {
        if (this.playlist != null) {
            // The index is applied to the playlist first. The item is then read through the
            // adapter's playlist, and a missing adapter, item or service means nothing is sent.
            this.playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem audioItem;
        if (adapter != null) {
            audioItem = adapter.playlist != null ? adapter.playlist.getItem(index) : null;
        } else {
            audioItem = null;
        }
        if (audioItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.resumePosition = 0;
            this.audioService.setResumePlayback(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.RalteZa.suarajangkrikmp3.extra.TRACK_INDEX", index);
            startService(intent);
            // The title view is dropped so the next setTrackTitle looks it up again.
            this.trackTitleView = null;
            // If the service is not bound yet, the same play intent is used to bind, and
            // updateSeekBar waits for the connection callback.
            if (!this.serviceBound) {
                this.serviceStarting = true;
                bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateSeekBar();
        }
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.RalteZa.suarajangkrikmp3.Audio165097.PlaylistManager.action.SAVE", null, this, Audio165097_PlaylistManager.class);
        intent.putExtra("com.RalteZa.suarajangkrikmp3.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The playlist reaches the manager through its static current-playlist slot rather than
        // the intent, so it must be set before the service starts.
        Audio165097_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    // Hands the playlist to the service, keeping the service's current track selected
    private void handPlaylistToService(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                // The field-by-field comparison below decides whether the service's playlist is
                // the same object, or an equal copy, of the current one.
                Playlist.checkInitialized();
                Playlist current = this.playlist;
                boolean same;
                if (current == servicePlaylist) {
                    same = true;
                } else if (current instanceof Playlist) {
                    Playlist other = current;
                    same = EqualityUtils.equal(servicePlaylist.id, other.id) && EqualityUtils.equal(servicePlaylist.name, other.name)
                            && EqualityUtils.equal(servicePlaylist.source, other.source) && EqualityUtils.equal(servicePlaylist.audioFolder, other.audioFolder)
                            && EqualityUtils.equal(servicePlaylist.shuffleMode, other.shuffleMode) && EqualityUtils.equal(servicePlaylist.type, other.type)
                            && EqualityUtils.equal(servicePlaylist.repeatMode, other.repeatMode) && EqualityUtils.equal(servicePlaylist.version, other.version)
                            && EqualityUtils.equal(servicePlaylist.items, other.items) && EqualityUtils.equal(servicePlaylist.shuffleOrder, other.shuffleOrder);
                } else {
                    same = false;
                }
                // For a different playlist, the service's list must still be isSameAs the new one,
                // or the method returns without handing anything over. The new list then gets the
                // service's current track selected.
                if (!same) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int playlistTrackIndex = servicePlaylist.getCurrentIndex();
                    // The current track is looked up first by equals, then by URI ignoring case.
                    // For example, if the service plays an item whose URI matches the new list's
                    // item 3 only in a different letter case, index 3 is selected.
                    if (playlistTrackIndex == -1 || !AudioItem.same(servicePlaylist.getItem(playlistTrackIndex), this.audioService.getCurrentItem())) {
                        AudioItem serviceTrack = this.audioService.getCurrentItem();
                        if (serviceTrack != null) {
                            playlistTrackIndex = -1;
                            if (newPlaylist.items != null) {
                                int count = newPlaylist.items.size();
                                for (int n = 0; n < count; n++) {
                                    if (serviceTrack.equals(newPlaylist.items.get(n))) {
                                        playlistTrackIndex = n;
                                        break;
                                    }
                                }
                            }
                            if (playlistTrackIndex == -1) {
                                String uri = serviceTrack.uri;
                                if (newPlaylist.items != null && uri != null) {
                                    int count = newPlaylist.items.size();
                                    for (int n = 0; n < count; n++) {
                                        if (uri.equalsIgnoreCase(newPlaylist.items.get(n).uri)) {
                                            playlistTrackIndex = n;
                                            break;
                                        }
                                    }
                                }
                            }
                        } else {
                            playlistTrackIndex = -1;
                        }
                    }
                    // A track that could not be found leaves the new playlist's selection
                    // unchanged.
                    if (newPlaylist.isValidIndex(playlistTrackIndex)) {
                        newPlaylist.setCurrentIndex(playlistTrackIndex);
                    }
                }
                // The new playlist takes over the service's player state, so savePlaylistState
                // stores the real state.
                newPlaylist.playerState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.resumePosition = 0;
        }
    }

    private boolean isCellularPhone() {
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony manager counts as a phone; only PHONE_TYPE_NONE rules a device out.
        if (telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            return true;
        }
        return false;
    }

    private void updatePlayButtons(boolean playing) {
        // Pause shows only when playing and the service is on this playlist; otherwise play shows.
        // 8 is GONE and 0 is VISIBLE.
        boolean showPause = playing && isPlayingThisPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(8);
            } else {
                this.playButton.setVisibility(0);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(0);
            } else {
                this.pauseButton.setVisibility(8);
            }
        }
    }

    private void setCurrentTime(String elapsedTime) {
        // The label is looked up on first use and cached; the blink timer and stopBlinking use the
        // same field.
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(elapsedTime);
        }
    }

    private void setTotalTime(String totalTime) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(totalTime);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        // The mode goes to the service and the local playlist, then the indicator, then
        // preferences, so loadRepeatMode returns the new value from then on. A null or empty toast
        // text shows nothing.
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences preferences = getSharedPreferences("com.RalteZa.suarajangkrikmp3.AudioActivity", 0);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        // Shuffling the local playlist builds its shuffle order. The service's playlist copies
        // that order when the sizes match or the service list is empty; for example, five items
        // and a five-entry order are copied. Otherwise it shuffles on its own.
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // Reuse this playlist's shuffle order so both stay in step
                boolean copied;
                Playlist current = this.playlist;
                if (current != null && current.shuffleOrder != null
                        && (servicePlaylist.items == null || servicePlaylist.items.size() == 0 || current.shuffleOrder.size() == servicePlaylist.items.size())) {
                    servicePlaylist.shuffleOrder = new ArrayList<>(current.shuffleOrder);
                    copied = true;
                } else {
                    copied = false;
                }
                if (!copied) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences preferences = getSharedPreferences("com.RalteZa.suarajangkrikmp3.AudioActivity", 0);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    private void showToast(String message) {
        // Empty messages are ignored; otherwise the one toast is created on first use and its text
        // replaced each time.
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", 0);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView v = (ImageView) findViewById(R.id.indicator_repeat);
        if (v != null) {
            // OFF uses the plain icon in the dim tint, ONE_TRACK the repeat-one icon in the
            // accent, and ALL_TRACKS the plain icon in the accent.
            switch (mode) {
                case OFF:
                    v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    v.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    v.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    v.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    v.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    v.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton v = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (v != null) {
            switch (mode) {
                case SEQUENTIAL:
                    v.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    v.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    // SHUFFLE keeps whatever drawable is set and only switches to the accent
                    // colour.
                    v.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    v.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    v.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateModeIndicators() {
        // The indicators follow the stored preferences, not the playlist fields.
        updateShuffleIndicator(loadShuffleMode());
        updateRepeatIndicator(loadRepeatMode());
    }

    private boolean isCachedFileAvailable(String uri) {
        // A cached copy counts as present when the cache service is bound, the URI is non-empty
        // and the file at the service's target path exists.
        return this.audioCacheService != null && uri != null && uri.length() > 0 && new File(this.audioCacheService.getTargetPath(uri)).exists();
    }

    private void startBlinking() {
        if (this.blinkTimer != null) {
            BlinkTimer timer = this.blinkTimer;
            // The running flag keeps a second call from posting the timer twice; the first toggle
            // comes after one interval.
            if (!timer.running) {
                timer.handler.postDelayed(timer.runnable, timer.interval);
                timer.running = true;
            }
        }
    }

    private void stopBlinking() {
        // Stopping needs the time label to exist; the label is left VISIBLE so it does not stay
        // hidden mid-blink.
        if (this.blinkTimer != null && this.currentTimeView != null) {
            BlinkTimer timer = this.blinkTimer;
            timer.handler.removeCallbacks(timer.runnable);
            timer.running = false;
            this.currentTimeView.setVisibility(0);
        }
    }

    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void updateSeekBar() {
        // The seek bar is looked up again on each call, which restores it after onStop cleared the
        // field.
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            // The bar is enabled only while the service is on this playlist; otherwise it is
            // disabled and the listeners are left as they were.
            if (this.audioService != null && isPlayingThisPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.isPrepared()) {
                    // The maximum equals the service duration, so the positions from getPosition
                    // and from the POSITION_CHANGED broadcasts map directly onto the bar.
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is filled from the service only when no title view is cached yet,
                    // which happens after onStop or playTrack.
                    if (this.trackTitleView == null) {
                        setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    int position = this.audioService.getPosition();
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        this.seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = this.audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    // The one-second progress loop is started only while playing; progressRunnable
                    // keeps it going from there.
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressRunnable, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only drags by the user seek, and only on this playlist. The elapsed-time
                        // label follows the thumb either way.
                        if (fromUser && Audio165097.this.audioService != null) {
                            if (Audio165097.this.isPlayingThisPlaylist()) {
                                Audio165097.this.audioService.seekTo(progress);
                            }
                            Audio165097.this.setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                });
                // Play or pause visibility is set from the service's current playing state on each
                // refresh.
                updatePlayButtons(this.audioService.isPlaying());
                return;
            }
            this.seekBar.setEnabled(false);
        }
    }
}
