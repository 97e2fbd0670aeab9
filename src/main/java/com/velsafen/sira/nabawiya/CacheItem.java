/*
 * Holds the state of one cached audio key: its status, download progress, stored file name, keep
 * and cached flags, and playback position. Instances are serialized with the map, so these fields
 * make up the stored format.
 */
package com.velsafen.sira.nabawiya;

import java.io.Serializable;

/**
 * One entry of an AudioCacheMap. fileName is the bare name of the downloaded file; the map and
 * the cache service resolve it under the cache directory, so the map file stays valid when the
 * directory's path changes.
 */
public class CacheItem implements Serializable {

    private static final long serialVersionUID = 1L;

    public enum Status {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR,
        PLAYING, STREAMING, PAUSED, STOPPED
    }

    /**
     * One instance serves every absent key, so writing to its fields would change what all such
     * lookups return.
     */
    private static final CacheItem EMPTY = new CacheItem();

    public Status status = Status.NONE;
    public int progress;
    public String fileName = "";
    public boolean persistent;
    public boolean cached;
    // playback position in milliseconds
    public int position;

    /**
     * Shared by every lookup of a missing key; callers only read it.
     */
    public static CacheItem empty() {
        return EMPTY;
    }
}
