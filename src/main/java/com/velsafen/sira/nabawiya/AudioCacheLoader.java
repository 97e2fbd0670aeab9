/*
 * Handles requests one at a time on the IntentService worker thread and always answers each one
 * with exactly one local broadcast, whatever the outcome.
 */
package com.velsafen.sira.nabawiya;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Reads the map file FILENAME, registers the map under that name (AudioCacheService.putCacheMap)
 * and reports LOADED, FILE_NOT_FOUND or ERROR with the name and MERGE_AND_DELETE echoed.
 */
public class AudioCacheLoader extends IntentService {

    static final String EXTRA_MERGE_AND_DELETE = "com.velsafen.sira.nabawiya.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(AudioCacheSaver.EXTRA_FILENAME);
        String result = "FILE_NOT_FOUND";
        // A name that isValid rejects and a missing file both leave FILE_NOT_FOUND, and the file
        // is never opened for them.
        if (AudioCacheService.isValid(fileName) && getFileStreamPath(fileName).exists()) {
            try {
                // The map is registered only after a full read, so a failed read leaves whatever
                // map was already under the name untouched.
                AudioCacheService.putCacheMap(fileName, AudioCacheSaver.read(this, fileName));
                result = "LOADED";
            } catch (Exception e) {
                // unreadable or not a map
                e.printStackTrace();
                result = "ERROR";
            }
        }
        Intent broadcast = new Intent("com.velsafen.sira.nabawiya.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheSaver.EXTRA_FILENAME, fileName);
        // Echoed as false when the request had none, so the receiver knows what it asked to be
        // done with the loaded map.
        broadcast.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
