/*
 * Tests setting a track as ringtone, notification or alarm sound from a row's context menu, and
 * SetRingtoneService on its own. choose() fakes a context-menu pick whose item id is the row and
 * whose group selects the sound: group 2 leads to TYPE_NOTIFICATION, group 3 to TYPE_ALARM, and
 * group 1 gives the ringtone refusal. The screen then either shows a toast or dialog, asks for a
 * permission, or queues a start of the service; run() executes that start synchronously and
 * returns the one broadcast it sends. Each test begins with storage mounted, storage permission
 * granted and an empty start queue.
 */
package com.RalteZa.suarajangkrikmp3;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static android.media.RingtoneManager.TYPE_ALARM;
import static android.media.RingtoneManager.TYPE_NOTIFICATION;
import static android.media.RingtoneManager.TYPE_RINGTONE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    private Application app;
    private Audio165097 activity;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(STORAGE);
        activity = Host.launch().get();
        // Launch starts services of its own; draining them means any start found later was caused
        // by the test.
        while (shadowOf(app).getNextStartedService() != null) {
        }
    }

    private void choose(int group, int row) {
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        activity.onContextItemSelected(item);
        Host.idle();
    }

    /**
     * Exactly one broadcast per run is required; its action is returned so callers can compare set
     * against error.
     */
    private String run(Intent intent) {
        int before = shadowOf(app).getBroadcastIntents().size();
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        Host.idle();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals(before + 1, sent.size());
        return sent.get(before).getAction();
    }

    /**
     * Sets the write-settings app-op for this app's uid; MODE_ERRORED makes the permission check
     * fail and MODE_ALLOWED makes it pass.
     */
    private void writeSettings(int mode) {
        shadowOf(app.getSystemService(AppOpsManager.class))
                .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }

    /**
     * Takes the latest dialog and checks that its message is the given string resource.
     */
    private AlertDialog dialog(int message) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(message), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        return dialog;
    }

    private void setsSound(int group, int row, int type, String folder, String flag) throws Exception {
        choose(group, row);
        // The start the pick queued is run; its broadcast must be the success one.
        assertEquals(SetRingtoneService.BROADCAST_RINGTONE_SET, run(shadowOf(app).getNextStartedService()));
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, type);
        // The default sound for the type must point at a media entry whose flag column for that
        // type is 1 and whose file sits in the matching public folder.
        Cursor entry = app.getContentResolver().query(uri, new String[] {MediaStore.MediaColumns.DATA, flag}, null, null, null);
        assertTrue(entry.moveToFirst());
        File file = new File(entry.getString(0));
        assertEquals(1, entry.getInt(1));
        entry.close();
        assertEquals(new File(Environment.getExternalStorageDirectory(), folder), file.getParentFile());
        // The copied file must hold the same bytes as the asset under "audio/" named in the row's
        // file entry.
        String name = activity.getResources().getStringArray(R.array.Audio165097_track_files)[row];
        assertArrayEquals(app.getAssets().open("audio/" + name).readAllBytes(), Files.readAllBytes(file.toPath()));
    }

    @Test
    public void setsNotificationThenAlarm() throws Exception {
        setsSound(2, 1, TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, MediaStore.Audio.AudioColumns.IS_NOTIFICATION);
        setsSound(3, 2, TYPE_ALARM, Environment.DIRECTORY_ALARMS, MediaStore.Audio.AudioColumns.IS_ALARM);
    }

    @Test
    public void writeSettingsAskedFirst() {
        // With write-settings denied, a pick shows a request dialog; declining opens no settings
        // screen.
        writeSettings(AppOpsManager.MODE_ERRORED);
        choose(2, 1);
        dialog(R.string.write_settings_permission_request).getButton(BUTTON_NEGATIVE).performClick();
        Host.idle();
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        // After declining, even a later grant and a result with code 50 start no service.
        writeSettings(AppOpsManager.MODE_ALLOWED);
        activity.onActivityResult(50, Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(app).getNextStartedService());

        writeSettings(AppOpsManager.MODE_ERRORED);
        choose(3, 2);
        // Agreeing opens the write-settings screen for this package with request code 50.
        dialog(R.string.write_settings_permission_request).getButton(BUTTON_POSITIVE).performClick();
        Host.idle();
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals("package:" + app.getPackageName(), settings.intent.getDataString());
        assertEquals(50, settings.requestCode);
        writeSettings(AppOpsManager.MODE_ALLOWED);
        // With settings now allowed, the result starts the service for the alarm and row 2,
        // "jangkrik_3.wav", though the result itself is cancelled.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(TYPE_ALARM, started.getIntExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, 0));
        assertEquals("jangkrik_3.wav", ((AudioItem) started.getParcelableExtra(SetRingtoneService.EXTRA_AUDIO_ITEM)).uri);
    }

    @Test
    public void storagePermissionAskedWhenMissing() {
        shadowOf(app).denyPermissions(STORAGE);
        choose(3, 2);
        // The storage request carries the group as its code, 3 for alarm, and a denial starts
        // nothing.
        assertEquals(3, shadowOf(activity).getLastRequestedPermission().requestCode);
        answer(PackageManager.PERMISSION_DENIED);
        assertNull(shadowOf(app).getNextStartedService());

        // When a rationale is due, a dialog comes before the request; agreeing requests with code
        // 2, and a grant starts the notification job.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        choose(2, 1);
        dialog(R.string.file_save_permission_request).getButton(BUTTON_POSITIVE).performClick();
        Host.idle();
        assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestCode);
        answer(PackageManager.PERMISSION_GRANTED);
        assertEquals(TYPE_NOTIFICATION, shadowOf(app).getNextStartedService().getIntExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, 0));
    }

    private void answer(int result) {
        // A permission result is fed back through the activity-result path with the standard names
        // and results extras for the storage permission.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[] {STORAGE})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] {result}));
    }

    @Test
    public void refusalsAreToasts() {
        // Unmounted storage gives a notification refusal toast.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        choose(2, 1);
        assertEquals("Unable to set notification sound: no external storage", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // A device with no phone radio refuses ringtones.
        shadowOf(activity.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        choose(1, 1);
        assertEquals(activity.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
        // A stream track cannot be an alarm; none of the three refusals starts a service.
        Host.audioService.getPlaylist().getItem(0).trackType = AudioItem.TrackType.STREAM;
        choose(3, 0);
        assertEquals("A live stream can't be set as alarm", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void serviceFetchesWebFileAndReportsFailures() throws Exception {
        // A local server answers only "/tone.mp3" with four bytes; any other path gets a 404.
        byte[] body = {1, 2, 3, 4};
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/tone.mp3", x -> {
            x.sendResponseHeaders(200, body.length);
            x.getResponseBody().write(body);
            x.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort();
            // A FILE track with a web URL is downloaded, and the ringtone's content must be those
            // four bytes.
            assertEquals(SetRingtoneService.BROADCAST_RINGTONE_SET, run(intent(url + "/tone.mp3", AudioItem.TrackType.FILE)));
            assertArrayEquals(body, app.getContentResolver().openInputStream(RingtoneManager.getActualDefaultRingtoneUri(app, TYPE_RINGTONE)).readAllBytes());
            // A missing web file and a missing asset both end in the error broadcast.
            assertEquals(SetRingtoneService.BROADCAST_ERROR, run(intent(url + "/gone.mp3", AudioItem.TrackType.FILE)));
            assertEquals(SetRingtoneService.BROADCAST_ERROR, run(intent("gone.wav", AudioItem.TrackType.ASSET)));
        } finally {
            server.stop(0);
        }
    }

    private Intent intent(String uri, AudioItem.TrackType trackType) {
        // Builds the service intent directly for a ringtone with "audio" as the asset folder,
        // skipping the screen.
        return new Intent(app, SetRingtoneService.class)
                .putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, new AudioItem(uri, "Tone", "", trackType))
                .putExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER, "audio")
                .putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, TYPE_RINGTONE);
    }
}
