/*
 * Tests the Track info dialog opened from a row's context menu. A progress dialog shows while a
 * background fetch runs, then an info dialog is built from the bundled track's decoder tags or,
 * for a live stream, from a status page a local HttpServer serves. The server's handler waits on a
 * one-shot latch, so each test decides whether the answer comes before or after the progress
 * dialog is cancelled. stopServer releases the latch and stops the server after every case.
 */
package com.velsafen.sira.nabawiya;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.MenuItem;
import android.widget.ScrollView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    /**
     * Set only by liveStream, so it stays null in cases without a live stream.
     */
    private HttpServer server;
    /**
     * Holds every status page answer until counted down once; later countDown calls change
     * nothing, so tests and stopServer may all call it.
     */
    private final CountDownLatch answer = new CountDownLatch(1);

    @After
    public void stopServer() {
        // Releases a handler still parked on the latch before stopping, so its thread is not left
        // waiting.
        answer.countDown();
        if (server != null) {
            server.stop(0);
        }
    }

    /** Long-presses the row and picks Track info, then lets the fetch run. */
    private static String trackInfo(Audio616488 activity, int position) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        Host.row(activity, position).createContextMenu(menu);
        MenuItem item = menu.getItem(0);
        // The screen recognises Track info by group 6, so the menu's first item must carry it.
        assertEquals(6, item.getGroupId());
        activity.onContextItemSelected(item);
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        // The progress dialog must already be showing here; settling then runs the fetch and shows
        // its result.
        Host.settle();
        return Host.screen(activity);
    }

    /**
     * Robolectric's showDialog prepares a managed dialog only when it creates it, where a device
     * prepares it on every show: dropping the track info dialog lets the next one be prepared.
     */
    private static void closeTrackInfo(Audio616488 activity) {
        activity.removeDialog(2);
    }

    /** Turns row 0 into a live stream whose status page this machine serves. */
    private void liveStream(Audio616488 activity, String description) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            try {
                answer.await();
            } catch (InterruptedException e) {
                return;
            }
            // In order the fields are: 5 current listeners, status 1, peak 9, max 100, 4 unique,
            // bitrate 128, then the song title. The dialog renders these as "Listeners: 5 (4
            // unique)" and "Bitrate: 128 kbps".
            byte[] page = "<html><body>5,1,9,100,4,128,Song</body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        server.start();
        AudioItem.Builder builder = new AudioItem.Builder();
        // Same host and port as the handler, so the status page the screen asks for is served by
        // the /7.html context.
        builder.uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
        builder.title = "Station";
        builder.description = description;
        builder.type = AudioItem.Type.LIVE_STREAM;
        // The private playlist is read by reflection and row 0 is replaced in place, so Host.start
        // must have loaded it first.
        Playlist playlist = ReflectionHelpers.getField(activity, "playlist");
        playlist.items.set(0, builder.build());
    }

    @Test
    public void bundledTrackShowsItsTagsOrThePlaylistTitle() throws Exception {
        Audio616488 activity = Host.start().get();
        // The decoder's tags for track1.wav, found by where the track starts inside the APK.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        DataSource track1 = DataSource.toDataSource("asset@" + activity.getAssets().openFd("track1.wav").getStartOffset());
        ShadowMediaMetadataRetriever.addMetadata(track1, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tag title");
        ShadowMediaMetadataRetriever.addMetadata(track1, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tag artist");
        ShadowMediaMetadataRetriever.addMetadata(track1, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");

        String screen = trackInfo(activity, 0);
        assertTrue(screen, screen.contains("dialog: [Track info] [Tag title] [Artist] [Tag artist] [Year] [2001] "
                + "[Description] [A short tone of two seconds] [OK]"));

        closeTrackInfo(activity);
        // Row 1 has no tags registered, so its title comes from the playlist.
        screen = trackInfo(activity, 1);
        assertTrue(screen, screen.contains("dialog: [Track info] [Second lesson] [Description] [A short tone of three seconds] [OK]"));
    }

    @Test
    public void liveStreamShowsTheServerStatusOrItsOwnTextsWhenTheServerIsDown() throws Exception {
        Audio616488 activity = Host.start().get();
        liveStream(activity, "A station");
        // Released before the fetch, so the status page answers at once and its song is joined to
        // the title.
        answer.countDown();
        String screen = trackInfo(activity, 0);
        assertTrue(screen, screen.contains("dialog: [Track info] [Station\n\nSong] [Server] [Online\nListeners: 5 (4 unique)\n"
                + "Peak listeners: 9\nMax listeners: 100\nBitrate: 128 kbps] [Description] [A station] [OK]"));

        // With the server gone the fetch fails. The dialog keeps only the playlist's title and
        // description, with no Server section.
        server.stop(0);
        closeTrackInfo(activity);
        screen = trackInfo(activity, 0);
        assertTrue(screen, screen.contains("dialog: [Track info] [Station] [Description] [A station] [OK]"));
    }

    @Test
    public void cancelStopsTheTaskAndRotationKeepsTheDialog() throws Exception {
        ActivityController<Audio616488> controller = Host.start();
        // Eighty lines of description make the dialog tall enough to scroll to 150 below.
        liveStream(controller.get(), "Line\n".repeat(80));
        ContextMenuBuilder menu = new ContextMenuBuilder(controller.get());
        Host.row(controller.get(), 0).createContextMenu(menu);
        controller.get().onContextItemSelected(menu.getItem(0));
        // The server holds its answer until the progress dialog is cancelled.
        ShadowDialog.getLatestDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        answer.countDown();
        Host.settle();
        assertFalse(Host.screen(controller.get()).contains("Station"));

        trackInfo(controller.get(), 0);
        ((ScrollView) ShadowDialog.getLatestDialog().findViewById(R.id.scrollview)).scrollTo(0, 150);
        String before = Host.screen(controller.get());
        assertTrue(before, before.contains("[Online\n"));

        controller.recreate();
        Host.settle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(150, ((ScrollView) dialog.findViewById(R.id.scrollview)).getScrollY());
        String after = Host.screen(controller.get());
        assertEquals(before.substring(before.indexOf("dialog:")), after.substring(after.indexOf("dialog:")));
    }

    @Test
    public void rotatingBeforeThePlaylistIsLoadedStillShowsABundledTracksInfo() {
        ActivityController<Audio616488> controller = Host.start();
        List<Runnable> held = new ArrayList<>();
        // Async tasks started from here on, including the new screen's playlist load, wait in held
        // instead of running. The playlist is therefore still missing when the dialog is prepared
        // again.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        ContextMenuBuilder menu = new ContextMenuBuilder(controller.get());
        Host.row(controller.get(), 0).createContextMenu(menu);
        controller.get().onContextItemSelected(menu.getItem(0));
        controller.recreate();
        // A device restores the progress dialog on the new screen, preparing it again, while the
        // playlist is still being loaded; Robolectric keeps showing the old screen's dialog.
        controller.get().showDialog(3);
        held.forEach(Runnable::run);
        Host.settle();
        String screen = Host.screen(controller.get());
        assertTrue(screen, screen.contains("dialog: [Track info] [First lesson] [Description]"));
    }

    @Test
    public void statusLineParser() {
        // Six fields with no title, or a field that is not a number, give the shared empty value,
        // which assertSame checks by identity.
        assertSame(ShoutcastInfo.empty(), ShoutcastInfo.parse("<body>5,1,9,100,4,128</body>"));
        assertSame(ShoutcastInfo.empty(), ShoutcastInfo.parse("<body>5,1,nine,100,4,128,Song</body>"));
        // Spaces around the body are trimmed, &amp; is decoded and the title keeps its own comma,
        // so only the first six commas split fields.
        ShoutcastInfo info = ShoutcastInfo.parse("<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head>"
                + "<body> 2,0,7,50,3,64,Rock &amp; Roll, Part 2 </body></html>");
        assertEquals("2 0 7 50 3 64 Rock & Roll, Part 2", info.currentListeners + " " + info.status + " "
                + info.peakListeners + " " + info.maxListeners + " " + info.uniqueListeners + " "
                + info.bitrate + " " + info.getTitle());
    }
}
