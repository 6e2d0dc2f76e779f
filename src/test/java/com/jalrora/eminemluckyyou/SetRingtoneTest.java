/*
 * Tests the row context-menu entries in groups 1 to 3, which set a track as the default ringtone,
 * notification or alarm sound through the service named by SERVICE. setUp grants storage, mounts
 * external storage, maps wav to a MIME type, reads the asset bytes copies are compared against,
 * and records each RINGTONE_SET or ERROR broadcast with its prefix stripped. choose() opens a
 * row's menu and selects a group's entry, and awaitBroadcasts pumps until the service's worker
 * thread reports. assertSet reads the media store row behind the new default. The permission tests
 * cover the write-settings rationale and settings screen, storage requests, and replaying a
 * request only after a grant.
 */
package com.jalrora.eminemluckyyou;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Setting a row's track as ringtone, notification or alarm sound from its context menu. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneTest {

    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    /**
     * Prefix of the service's broadcast actions; the receiver strips it, so tests compare short
     * names such as "ERROR".
     */
    private static final String SERVICE = "com.jalrora.eminemluckyyou.SetRingtoneService.";
    /**
     * Filled on the main thread as broadcasts arrive and never cleared, so counts passed to
     * awaitBroadcasts are totals for the test.
     */
    private final List<String> broadcasts = new ArrayList<>();
    private Application app;
    private Audio417964 activity;
    private byte[] tone;

    @Before
    public void setUp() throws Exception {
        Audio417964_PlaylistManager.setCurrentPlaylist(null);
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Robolectric's MIME map starts without this entry, so it is added for the wav tracks.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("wav", "audio/x-wav");
        // The bytes of the first track's asset. assertSet expects the file behind each new default
        // to equal them.
        tone = app.getAssets().open("audio/tone1.wav").readAllBytes();
        IntentFilter filter = new IntentFilter(SERVICE + "RINGTONE_SET");
        filter.addAction(SERVICE + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction().replace(SERVICE, ""));
            }
        }, filter);
    }

    @Test
    public void setsEachSoundTypeAsDefault() throws Exception {
        activity = TestHost.launch(null).get();
        // Group n is sound type n: 1 ringtone, 2 notification, 3 alarm. The wait is for the
        // running total, because broadcasts accumulate across the loop.
        for (int group = 1; group <= 3; group++) {
            choose(0, group);
            awaitBroadcasts(group);
            assertSet(group);
        }
        assertEquals(List.of("RINGTONE_SET", "RINGTONE_SET", "RINGTONE_SET"), broadcasts);
    }

    @Test
    public void writeSettingsRationaleOpensSettingsAndReplaysOnlyWhenGranted() throws Exception {
        activity = TestHost.launch(null).get();
        ShadowActivity screen = shadowOf(activity);
        // The write-settings app op is set to errored, so selecting the entry shows the rationale
        // dialog instead of starting the service.
        canWriteSettings(false);
        choose(0, 2);
        assertEquals(app.getString(R.string.write_settings_permission_request),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        clickOk();
        ShadowActivity.IntentForResult settings = screen.getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals("package:com.jalrora.eminemluckyyou", settings.intent.getDataString());
        // The settings screen is opened for a result with request code 50, which the result calls
        // below reuse.
        assertEquals(50, settings.requestCode);

        // Refused: the request is dropped, so a later grant replays nothing.
        screen.callOnActivityResult(50, Activity.RESULT_CANCELED, null);
        canWriteSettings(true);
        screen.callOnActivityResult(50, Activity.RESULT_OK, null);
        // Nothing was replayed, so no service was started.
        assertNull(shadowOf(app).peekNextStartedService());

        canWriteSettings(false);
        choose(0, 2);
        clickOk();
        canWriteSettings(true);
        // This time the request was kept while the settings screen was open, so the OK result
        // replays it and the notification sound is set.
        screen.callOnActivityResult(50, Activity.RESULT_OK, null);
        awaitBroadcasts(1);
        assertSet(2);
    }

    @Test
    public void storagePermissionIsRequestedWithTheTypeAsCode() throws Exception {
        activity = TestHost.launch(null).get();
        shadowOf(app).denyPermissions(STORAGE);
        choose(0, 3);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The request code is the entry's group number (3 for alarm), which is how the grant
        // result finds which sound to set.
        assertEquals(3, request.requestCode);
        assertArrayEquals(new String[]{STORAGE}, request.requestedPermissions);
        // No service starts until the grant arrives; the grant below replays the alarm request.
        assertNull(shadowOf(app).peekNextStartedService());
        shadowOf(app).grantPermissions(STORAGE);
        activity.onRequestPermissionsResult(3, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        awaitBroadcasts(1);
        assertSet(3);
    }

    @Test
    public void noStorageOrNoPhoneShowsToastAndSetsNothing() {
        activity = TestHost.launch(null).get();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        choose(0, 2);
        // A removed storage card stops the request in the activity, with a toast naming the sound
        // type.
        assertEquals("Unable to set notification sound: no external storage",
                ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).peekNextStartedService());

        // The ringtone entry asked for storage with a phone; the grant comes without one.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).denyPermissions(STORAGE);
        choose(0, 1);
        // The phone type changes between the request and the grant, so the check made when the
        // grant arrives refuses it.
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        activity.onRequestPermissionsResult(1, new String[]{STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(app.getString(R.string.unable_to_set_ringtone_on_wifi),
                ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).peekNextStartedService());
        // Without a phone, the ringtone entry is no longer in the row's menu.
        assertNull(menuItem(0, 1));
    }

    @Test
    public void liveStreamIsRefusedAndMissingAssetBroadcastsError() {
        activity = TestHost.launch(null).get();
        // A list with a live stream and an asset that does not exist. The broadcast that follows
        // makes the screen take this list.
        Audio417964_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("test", "Test")
                .expand(new String[]{"http://127.0.0.1:9/live", "missing.wav"},
                        new String[]{"Radio", "Gone"}, new String[]{"", ""},
                        new String[]{"live", "asset"}).build());
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent(
                "com.jalrora.eminemluckyyou.Audio417964.PlaylistManager.broadcast.PLAYLIST_EXPANDED"));
        TestHost.pump();
        choose(0, 3);
        // A live stream is refused in the activity, with a toast, before any service starts.
        assertEquals("Unable to set a live stream as alarm sound", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).peekNextStartedService());
        // The missing asset gets past the activity and fails inside the service. The result is an
        // ERROR broadcast, no alarm default and no media store row.
        choose(1, 3);
        awaitBroadcasts(1);
        assertEquals(List.of("ERROR"), broadcasts);
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
        try (Cursor rows = app.getContentResolver().query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            assertEquals(0, rows.getCount());
        }
    }

    /** The default of the menu group's type is a media store row of that type, its file in its folder. */
    private void assertSet(int group) throws Exception {
        // Group 1 to 3 maps to the ringtone, notification and alarm types through the same index
        // into each array.
        int type = new int[]{RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION,
                RingtoneManager.TYPE_ALARM}[group - 1];
        try (Cursor row = app.getContentResolver().query(
                RingtoneManager.getActualDefaultRingtoneUri(app, type), new String[]{"_data",
                new String[]{"is_ringtone", "is_notification", "is_alarm"}[group - 1]}, null, null, null)) {
            assertTrue(row.moveToFirst());
            File file = new File(row.getString(0));
            // The copy is expected in the folder named for its type.
            assertEquals(new String[]{"Ringtones", "Notifications", "Alarms"}[group - 1],
                    file.getParentFile().getName());
            assertArrayEquals(tone, Files.readAllBytes(file.toPath()));
            assertEquals(1, row.getInt(1));
        }
    }

    /** The service works on its own thread; its broadcast tells when it is done. */
    private void awaitBroadcasts(int count) {
        // Waits at most 5000 ms. A timeout returns false and fails the assert instead of hanging.
        assertTrue(TestHost.pumpUntil(() -> broadcasts.size() >= count, 5000));
    }

    private static void clickOk() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The pump runs whatever the click queued before the test checks what was started.
        TestHost.pump();
    }

    private void canWriteSettings(boolean allowed) {
        // MODE_ERRORED denies writing settings, and MODE_ALLOWED grants it.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** Opens the row's context menu and picks the entry of the given group. */
    private void choose(int position, int group) {
        MenuItem item = menuItem(position, group);
        assertNotNull(item);
        activity.onContextItemSelected(item);
    }

    private MenuItem menuItem(int position, int group) {
        // Rows are the children of the recycler's first child, taken by their position on screen.
        ViewGroup rows = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.recycler)).getChildAt(0);
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        rows.getChildAt(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        // No entry of that group in the menu gives null, as for the ringtone entry when there is
        // no phone.
        return null;
    }
}
