/*
 * Defines the contract between the audio cache and its clients. Downloads start from a uri, each
 * entry is addressed by a key, and getCachePath and getCacheKey convert between a key and a path
 * under getCacheDirectory.
 */
package com.velsafen.sira.nabawiya;

/**
 * What a holder of the audio cache offers its clients (AudioCacheService implements it).
 */
public interface CacheTaskHolder {

    /**
     * Receives the new status each time an entry's status changes.
     */
    interface Listener {
        void onStatusChanged(String key, CacheItem.Status newStatus);
    }

    boolean downloadWithDefaults(String fromUri);

    void setProgress(String key, int progress);

    void setProgressAndStatus(String key, int progress, CacheItem.Status status);

    void setStatus(String key, CacheItem.Status status);

    void setPersistent(String key, boolean value);

    CacheItem getCacheItem(String key);

    boolean hasItem(String key);

    boolean isFileCached(String key);

    String getCacheDirectory();

    String getCachePath(String key);

    String getCacheKey(String path);
}
