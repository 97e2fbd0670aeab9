/*
 * Runs on the IntentService worker, one intent at a time. onHandleIntent checks the item, picks
 * the public folder and the MediaStore flag from the ringtone type, and opens the track through
 * openTrack. It then copies the track with copy, inserts a MediaStore row, sets the default sound
 * and reports through broadcast. On Android 10 and later the row is inserted first and the file is
 * written through its output stream; on older releases the file is written to the public directory
 * and then registered by its path. An IOException or RuntimeException while opening, copying or
 * inserting ends the run with an ERROR broadcast and leaves the default unchanged.
 */
package com.velsafen.sira.nabawiya;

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

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.util.Collections;

/**
 * Makes a track the default ringtone, notification or alarm sound: copies it into the matching
 * public folder, adds it to MediaStore flagged for that use and sets it as the default. The result
 * is a local RINGTONE_SET or ERROR broadcast (the reason in ERROR_MESSAGE).
 */
public class SetRingtoneService extends IntentService {

    /**
     * Holds a Parcelable AudioItem. A missing item, or one without a uri, is rejected with
     * error_invalid_parameters.
     */
    public static final String EXTRA_AUDIO_ITEM = "com.velsafen.sira.nabawiya.SetRingtoneService.AUDIO_ITEM";
    /**
     * The asset folder that the item's uri is relative to. openTrack uses it only for asset items.
     */
    public static final String EXTRA_AUDIO_FOLDER = "com.velsafen.sira.nabawiya.SetRingtoneService.AUDIO_FOLDER";
    public static final String EXTRA_RINGTONE_TYPE = "com.velsafen.sira.nabawiya.SetRingtoneService.RINGTONE_TYPE";
    public static final String EXTRA_ERROR_MESSAGE = "com.velsafen.sira.nabawiya.extra.ERROR_MESSAGE";

    public static final String ACTION_RINGTONE_SET = "com.velsafen.sira.nabawiya.SetRingtoneService.RINGTONE_SET";
    public static final String ACTION_ERROR = "com.velsafen.sira.nabawiya.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        if (item == null || item.uri == null) {
            broadcast(ACTION_ERROR, getString(R.string.error_invalid_parameters));
            return;
        }
        // A missing type defaults to TYPE_RINGTONE. Any value other than notification or alarm is
        // handled as a ringtone by the switch, but the unchanged type value still goes to
        // setActualDefaultRingtoneUri.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        String directory;
        String flag;
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                flag = MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
                break;
            case RingtoneManager.TYPE_ALARM:
                directory = Environment.DIRECTORY_ALARMS;
                flag = MediaStore.Audio.AudioColumns.IS_ALARM;
                break;
            default:
                directory = Environment.DIRECTORY_RINGTONES;
                flag = MediaStore.Audio.AudioColumns.IS_RINGTONE;
                break;
        }

        // The file name is the uri's last path segment; a uri ending in /tracks/intro.mp3 gives
        // intro.mp3. The title stands in only when the uri has no path segment.
        String name = Uri.parse(item.uri).getLastPathSegment();
        if (name == null) {
            name = String.valueOf(item.title);
        }
        ContentResolver resolver = getContentResolver();
        Uri collection = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        ContentValues values = new ContentValues();
        // The title column falls back to the file name when the item has no title.
        values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : name);
        // Guessed from the name's extension. When nothing is guessed, the row is stored as
        // audio/mpeg.
        String mimeType = URLConnection.guessContentTypeFromName(name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
        values.put(flag, true);
        Uri uri;
        // try-with-resources closes the track stream on every path, including a downloaded temp
        // file that openTrack has already deleted.
        try (InputStream in = openTrack(item, intent.getStringExtra(EXTRA_AUDIO_FOLDER))) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Since Android 10 MediaStore makes the file in the public folder and hands it out.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                uri = resolver.insert(collection, values);
                if (uri == null) {
                    // A failed insert is thrown as an IOException so the shared catch reports it.
                    // The message is just the name.
                    throw new IOException(name);
                }
                try (OutputStream out = resolver.openOutputStream(uri)) {
                    copy(in, out);
                }
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                // If the folder cannot be made, opening the file below throws, and the catch
                // reports it.
                dir.mkdirs();
                File file = new File(dir, name);
                try (OutputStream out = new FileOutputStream(file)) {
                    copy(in, out);
                }
                // On these releases the row points at the written file through DATA, so the copy
                // must finish before the insert.
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                uri = resolver.insert(collection, values);
                if (uri == null) {
                    throw new IOException(file.getPath());
                }
            }
        } catch (IOException | RuntimeException e) {
            // String.valueOf turns a null message into text, so an ERROR broadcast always carries
            // ERROR_MESSAGE.
            broadcast(ACTION_ERROR, String.valueOf(e.getMessage()));
            return;
        }
        // Reached only after an insert that returned a uri, so uri is not null here.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        broadcast(ACTION_RINGTONE_SET, null);
    }

    /**
     * Assets are addressed as folder/uri within the playlist's folder (as the activity opens them),
     * remote tracks are downloaded first and any other uri is a local file.
     */
    private InputStream openTrack(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // A null or empty folder means the uri is read from the assets root. With folder
            // sounds and uri a.mp3, the asset opened is sounds/a.mp3.
            return getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri);
        }
        if (item.isRemote()) {
            // The track is downloaded into a temp file in the cache directory, so the copy reads a
            // complete local file.
            File download = File.createTempFile("ringtone", null, getCacheDir());
            HttpDownloader.download(item.uri, download, "audio/*", Collections.singletonList("text/html"),
                    new HttpDownloader.Listener() {
                        @Override
                        public void setTotalBytes(long totalBytes) {
                        }

                        @Override
                        public int getProgressInterval() {
                            return Integer.MAX_VALUE;
                        }

                        @Override
                        public boolean onProgress(long progressBytes) {
                            return false;
                        }
                    });
            InputStream in = new FileInputStream(download);
            // An open file stays readable once deleted, so nothing is left behind in the cache.
            download.delete();
            return in;
        }
        Uri uri = Uri.parse(item.uri);
        // A file: uri is reduced to its path. Any other uri string is opened as a file path
        // exactly as given.
        return new FileInputStream("file".equals(uri.getScheme()) ? uri.getPath() : item.uri);
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        // Copies in 8 KB chunks until read returns -1. Neither stream is closed here, because the
        // callers' try blocks own them.
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
    }

    private void broadcast(String action, String errorMessage) {
        Intent localIntent = new Intent(action);
        // Because this category is set, a receiver's IntentFilter must also list CATEGORY_DEFAULT
        // to match.
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // A success sends no extra; only errors carry a message.
        if (errorMessage != null) {
            localIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
    }
}
