/*
 * Runs as a foreground IntentService: onCreate posts the notification the system requires of a
 * service started by startForegroundService, then each request writes one registered map to disk.
 * write and read are the shared serialization helpers that AudioCacheLoader and AudioCacheUpdater
 * call too, and notification builds the ongoing notice both foreground services show. Each result
 * goes out as a local broadcast whose action ends in the result.
 */
package com.velsafen.sira.nabawiya;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Writes the map registered under FILENAME (AudioCacheService.getCacheMap) to the app file of that
 * name and reports SAVED or ERROR with the name.
 */
public class AudioCacheSaver extends IntentService {

    static final String EXTRA_FILENAME = "com.velsafen.sira.nabawiya.extra.FILENAME";
    // not the cache service's download notification, which this would otherwise remove on stop
    private static final int NOTIFICATION_ID = 0x6361;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // started with startForegroundService
        startForeground(NOTIFICATION_ID, notification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        // Null when nothing is registered under the name; that case is reported as ERROR and the
        // file is not touched.
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        String result = "ERROR";
        if (map != null) {
            try {
                write(this, fileName, map);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent("com.velsafen.sira.nabawiya.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    // The map files are in the app's files dir, where getFileStreamPath(fileName) points.
    static void write(Context context, String fileName, AudioCacheMap map) throws IOException {
        // openFileOutput with MODE_PRIVATE replaces any earlier file of that name, so the file
        // holds only the last map written; the stream is closed even when writeObject throws.
        try (ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(fileName, MODE_PRIVATE))) {
            out.writeObject(map);
        }
    }

    static AudioCacheMap read(Context context, String fileName) throws IOException, ClassNotFoundException {
        try (ObjectInputStream in = new ObjectInputStream(context.openFileInput(fileName))) {
            // A file that holds some other object makes this cast throw ClassCastException, which
            // AudioCacheLoader and AudioCacheUpdater catch as Exception and report as ERROR.
            return (AudioCacheMap) in.readObject();
        }
    }

    // On the channel AudioCacheService creates.
    static Notification notification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setOngoing(true)
                .build();
    }
}
