/*
 * Keeps per-uri cache records (file name, status, progress, position, flags) in insertion order
 * and bounds how many there are. Adding a record past size evicts the oldest non-persistent one
 * and deletes its file. Setters go through obtain, which creates a missing record, so any setter
 * can add a record and cause an eviction; readers go through getItem, which returns a blank item
 * instead. File names are stored bare and joined to getDirectory on every read. The map is
 * serialized whole, and merge folds a newer copy into it.
 */
package com.velsafen.sira.nabawiya;

import android.content.Context;
import android.os.Environment;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Cache items by key (the audio uri), at most size of them, oldest first. AudioCacheSaver and
 * AudioCacheLoader write and read it whole by Java serialization; the listeners are not written.
 * Methods are synchronized since the saver writes it on its worker thread.
 */
public class AudioCacheMap implements Serializable {

    private static final long serialVersionUID = 1L;

    public interface Listener {
        // a file was deleted to keep the map within its size
        void onDelete(String key, String fileName, boolean success);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Static, and set only by setContext from AudioApplication; getDirectory, and every path
     * method that calls it, throws until then.
     */
    private static Context context;

    /**
     * The bound on the number of records. EMPTY uses 0, yet put always keeps at least the record
     * just added.
     */
    private final int size;
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

    /**
     * transient, so a map read back by AudioCacheSaver.read has no listeners until a caller sets
     * them.
     */
    transient CacheTaskHolder.Listener statusListener;
    transient Listener cacheListener;

    public AudioCacheMap(int size, Listener cacheListener) {
        this.size = size;
        this.cacheListener = cacheListener;
    }

    static void setContext(Context context) {
        AudioCacheMap.context = context.getApplicationContext();
    }

    /**
     * The app's own folder for music on external storage (no storage permission needed); "" while
     * that storage is unavailable.
     */
    public final String getDirectory() {
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_MUSIC);
        return dir != null ? dir.getAbsolutePath() : "";
    }

    /**
     * A file under getDirectory() named after the uri's last segment. When another key already
     * uses that name, the uri's hash is added so two items never share a file.
     */
    public final synchronized String getDownloadPath(String key) {
        String name = URLUtil.guessFileName(key, null, null);
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (!entry.getKey().equals(key) && name.equals(entry.getValue().fileName)) {
                int dot = name.lastIndexOf('.');
                String hash = "_" + Integer.toHexString(key.hashCode());
                // dot > 0 keeps the extension after the hash; a name with no dot, or one whose
                // only dot is at the start, gets the hash at the end.
                name = dot > 0 ? name.substring(0, dot) + hash + name.substring(dot) : name + hash;
                break;
            }
        }
        return new File(getDirectory(), name).getAbsolutePath();
    }

    /**
     * The key whose file is at path, or "".
     */
    public final synchronized String getCacheKey(String path) {
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            // Records with no file name are skipped, since getFilePath gives "" for them and would
            // match an empty path.
            if (entry.getValue().fileName.length() > 0 && getFilePath(entry.getKey()).equals(path)) {
                return entry.getKey();
            }
        }
        return "";
    }

    public final synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    public final synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public final synchronized CacheItem.Status getStatus(String key) {
        return getItem(key).status;
    }

    public final synchronized boolean isCached(String key) {
        return getItem(key).cached;
    }

    public final synchronized String getFilePath(String key) {
        String fileName = getItem(key).fileName;
        return fileName.length() > 0 ? new File(getDirectory(), fileName).getAbsolutePath() : "";
    }

    public final synchronized void setFilePath(String key, String path) {
        obtain(key).fileName = AudioCacheService.getFileName(path);
    }

    public final synchronized void setPersistent(String key, boolean value) {
        obtain(key).persistent = value;
    }

    public final synchronized void setCached(String key, boolean value) {
        obtain(key).cached = value;
    }

    public final synchronized void setPosition(String key, int position) {
        obtain(key).position = position;
    }

    public final synchronized void setProgress(String key, int progress) {
        obtain(key).progress = progress;
    }

    public final synchronized void setProgressAndStatus(String key, int progress, CacheItem.Status status) {
        setProgress(key, progress);
        setStatus(key, status);
    }

    /**
     * READY and DOWNLOADED are set once a file was written, found or deleted, so the cached flag
     * follows the file's presence then.
     */
    public final synchronized void setStatus(String key, CacheItem.Status status) {
        CacheItem item = obtain(key);
        if (status == CacheItem.Status.READY || status == CacheItem.Status.DOWNLOADED) {
            String path = getFilePath(key);
            item.cached = path.length() > 0 && new File(path).exists();
        }
        // Only real changes reach the listener; setting the same status twice recalculates cached
        // but tells no one.
        if (item.status != status) {
            item.status = status;
            if (statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    }

    /**
     * Takes other's items in; for a key in both, other's (the newer) item wins unless only this
     * map's item is cached, so a download record is not lost to a bare entry.
     */
    public final synchronized void merge(AudioCacheMap other) {
        // Both maps' locks are held, so neither changes while its entries are copied.
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                CacheItem mine = items.get(entry.getKey());
                // The only case where this map's item is kept: it is cached and other's is not.
                // Every other combination takes other's item, including a cached one replacing a
                // cached one.
                if (mine == null || !mine.cached || entry.getValue().cached) {
                    // Goes through put, so a merge that pushes the map past size evicts exactly as
                    // adding a new record would.
                    put(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            put(key, item);
        }
        return item;
    }

    /**
     * Over size, the oldest entry that is not persistent goes (the oldest one if all are), and
     * with it its file.
     */
    private void put(String key, CacheItem item) {
        items.put(key, item);
        // The size() > 1 guard and the key test below mean the record just added is never the one
        // evicted. Putting a key that already exists does not grow the map, so it evicts nothing,
        // and LinkedHashMap keeps that key in its first-inserted place.
        while (items.size() > size && items.size() > 1) {
            String victim = null;
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                // Worked example with size 2 holding A (persistent) then B, while C is added: A is
                // taken as a fallback victim, then B replaces it and ends the loop, so B goes. Had
                // B also been persistent, A, the oldest, would go.
                if (!entry.getKey().equals(key) && (victim == null || !entry.getValue().persistent)) {
                    victim = entry.getKey();
                    if (!entry.getValue().persistent) {
                        break;
                    }
                }
            }
            // Read before remove, since getFilePath looks the record up in items.
            String path = getFilePath(victim);
            items.remove(victim);
            File file = new File(path);
            // The listener hears only of files that existed; a record with no file leaves without
            // a call.
            if (path.length() > 0 && file.exists()) {
                boolean success = file.delete();
                if (cacheListener != null) {
                    cacheListener.onDelete(victim, path, success);
                }
            }
        }
    }

    /**
     * synchronized, so the serialization the saver runs on its worker thread sees size and items
     * in one state while other threads call the setters.
     */
    private synchronized void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
    }
}
