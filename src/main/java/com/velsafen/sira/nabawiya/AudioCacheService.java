/*
 * Keeps an in-memory map of audio cache items keyed by source URI, and runs downloads, saves and
 * loads of that map through separate worker services started by intent. Requests arrive as
 * onStartCommand actions or CacheTaskHolder calls. Results come back as local broadcasts that four
 * inner receivers turn into status changes, pending-URL bookkeeping and re-broadcasts under
 * AudioCache action names. Shared state is the current map `cache`, a static registry of maps by
 * file name, the pending URL set, the activeDownloads count that holds the foreground
 * notification, and saveTarget/loadTarget, which block a duplicate save or load of the same file.
 * Status changes stamp lastChangeTime, and a save counts as needed only while that stamp is newer
 * than the last confirmed save.
 */
package com.velsafen.sira.nabawiya;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Also acts as the CacheTaskHolder handed to bound clients, so most public methods here forward to
 * `cache` and quietly do nothing, or return an empty value, once onDestroy has set `cache` to
 * null.
 */
public class AudioCacheService extends Service implements CacheTaskHolder {

    /**
     * Size passed to every AudioCacheMap this service builds: the field initializer, onCreate and
     * switchCache.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    // Cache maps by cache file name
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Static, so the registry is shared by every instance and outlives onDestroy, which never
     * clears it. An invalid name is ignored. A null map removes the entry instead, since
     * ConcurrentHashMap rejects null values.
     */
    public static void putCacheMap(String fileName, AudioCacheMap cache) {
        if (isValid(fileName)) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (cache != null) {
                    cacheMaps.put(fileName, cache);
                } else {
                    cacheMaps.remove(fileName);
                }
            }
        }
    }

    /**
     * True only for a non-null, non-empty string; both null and "" fail, which is how an unset
     * file name or key is skipped throughout.
     */
    static boolean isValid(String fileName) {
        return fileName != null && fileName.length() > 0;
    }

    /**
     * Returns null for an invalid name, before any map was ever registered, or when nothing is
     * stored under the name.
     */
    public static AudioCacheMap getCacheMap(String fileName) {
        return isValid(fileName) && (cacheMaps != null) ? cacheMaps.get(fileName) : null;
    }

    /**
     * Name under which the current map is saved and loaded. While it stays "", saveIfChanged
     * starts nothing, because startSaver rejects the invalid name.
     */
    String currentFileName = "";

    /**
     * File name of the load in flight. startLoader refuses a second load of the same name until a
     * LOADED for the current file, CANCELLED, FILE_NOT_FOUND or ERROR broadcast clears it. It is
     * null until onCreate sets it to "".
     */
    private String loadTarget;
    /**
     * Load to start once the running save ends. Each saver-receiver branch starts it and resets it
     * to "", and startLoader clears it when that name is loaded directly.
     */
    private String pendingLoadName = "";
    /**
     * File name of the save in flight. startSaver skips a save for the same name, and the saver
     * receiver acts only on broadcasts naming it.
     */
    private String saveTarget;
    /**
     * Number of downloads holding the foreground notification. showForeground adds one, each
     * finished, cancelled or failed download subtracts one, and reaching zero clamps it, saves if
     * changed and drops the foreground state.
     */
    private int activeDownloads;
    /**
     * Set only when a SAVED broadcast names saveTarget. A cancelled or failed save leaves it
     * behind lastChangeTime, so the next saveIfChanged tries again.
     */
    private long lastSaveTime;
    /**
     * Stamped by internalListener on every status change and by the loader receiver after a load
     * is applied.
     */
    private long lastChangeTime;

    ///////////////////////////////
    //// Local Broadcast Stuff ////

    LocalBroadcastManager broadcaster;

    /**
     * Used for progress updates under the same id startForeground uses, so each update replaces
     * the foreground notification.
     */
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * A receiver is non-null exactly while it is registered with broadcaster. onCreate skips a
     * registration whose field is already set, and onDestroy nulls each one after unregistering
     * it.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * URIs handed to the downloader and not yet finished. It is created on the first add and reset
     * to null when emptied, so readers check for null first.
     */
    private Set<String> pendingUrls;

    /**
     * Optional outside listener. internalListener forwards each status change to it when it is
     * non-null.
     */
    private CacheTaskHolder.Listener statusListener;

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new LocalBinder built around this service instance.
        return new LocalBinder<>(this);
    }

    @Override
    public void onCreate() {
        // broadcaster has to be set before the receiver blocks below, which register through it.
        super.onCreate();

        IntentFilter filter;

        broadcaster = LocalBroadcastManager.getInstance(this);

        notificationManager = ((NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE));
        // Channels exist only from API 26 on. The id "audio_cache" must match the one
        // getNotificationBuilder uses, or foreground notifications on those versions have no
        // channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), importance);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // Create the cache map if there is none yet and attach the status listener
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            // Replaces a missing map or the EMPTY marker. The replacement gets cacheListener
            // because the field initializer already ran.
            cache = new AudioCacheMap(getDefaultCacheSize(), cacheListener);
        }
        // Attaching internalListener here is what lets status changes stamp lastChangeTime and go
        // out as STATUS_CHANGE broadcasts. The field initializer cannot do it, because
        // internalListener is declared after `cache`.
        cache.statusListener = internalListener;

        // Receivers
        if (downloaderReceiver == null) {
            // Every FileDownloader broadcast is handled by one receiver, which branches on the
            // action.
            filter = new IntentFilter("com.velsafen.sira.nabawiya.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.velsafen.sira.nabawiya.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.velsafen.sira.nabawiya.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.velsafen.sira.nabawiya.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.velsafen.sira.nabawiya.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcaster.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            filter = new IntentFilter("com.velsafen.sira.nabawiya.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.velsafen.sira.nabawiya.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.velsafen.sira.nabawiya.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcaster.registerReceiver(saverReceiver, filter);
                // Starts with no save in flight, so the first startSaver for any valid name
                // proceeds.
                saveTarget = "";
            }
        }
        if (loaderReceiver == null) {
            filter = new IntentFilter("com.velsafen.sira.nabawiya.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.velsafen.sira.nabawiya.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.velsafen.sira.nabawiya.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.velsafen.sira.nabawiya.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcaster.registerReceiver(loaderReceiver, filter);
                // Starts with no load in flight.
                loadTarget = "";
            }
        }

        if (updaterReceiver == null) {
            // Confirmations from the updater that records a finished download in a cache file
            // other than the current one.
            filter = new IntentFilter("com.velsafen.sira.nabawiya.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.velsafen.sira.nabawiya.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.velsafen.sira.nabawiya.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcaster.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered before the final save, so no late broadcast touches the map
        // while it is being detached.
        if (downloaderReceiver != null) {
            broadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Reset before saveIfChanged below, so the final save is not skipped as a duplicate of
            // one still in flight. With the receiver gone, its SAVED broadcast will not be
            // observed.
            saveTarget = "";
        }
        if (loaderReceiver != null) {
            broadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadTarget = "";
        }
        if (updaterReceiver != null) {
            broadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Save the cache if it has changed
        saveIfChanged();

        // Close it all down
        if (cache != null) {
            // The map can stay in the static registry after this instance dies, so its listeners
            // are cut to stop it calling into a destroyed service.
            cache.statusListener = null;
            cache.cacheListener = null;
        }
        cache = null;

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the action. START does nothing beyond creating the service, and unknown
        // actions fall through the same way.
        String action = intent.getAction();
        String fileName;
        if (!action.equals("com.velsafen.sira.nabawiya.AudioCache.action.START")) {
            if (action.equals("com.velsafen.sira.nabawiya.AudioCache.action.SAVE_CACHE")) {
                fileName = intent.getStringExtra("com.velsafen.sira.nabawiya.extra.FILENAME");
                // An empty or missing FILENAME falls back to currentFileName. If both are empty,
                // saveCache reaches startSaver, which rejects the invalid name.
                if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                    fileName = currentFileName;
                }
                // Without ONLY_IF_CHANGED the save always runs. With it, the save runs only if,
                // for example, lastChangeTime is 5000 and lastSaveTime is 4000; equal stamps skip
                // it.
                if (!intent.getBooleanExtra("com.velsafen.sira.nabawiya.extra.ONLY_IF_CHANGED", false) || hasChanged()) {
                    saveCache(fileName);
                }
            } else if (action.equals("com.velsafen.sira.nabawiya.AudioCache.action.LOAD_CACHE")) {
                fileName = intent.getStringExtra("com.velsafen.sira.nabawiya.extra.FILENAME");
                if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                    fileName = currentFileName;
                }
                // Goes through startLoader, so a load already running for the same name is not
                // started twice.
                startLoader(fileName);
            } else if (action.equals("com.velsafen.sira.nabawiya.AudioCache.action.SET_ITEM")) {
                // Nothing to do for single items
            } else if (action.equals("com.velsafen.sira.nabawiya.AudioCache.action.DOWNLOAD")) {
                // FROM_URI is both the download source and the cache key.
                String key = intent.getStringExtra("com.velsafen.sira.nabawiya.extra.FROM_URI");
                boolean overwrite = intent.getBooleanExtra("com.velsafen.sira.nabawiya.extra.OVERWRITE", false);
                boolean autoPlay = intent.getBooleanExtra("com.velsafen.sira.nabawiya.extra.AUTOPLAY", false);
                PendingIntent autoPlayIntent = intent.getParcelableExtra("com.velsafen.sira.nabawiya.extra.AUTOPLAY_INTENT");
                download(key, overwrite, autoPlay, autoPlayIntent);
            } else if (action.equals("com.velsafen.sira.nabawiya.AudioCache.action.DELETE")) {
                // DELETE also reads FROM_URI, because deleteCached takes the cache key, not a
                // path.
                fileName = intent.getStringExtra("com.velsafen.sira.nabawiya.extra.FROM_URI");
                deleteCached(fileName);
            }

        }
        // START_NOT_STICKY: once killed, the system does not restart the service unless new start
        // intents are pending.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when a client binds again after all have
        // unbound.
        return true;
    }

    /////////////////////////////
    //// Cache-Related Stuff ////


    @Override
    public final boolean downloadWithDefaults(String fromUri) {
        // Plain download: no overwrite, no autoplay and no autoplay intent.
        return download(fromUri, false, false,null);
    }


    @Override
    public final void setProgress(String key, int progress) {
        // Setters from here down to setPosition forward to the current map and do nothing once
        // onDestroy has nulled it.
        if (cache != null) {
            cache.setProgress(key, progress);
        }
    }

    @Override
    public final void setProgressAndStatus(String key, int progress, CacheItem.Status status) {
        if (cache != null) {
            cache.setProgressAndStatus(key, progress, status);
        }
    }

    @Override
    public final void setStatus(String key, CacheItem.Status status) {
        if (cache != null) {
            cache.setStatus(key, status);
        }
    }

    @Override
    public final void setPersistent(String key, boolean value) {
        if (cache != null) {
            cache.setPersistent(key, value);
        }
    }

    @Override
    public final CacheItem getCacheItem(String key) {
        // Returns CacheItem.empty() rather than null when there is no map, so callers need no null
        // check.
        return cache != null ? cache.getItem(key) : CacheItem.empty();
    }

    @Override
    public final boolean hasItem(String key) {
        return cache != null && cache.contains(key);
    }

    @Override
    public final boolean isFileCached(String key) {
        return cache != null && cache.isCached(key);
    }

    @Override
    public final String getCacheDirectory() {
        // These path lookups return "" when there is no map.
        return cache != null ? cache.getDirectory() : "";
    }

    @Override
    public final String getCachePath(String key) {
        return cache != null ? cache.getFilePath(key) : "";
    }

    @Override
    public final String getCacheKey(String path) {
        return cache != null ? cache.getCacheKey(path) : "";
    }

    final void setCached(String key, boolean value) {
        if (cache != null) {
            cache.setCached(key, value);
        }
    }

    final void setPosition(String key, int position) {
        if (cache != null) {
            cache.setPosition(key, position);
        }
    }

    // full path of a cached file from its CacheItem.fileName
    final String getFilePath(String fileName) {
        // Joins the current cache directory with a bare file name as stored on a CacheItem; this
        // differs from getCachePath, which looks up a cache key.
        return new File(getCacheDirectory(), fileName).getAbsolutePath();
    }

    final boolean isPending(String fromUri) {
        // False for a null URI or when no download is pending, since the set is null while empty.
        return pendingUrls != null && fromUri != null && pendingUrls.contains(fromUri);
    }

    // Used by the loader broadcast receiver
    final void switchCache(String fileName, boolean amendOnly) {
        // With no map registered under fileName, a fresh empty map becomes current, is registered,
        // and a load is started for it. startLoader skips that load when loadTarget already names
        // the file. With a map registered, it gets this service's listeners. When amendOnly is
        // set, merge is called on it with the previous current map before it replaces that map.
        // Either way currentFileName ends as fileName.
        AudioCacheMap registeredMap = getCacheMap(fileName);
        // When the name is registered, the existing map is reused, so a map filled by another path
        // keeps its entries.
        if (registeredMap == null) {
            cache = new AudioCacheMap(getDefaultCacheSize(), cacheListener);
            cache.statusListener = internalListener;
            // Registered before startLoader runs, so the name already resolves to this empty map
            // while the load is in flight.
            putCacheMap(fileName, cache);
            startLoader(fileName);
        } else {
            registeredMap.cacheListener = cacheListener;
            registeredMap.statusListener = internalListener;
            // The identity check skips a merge of a map with itself. Without amendOnly the
            // previous map is simply replaced.
            if (amendOnly && cache != null && registeredMap != cache) {
                registeredMap.merge(cache);
            }
            cache = registeredMap;
        }
        currentFileName = fileName;
    }

    // Reports the result of deleting a cached file
    private AudioCacheMap.Listener cacheListener = new AudioCacheMap.Listener() {
        @Override
        public void onDelete(String key, String fileName, boolean success) {
            // Success reports DELETED with the key and the stored file name. Failure reports ERROR
            // carrying a localized message that names the file.
            if (success) {
                broadcastDeleted(key, fileName);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, fileName));
            }
        }
    };

    /**
     * Field initializers run in textual order, so cacheListener is already assigned here.
     * internalListener is not, and onCreate attaches it.
     */
    AudioCacheMap cache = new AudioCacheMap(getDefaultCacheSize(), cacheListener);

    /**
     * Each map this service adopts gets this listener, so any status change in the current map
     * stamps lastChangeTime, broadcasts STATUS_CHANGE, then notifies statusListener.
     */
    private CacheTaskHolder.Listener internalListener = new CacheTaskHolder.Listener() {
        @Override
        public void onStatusChanged(String key, CacheItem.Status newStatus) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(key, newStatus);
            if (statusListener != null) {
                statusListener.onStatusChanged(key, newStatus);
            }
        }
    };


    /**
     * Unconditional save of the current map. startSaver still drops it for an invalid name or a
     * save of the same file already in flight.
     */
    final void saveCache(String fileName) {
        startSaver(fileName, cache);
    }

    /**
     * Saves under currentFileName only, so nothing happens until a current file name has been set.
     */
    private void saveIfChanged() {
        if (hasChanged()) {
            // Fire and forget
            startSaver(currentFileName, cache);
        }
    }

    private boolean hasChanged() {
        // Strict comparison: a change and a save in the same millisecond count as unchanged.
        return lastChangeTime > lastSaveTime;
    }

    // Registers the map under the file name and starts the saver service
    private void startSaver(String fileName, AudioCacheMap map) {
        // The intent carries only the file name. The map itself goes into the static registry
        // under that name before the saver starts.
        if (isValid(fileName) && map != null && !fileName.equals(saveTarget)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            putCacheMap(fileName, map);
            intent.putExtra("com.velsafen.sira.nabawiya.extra.FILENAME", fileName);
            saveTarget = fileName;
            // startForegroundService is used because on API 26+ a background app may not start a
            // service any other way; the started service must then call startForeground promptly.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    final void startLoader(String fileName) {
        // The same name as the running load is ignored, while a different name replaces loadTarget
        // even if a load is still running.
        if (isValid(fileName) && !fileName.equals(loadTarget)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.velsafen.sira.nabawiya.extra.FILENAME", fileName);
            loadTarget = fileName;
            startService(intent);
            // A direct load of the name waiting in pendingLoadName satisfies that wait, so the
            // saver receiver will not start it again.
            if (fileName.equals(pendingLoadName)) {
                pendingLoadName = "";
            }
        }
    }

    // Merges a loaded cache into the current one and deletes its file
    private boolean mergeAndDelete(String fileName) {
        // Only applies to a file other than the current one, and only when a map for it is
        // registered; otherwise it returns false and the caller broadcasts nothing.
        if (isValid(fileName) && !fileName.equals(currentFileName)) {
            AudioCacheMap loadedMap = getCacheMap(fileName);
            if (loadedMap != null) {
                if (loadedMap != null) {
                    loadedMap.cacheListener = cacheListener;
                    loadedMap.statusListener = internalListener;
                    if (loadedMap != cache && cache != null) {
                        // The loaded map absorbs the previous current map and then becomes
                        // current. For example, with current "a" and loaded "b", b's map ends up
                        // registered under "a".
                        loadedMap.merge(cache);
                    }
                    cache = loadedMap;
                    putCacheMap(currentFileName, cache);
                }
                // getFileStreamPath resolves the name in the app's private files directory. The
                // delete runs in the background and its result is ignored.
                File file = getFileStreamPath(fileName);
                String path = file.getAbsolutePath();
                if (file.exists()) {
                    new FileDeleteTask(new FileDeleteTask.Callback() {
                        @Override
                        public void onResult(boolean success) {
                        }
                    }).execute(path);
                }
                // Flags the merged file, so isNotFound reports it from now on, and drops its own
                // registry entry, leaving the map reachable only under currentFileName.
                markNotFound(this, fileName);
                if (isValid(fileName) && cacheMaps != null) {
                    cacheMaps.remove(fileName);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Keeps the text after the last '/', or after the last '\' only when there is no '/'.
     * "/a/b/c.mp3" becomes "c.mp3", "x\y.mp3" becomes "y.mp3", a bare name is unchanged, and null
     * gives "".
     */
    static String getFileName(String path) {
        if (path == null) {
            return "";
        }
        int p = path.lastIndexOf('/');
        if (p < 0) {
            p = path.lastIndexOf('\\');
        }
        if (p >= 0) {
            path = path.substring(p + 1);
        }
        return path;
    }

    private static void markNotFound(Context context, String fileName) {
        if (isValid(fileName)) {
            // The flag is stored per file as "notfound_" plus the file name in the private
            // preferences file "AudioCacheService". apply() writes it to disk asynchronously.
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    static boolean isNotFound(Context context, String fileName) {
        boolean result = false;
        // An empty name returns false without reading preferences; otherwise a name never flagged
        // also reads false.
        if (fileName.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                result = prefs.getBoolean("notfound_" + fileName, false);
            }
        }
        return result;
    }

    public final boolean deleteCached(final String fileName) {
        // Returns false when there is no map, the key is invalid, the device is offline, or the
        // item is not cached. It returns true once a cached item is found, even if its path is
        // invalid and nothing is done.
        if (cache != null && isValid(fileName) && NetworkUtils.isOnline()) {
            if (cache.isCached(fileName)) {
                final String path = cache.getFilePath(fileName);
                if (isValid(path)) {
                    // The file may already be gone, in which case the item is reset at once below
                    // without a DELETED broadcast.
                    if (new File(path).exists()) {
                        // The map is held here, since onDestroy may drop cache before the result.
                        final AudioCacheMap map = cache;
                        new FileDeleteTask(new FileDeleteTask.Callback() {
                            @Override
                            public void onResult(boolean success) {
                                if (success) {
                                    // Clearing persistence and setting READY makes the item look
                                    // like a fresh entry that can be downloaded again.
                                    map.setPersistent(fileName, false);
                                    map.setStatus(fileName, CacheItem.Status.READY);
                                    broadcastDeleted(fileName, path);
                                } else {
                                    broadcastErrorMessage(fileName, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        }).execute(path);
                    } else {
                        cache.setPersistent(fileName, false);
                        cache.setStatus(fileName, CacheItem.Status.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    /////////////////////////////
    //// Download Management ////

    public final boolean download(String fromUri, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent) {

        // A URI already with the downloader counts as success and does not start a second download
        // or bump activeDownloads.
        if (isPending(fromUri)) {
            return true;
        }

        if (cache != null && isValid(fromUri)) {
            // If the URL is already cached and the file exists, report it unless overwriting was requested
            boolean found = false;
            // overwrite skips this check. A cached entry whose file is missing also falls through
            // to a fresh download.
            if (!overwrite && cache.isCached(fromUri)) {
                String cachedPath = cache.getFilePath(fromUri);
                if (new File(cachedPath).exists()) {
                    found = true;
                    cache.setStatus(fromUri, CacheItem.Status.READY);
                    broadcastAlreadyCached(fromUri, cachedPath);
                }
            }
            if (found) {
                return true;
            }
            // Offline returns false before any status change, notification or counter update.
            if (!NetworkUtils.isOnline()) {
                return false;
            }

            // Show the foreground notification
            NotificationCompat.Builder nBuilder = getNotificationBuilder();
            // showForeground adds one to activeDownloads. Each download that gets this far must
            // later be matched by a decrement in one of the receivers.
            Notification notification = nBuilder.setContentText("").build();
            showForeground(notification);

            // Mark as queued
            cache.setStatus(fromUri, CacheItem.Status.QUEUED);

            // Always ensure the target folder exists
            File targetFolder = new File(cache.getDirectory());
            // mkdirs returns false if the folder already exists, so its result carries no error
            // meaning here.
            targetFolder.mkdirs();

            // Target path for the download
            String toPath = cache.getDownloadPath(fromUri);

            // Record the target path
            cache.setFilePath(fromUri, toPath);

            Intent intent = new Intent(this, FileDownloader.class);
            intent.putExtra("com.velsafen.sira.nabawiya.extra.FROM_URI", fromUri);
            // The path is read back from the map right after being stored, so the downloader
            // writes where the cache entry points.
            intent.putExtra("com.velsafen.sira.nabawiya.extra.TO_PATH", cache.getFilePath(fromUri));
            intent.putExtra("com.velsafen.sira.nabawiya.extra.ACCEPT_HEADER", "audio/*");
            intent.putExtra("com.velsafen.sira.nabawiya.extra.AUTOPLAY", autoPlay);
            // Echoed back in the downloader's broadcasts, letting FileDownloaderReceiver tell
            // whether a result belongs to the current map.
            intent.putExtra("com.velsafen.sira.nabawiya.extra.AUDIO_CACHE_FILENAME", currentFileName);
            intent.putExtra("com.velsafen.sira.nabawiya.extra.TIMESTAMP", System.currentTimeMillis());
            if (autoPlayIntent != null) {
                intent.putExtra("com.velsafen.sira.nabawiya.extra.AUTOPLAY_INTENT", autoPlayIntent);
            }
            intent.putExtra("com.velsafen.sira.nabawiya.extra.OVERWRITE", false);
            ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
            unacceptableMimeTypes.add("text/html");
            intent.putStringArrayListExtra("com.velsafen.sira.nabawiya.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
            startService(intent);
            // Marked pending only after the service start is requested, so isPending stays false
            // if startService throws.
            addPendingUrl(fromUri);
            return true;
        }

        return false;
    }


    ////////////////////////////////
    //// Broadcast Management //////

    final void broadcastDownloaded(String fromUri, String toPath) {
        final Intent intent = new Intent();
        intent.setAction("com.velsafen.sira.nabawiya.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.velsafen.sira.nabawiya.extra.FROM_URI", fromUri);
        intent.putExtra("com.velsafen.sira.nabawiya.extra.TO_PATH", toPath);
        broadcaster.sendBroadcast(intent);
    }

    final void broadcastLoaded(String fileName) {
        final Intent intent = new Intent();
        intent.setAction("com.velsafen.sira.nabawiya.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.velsafen.sira.nabawiya.extra.FILENAME", fileName);
        broadcaster.sendBroadcast(intent);
    }

    final void broadcastError() {
        final Intent intent = new Intent();
        intent.setAction("com.velsafen.sira.nabawiya.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends FILE as "" because no particular key is known, unlike broadcastErrorMessage.
        intent.putExtra("com.velsafen.sira.nabawiya.extra.FILE", "");
        broadcaster.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String fromUri, String errorMessage) {
        final Intent intent = new Intent();
        intent.setAction("com.velsafen.sira.nabawiya.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.velsafen.sira.nabawiya.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.velsafen.sira.nabawiya.extra.FILE", fromUri);
        broadcaster.sendBroadcast(intent);
    }

    final void broadcastCancelled(String fileName) {
        final Intent intent = new Intent();
        intent.setAction("com.velsafen.sira.nabawiya.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.velsafen.sira.nabawiya.extra.FILENAME", fileName);
        broadcaster.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        final Intent intent = new Intent();
        intent.setAction("com.velsafen.sira.nabawiya.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.velsafen.sira.nabawiya.extra.FROM_URI", fromUri);
        intent.putExtra("com.velsafen.sira.nabawiya.extra.TO_PATH", toPath);
        broadcaster.sendBroadcast(intent);
    }

    void broadcastStatusChange(String key, CacheItem.Status status) {
        final Intent intent = new Intent();
        intent.setAction("com.velsafen.sira.nabawiya.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status travels as its enum name text, so a receiver must convert it back with
        // valueOf.
        intent.putExtra("com.velsafen.sira.nabawiya.extra.STATUS", status.name());
        intent.putExtra("com.velsafen.sira.nabawiya.extra.FILE", key);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastAlreadyCached(String fromUri, String toPath) {
        // Report that the cached file exists
        final Intent intent = new Intent();
        intent.setAction("com.velsafen.sira.nabawiya.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.velsafen.sira.nabawiya.extra.FROM_URI", fromUri);
        intent.putExtra("com.velsafen.sira.nabawiya.extra.TO_PATH", toPath);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastSaved(String fileName) {
        final Intent intent = new Intent();
        intent.setAction("com.velsafen.sira.nabawiya.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.velsafen.sira.nabawiya.extra.FILENAME", fileName);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Each downloader broadcast carries the cache file name it was started for. isCurrentCache
     * compares that name with currentFileName, and a result from another cache is still handled
     * when the current map holds the same key.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            String audioCacheFileName = intent.getStringExtra("com.velsafen.sira.nabawiya.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrentCache = (audioCacheFileName != null && audioCacheFileName.equals(currentFileName));

            if ("com.velsafen.sira.nabawiya.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.velsafen.sira.nabawiya.extra.FROM_URI");
                // Read as: not valid, or (not current and not held). A broadcast from another
                // cache for a key this map lacks is dropped.
                if (!isValid(fromUri) || !isCurrentCache && !cache.contains(fromUri)) {
                    // Ignore unless a) this is the current cache, or if b) we have the key in the current cache
                    return;
                }
                String toPath = intent.getStringExtra("com.velsafen.sira.nabawiya.extra.TO_PATH");
                cache.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                // Adding again is harmless, since the set keeps one copy of each URI.
                addPendingUrl(fromUri);
                broadcastDownloading(fromUri, toPath);
                return;
            }

            if ("com.velsafen.sira.nabawiya.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                boolean wasPending;
                String fromUri = intent.getStringExtra("com.velsafen.sira.nabawiya.extra.FROM_URI");
                if (isValid(fromUri)) {
                    if (isCurrentCache || cache.contains(fromUri)) {
                        String toPath = intent.getStringExtra("com.velsafen.sira.nabawiya.extra.TO_PATH");
                        // Marked persistent together with DOWNLOADED, which is what isCached and
                        // deleteCached later rely on.
                        cache.setPersistent(fromUri, true);
                        cache.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
                        boolean autoPlay = intent.getBooleanExtra("com.velsafen.sira.nabawiya.extra.AUTOPLAY", false);
                        if (autoPlay) {
                            PendingIntent pi = intent.getParcelableExtra("com.velsafen.sira.nabawiya.extra.AUTOPLAY_INTENT");
                            if (pi != null) {
                                try {
                                    pi.send();
                                } catch (PendingIntent.CanceledException ignored) {
                                }
                            }
                        }
                        // Must be computed before removePendingUrl, which would otherwise make
                        // isPending false and skip the counter decrement.
                        wasPending = isCurrentCache || isPending(fromUri);
                        removePendingUrl(fromUri);
                        broadcastDownloaded(fromUri, toPath);
                        if (wasPending) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                // Only when the last active download ends does the service save
                                // and leave the foreground; the notification is removed with it.
                                stopForeground(true);
                            }
                        }
                    }
                    // A result for another cache file goes to the updater to be recorded in that
                    // file. This happens even when the current map also held the key and was
                    // updated above.
                    if (!isCurrentCache) {
                        // invoke the cache updater
                        String toPath = intent.getStringExtra("com.velsafen.sira.nabawiya.extra.TO_PATH");
                        if (audioCacheFileName != null && !audioCacheFileName.isEmpty() && fromUri != null && !fromUri.isEmpty() && toPath != null && !toPath.isEmpty()) {
                            Intent i = new Intent("com.velsafen.sira.nabawiya.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            Bundle extras = intent.getExtras();
                            // Copy the downloader's extras, then set the cache file name, key and path explicitly
                            i.putExtras(extras);
                            i.putExtra("com.velsafen.sira.nabawiya.extra.AUDIO_CACHE_FILENAME", audioCacheFileName);
                            i.putExtra("com.velsafen.sira.nabawiya.extra.KEY", fromUri);
                            i.putExtra("com.velsafen.sira.nabawiya.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, i);
                        }
                    }
                }
                return;
            }

            if ("com.velsafen.sira.nabawiya.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.velsafen.sira.nabawiya.extra.FROM_URI");
                if (!isValid(fromUri) || !isCurrentCache && !cache.contains(fromUri)) {
                    // Ignore unless a) this is the current cache, or if b) we have the key in the current cache
                    return;
                }
                long progressBytes = intent.getLongExtra("com.velsafen.sira.nabawiya.extra.PROGRESS_BYTES", 0);
                long totalBytes = intent.getLongExtra("com.velsafen.sira.nabawiya.extra.TOTAL_BYTES", 0);
                String path = intent.getStringExtra("com.velsafen.sira.nabawiya.extra.TO_PATH");
                String fileName = path != null ? AudioCacheService.getFileName(path) : "";
                NotificationCompat.Builder nBuilder = getNotificationBuilder();
                // Sent under the foreground notification's id, so it updates the same
                // notification. The final false makes the bar show actual progress instead of an
                // indeterminate one.
                Notification notification = nBuilder.setContentText(fileName).setProgress((int)totalBytes, (int)progressBytes, false).build();
                notificationManager.notify(R.id.audio_download_notification, notification);
                return;
            }

            if ("com.velsafen.sira.nabawiya.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.velsafen.sira.nabawiya.extra.FROM_URI");
                if (isValid(fromUri) && (isCurrentCache || cache.contains(fromUri))) {
                    cache.setStatus(fromUri, CacheItem.Status.CANCELLED);
                    // The counter is decremented only for a download this instance counted, which
                    // prevents a stray broadcast from releasing another download's foreground
                    // hold.
                    if (isCurrentCache || isPending(fromUri)) {
                        removePendingUrl(fromUri);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                return;
            }

            if ("com.velsafen.sira.nabawiya.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.velsafen.sira.nabawiya.extra.FROM_URI");
                if (isValid(fromUri) && (isCurrentCache || cache.contains(fromUri))) {
                    cache.setStatus(fromUri, CacheItem.Status.ERROR);
                    String errorMessage = intent.getStringExtra("com.velsafen.sira.nabawiya.extra.ERROR_MESSAGE");
                    if (isValid(errorMessage)) {
                        // Builds the same ERROR intent as broadcastErrorMessage when a message is
                        // present; otherwise broadcastError sends FILE as "".
                        final Intent errorIntent = new Intent();
                        errorIntent.setAction("com.velsafen.sira.nabawiya.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.velsafen.sira.nabawiya.extra.ERROR_MESSAGE", errorMessage);
                        errorIntent.putExtra("com.velsafen.sira.nabawiya.extra.FILE", fromUri);
                        broadcaster.sendBroadcast(errorIntent);
                    } else {
                        broadcastError();
                    }
                    if (isCurrentCache || isPending(fromUri)) {
                        removePendingUrl(fromUri);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    private void addPendingUrl(String fromUri) {
        if (pendingUrls == null) {
            // ArraySet keeps a small set compact, and adding a URI twice stores it once.
            pendingUrls = new ArraySet<>();
        }
        pendingUrls.add(fromUri);
    }

    private void removePendingUrl(String fromUri) {
        if (pendingUrls != null) {
            pendingUrls.remove(fromUri);
            // Reset to null once empty; isPending and download rely on that null check.
            if (pendingUrls.isEmpty()) {
                pendingUrls = null;
            }
        }
    }

    private void broadcastDownloading(String fromUri, String toPath) {
        final Intent intent = new Intent();
        intent.setAction("com.velsafen.sira.nabawiya.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.velsafen.sira.nabawiya.extra.FROM_URI", fromUri);
        intent.putExtra("com.velsafen.sira.nabawiya.extra.TO_PATH", toPath);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Acts only on broadcasts that name the save in flight, so results from a stale or superseded
     * save are ignored.
     */
    public class AudioCacheSaverReceiver  extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.velsafen.sira.nabawiya.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.velsafen.sira.nabawiya.extra.FILENAME");
                if (fileName != null && fileName.equals(saveTarget)) {
                    // Only a successful save advances lastSaveTime. The cancelled and error
                    // branches leave hasChanged true so a later save retries.
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(fileName);
                    saveTarget = "";
                    // Run a pending load?
                    if (pendingLoadName != null && pendingLoadName.length() > 0) {
                        // Each branch starts a load waiting for this save, so a load is never
                        // started while the save is still running.
                        startLoader(pendingLoadName);
                        pendingLoadName = "";
                    }
                }
                return;
            }
            if ("com.velsafen.sira.nabawiya.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.velsafen.sira.nabawiya.extra.FILENAME");
                if (fileName != null && fileName.equals(saveTarget)) {
                    broadcastCancelled(fileName);
                    saveTarget = "";
                    // Run a pending load?
                    if (pendingLoadName != null && pendingLoadName.length() > 0) {
                        startLoader(pendingLoadName);
                        pendingLoadName = "";
                    }
                }
                return;
            }
            if ("com.velsafen.sira.nabawiya.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.velsafen.sira.nabawiya.extra.FILENAME");
                if (fileName != null && fileName.equals(saveTarget)) {
                    broadcastError();
                    saveTarget = "";
                    // Run a pending load?
                    if (pendingLoadName != null && pendingLoadName.length() > 0) {
                        startLoader(pendingLoadName);
                        pendingLoadName = "";
                    }
                }
            }
        }
    }

    public class AudioCacheLoaderReceiver  extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.velsafen.sira.nabawiya.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.velsafen.sira.nabawiya.extra.FILENAME");
                if (isValid(fileName)) {
                    // In merge mode the loaded map is folded into the current one by
                    // mergeAndDelete, and LOADED goes out only if that succeeded.
                    boolean mergeAndDelete = intent.getBooleanExtra("com.velsafen.sira.nabawiya.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        if (mergeAndDelete(fileName)) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    } else if (fileName.equals(currentFileName)) {
                        switchCache(fileName, true);
                        // Clear the pending load if it was this one
                        if (fileName.equals(pendingLoadName)) {
                            pendingLoadName = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                        // Cleared only after switchCache, so a switch that finds no registered map
                        // does not start a second load of the same file.
                        loadTarget = "";
                    }
                }
                return;
            }
            if ("com.velsafen.sira.nabawiya.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.velsafen.sira.nabawiya.extra.FILENAME");
                if (fileName != null && fileName.equals(loadTarget)) {
                    broadcastCancelled(fileName);
                    loadTarget = "";
                }
                return;
            }
            if ("com.velsafen.sira.nabawiya.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.velsafen.sira.nabawiya.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.velsafen.sira.nabawiya.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    // In merge mode a missing file is just flagged as not found, with no error
                    // broadcast and no change to loadTarget.
                    markNotFound(AudioCacheService.this, fileName);
                } else if (fileName != null && fileName.equals(loadTarget)) {
                    broadcastError();
                    loadTarget = "";
                }
                return;
            }
            if ("com.velsafen.sira.nabawiya.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.velsafen.sira.nabawiya.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.velsafen.sira.nabawiya.extra.MERGE_AND_DELETE", false);
                // Errors from merge-mode loads are dropped; only the load in flight reports an
                // error.
                if (!mergeAndDelete && fileName != null && fileName.equals(loadTarget)) {
                    broadcastError();
                    loadTarget = "";
                }
            }
        }
    }

    /**
     * Receives the updater's confirmation that a download was recorded in another cache file, and
     * settles the pending state that FileDownloaderReceiver left open.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.velsafen.sira.nabawiya.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.velsafen.sira.nabawiya.extra.KEY");
                if (isValid(key)) {
                    String localPath = intent.getStringExtra("com.velsafen.sira.nabawiya.extra.PATH");
                    boolean autoPlay = intent.getBooleanExtra("com.velsafen.sira.nabawiya.extra.AUTOPLAY", false);
                    if (autoPlay) {
                        PendingIntent pi = intent.getParcelableExtra("com.velsafen.sira.nabawiya.extra.AUTOPLAY_INTENT");
                        if (pi != null) {
                            try {
                                pi.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }
                    // Only a URI still pending here counts against activeDownloads. Either way
                    // DOWNLOADED goes out so listeners learn the local path.
                    if (isPending(key)) {
                        removePendingUrl(key);
                        broadcastDownloaded(key, localPath);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, localPath);
                    }
                }
                return;
            }

            if ("com.velsafen.sira.nabawiya.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.velsafen.sira.nabawiya.extra.KEY");
                // A cancelled or failed update settles the counter the same way, but sends no
                // broadcast of its own.
                if (isValid(key) && isPending(key)) {
                    removePendingUrl(key);
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
                return;
            }

            if ("com.velsafen.sira.nabawiya.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.velsafen.sira.nabawiya.extra.KEY");
                if (isValid(key) && isPending(key)) {
                    removePendingUrl(key);
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    private void showForeground(Notification notification) {
        // Counted before startForeground, so each download call that shows the notification adds
        // exactly one hold.
        activeDownloads++;
        // Reuses the same notification id each time, so repeated calls replace one notification.
        startForeground(R.id.audio_download_notification, notification);
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        // Built once and reused, so progress updates only change the text and bar.
        // setOnlyAlertOnce keeps those updates from alerting again, and setOngoing stops the user
        // from dismissing it.
        if (notificationBuilder == null) {
            // Create the initial notification
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

}
