/*
 * Runs the playlist manager's jobs through the real activity lifecycle and checks both the saved
 * file and the status the manager records. Helpers read the file through Playlist.FileStore and
 * read the status through the manager. Another helper writes a status into the manager's
 * preferences to set up a state before a lifecycle step. Each lifecycle step is followed by
 * settling, so the service it started has finished its job.
 */
package com.velsafen.sira.nabawiya;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.view.MenuItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Issue 4's jobs as the app runs them: the playlist kept between starts. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistJobsTest {
    private static final String FILE = "Audio616488_playlist.json";
    private static final String ACTION = "com.velsafen.sira.nabawiya.Audio616488.PlaylistManager.action.";
    private final Application app = RuntimeEnvironment.getApplication();

    private Playlist saved() throws Exception {
        Playlist.FileStore store = new Playlist.FileStore();
        store.load(app, FILE);
        // Rebuilds the playlist exactly as the file holds it, apart from anything the screen
        // shows.
        return new Playlist(store, app);
    }

    private PlaylistStatus status() {
        return Audio616488_PlaylistManager.readStatus(app);
    }

    private void setStatus(PlaylistStatus status) {
        app.getSharedPreferences("com.velsafen.sira.nabawiya.Audio616488.PlaylistManager",
                Context.MODE_PRIVATE).edit().putString("STATUS", status.name()).commit();
    }

    @Test
    public void firstStartExpandsAndSaves() throws Exception {
        ActivityController<Audio616488> c = Host.start();
        assertEquals(PlaylistStatus.SAVED, status());
        assertEquals("Third lesson", saved().getItem(2).title);
        assertTrue(Host.screen(c.get()).contains("row 3: Third lesson"));
    }

    @Test
    public void startAgainLoadsSavedPlaylist() throws Exception {
        Host.start().pause().stop().destroy();
        Host.settle();
        Playlist playlist = saved();
        // Only the saved file's current index is changed before starting again; row 3 can be
        // marked current only if the second start loaded the file rather than expanding.
        playlist.setCurrentIndex(2);
        new Playlist.FileStore(playlist).save(app, FILE);
        String screen = Host.screen(Host.start().get());
        assertTrue(screen, screen.contains("row 3: Third lesson - A short tone of four seconds [current]"));
    }

    @Test
    public void refreshShowsProgressUntilExpanded() throws Exception {
        ActivityController<Audio616488> c = Host.start();
        long expanded = saved().expandTime;
        MenuItem refresh = shadowOf(c.get()).getOptionsMenu().findItem(R.id.refresh);
        // While the refresh runs, its menu item shows an expanded action view as a sign of
        // progress.
        c.get().onOptionsItemSelected(refresh);
        assertTrue(refresh.isActionViewExpanded());
        // Sleeping 2 ms lets the clock move, so the new expansion time is strictly later than the
        // old one.
        Thread.sleep(2);
        Host.settle();
        assertFalse(refresh.isActionViewExpanded());
        assertTrue(saved().expandTime > expanded);
    }

    @Test
    public void stopSavesAndRestartReloadsOrExpands() throws Exception {
        ActivityController<Audio616488> c = Host.start();
        // With the file gone, stopping must write a new file that holds all 3 tracks.
        app.deleteFile(FILE);
        c.pause().stop();
        Host.settle();
        assertEquals(3, saved().size());
        c.restart();
        // A restart after a save asks for a LOAD job.
        assertEquals(ACTION + "LOAD", shadowOf(app).peekNextStartedService().getAction());
        Host.settle();
        assertEquals(PlaylistStatus.SAVED, status());

        // While a save is marked as in progress, stopping starts no second save.
        setStatus(PlaylistStatus.SAVING);
        c.pause().stop();
        assertNull(shadowOf(app).peekNextStartedService());
        // A status of EXPANDED without a save makes the restart expand again instead of loading.
        setStatus(PlaylistStatus.EXPANDED);
        c.restart();
        assertEquals(ACTION + "EXPAND", shadowOf(app).peekNextStartedService().getAction());
    }
}
