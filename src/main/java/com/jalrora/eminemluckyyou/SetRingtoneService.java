/*
 * Handles one intent at a time on the IntentService worker thread: onHandleIntent reads the item,
 * folder and type extras, calls setSound and always sends a broadcast. setSound maps the type to a
 * public folder and a media store flag column, names the file after the item URI's last path
 * segment, and fills the row's values. It then opens the source, writes the file through the media
 * store (API 29 and up) or directly on disk (earlier versions), and only after that sets the
 * default. The variables row and file record what has been created, so the catch block removes
 * exactly that.
 */
package com.jalrora.eminemluckyyou;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the default ringtone, notification or alarm sound. Audio417964.setItemAsSound
 * starts it once storage, source and permissions are checked. The track (a bundled asset at
 * folder/uri, otherwise its uri) is copied into the public folder for the sound type, entered in
 * the media store and made the default of that type. The result goes out as a local RINGTONE_SET
 * or ERROR broadcast; a failure leaves the default sound as it was.
 */
public class SetRingtoneService extends IntentService {
    private static final String TAG = "SetRingtoneService";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Stays false when the intent or item is missing, so the ERROR broadcast goes out in those
        // cases too.
        boolean set = false;
        if (intent != null) {
            AudioItem item = intent.getParcelableExtra(
                    "com.jalrora.eminemluckyyou.SetRingtoneService.AUDIO_ITEM");
            String folder = intent.getStringExtra(
                    "com.jalrora.eminemluckyyou.SetRingtoneService.AUDIO_FOLDER");
            // The default -1 matches no case in setSound's switch, so a missing type fails before
            // anything is opened.
            int type = intent.getIntExtra(
                    "com.jalrora.eminemluckyyou.SetRingtoneService.RINGTONE_TYPE", -1);
            set = item != null && setSound(item, folder, type);
        }
        Intent broadcast = new Intent(set
                ? "com.jalrora.eminemluckyyou.SetRingtoneService.RINGTONE_SET"
                : "com.jalrora.eminemluckyyou.SetRingtoneService.ERROR");
        // A local receiver's filter must include CATEGORY_DEFAULT to match, because every category
        // on the intent has to be in the filter.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    private boolean setSound(AudioItem item, String folder, int type) {
        String directory;
        String typeColumn;
        // Each type picks both the public folder and the flag column; any other value fails with
        // nothing opened or written.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                directory = Environment.DIRECTORY_RINGTONES;
                typeColumn = MediaStore.Audio.AudioColumns.IS_RINGTONE;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                typeColumn = MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
                break;
            case RingtoneManager.TYPE_ALARM:
                directory = Environment.DIRECTORY_ALARMS;
                typeColumn = MediaStore.Audio.AudioColumns.IS_ALARM;
                break;
            default:
                return false;
        }
        // The last path segment serves as the display name, the file name and the source of the
        // extension; for example, "sounds/intro.mp3" gives "intro.mp3".
        String name = item.uri == null ? null : Uri.parse(item.uri).getLastPathSegment();
        if (name == null || name.length() == 0) {
            return false;
        }
        ContentResolver resolver = getContentResolver();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        // A null or empty title falls back to the file name.
        values.put(MediaStore.MediaColumns.TITLE,
                item.title != null && item.title.length() > 0 ? item.title : name);
        // For example, "intro.mp3" gives the extension "mp3" and the type "audio/mpeg"; an
        // extension with no known type leaves MIME_TYPE unset.
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                MimeTypeMap.getFileExtensionFromUrl(name));
        if (mimeType != null) {
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        }
        if (item.artist != null) {
            values.put(MediaStore.Audio.AudioColumns.ARTIST, item.artist);
        }
        // Marks the new row as usable for the chosen sound type.
        values.put(typeColumn, true);
        Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        // Both row and file start null and are set only once created, so the cleanup in the catch
        // block touches only what this call made.
        Uri row = null;
        File file = null;
        try {
            // Opened first, so a missing track changes nothing.
            InputStream in = item.isAsset()
                    ? getAssets().open(folder == null || folder.length() == 0
                            ? item.uri : folder + "/" + item.uri)
                    : new URL(item.uri).openStream();
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // The media store puts the file in the public folder and hands out its stream.
                    values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/");
                    row = resolver.insert(table, values);
                    // A null row skips the copy, and the check after the finally block turns it
                    // into a failure.
                    if (row != null) {
                        // copy closes the media store's output stream once it is done.
                        copy(in, resolver.openOutputStream(row));
                    }
                } else {
                    // Before API 29 the file is written to the public folder and its path entered.
                    file = new File(Environment.getExternalStoragePublicDirectory(directory), name);
                    // Creates the public folder if it is absent; a file of the same name is
                    // overwritten by the stream.
                    file.getParentFile().mkdirs();
                    copy(in, new FileOutputStream(file));
                    String path = file.getAbsolutePath();
                    // Removes any earlier row for the same path so the insert below does not add a
                    // second entry for the file.
                    resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
                    values.put(MediaStore.MediaColumns.DATA, path);
                    row = resolver.insert(table, values);
                }
            } finally {
                // The input is closed on both branches, whether the copy succeeds or fails; copy
                // closes the output.
                in.close();
            }
            if (row == null) {
                // Thrown so that a refused insert takes the same logging and cleanup path as an
                // I/O error.
                throw new IOException("Media store did not take " + name);
            }
            // Reached only when a row exists, so any earlier failure leaves the current default
            // untouched.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, row);
            return true;
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "Could not set " + item.uri + " as sound type " + type, e);
            // Undoes whatever was created: the media store row on either branch and, before API
            // 29, the written file.
            if (row != null) {
                resolver.delete(row, null, null);
            }
            if (file != null) {
                file.delete();
            }
            return false;
        }
    }

    /**
     * Copies in 8192-byte chunks until read returns no more bytes; a 20000-byte track is written
     * as 8192, 8192 and 3616. Only the output is closed here, and the caller closes the input.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
        } finally {
            out.close();
        }
    }
}
