/*
 * Runs the playlist manager service directly on built intents and checks the status it stores and
 * the local broadcasts it sends. Every job names the same file. A receiver registered before each
 * test records each broadcast by its short name, so one list shows the order of events across
 * jobs. Helpers build LOAD and EXPAND intents, write a two-track playlist with a chosen save time,
 * and run a job to its end before the status is read.
 */
package com.velsafen.sira.nabawiya;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Issue 4: the playlist manager's jobs and the file store they run through. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String FILE = "Audio616488_playlist.json";
    private static final String P = "com.velsafen.sira.nabawiya.Audio616488.PlaylistManager.";
    private static final String X = "com.velsafen.sira.nabawiya.PlaylistManager.extra.";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled in order of arrival by the receiver registered in listen.
     */
    private final List<String> broadcasts = new ArrayList<>();

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter();
        for (String b : new String[]{"ERROR", "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED",
                "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"}) {
            filter.addAction(P + "broadcast." + b);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Cutting the prefix plus 10 characters, the length of "broadcast.", leaves only
                // the short name, such as ERROR.
                broadcasts.add(intent.getAction().substring(P.length() + 10));
            }
        }, filter);
    }

    private static Intent intent(String action) {
        return new Intent(P + "action." + action).putExtra(X + "FILENAME", FILE);
    }

    private PlaylistStatus run(Intent intent) {
        // handleIntent runs the job on the test thread; idling the main looper then delivers any
        // broadcasts before the status is read.
        Robolectric.buildIntentService(Audio616488_PlaylistManager.class, intent).create()
                .handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
        return Audio616488_PlaylistManager.readStatus(app);
    }

    private PlaylistStatus load(long maxAge) {
        return run(intent("LOAD").putExtra(X + "MAX_AGE_MILLISECS", maxAge));
    }

    private static Playlist twoTracks() {
        return new Playlist.Builder("id", "name").setTracks(new String[]{"a.mp3", "b.mp3"},
                new String[]{"A", "B"}, new String[]{"", ""}, new String[]{"ASSET", "REMOTE"})
                .build();
    }

    private File saveAt(long savedAtMillis) throws Exception {
        new Playlist.FileStore(twoTracks()).save(app, FILE);
        File file = new File(app.getFilesDir(), FILE);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        // The save time is rewritten in the JSON after saving, so a test can give the file any
        // age, including one in the future.
        Files.write(file.toPath(), json.put("savedAtMillis", savedAtMillis).toString().getBytes());
        return file;
    }

    private static Intent expand() {
        return intent("EXPAND").putExtra(X + "SAVE_AFTER_EXPANDING", true)
                .putExtra(X + "FILES_RES_ID", R.array.Audio616488_track_files)
                .putExtra(X + "TITLES_RES_ID", R.array.Audio616488_track_titles)
                .putExtra(X + "DESCRIPTIONS_RES_ID", R.array.Audio616488_track_descriptions)
                .putExtra(X + "TRACK_TYPES_RES_ID", R.array.Audio616488_track_types);
    }

    @Test
    public void cancelEndsJobsAndSaveNeedsPlaylistAndName() {
        Audio616488_PlaylistManager manager = Robolectric
                .buildIntentService(Audio616488_PlaylistManager.class).create().get();
        Audio616488_PlaylistManager.setCurrentPlaylist(new Playlist.Builder("id", "name").build());
        // The first expansion runs normally and sends PLAYLIST_EXPANDED, then PLAYLIST_SAVED.
        manager.onHandleIntent(expand());
        // A cancel arrives through onStartCommand, outside the job queue, and marks both the next
        // expansion and the load after it as cancelled.
        manager.onStartCommand(new Intent(P + "action.CANCEL"), 0, 1);
        manager.onHandleIntent(expand());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio616488_PlaylistManager.readStatus(app));
        manager.onHandleIntent(intent("LOAD"));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, Audio616488_PlaylistManager.readStatus(app));
        // a cancel that comes before any expansion is reported once, as cancelled
        manager = Robolectric.buildIntentService(Audio616488_PlaylistManager.class).create().get();
        manager.onStartCommand(new Intent(P + "action.CANCEL"), 0, 1);
        // On a fresh manager, a cancel that comes before any job also ends the first expansion.
        manager.onHandleIntent(expand());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio616488_PlaylistManager.readStatus(app));

        Audio616488_PlaylistManager.setCurrentPlaylist(null);
        // Saving fails when there is no current playlist, and also when there is a playlist but an
        // empty file name.
        assertEquals(PlaylistStatus.ERROR_SAVING, run(intent("SAVE")));
        Audio616488_PlaylistManager.setCurrentPlaylist(twoTracks());
        assertEquals(PlaylistStatus.ERROR_SAVING, run(intent("SAVE").putExtra(X + "FILENAME", "")));
        // Five ERROR broadcasts follow the first two: one each for the cancelled expansion, the
        // cancelled load, the fresh manager's cancelled expansion and the two failed saves.
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR", "ERROR", "ERROR",
                "ERROR", "ERROR"), broadcasts);
    }

    @Test
    public void fileStoreRoundTrip() throws Exception {
        Playlist.Builder builder = new Playlist.Builder("id", "name");
        AudioItem.Builder item = new AudioItem.Builder();
        item.uri = "http://host/live";
        item.title = "T";
        item.album = "Al";
        item.artist = "Ar";
        item.year = "1999";
        item.type = AudioItem.Type.LIVE_STREAM;
        builder.items = Arrays.asList(item.build(), twoTracks().getItem(0));
        builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        builder.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // The builder's timestamp comes back from the file as loadTime.
        builder.timestamp = 42;
        Playlist playlist = builder.build();
        playlist.folder = "audio";
        playlist.setCurrentIndex(1);
        // Shuffling after the current index is set gives an order that the file must keep exactly.
        playlist.shuffle();
        playlist.playerState = AudioService.State.Paused;
        Playlist.FileStore saver = new Playlist.FileStore(playlist);
        saver.save(app, FILE);

        Playlist.FileStore loader = new Playlist.FileStore();
        loader.load(app, FILE);
        Playlist loaded = new Playlist(loader, app);
        // The save time that was written is the one read back, to the millisecond.
        assertEquals(saver.savedAtMillis, loader.savedAtMillis);
        assertEquals(playlist.items, loaded.items);
        assertEquals(playlist.shuffleOrder, loaded.shuffleOrder);
        assertEquals(Arrays.asList("id", "name", "audio", Playlist.RepeatMode.ALL_TRACKS,
                        Playlist.ShuffleMode.SHUFFLE, 42L, 1, AudioService.State.Paused),
                Arrays.asList(loaded.id, loaded.name, loaded.folder, loaded.repeatMode,
                        loaded.shuffleMode, loaded.loadTime, loaded.getCurrentIndex(),
                        loaded.playerState));
    }

    @Test
    public void missingOrUnreadableFileIsNotLoaded() throws Exception {
        assertEquals(PlaylistStatus.NOT_FOUND, load(0));
        // A file cut off inside its items array must fail to parse, which gives ERROR_LOADING
        // rather than NOT_FOUND.
        Files.write(saveAt(0).toPath(), "{\"items\": [".getBytes());
        assertEquals(PlaylistStatus.ERROR_LOADING, load(0));
        // Both failures send the same not-loaded broadcast.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED", "PLAYLIST_NOT_LOADED"), broadcasts);
    }

    @Test
    public void ageRule() throws Exception {
        long now = System.currentTimeMillis();
        // Saved two days ago, 172800000 ms, against a one-day limit of 86400000 ms, the file is
        // stale; a limit of 0 means no limit, so the same file is fresh.
        saveAt(now - 2 * 86400000L);
        assertEquals(PlaylistStatus.STALE, load(86400000L));
        assertEquals(PlaylistStatus.FRESH, load(0));
        // A save time one minute in the future also counts as stale under a limit, but is fresh
        // with no limit.
        saveAt(now + 60000);
        assertEquals(PlaylistStatus.STALE, load(86400000L));
        assertEquals(PlaylistStatus.FRESH, load(0));
    }
}
