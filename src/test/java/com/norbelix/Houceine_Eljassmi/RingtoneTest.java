/*
 * Drives the sound-setting menu actions of both screens against a content provider registered
 * under the media store authority, with external storage mounted. Each test listens for the
 * success and error broadcasts of the set-ringtone work. The first test takes the write-settings
 * detour: with the app op errored, confirming the dialog starts the system settings screen for a
 * result, and once the op is allowed and storage is granted, delivering that result resumes the
 * request. The other tests check that refusals, a failed copy and a denied permission send no
 * success and leave the ringtone unset.
 */
package com.norbelix.Houceine_Eljassmi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Setting a track as a sound from a row's context menu, with the write-settings detour; then the
 * refusals, a file that cannot be copied and a denied permission.
 */
public class RingtoneTest extends HarnessTest {

    /**
     * The device's media store: it keeps what is inserted and knows its MIME type.
     */
    public static class MediaStoreStandIn extends ContentProvider {
        /**
         * Inserted rows, kept in order. The id appended to a returned URI is the row's 1-based
         * position, which getType maps back by subtracting one.
         */
        private final List<ContentValues> rows = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            // The first insert returns id 1, so getType on that URI reads rows.get(0).
            return ContentUris.withAppendedId(uri, rows.size());
        }

        @Override
        public String getType(Uri uri) {
            // Answers with the MIME type column of the inserted row, so a type lookup on the
            // default sound URI shows what the app stored.
            return rows.get((int) ContentUris.parseId(uri) - 1).getAsString(MediaStore.MediaColumns.MIME_TYPE);
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Queries, deletes and updates do nothing here.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    private List<Intent> answers;

    @Before
    public void listenForAnswers() {
        // Registered before each test, so inserts the app makes into the media store land in this
        // provider.
        Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // answers is expected to gather broadcasts with these two actions in the order they
        // arrive. The tests read only answers.get(0).
        answers = harness.hear("com.example.audioplayer.SetRingtoneService.RINGTONE_SET", "com.example.audioplayer.SetRingtoneService.ERROR");
    }

    /**
     * Sets the WRITE_SETTINGS app op for this app's uid and package through the shadow. This op
     * decides whether the write-settings detour is needed.
     */
    private void allowWriteSettings(int mode) {
        AppOpsManager ops = (AppOpsManager) harness.app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(ops).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), harness.app.getPackageName(), mode);
    }

    @Test
    public void aTrackBecomesTheNotificationSoundAfterTheWriteSettingsDetour() {
        // With the op errored, picking the notification sound shows a dialog whose positive button
        // leads to the system write-settings screen for this app's own package URI.
        allowWriteSettings(AppOpsManager.MODE_ERRORED);
        Audio570024 screen = harness.start(Audio570024.class);
        assertTrue(harness.pick(screen, 0, R.string.audio_context_menu_notification_sound));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets pending work run once before the started activity is read.
        harness.until(() -> true);
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals("package:com.norbelix.Houceine_Eljassmi", settings.getDataString());

        // The op is allowed and storage granted before the result is delivered, so the resumed
        // request can go through without another prompt.
        allowWriteSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(harness.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        // Waits for the first broadcast. A success means the asset was copied to the public
        // notifications directory (6390 bytes here) and made the default notification sound with
        // type audio/ogg.
        harness.until(() -> !answers.isEmpty());
        assertEquals("com.example.audioplayer.SetRingtoneService.RINGTONE_SET", answers.get(0).getAction());
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS), "chime.ogg");
        assertEquals(6390, copy.length());
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(harness.app, RingtoneManager.TYPE_NOTIFICATION);
        assertEquals("audio/ogg", harness.app.getContentResolver().getType(sound));
    }

    @Test
    public void aLiveStreamOrMissingStorageIsRefusedAndAFileThatCannotBeReadIsAnError() {
        // Storage permission is granted up front, so only the refusal rules are under test.
        shadowOf(harness.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Audio570049 screen = harness.start(Audio570049.class);
        // Row 2 is the live stream, which is refused with a toast before any work starts.
        assertTrue(harness.pick(screen, 2, R.string.audio_context_menu_alarm_sound));
        assertEquals("A live stream cannot be set as alarm sound", ShadowToast.getTextOfLatestToast());

        // With storage removed, row 0 is refused as well. deliverStarts then runs any started
        // work, so an empty answers list shows that nothing was sent.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertTrue(harness.pick(screen, 0, R.string.audio_context_menu_ringtone));
        assertEquals("No external storage to save the ringtone", ShadowToast.getTextOfLatestToast());
        harness.deliverStarts();
        assertTrue(answers.isEmpty());

        // Row 1's remote file is served as a 404, so the copy fails. The error broadcast carries
        // the file's URL in its message, and no ringtone is set.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        harness.server.serve(AppHarness.RAIN, 404, "text/html", new byte[0]);
        assertTrue(harness.pick(screen, 1, R.string.audio_context_menu_ringtone));
        harness.until(() -> !answers.isEmpty());
        assertEquals("com.example.audioplayer.SetRingtoneService.ERROR", answers.get(0).getAction());
        assertTrue(answers.get(0).getStringExtra("com.example.audioplayer.extra.ERROR_MESSAGE").contains(AppHarness.RAIN));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(harness.app, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void aDeniedPermissionDropsTheRequest() {
        // The storage permission is not granted, and the permission result is then delivered as
        // denied.
        Audio570024 screen = harness.start(Audio570024.class);
        assertTrue(harness.pick(screen, 0, R.string.audio_context_menu_ringtone));
        screen.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        // Granting the permission afterwards and delivering a later activity result must not
        // revive the dropped request. settle runs pending work, and no broadcast arrives.
        shadowOf(harness.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onActivityResult(50, Activity.RESULT_OK, null);
        harness.settle();
        assertTrue(answers.isEmpty());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(harness.app, RingtoneManager.TYPE_RINGTONE));
    }
}
