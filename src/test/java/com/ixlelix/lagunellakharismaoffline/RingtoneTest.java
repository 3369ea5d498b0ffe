/*
 * Checks that the ringtone, notification and alarm items of a track's long-press menu copy the
 * track into the matching public folder, add a media store row with the matching flag and make
 * that row the default sound. MediaStandIn is registered under the media authority and keeps every
 * inserted row, so assertSet can derive the expected default URI from the row count. The start
 * helper sets the storage state, the write-settings app op and the granted permissions before the
 * screen opens. The tests then walk through the write-settings dialog, the storage permission
 * request and the cases that only show a toast.
 */
package com.ixlelix.lagunellakharismaoffline;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.media.RingtoneManager.TYPE_ALARM;
import static android.media.RingtoneManager.TYPE_NOTIFICATION;
import static android.media.RingtoneManager.TYPE_RINGTONE;
import static android.os.Environment.DIRECTORY_ALARMS;
import static android.os.Environment.DIRECTORY_NOTIFICATIONS;
import static android.os.Environment.DIRECTORY_RINGTONES;
import static android.provider.MediaStore.Audio.AudioColumns.IS_ALARM;
import static android.provider.MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
import static android.provider.MediaStore.Audio.AudioColumns.IS_RINGTONE;
import static com.ixlelix.lagunellakharismaoffline.TrackInfoTest.choose;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    /**
     * Reused for granting, denying and reporting the permission result.
     */
    private static final String[] STORAGE = {WRITE_EXTERNAL_STORAGE};
    private final Device device = new Device();
    /**
     * Registered under the media authority, so media store inserts made during the test land in
     * rows.
     */
    private final MediaStandIn media = Robolectric.setupContentProvider(MediaStandIn.class, "media");

    /** Stand-in for the device's media store: Robolectric's FakeMediaProvider deletes by item id only. */
    public static class MediaStandIn extends ContentProvider {
        /**
         * Rows keep insertion order; the last one is the entry for the most recently set sound.
         */
        final List<ContentValues> rows = new ArrayList<>();

        public boolean onCreate() {
            return true;
        }

        public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            // Ids start at 1 and equal the row count after the insert, so the third insert returns
            // id 3; assertSet depends on this.
            return ContentUris.withAppendedId(uri, rows.size());
        }

        /**
         * Deletes, queries and updates are not recorded, and each returns 0 or null.
         */
        public int delete(Uri uri, String where, String[] args) {
            return 0;
        }

        public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
            return null;
        }

        public String getType(Uri uri) {
            return null;
        }

        public int update(Uri uri, ContentValues values, String where, String[] args) {
            return 0;
        }
    }

    /** The user's "modify system settings" switch for the app. */
    private void writeSettings(boolean allowed) {
        // Keyed by this process's uid and package, so it applies to the app under test; tests
        // toggle it mid-flow to mimic the user changing the switch.
        shadowOf((AppOpsManager) device.app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), device.app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /**
     * Storage state and the app op are set before device.start, so the screen sees them from its
     * first check.
     */
    private Audio485432 start(boolean canWriteSettings, String... granted) {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        writeSettings(canWriteSettings);
        shadowOf(device.app).grantPermissions(granted);
        return device.start();
    }

    /** Waits for the default sound of type: the last media store entry, of kind; track (1-3) copied to folder. */
    private void assertSet(int type, String folder, String kind, int track) {
        // Polled until a default exists, then its exact value is checked.
        assertTrue(device.until(() -> RingtoneManager.getActualDefaultRingtoneUri(device.app, type) != null));
        // The expected id is the row count, the id MediaStandIn returned for its latest insert;
        // after three inserts this is the external audio URI with id 3.
        assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, media.rows.size()),
                RingtoneManager.getActualDefaultRingtoneUri(device.app, type));
        // The newest row must carry the flag for kind, for example IS_ALARM when the alarm was
        // set.
        assertTrue(media.rows.get(media.rows.size() - 1).getAsBoolean(kind));
        File copy = new File(Environment.getExternalStoragePublicDirectory(folder), "track" + track + ".wav");
        // Lengths are indexed by track - 1, so track 2 must be copied at 16044 bytes.
        assertEquals(new long[]{8044, 16044, 12044}[track - 1], copy.length());
    }

    private void assertNotSet(int type) {
        // Settles first so pending work has run before the absence is asserted.
        device.settle();
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(device.app, type));
    }

    @Test
    public void eachItemSetsItsDefaultSound() {
        start(true, WRITE_EXTERNAL_STORAGE);
        // Row 0 with menu group 1 sets track1 as the ringtone; the next calls pair row 1 with
        // group 2 for the notification and row 2 with group 3 for the alarm.
        choose(device, 0, 1);
        assertSet(TYPE_RINGTONE, DIRECTORY_RINGTONES, IS_RINGTONE, 1);
        choose(device, 1, 2);
        assertSet(TYPE_NOTIFICATION, DIRECTORY_NOTIFICATIONS, IS_NOTIFICATION, 2);
        choose(device, 2, 3);
        assertSet(TYPE_ALARM, DIRECTORY_ALARMS, IS_ALARM, 3);
    }

    @Test
    public void writeSettingsAskedFirst() {
        // Write settings is off, so choosing an item shows a dialog before anything is set.
        Audio485432 screen = start(false, WRITE_EXTERNAL_STORAGE);
        choose(device, 1, 2);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        device.settle();
        ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
        // Request code 50 is also used below for the late result that must be ignored.
        assertEquals(50, request.requestCode);
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", request.intent.getAction());
        writeSettings(true);
        // The switch is turned on before the result arrives, so the pending notification request
        // completes.
        shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK, null);
        assertSet(TYPE_NOTIFICATION, DIRECTORY_NOTIFICATIONS, IS_NOTIFICATION, 2);

        writeSettings(false);
        choose(device, 0, 3);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        device.settle();
        // Declining opens no settings screen.
        assertNull(shadowOf(screen).getNextStartedActivityForResult());
        writeSettings(true);
        // A late result with code 50 after declining must not revive the abandoned alarm request.
        screen.onActivityResult(50, Activity.RESULT_OK, null);
        assertNotSet(TYPE_ALARM);
    }

    @Test
    public void storagePermissionRequestedWithSoundTypeAsCode() {
        // Storage permission is not granted, so choosing an item requests it.
        Audio485432 screen = start(true);
        choose(device, 2, 3);
        // The request code equals the chosen menu group, 3 here and 1 below.
        assertEquals(3, shadowOf(screen).getLastRequestedPermission().requestCode);
        shadowOf(device.app).grantPermissions(STORAGE);
        // Granting and then delivering the result completes the pending alarm.
        screen.onRequestPermissionsResult(3, STORAGE, new int[]{PackageManager.PERMISSION_GRANTED});
        assertSet(TYPE_ALARM, DIRECTORY_ALARMS, IS_ALARM, 3);

        shadowOf(device.app).denyPermissions(STORAGE);
        choose(device, 0, 1);
        assertEquals(1, shadowOf(screen).getLastRequestedPermission().requestCode);
        screen.onRequestPermissionsResult(1, STORAGE, new int[]{PackageManager.PERMISSION_DENIED});
        // A denied result leaves the ringtone unset.
        assertNotSet(TYPE_RINGTONE);
    }

    @Test
    public void noStorageOrLiveStreamOnlyToasts() throws Exception {
        // Storage is unmounted before the screen starts, and startWith saves a playlist whose row
        // 1 is a live stream.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        shadowOf(device.app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        TrackInfoTest.startWith(device, "http://127.0.0.1/live");
        choose(device, 0, 2);
        assertEquals("Unable to set notification sound: no external storage", ShadowToast.getTextOfLatestToast());
        // Only a toast appears; no service is started.
        assertNull(shadowOf(device.app).getNextStartedService());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Row 1 is the live stream, which is refused as an alarm even with storage mounted.
        choose(device, 1, 3);
        assertEquals("A live stream can't be set as alarm sound", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(device.app).getNextStartedService());
    }
}
