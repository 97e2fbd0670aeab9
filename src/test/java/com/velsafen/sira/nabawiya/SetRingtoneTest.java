/*
 * Checks setting a track as ringtone, notification or alarm sound from the list's context menu,
 * through SetRingtoneService. The menu group picks the sound type, 1 to 3 in the order ringtone,
 * notification, alarm, and the item id picks the row. The service reports through local
 * broadcasts, which the receiver set up before each test records as action plus error message.
 * Storage permission, the write-settings app op, phone type and storage state are each set through
 * shadows, so each test reaches one branch at a time.
 */
package com.velsafen.sira.nabawiya;

import static android.media.RingtoneManager.TYPE_ALARM;
import static android.media.RingtoneManager.TYPE_NOTIFICATION;
import static android.media.RingtoneManager.TYPE_RINGTONE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneTest {
    private static final String PREFIX = "com.velsafen.sira.nabawiya.SetRingtoneService.";
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> sent = new ArrayList<>();

    @Before
    public void setUp() {
        Host.freshBroadcasts();
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A success carries no message, so it is recorded as "RINGTONE_SET null".
                sent.add(intent.getAction() + " " + intent.getStringExtra("com.velsafen.sira.nabawiya.extra.ERROR_MESSAGE"));
            }
        }, filter);
        // Storage starts mounted; one test removes it to reach the no-storage branch.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    private static void pick(Audio616488 activity, int menuId, int position) {
        // RoboMenu.add takes group, item id, order and title, so menuId becomes the group and
        // position becomes the item id.
        activity.onContextItemSelected(new RoboMenu(activity).add(menuId, position, 0, "x"));
        Host.settle();
    }

    private static AudioItem item(String uri, AudioItem.Type type) {
        AudioItem.Builder builder = new AudioItem.Builder();
        builder.uri = uri;
        builder.type = type;
        return builder.build();
    }

    private static void click(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        Host.settle();
    }

    private void writeSettings(int mode) {
        // Sets the write-settings app op for this app's uid, which decides whether the settings
        // screen must be asked for.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                android.os.Process.myUid(), app.getPackageName(), mode);
    }

    private String defaultOf(int type) {
        // String.valueOf turns an unset default into "null".
        return String.valueOf(RingtoneManager.getActualDefaultRingtoneUri(app, type));
    }

    @Test
    public void eachMenuCopiesTheTrackAndMakesItTheDefault() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Audio616488 activity = Host.start().get();
        String[] dirs = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                MediaStore.Audio.AudioColumns.IS_ALARM};
        int[] types = {TYPE_RINGTONE, TYPE_NOTIFICATION, TYPE_ALARM};
        for (int i = 0; i < 3; i++) {
            // Row 1 is copied into the public folder for its type; the copy must be the same size
            // as the bundled track2.wav, and its media row must have the type flag set to 1.
            pick(activity, i + 1, 1);
            Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, types[i]);
            try (Cursor row = app.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA, flags[i]}, null, null, null)) {
                assertTrue(row.moveToFirst());
                File file = new File(row.getString(0));
                assertEquals(dirs[i], file.getParentFile().getName());
                assertEquals(app.getAssets().openFd("track2.wav").getLength(), file.length());
                assertEquals(1, row.getInt(1));
            }
            assertEquals(PREFIX + "RINGTONE_SET null", sent.get(i));
        }
    }

    @Test
    public void writeSettingsIsAskedForThenTheSoundIsSet() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        writeSettings(AppOpsManager.MODE_ERRORED);
        Audio616488 activity = Host.start().get();
        ShadowActivity shadow = shadowOf(activity);
        // Choosing notification on row 0 without the write-settings op opens a dialog first.
        pick(activity, 2, 0);
        click(AlertDialog.BUTTON_NEGATIVE);
        // after Cancel, a grant that comes back later finds nothing pending
        writeSettings(AppOpsManager.MODE_ALLOWED);
        // A result for request code 50 after Cancel finds nothing pending, so nothing is sent.
        activity.onActivityResult(50, 0, null);
        Host.settle();
        assertTrue(sent.isEmpty());

        writeSettings(AppOpsManager.MODE_ERRORED);
        pick(activity, 2, 0);
        click(AlertDialog.BUTTON_POSITIVE);
        // OK opens the system screen for managing write settings, addressed to this package, and
        // still sets nothing.
        ShadowActivity.IntentForResult request = shadow.getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, request.intent.getAction());
        assertEquals("package:com.velsafen.sira.nabawiya", request.intent.getDataString());
        assertTrue(sent.isEmpty());

        writeSettings(AppOpsManager.MODE_ALLOWED);
        // The result that comes back after the grant resumes the pending request, which then sets
        // the notification sound to an entry in the external media table.
        shadow.receiveResult(request.intent, 0, null);
        Host.settle();
        assertEquals(PREFIX + "RINGTONE_SET null", sent.get(0));
        assertTrue(defaultOf(TYPE_NOTIFICATION).startsWith(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/"));
    }

    @Test
    public void refusalsSetNothing() {
        Audio616488 activity = Host.start().get();
        // no storage permission yet: it is asked for, and an empty answer sets nothing
        pick(activity, 3, 0);
        // Without storage permission, the alarm menu asks for it with request code 3; an empty
        // answer sets nothing.
        assertEquals(3, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(3, new String[0], new int[0]);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // Replacing row 2 of the shared current playlist with a live stream reaches the refusal by
        // track type.
        Audio616488_PlaylistManager.getCurrentPlaylist().items.set(2, item("http://example.invalid/live", AudioItem.Type.LIVE_STREAM));
        pick(activity, 3, 2);
        assertEquals("A live stream cannot be set as alarm sound", ShadowToast.getTextOfLatestToast());
        // With no phone type, the ringtone menu is refused.
        shadowOf(app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        pick(activity, 1, 0);
        assertEquals("A ringtone can only be set on a phone", ShadowToast.getTextOfLatestToast());
        // With storage removed, the request is refused before anything is copied.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        pick(activity, 2, 0);
        assertEquals("No external storage: unable to set notification sound", ShadowToast.getTextOfLatestToast());
        assertTrue(sent.isEmpty());
        // None of the refusals changed the alarm default, which is still unset.
        assertEquals("null", defaultOf(TYPE_ALARM));
    }

    @Test
    public void anUnreadableTrackGivesErrorAndKeepsTheDefault() {
        Intent intent = new Intent(app, SetRingtoneService.class)
                .putExtra(PREFIX + "AUDIO_ITEM", item("missing.wav", AudioItem.Type.ASSET))
                .putExtra(PREFIX + "RINGTONE_TYPE", TYPE_ALARM);
        // The service is run directly on an asset name that does not exist; the error broadcast's
        // message starts with that name.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(sent.get(0).startsWith(PREFIX + "ERROR missing.wav"));
        assertEquals("null", defaultOf(TYPE_ALARM));
    }
}
