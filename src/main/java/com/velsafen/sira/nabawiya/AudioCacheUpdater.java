/*
 * Runs in the foreground like AudioCacheSaver and edits a map file directly. It takes the map
 * registered under the name, or else reads the file, or else starts a fresh map with the default
 * size. It then sets the record and saves the whole map back. Any exception along that path
 * becomes ERROR.
 */
package com.velsafen.sira.nabawiya;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

/**
 * SET_DOWNLOADED: records a finished download (KEY, PATH) in the map file AUDIO_CACHE_FILENAME,
 * which is not the cache service's current one, and reports SAVED or ERROR with the request's
 * extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT).
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // started with startForegroundService
        startForeground(0x6362, AudioCacheSaver.notification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.velsafen.sira.nabawiya.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.velsafen.sira.nabawiya.extra.KEY");
        String path = intent.getStringExtra("com.velsafen.sira.nabawiya.extra.PATH");
        String result = "SAVED";
        try {
            // A map still registered under the name is the newest copy of that file.
            AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
            if (map == null) {
                map = getFileStreamPath(fileName).exists() ? AudioCacheSaver.read(this, fileName)
                        : new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
            }
            // The path is set before the status because setStatus(DOWNLOADED) sets cached from
            // whether the file at the stored path exists; with no path stored yet, cached would
            // come out false.
            map.setFilePath(key, path);
            // The map's eviction passes over persistent records while any non-persistent one
            // remains.
            map.setPersistent(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            AudioCacheSaver.write(this, fileName, map);
        } catch (Exception e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.velsafen.sira.nabawiya.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies every extra of the request, so listeners get KEY, PATH and the autoplay extras
        // back unchanged.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
