/*
 * Drives the screens' context menu to set a track as ringtone, notification or alarm sound: menu
 * group 1, 2 or 3 picks the kind and the item id picks the row. A choice that passes every check
 * starts SetRingtoneService, which ScreenHost delivers; the test then reads back the MediaStore
 * row and the bytes of the new system default. Refusals are checked by their toast and by no
 * service being started. Permission paths are checked by answering the dialogs and system requests
 * the screen raises. setUp grants everything, so each test withdraws only what it examines.
 */
package com.tordenor.nct127chainmvsong;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import com.sun.net.httpserver.HttpServer;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Setting a track as ringtone, notification or alarm sound from the rows' context menu. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {

    /**
     * This prefix is shared by the service's broadcast actions (RINGTONE_SET, ERROR) and its
     * intent extras, so the trailing dot is part of each full name.
     */
    private static final String SERVICE = "com.tordenor.nct127chainmvsong.SetRingtoneService.";
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    private ScreenHost host;

    @Before
    public void setUp() {
        // The host must exist before any screen starts, so that the screens' bindService calls
        // reach the real services.
        host = new ScreenHost();
        // Every check starts out passing: storage is mounted, system settings are writable and the
        // storage permission is held.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        setCanWrite(true);
        shadowOf(host.app).grantPermissions(STORAGE);
    }

    /** Settings.System.canWrite follows the WRITE_SETTINGS app op. */
    private void setCanWrite(boolean allowed) {
        // Settings.System.canWrite reads this app op, so MODE_ERRORED makes the screen see
        // settings as not writable.
        shadowOf((AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), host.app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private static void choose(Activity screen, int group, int row) {
        // A one-off menu item carries the kind as its group id and the row as its item id; idling
        // the main looper then runs whatever the screen posts in reply, such as toasts and
        // dialogs.
        screen.onContextItemSelected(new RoboMenu(screen).add(group, row, 0, "item"));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent lastBroadcast() {
        List<Intent> sent = shadowOf(host.app).getBroadcastIntents();
        // Walks back from the newest broadcast to the service's latest one. The caller must know
        // that one was sent, since without a match the index falls below zero and get throws.
        for (int i = sent.size() - 1; ; i--) {
            if (sent.get(i).getAction().startsWith(SERVICE)) {
                return sent.get(i);
            }
        }
    }

    /** The host runs the service; returns the MediaStore row of the new default of type. */
    private ContentValues registered(int type) throws Exception {
        // Delivers the pending service intent and runs the looper until things are quiet, so the
        // work and its result broadcast are finished before anything is read.
        host.settle();
        assertEquals(SERVICE + "RINGTONE_SET", lastBroadcast().getAction());
        // The sound is found through the system default for the type, so the check covers both the
        // MediaStore insert and the default setting.
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(host.app, type);
        ContentValues values = new ContentValues();
        try (Cursor row = host.app.getContentResolver().query(sound, null, null, null, null)) {
            assertTrue(row.moveToFirst());
            DatabaseUtils.cursorRowToContentValues(row, values);
        }
        try (InputStream in = host.app.getContentResolver().openInputStream(sound)) {
            // The file content goes into the same ContentValues under an extra key, so callers can
            // compare it like a column.
            values.put("bytes", in.readAllBytes());
        }
        return values;
    }

    private void assertSetsFromScreen(Class<? extends Activity> cls, int row) throws Exception {
        Activity screen = host.start(cls);
        String name = cls.getSimpleName();
        Resources res = screen.getResources();
        // Resource and asset names come from the screen's class name, for example
        // Audio314260_track_files and the asset path Audio314260/ followed by the file name.
        String file = res.getStringArray(res.getIdentifier(name + "_track_files", "array", screen.getPackageName()))[row];
        String title = res.getStringArray(res.getIdentifier(name + "_track_titles", "array", screen.getPackageName()))[row];
        byte[] track;
        try (InputStream in = screen.getAssets().open(name + "/" + file)) {
            track = in.readAllBytes();
        }
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                MediaStore.Audio.AudioColumns.IS_ALARM};
        String[] dirs = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        // Groups 1 to 3 index types, flags and dirs at group - 1. For group 2, IS_NOTIFICATION
        // must be true, IS_RINGTONE and IS_ALARM false, and the relative path the notifications
        // directory.
        for (int group = 1; group <= 3; group++) {
            choose(screen, group, row);
            ContentValues values = registered(types[group - 1]);
            for (int i = 0; i < 3; i++) {
                // The flag name is the assertion message, so a failure names the wrong column.
                assertEquals(flags[i], i == group - 1, values.getAsBoolean(flags[i]));
            }
            assertEquals(title, values.getAsString(MediaStore.MediaColumns.TITLE));
            assertEquals(dirs[group - 1], values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
            assertArrayEquals(track, values.getAsByteArray("bytes"));
        }
    }

    @Test
    public void audio314260SetsEachKindOfSound() throws Exception {
        assertSetsFromScreen(Audio314260.class, 1);
    }

    @Test
    public void audio314306SetsEachKindOfSound() throws Exception {
        assertSetsFromScreen(Audio314306.class, 0);
    }

    @Test
    public void aRemoteFileIsDownloadedAndAFailedDownloadReportsAnError() throws Exception {
        byte[] body = "RIFF remote tone".getBytes("US-ASCII");
        // Port 0 lets the system pick a free port, which is read back through getAddress to build
        // the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Only this path has a context, so the server answers a request for any other file, such
        // as missing.wav, with 404.
        server.createContext("/remote_tone.wav", exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
            setRemote(base + "remote_tone.wav");
            // A REMOTE item is fetched over HTTP, so the stored bytes must equal the response body
            // exactly.
            assertArrayEquals(body, registered(RingtoneManager.TYPE_NOTIFICATION).getAsByteArray("bytes"));

            setRemote(base + "missing.wav");
            host.settle();
            Intent error = lastBroadcast();
            assertEquals(SERVICE + "ERROR", error.getAction());
            // The error message must include the requested file name.
            assertTrue(error.getStringExtra("com.tordenor.nct127chainmvsong.extra.ERROR_MESSAGE").contains("missing.wav"));
        } finally {
            // Stopping the server in finally frees the port even when an assertion fails.
            server.stop(0);
        }
    }

    private void setRemote(String uri) {
        // Starts the service directly rather than through a screen's menu, so only the download
        // path runs.
        host.app.startService(new Intent(host.app, SetRingtoneService.class)
                .putExtra(SERVICE + "AUDIO_ITEM", new AudioItem(uri, "Remote Tone", "", AudioItem.Source.REMOTE))
                .putExtra(SERVICE + "RINGTONE_TYPE", RingtoneManager.TYPE_NOTIFICATION));
    }

    private static void assertToast(String text) {
        assertEquals(text, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refusalsShowTheirToastAndStartNoService() throws Exception {
        for (Class<? extends Activity> cls : List.of(Audio314260.class, Audio314306.class)) {
            // Before the playlist manager's LOAD has run, the screen has no playlist.
            Activity screen = Robolectric.buildActivity(cls).setup().get();
            choose(screen, 2, 0);
            assertToast(screen.getString(R.string.error_no_playlist));
            // Settling delivers LOAD, so from here the screen has its playlist and the later
            // refusals come from the other checks.
            host.settle();
            // Item id 99 is past the end of the list, so the selection cannot be resolved.
            choose(screen, 2, 99);
            assertToast(screen.getString(R.string.error_could_not_get_selected_item));
            // With no phone radio, the ringtone kind (group 1) is refused. The phone type stays
            // NONE for the later choices, which shows they do not depend on it.
            shadowOf((TelephonyManager) screen.getSystemService(Context.TELEPHONY_SERVICE))
                    .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
            choose(screen, 1, 0);
            assertToast(screen.getString(R.string.unable_to_set_ringtone_on_wifi));
            // With storage removed the alarm kind is refused, and the toast names that kind
            // through the alarm_sound string.
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
            choose(screen, 3, 0);
            assertToast(screen.getString(R.string.unable_to_set_no_external_storage, screen.getString(R.string.alarm_sound)));
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            if (screen instanceof Audio314306) {
                // Row 3 of Audio314306 is a live stream, which cannot be stored as a notification
                // sound.
                choose(screen, 2, 3);
                assertToast(screen.getString(R.string.unable_to_set_live_stream,
                        screen.getString(R.string.notification_sound)));
            }
            // settle already consumed the LOAD intent, so any started intent left here would have
            // come from a refused choice.
            assertNull(shadowOf(host.app).getNextStartedService());
        }
    }

    private static void click(int message, Activity screen) {
        // Takes the latest dialog, checks its message resource and presses OK, then idles so the
        // screen's next step runs.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(screen.getString(message), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The system's answer to the screen's storage request; returns the request code. */
    private static int answer(ShadowActivity shadow, int result) {
        // Robolectric records the permission request as an activity started for result that
        // carries the requested names. The reply copies the system's result extras, with one
        // result per name.
        ShadowActivity.IntentForResult request = shadow.getNextStartedActivityForResult();
        String names = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";
        assertArrayEquals(new String[]{STORAGE}, request.intent.getStringArrayExtra(names));
        shadow.receiveResult(request.intent, Activity.RESULT_OK, new Intent().putExtra(names, new String[]{STORAGE})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{result}));
        return request.requestCode;
    }

    @Test
    public void permissionStepsGoOnOnlyWhenGranted() throws Exception {
        for (Class<? extends Activity> cls : List.of(Audio314260.class, Audio314306.class)) {
            Activity screen = host.start(cls);
            ShadowActivity shadow = shadowOf(screen);
            // Both rights are withdrawn, so the screen must ask for write-settings first and
            // storage second.
            setCanWrite(false);
            shadowOf(host.app).denyPermissions(STORAGE);
            // Write settings: the dialog sends the user to the system screen; refused there, it stops.
            choose(screen, 2, 0);
            click(R.string.write_settings_permission_request, screen);
            Intent settings = shadow.getNextStartedActivityForResult().intent;
            assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
            // Cancelling the system screen must end the flow before any storage permission is
            // requested.
            shadow.receiveResult(settings, Activity.RESULT_CANCELED, null);
            assertNull(shadow.getLastRequestedPermission());
            // Granted there, the storage request follows; its denial sets nothing.
            choose(screen, 2, 0);
            click(R.string.write_settings_permission_request, screen);
            // canWrite becomes true before the result is delivered, as it would after the user
            // allowed it on the system screen.
            setCanWrite(true);
            shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
            // Request code 2 matches the notification group chosen above, and the denied answer
            // must start no service.
            assertEquals(2, answer(shadow, PackageManager.PERMISSION_DENIED));
            assertNull(shadowOf(host.app).getNextStartedService());
            // After a denial the rationale dialog comes first; its OK asks, and the grant sets the alarm.
            shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
            choose(screen, 3, 0);
            click(R.string.file_save_permission_request, screen);
            shadowOf(host.app).grantPermissions(STORAGE);
            // Code 3 matches the alarm group; with the permission granted, the service goes on to
            // set the alarm.
            assertEquals(3, answer(shadow, PackageManager.PERMISSION_GRANTED));
            registered(RingtoneManager.TYPE_ALARM);
            // The flag is reset so the next screen class in the loop starts with no rationale
            // pending.
            shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, false);
        }
    }
}
