package com.jalrora.eminemluckyyou;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.ViewGroup;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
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
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> broadcasts = new ArrayList<>();
    private Audio417964 activity;

    @Before
    public void setUp() {
        Audio417964_PlaylistManager.setCurrentPlaylist(null);
        shadowOf(app).grantPermissions(STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        IntentFilter filter = new IntentFilter("com.jalrora.eminemluckyyou.SetRingtoneService.RINGTONE_SET");
        filter.addAction("com.jalrora.eminemluckyyou.SetRingtoneService.ERROR");
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction().replaceAll(".*\\.", ""));
            }
        }, filter);
    }

    @Test
    public void setsEachSoundTypeAsDefault() throws Exception {
        activity = TestHost.launch(null).get();
        byte[] tone = app.getAssets().open("audio/tone1.wav").readAllBytes();
        assertSet(1, RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, tone);
        assertSet(2, RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, tone);
        assertSet(3, RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, tone);
        assertEquals(List.of("RINGTONE_SET", "RINGTONE_SET", "RINGTONE_SET"), broadcasts);
    }

    @Test
    public void writeSettingsRationaleOpensSettingsAndReplaysOnlyWhenGranted() throws Exception {
        activity = TestHost.launch(null).get();
        ShadowActivity screen = shadowOf(activity);
        canWriteSettings(false);
        choose(0, 2);
        assertEquals(app.getString(R.string.write_settings_permission_request),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowActivity.IntentForResult settings = screen.getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals("package:com.jalrora.eminemluckyyou", settings.intent.getDataString());
        assertEquals(50, settings.requestCode);

        // Refused: the request is dropped, so a later grant replays nothing.
        screen.callOnActivityResult(50, Activity.RESULT_CANCELED, null);
        TestHost.pump();
        canWriteSettings(true);
        screen.callOnActivityResult(50, Activity.RESULT_OK, null);
        TestHost.pump();
        assertNull(setting(RingtoneManager.TYPE_NOTIFICATION));

        canWriteSettings(false);
        choose(0, 2);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        canWriteSettings(true);
        screen.callOnActivityResult(50, Activity.RESULT_OK, null);
        TestHost.pump();
        assertSetTo(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, null);
    }

    @Test
    public void storagePermissionIsRequestedWithTheTypeAsCode() throws Exception {
        activity = TestHost.launch(null).get();
        shadowOf(app).denyPermissions(STORAGE);
        choose(0, 3);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(3, request.requestCode);
        assertArrayEquals(new String[]{STORAGE}, request.requestedPermissions);
        assertNull(setting(RingtoneManager.TYPE_ALARM));
        shadowOf(app).grantPermissions(STORAGE);
        activity.onRequestPermissionsResult(3, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        TestHost.pump();
        assertSetTo(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, null);
    }

    @Test
    public void noStorageOrNoPhoneShowsToastAndSetsNothing() {
        activity = TestHost.launch(null).get();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        choose(0, 2);
        assertEquals("Unable to set notification sound: no external storage",
                ShadowToast.getTextOfLatestToast());

        // The ringtone entry asked for storage with a phone; the grant comes without one.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).denyPermissions(STORAGE);
        choose(0, 1);
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        activity.onRequestPermissionsResult(1, new String[]{STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        TestHost.pump();
        assertEquals(app.getString(R.string.unable_to_set_ringtone_on_wifi),
                ShadowToast.getTextOfLatestToast());
        assertNull(menuItem(0, 1));
        assertNull(setting(RingtoneManager.TYPE_RINGTONE));
        assertNull(setting(RingtoneManager.TYPE_NOTIFICATION));
        assertTrue(broadcasts.isEmpty());
    }

    @Test
    public void liveStreamIsRefusedAndMissingAssetBroadcastsError() {
        activity = TestHost.launch(null).get();
        Audio417964_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("test", "Test")
                .expand(new String[]{"http://127.0.0.1:9/live", "missing.wav"},
                        new String[]{"Radio", "Gone"}, new String[]{"", ""},
                        new String[]{"live", "asset"}).build());
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent(
                "com.jalrora.eminemluckyyou.Audio417964.PlaylistManager.broadcast.PLAYLIST_EXPANDED"));
        TestHost.pump();
        choose(0, 3);
        assertEquals("Unable to set a live stream as alarm sound", ShadowToast.getTextOfLatestToast());
        assertTrue(broadcasts.isEmpty());
        choose(1, 3);
        assertEquals(List.of("ERROR"), broadcasts);
        assertNull(setting(RingtoneManager.TYPE_ALARM));
        assertFalse(new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_ALARMS), "missing.wav").exists());
    }

    private void assertSet(int group, int type, String directory, byte[] content) throws Exception {
        choose(0, group);
        assertSetTo(type, directory, content);
    }

    /** The copied file exists and the default of the type is its media store row. */
    private void assertSetTo(int type, String directory, byte[] content) throws Exception {
        File file = new File(Environment.getExternalStoragePublicDirectory(directory), "tone1.wav");
        assertTrue(file.exists());
        if (content != null) {
            assertArrayEquals(content, Files.readAllBytes(file.toPath()));
        }
        List<ShadowContentResolver.InsertStatement> inserts =
                shadowOf(app.getContentResolver()).getInsertStatements();
        ShadowContentResolver.InsertStatement row = inserts.get(inserts.size() - 1);
        ContentValues values = row.getContentValues();
        assertEquals(file.getAbsolutePath(), values.getAsString(MediaStore.MediaColumns.DATA));
        String column = type == RingtoneManager.TYPE_RINGTONE ? MediaStore.Audio.AudioColumns.IS_RINGTONE
                : type == RingtoneManager.TYPE_NOTIFICATION ? MediaStore.Audio.AudioColumns.IS_NOTIFICATION
                : MediaStore.Audio.AudioColumns.IS_ALARM;
        assertTrue(values.getAsBoolean(column));
        assertEquals(row.getUri() + "/" + inserts.size(), setting(type));
    }

    private String setting(int type) {
        android.net.Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, type);
        return uri == null ? null : uri.toString();
    }

    private void canWriteSettings(boolean allowed) {
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** Opens the row's context menu and picks the entry of the given group. */
    private void choose(int position, int group) {
        MenuItem item = menuItem(position, group);
        assertNotNull(item);
        activity.onContextItemSelected(item);
        TestHost.pump();
    }

    private MenuItem menuItem(int position, int group) {
        ViewGroup rows = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.recycler)).getChildAt(0);
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        rows.getChildAt(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        return null;
    }
}
