/*
 * Runs playlist work on a background worker one intent at a time: it loads a saved playlist file,
 * expands the current playlist from string-array resources, and saves it to a private file. Each
 * step records its progress as a status name in shared preferences, which other components read
 * through the static helpers, and announces its result by broadcast with the status, file name or
 * playlist id as extras. The static current playlist links the steps: a fresh load sets it, an
 * expansion reads it and replaces it, and a save writes it out. Cancellation arrives on the main
 * thread through onStartCommand and reaches the worker through volatile fields.
 */
package com.RalteZa.suarajangkrikmp3;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio165097_PlaylistManager extends IntentService {

    /**
     * Preference file and key under which updateStatus stores the status as its enum name.
     */
    static final String PREFS_NAME = "com.RalteZa.suarajangkrikmp3.Audio165097.PlaylistManager";
    static final String PREFS_KEY_STATUS = "STATUS";
    /**
     * Actions accepted by this service, then the broadcast actions it sends and the extra keys
     * used in both directions.
     */
    static final String ACTION_PLAYLIST_LOAD = "com.RalteZa.suarajangkrikmp3.Audio165097.PlaylistManager.action.LOAD";
    static final String ACTION_PLAYLIST_EXPAND = "com.RalteZa.suarajangkrikmp3.Audio165097.PlaylistManager.action.EXPAND";
    static final String ACTION_PLAYLIST_SAVE = "com.RalteZa.suarajangkrikmp3.Audio165097.PlaylistManager.action.SAVE";
    static final String ACTION_PLAYLIST_CANCEL = "com.RalteZa.suarajangkrikmp3.Audio165097.PlaylistManager.action.CANCEL";
    static final String BROADCAST_PLAYLIST_LOAD = "com.RalteZa.suarajangkrikmp3.Audio165097.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOAD = "com.RalteZa.suarajangkrikmp3.Audio165097.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPAND = "com.RalteZa.suarajangkrikmp3.Audio165097.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVE = "com.RalteZa.suarajangkrikmp3.Audio165097.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_PLAYLIST_ERROR = "com.RalteZa.suarajangkrikmp3.Audio165097.PlaylistManager.broadcast.ERROR";
    static final String EXTRA_FILENAME = "com.RalteZa.suarajangkrikmp3.PlaylistManager.extra.FILENAME";
    static final String EXTRA_PLAYLIST_ID = "com.RalteZa.suarajangkrikmp3.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_STATUS = "com.RalteZa.suarajangkrikmp3.PlaylistManager.extra.STATUS";
    static final String EXTRA_MAX_AGE = "com.RalteZa.suarajangkrikmp3.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_RES_FILES = "com.RalteZa.suarajangkrikmp3.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_RES_TITLES = "com.RalteZa.suarajangkrikmp3.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_RES_DESCRIPTIONS = "com.RalteZa.suarajangkrikmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_RES_TRACK_TYPES = "com.RalteZa.suarajangkrikmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.RalteZa.suarajangkrikmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Used when a LOAD intent has no EXTRA_MAX_AGE; 1000*60*60*24 is 86,400,000 ms, which fits in
     * an int before it is widened to long.
     */
    private static final long PLAYLIST_MAX_AGE = 1000 * 60 * 60 * 24; // 1 day

    /**
     * Fields are volatile because the worker thread writes them while onStartCommand and onDestroy
     * read them on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL intent; checked after a load and before an expansion starts.
     */
    private volatile boolean cancelled;

    /**
     * Static, so the playlist outlives a service instance that is destroyed between intents and
     * other classes can reach it through the accessors.
     */
    private static Playlist currentPlaylist;
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * commit writes synchronously, so a readStatus call made after this returns sees the new
     * value; the worker thread absorbs the blocking.
     */
    private void updateStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences.Editor speditor;
        SharedPreferences spref = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (spref != null) {
            speditor = spref.edit();
            if (speditor != null) {
                speditor.putString(PREFS_KEY_STATUS, status.name());
                speditor.commit();
            }
        }
    }


    /**
     * Returns UNKNOWN when no status has ever been stored; otherwise maps the stored name back to
     * the enum constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences spref = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (spref != null && spref.contains(PREFS_KEY_STATUS))
            status = PlaylistStatus.valueOf(
                    spref.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, so both checks report true
     * during an expansion.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    public Audio165097_PlaylistManager() {
        super("Audio165097_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Fields are copied to locals so the worker cannot swap them between the check and the write.
     * A read or write in progress is marked cancelled unless a save is under way, so a save is
     * left to finish; a pending or running expander is cancelled.
     */
    @Override
    public void onDestroy() {
        Playlist.PlaylistFile pf = playlistFile;
        if (status != PlaylistStatus.SAVING && pf != null &&
                (pf.state == Playlist.PlaylistFile.FileState.READING || pf.state == Playlist.PlaylistFile.FileState.WRITING)) {
            pf.state = Playlist.PlaylistFile.FileState.CANCELLED;
        }
        Playlist.PlaylistExpander expander = this.expander;
        if (expander != null && (expander.state == Playlist.PlaylistExpander.ExpanderState.PENDING || expander.state == Playlist.PlaylistExpander.ExpanderState.RUNNING)) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent i) {
        if (i != null) {
            String action = i.getAction();

            // LOAD: status goes LOADING, then loadPlaylist sets FRESH, STALE, NOT_FOUND or
            // ERROR_LOADING.
            if (ACTION_PLAYLIST_LOAD.equals(action)) {

                updateStatus(PlaylistStatus.LOADING);

                String filename = i.getStringExtra(EXTRA_FILENAME);
                long maxAge = i.getLongExtra(EXTRA_MAX_AGE, PLAYLIST_MAX_AGE);
                if (filename == null || "".equals(filename)) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);

                } else {
                    Playlist pl = loadPlaylist(filename, maxAge);

                    // Cancellation is checked before the result is used; an expander left by an
                    // earlier EXPAND in this instance also counts.
                    if (cancelled || (playlistFile != null && playlistFile.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);

                    } else {
                        if (pl != null) {
                            // announce load
                            if (pl != null) {
                                Intent intent = new Intent();
                                intent.setAction(BROADCAST_PLAYLIST_LOAD);
                                intent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The shared playlist is replaced only when the file was read and
                                // was fresh enough.
                                currentPlaylist = pl;
                                intent.putExtra(EXTRA_FILENAME, filename);
                                sendBroadcast(intent);
                            }
                        } else {

                            // The status extra lets receivers tell why nothing loaded, for example
                            // STALE versus NOT_FOUND.
                            Intent intent = new Intent();
                            intent.setAction(BROADCAST_PLAYLIST_NOT_LOAD);
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            intent.putExtra(EXTRA_STATUS, status.name());
                            intent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(intent);
                        }
                    }
                }
            } else if (ACTION_PLAYLIST_EXPAND.equals(action)) {

                // EXPAND works on the playlist a previous LOAD or setCurrentPlaylist left in
                // currentPlaylist.
                updateStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;
                Playlist pl = currentPlaylist;
                if (pl != null) {
                    String playlistId = pl.id;
                    Resources res;
                    // Missing ids default to 0, so the caller is expected to supply all four array
                    // ids.
                    int res_files = i.getIntExtra(EXTRA_RES_FILES, 0);
                    int res_titles = i.getIntExtra(EXTRA_RES_TITLES, 0);
                    int res_descriptions = i.getIntExtra(EXTRA_RES_DESCRIPTIONS, 0);
                    int res_track_types = i.getIntExtra(EXTRA_RES_TRACK_TYPES, 0);
                    String filename = i.getStringExtra(EXTRA_FILENAME);
                    // A save follows only when the flag is true and the name is not empty. A null
                    // name passes this check, so savePlaylist(playlist, null) then reports
                    // ERROR_SAVING.
                    boolean savePlaylistAfter = !"".equals(filename) &&
                            i.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, pl.id);

                    } else {
                        if (pl != null && (res = getResources()) != null) {
                            // Kept in a field so a CANCEL or onDestroy on the main thread can
                            // cancel it while expand runs.
                            expander = new Playlist.PlaylistExpander(pl.id, pl.name);
                            if (expander != null) {
                                // The four arrays are passed to expand in this order: files,
                                // titles, descriptions, track types.
                                String[] f = res.getStringArray(res_files);
                                String[] t = res.getStringArray(res_titles);
                                String[] d = res.getStringArray(res_descriptions);
                                String[] type = res.getStringArray(res_track_types);
                                // Display metadata is copied from the source playlist so the
                                // expanded one keeps it.
                                expander.title = pl.title;
                                expander.description = pl.description;
                                expander.artwork = pl.artwork;
                                expander.category = pl.category;

                                playlist = expander.expand(f, t, d, type).build();
                            }
                        }
                    }

                    // A cancelled expander wins over any playlist that was built.
                    if (expander != null && expander.isCancelled()) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);

                    } else if (playlist != null) {
                        updateStatus(PlaylistStatus.EXPANDED);

                        // announce expansion
                        if (playlist != null) {
                            Intent intent = new Intent();
                            intent.setAction(BROADCAST_PLAYLIST_EXPAND);
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is replaced before the broadcast, so a receiver
                            // calling getCurrentPlaylist sees the expanded version.
                            currentPlaylist = playlist;
                            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            sendBroadcast(intent);
                        }

                        // Runs in the same intent, so the status moves EXPANDED, SAVING, then
                        // SAVED or ERROR_SAVING.
                        if (savePlaylistAfter) {
                            savePlaylist(playlist, filename);
                        }

                    } else {
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // Without a current playlist there is no id to report, so the error broadcast
                    // carries only the status.
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if (ACTION_PLAYLIST_SAVE.equals(action)) {
                // A null currentPlaylist or an empty file name makes savePlaylist report
                // ERROR_SAVING.
                updateStatus(PlaylistStatus.SAVING);
                String filename = i.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);

            } else if (ACTION_PLAYLIST_CANCEL.equals(action)) {
            }
        }
    }

    /**
     * Runs on the main thread as soon as the intent arrives, so a cancel can reach the read, write
     * or expansion the worker is busy with. The super call still queues the intent, and
     * onHandleIntent then passes it by.
     */
    @Override
    public int onStartCommand(Intent i, int flags, int startId) {
        if (i != null) {
            String action = i.getAction();

            if (ACTION_PLAYLIST_CANCEL.equals(action)) {
                // stop reading, writing, and expanding
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(i, flags, startId);
    }

    /**
     * A new PlaylistFile is stored in the field before reading so a cancel can reach it. The time
     * is taken before the read, so time spent reading is not counted in the age.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        playlistFile = new Playlist.PlaylistFile();
        try {
            if (playlistFile != null) {
                long atNow = System.currentTimeMillis();
                playlistFile.read(this, filename);
                // A cancelled read returns null and sets no new status here; the caller sets
                // CANCELLED_LOADING. A failed read sets ERROR_LOADING.
                if (!playlistFile.isCancelled() && !(playlistFile.state == Playlist.PlaylistFile.FileState.FAILED)) {
                    // With maxAge 0 or less any age is accepted. Otherwise a file saved 2 hours
                    // ago gives age 7,200,000, which is within the 86,400,000 default, so the
                    // status is FRESH. A timestamp in the future gives a negative age, which
                    // counts as STALE.
                    long age = atNow - playlistFile.timestamp;
                    if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                        playlist = new Playlist(playlistFile, this);
                        updateStatus(PlaylistStatus.FRESH);
                    } else {
                        updateStatus(PlaylistStatus.STALE);
                    }
                } else if (playlistFile.state == Playlist.PlaylistFile.FileState.FAILED) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                }
            }

        } catch (FileNotFoundException e) {
            updateStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            updateStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Null or empty inputs fail at once with ERROR_SAVING; otherwise the playlist is wrapped in a
     * new PlaylistFile and written to the app's private storage.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);

        } else {
            updateStatus(PlaylistStatus.SAVING);
            playlistFile = new Playlist.PlaylistFile(playlist);
            try {
                if (playlistFile != null) {
                    // The WRITING state is set before the file opens so the state checks in
                    // onDestroy and onStartCommand see a write in progress.
                    playlistFile.state = Playlist.PlaylistFile.FileState.WRITING;
                    DataOutputStream out = null;
                    try {
                        // openFileOutput in MODE_PRIVATE replaces any existing file of that name.
                        out = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)));
                        playlistFile.write(out);
                        playlistFile.state = Playlist.PlaylistFile.FileState.DONE;
                    } catch (IOException e) {
                        // The state is marked failed, then the exception is rethrown so the outer
                        // handler sets ERROR_SAVING and broadcasts.
                        playlistFile.state = Playlist.PlaylistFile.FileState.FAILED;
                        throw e;
                    } finally {
                        if (out != null) {
                            // An IOException from flush or close also reaches the outer handler,
                            // so SAVED is set only after the data is fully written out. The file
                            // is closed even when the flush fails.
                            try {
                                out.flush();
                            } finally {
                                out.close();
                            }
                        }
                    }

                    updateStatus(PlaylistStatus.SAVED);

                    // announce save
                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_PLAYLIST_SAVE);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(intent);
                }
            } catch (IOException e) {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * The status extra is taken from the field, so callers set the error status with updateStatus
     * first. The file name and playlist id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlist_id) {
        // announce error
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlist_id != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
        }
        sendBroadcast(intent);
    }
}
