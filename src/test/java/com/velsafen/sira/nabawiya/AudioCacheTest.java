/*
 * Checks the audio cache's download, cancel, delete, save/load and merge paths against a local
 * HTTP server, mostly by sending intents to the services as the app does. Each check then reads
 * the service's map, the files on disk and the broadcasts. setUp registers one local receiver that
 * records every cache and progress broadcast into seen, so assertions check which events came, in
 * any order. The cache-map registry and LocalBroadcastManager are static, so forget clears both
 * before and after every case, while the server and its latches are shared by the whole class.
 */
package com.velsafen.sira.nabawiya;

import static com.velsafen.sira.nabawiya.CacheItem.Status.*;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

/** Issue 8: the audio cache's jobs, through the services as the app starts them. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Prefix shared by every action, broadcast and extra name the app's intents use.
     */
    private static final String P = "com.velsafen.sira.nabawiya.";
    /**
     * Body of the small tracks. It is seeded with Random(1) in serve, so every run sends the same
     * bytes and a downloaded file can be compared byte for byte.
     */
    private static final byte[] AUDIO = new byte[100_000];
    private static HttpServer server;
    private static String base;
    /**
     * Latches for the slow response: the server counts down half after the first MiB and waits on
     * rest before sending the remainder. A case sets new ones before each slow download, and they
     * are volatile because server threads read them.
     */
    private static volatile CountDownLatch half, rest;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Events recorded by setUp's receiver, in arrival order.
     */
    private final List<String> seen = new ArrayList<>();
    /**
     * The running AudioCacheService, as taken in start(); it stays null in cases that never call
     * start().
     */
    private AudioCacheService service;

    /** A local server: audio/mpeg for *.mp3 (5 MiB but a.mp3; slow waits after 1 MiB), text/html for *.html. */
    @BeforeClass
    public static void serve() throws IOException {
        new Random(1).nextBytes(AUDIO);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", x -> {
            String path = x.getRequestURI().getPath();
            // big is every path not starting with /a. So a.mp3 and a2.mp3 get AUDIO, while
            // big.mp3, slow.mp3 and b.mp3 get 5 << 20 = 5242880 zero bytes.
            boolean html = path.endsWith(".html"), big = !path.startsWith("/a");
            x.getResponseHeaders().add("Content-Type", html ? "text/html; charset=utf-8" : "audio/mpeg");
            byte[] body = html ? "<html></html>".getBytes() : big ? new byte[5 << 20] : AUDIO;
            // The full length is declared in the headers, so the client knows the total even on
            // the slow path.
            x.sendResponseHeaders(200, body.length);
            try (OutputStream out = x.getResponseBody()) {
                // below the downloader's 2 MiB progress interval, so it cannot stop before the cancel
                int n = path.startsWith("/slow") ? 1 << 20 : body.length;
                out.write(body, 0, n);
                // Only /slow stops after 1048576 bytes. It flushes them to the client, signals
                // half, and waits up to 10 seconds on rest, so a rest that is never counted down
                // still ends in the remainder being sent.
                if (n < body.length) {
                    out.flush();
                    half.countDown();
                    rest.await(10, SECONDS);
                    out.write(body, n, body.length - n);
                }
            } catch (IOException | InterruptedException ignored) {
                // the client stopped reading
            }
        });
        server.start();
        // Port 0 lets the system pick a free port, and base records it so every URI points at this
        // server.
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @AfterClass
    public static void stop() {
        server.stop(0);
    }

    @After
    public void forget() {
        // The registry is static and outlives a test, as it outlives a service in the process.
        for (String name : new String[]{"audio_cache.dat", "Audio616488_cache.dat", "other.dat"}) {
            // Puts null under each map file name the cases touch, so no map left by an earlier
            // case is found in memory.
            AudioCacheService.putCacheMap(name, null);
        }
        // So is the broadcast manager, with the receivers of this test's services.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    @Before
    public void setUp() {
        // Clearing runs before the receiver is registered, so the receiver goes into the new
        // broadcast manager that later services will also use.
        forget();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        IntentFilter filter = new IntentFilter(P + "FileDownloader.broadcast.PROGRESS");
        filter.addAction(P + "AudioCache.broadcast.STATUS_CHANGE");
        // Adding CATEGORY_DEFAULT lets broadcasts that carry the default category still match, as
        // well as those that carry none.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String b : new String[]{"DOWNLOADING", "DOWNLOADED", "ERROR", "DELETED", "ALREADY_IN_CACHE", "SAVED"}) {
            filter.addAction(P + "AudioCache.broadcast." + b);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction(), status = intent.getStringExtra(P + "extra.STATUS");
                // The ternary takes the status extra when present, otherwise the last action
                // segment with any error message appended. A STATUS_CHANGE with status QUEUED
                // records "QUEUED", a PROGRESS without status records "PROGRESS", and an ERROR
                // records "ERROR " plus its message.
                seen.add(status != null ? status : action.substring(action.lastIndexOf('.') + 1)
                        + (action.endsWith("ERROR") ? " " + intent.getStringExtra(P + "extra.ERROR_MESSAGE") : ""));
            }
        }, filter);
    }

    private void start() {
        // Brings the app up as a device would, then takes the cache service instance that Host
        // reports as running.
        Host.start();
        service = Host.service(AudioCacheService.class);
    }

    /**
     * Builds the explicit intent sent to AudioCacheService for the given action, with the track
     * URI in FROM_URI.
     */
    private Intent cacheIntent(String action, String uri) {
        return new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class)
                .putExtra(P + "extra.FROM_URI", uri);
    }

    @Test
    public void downloadKeepsTheTrackAndSavesTheMap() throws Exception {
        start();
        String uri = base + "a.mp3";
        app.startService(cacheIntent("DOWNLOAD", uri));
        Host.settle();
        // containsAll ignores order and repeats, and seen is given as the failure message so a
        // missing event shows what did arrive.
        assertTrue(seen.toString(), seen.containsAll(Arrays.asList("QUEUED", "DOWNLOADING", "PROGRESS", "DOWNLOADED", "SAVED")));
        CacheItem item = service.getCacheItem(uri);
        assertTrue(item.cached && item.persistent);
        File file = new File(service.getCachePath(uri));
        // The track must sit directly in the service's cache directory.
        assertEquals(service.getCacheDirectory(), file.getParent());
        assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
        // The file on disk, read back without the service, must already record the track.
        assertTrue(AudioCacheSaver.read(app, "audio_cache.dat").isCached(uri));
        assertTrue(shadowOf(service).isForegroundStopped());

        // A repeat request for the cached track starts no download, so it leaves no notification.
        assertTrue(service.download(uri, false, false, null));
        Host.settle();
        assertTrue(seen.contains("ALREADY_IN_CACHE"));
        assertTrue(shadowOf(service).isForegroundStopped());
        // and a later download is still saved when it ends.
        String second = base + "a2.mp3";
        app.startService(cacheIntent("DOWNLOAD", second));
        Host.settle();
        assertTrue(AudioCacheSaver.read(app, "audio_cache.dat").isCached(second));

        // With no active network, downloadWithDefaults refuses at once, adds no item for b.mp3,
        // and leaves no notification.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(service.downloadWithDefaults(base + "b.mp3"));
        assertFalse(service.hasItem(base + "b.mp3"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void htmlEndsInErrorAndCancelLeavesNoFile() throws Exception {
        start();
        String page = base + "p.html";
        service.downloadWithDefaults(page);
        Host.settle();
        // The text/html reply is refused, and the error message names the type and the URI.
        assertEquals(ERROR, service.getCacheItem(page).status);
        assertTrue(seen.toString(), seen.contains("ERROR Unacceptable content type text/html: " + page));

        // New latches are needed each time, because a latch that has reached zero cannot be reset.
        half = new CountDownLatch(1);
        rest = new CountDownLatch(1);
        String uri = base + "slow.mp3";
        service.downloadWithDefaults(uri);
        // The DOWNLOAD request that the cache service started is taken from the started-service
        // queue and run by hand, so the test thread is the one that does the transfer.
        IntentServiceController<FileDownloader> downloader = Robolectric.buildIntentService(FileDownloader.class,
                shadowOf(app).getNextStartedService()).create();
        // The system hands the cancel to the running downloader while the transfer waits.
        new Thread(() -> {
            try {
                half.await(10, SECONDS);
            } catch (InterruptedException ignored) {
            }
            // startId 2 marks this as a second command to a service that is already running, while
            // handleIntent on the test thread is blocked mid-transfer.
            downloader.get().onStartCommand(new Intent(FileDownloader.ACTION_CANCEL).putExtra(FileDownloader.EXTRA_FROM_URI, uri), 0, 2);
            // The cancel intent is also queued to the worker looper (IntentService); let it run first.
            shadowOf((Looper) ReflectionHelpers.getField(downloader.get(), "mServiceLooper")).idle();
            // The server sends the rest only after the cancel has been handled, so the downloader
            // meets the cancel before it can finish the 5 MiB.
            rest.countDown();
        }).start();
        // Blocks in the transfer until the other thread releases rest or the server's 10-second
        // wait ends.
        downloader.handleIntent();
        Host.settle();
        assertEquals(CANCELLED, service.getCacheItem(uri).status);
        // A cancelled transfer must leave no partial file behind.
        assertFalse(new File(service.getCachePath(uri)).exists());
    }

    @Test
    public void mapIsSavedReloadedAndAnOldActivityMapMerged() throws Exception {
        // A map saved under Audio616488_cache.dat before the service starts. The service must
        // carry its entries into audio_cache.dat and delete the old file.
        AudioCacheMap old = new AudioCacheMap(8, null);
        old.setPosition("old.mp3", 42);
        AudioCacheSaver.write(app, "Audio616488_cache.dat", old);
        start();
        assertEquals("audio_cache.dat", service.currentFileName);
        assertEquals(42, service.getCacheItem("old.mp3").position);
        assertFalse(app.getFileStreamPath("Audio616488_cache.dat").exists());

        service.setStatus("new.mp3", STOPPED);
        app.startService(new Intent(P + "AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class));
        Host.settle();
        // Destroying the service and clearing the registry entry leave no map in memory, so the
        // values checked below can only come from the saved file.
        service.onDestroy();
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        AudioCacheService fresh = Robolectric.buildService(AudioCacheService.class).create().get();
        // The file name is set by hand before LOAD_CACHE, so the new instance reads the file the
        // old one saved.
        fresh.currentFileName = "audio_cache.dat";
        fresh.onStartCommand(new Intent(P + "AudioCache.action.LOAD_CACHE"), 0, 1);
        Host.settle();
        assertEquals(42, fresh.getCacheItem("old.mp3").position);
        assertEquals(STOPPED, fresh.getCacheItem("new.mp3").status);
    }

    @Test
    public void deleteRemovesTheFile() {
        start();
        String uri = base + "a.mp3";
        service.downloadWithDefaults(uri);
        Host.settle();
        // The path is read while the item still holds it, so the check below looks at the file
        // that was downloaded.
        String path = service.getCachePath(uri);
        app.startService(cacheIntent("DELETE", uri));
        Host.settle();
        assertFalse(new File(path).exists());
        CacheItem item = service.getCacheItem(uri);
        // Delete keeps the item but returns it to READY with neither persistent nor cached set.
        assertEquals(READY, item.status);
        assertFalse(item.persistent || item.cached);
        assertTrue(seen.contains("DELETED"));
    }

    @Test
    public void downloadForAnotherMapIsRecordedInItsFile() throws Exception {
        start();
        String uri = base + "a.mp3";
        // The download is queued while other.dat is current and finishes after the switch back.
        // Its completion must therefore be written to other.dat and never to the current map.
        service.switchCache("other.dat", false);
        service.downloadWithDefaults(uri);
        service.switchCache("audio_cache.dat", false);
        Host.settle();
        AudioCacheMap other = AudioCacheSaver.read(app, "other.dat");
        assertTrue(other.isCached(uri) && other.getItem(uri).persistent);
        assertEquals(DOWNLOADED, other.getStatus(uri));
        assertTrue(seen.contains("DOWNLOADED"));
        assertFalse(service.hasItem(uri));
    }

    @Test
    public void connectingSyncsTheCachedFlagsWithTheFiles() throws Exception {
        // track1 claims to be cached but gone.mp3 is never written. track2 is DOWNLOADED with
        // here.mp3 on disk. track3 is left PLAYING as if the process had stopped mid-play.
        AudioCacheMap map = new AudioCacheMap(8, null);
        map.setFilePath("track1.wav", "gone.mp3");
        map.setCached("track1.wav", true);
        map.setFilePath("track2.wav", "here.mp3");
        map.setStatus("track2.wav", DOWNLOADED);
        new File(map.getDirectory()).mkdirs();
        Files.write(new File(map.getDirectory(), "here.mp3").toPath(), AUDIO);
        map.setStatus("track3.wav", PLAYING);
        // kept by the process from an earlier service instance
        AudioCacheService.putCacheMap("audio_cache.dat", map);
        // The expandable playlist comes after the first connection; the next start finds it.
        ActivityController<Audio616488> activity = Host.start();
        // Takes the lifecycle out and back in, then settles so the sync on the next connection has
        // run before the checks.
        activity.pause().stop().restart().resume();
        Host.settle();
        // The cached flags now follow the files: track1 is cleared and track2 is set, and the
        // left-over PLAYING becomes STOPPED.
        assertFalse(map.isCached("track1.wav"));
        assertTrue(map.isCached("track2.wav"));
        assertEquals(STOPPED, map.getStatus("track3.wav"));
    }

    @Test
    public void mapMergesKeepsItsBoundAndFindsKeys() throws Exception {
        List<String> deleted = new ArrayList<>();
        // Bound of 2 with a listener that records key plus success for each file deletion, e.g.
        // "playedtrue".
        AudioCacheMap map = new AudioCacheMap(2, (key, fileName, success) -> deleted.add(key + success));
        map.setFilePath("kept", "kept.mp3");
        map.setCached("kept", true);
        AudioCacheMap newer = new AudioCacheMap(8, null);
        newer.setPosition("kept", 5);
        newer.setFilePath("played", "played.mp3");
        newer.setCached("played", true);
        // merge takes played from newer but keeps map's own kept entry, so kept's position stays 0
        // rather than newer's 5.
        map.merge(newer);
        assertEquals(0, map.getItem("kept").position);
        assertTrue(map.isCached("played"));

        String path = map.getDownloadPath("http://h/x/a.mp3");
        map.setFilePath("kept", path);
        // Two URIs with the same file name in different folders must get different download paths.
        assertNotEquals(path, map.getDownloadPath("http://h/y/a.mp3"));
        // getCacheKey maps a path back to the item that holds it, and finds no key for a path no
        // item holds.
        assertEquals("kept", map.getCacheKey(path));
        assertEquals("", map.getCacheKey(path + "2"));

        // kept is persistent and played is not. Adding third makes three items against a bound of
        // 2, so played is evicted and its file deleted with success true.
        map.setPersistent("kept", true);
        File played = new File(map.getFilePath("played"));
        played.getParentFile().mkdirs();
        Files.write(played.toPath(), AUDIO);
        map.setStatus("third", QUEUED);
        assertEquals(Arrays.asList("playedtrue"), deleted);
        assertFalse(played.exists());
        assertTrue(map.contains("kept") && !map.contains("played"));
    }

    @Test
    public void downloaderStopsWhenAskedAndRefusesUnacceptableTypes() throws Exception {
        File file = new File(app.getCacheDir(), "t.mp3");
        // calls[0] receives the total size and calls[1] counts progress callbacks.
        long[] calls = new long[2];
        HttpDownloader.Listener stopAtOnce = new HttpDownloader.Listener() {
            public void setTotalBytes(long totalBytes) {
                calls[0] = totalBytes;
            }

            public int getProgressInterval() {
                return 1 << 20;
            }

            // Returning true asks the downloader to stop, so the first report at 1 MiB ends the
            // transfer.
            public boolean onProgress(long progressBytes) {
                calls[1]++;
                return true;
            }
        };
        HttpDownloader.download(base + "big.mp3", file, "audio/*", null, stopAtOnce);
        // A total of 5242880 bytes with a single callback shows it stopped at the first interval,
        // and the partial file is removed.
        assertArrayEquals(new long[]{5 << 20, 1}, calls);
        assertFalse(file.exists());
        try {
            // A content type in the refused list throws an IOException that names the type, and
            // leaves no file.
            HttpDownloader.download(base + "p.html", file, "audio/*", Arrays.asList("text/html"), stopAtOnce);
            fail();
        } catch (IOException e) {
            assertTrue(e.getMessage().contains("text/html"));
        }
        assertFalse(file.exists());
    }

    @Test
    public void downloaderNamesAFileInAFolderAfterItsUriAndTakesACancelWithNoExtras() throws Exception {
        List<String> results = new ArrayList<>();
        IntentFilter filter = new IntentFilter(FileDownloader.ACTION_CANCELLED);
        filter.addAction(FileDownloader.ACTION_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            }
        }, filter);
        File folder = app.getCacheDir();
        // EXTRA_TO_PATH is a folder, so the downloader names the file after the URI's last
        // segment, here a.mp3.
        Robolectric.buildIntentService(FileDownloader.class, new Intent(app, FileDownloader.class)
                .putExtra(FileDownloader.EXTRA_FROM_URI, base + "a.mp3")
                .putExtra(FileDownloader.EXTRA_TO_PATH, folder.getPath())).create().handleIntent();
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(folder, "a.mp3").toPath()));

        // A cancel with no URI cancels whatever runs; its queued copy is no download request.
        Intent cancel = new Intent(FileDownloader.ACTION_CANCEL);
        FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class, cancel).create().get();
        // Calls onStartCommand directly with startId 1, which also queues a copy of the cancel to
        // the worker looper.
        downloader.onStartCommand(cancel, 0, 1);
        // Draining the worker looper runs that queued copy, which must not start a download.
        // Idling the main looper then delivers the local broadcasts.
        shadowOf((Looper) ReflectionHelpers.getField(downloader, "mServiceLooper")).idle();
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one CANCELLED and no ERROR shows the queued copy was not treated as a download
        // request.
        assertEquals(Arrays.asList("CANCELLED"), results);
    }
}

