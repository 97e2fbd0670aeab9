/*
 * Drives playback the way a user would, by clicking rows, buttons and toolbar menu items on a
 * started activity, then checks both the service's state and the text dump of the screen. Every
 * helper settles the main looper after acting, so the service callbacks and screen updates have
 * run before anything is asserted. The controller, activity and service are fetched again before
 * each test; the service is the instance the started activity brought up, not one built here.
 */
package com.velsafen.sira.nabawiya;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.widget.SeekBar;
import android.widget.Toolbar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** Playback through the activity's controls and the real AudioService, as issue 3 lists it. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Kept so a test can move the activity through later lifecycle steps such as stop and restart.
     */
    private ActivityController<Audio616488> controller;
    private Audio616488 activity;
    private AudioService service;

    @Before
    public void start() {
        controller = Host.start();
        activity = controller.get();
        service = Host.service(AudioService.class);
    }

    private void tap(int row) {
        Host.row(activity, row).performClick();
        Host.settle();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        Host.settle();
    }

    private void menu(int id) {
        // The toolbar menu is rebuilt first, so its items exist and reflect the current state
        // before one is triggered by id.
        activity.invalidateOptionsMenu();
        Host.settle();
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
        Host.settle();
    }

    private String screen() {
        return Host.screen(activity);
    }

    @Test
    public void tappingARowPlaysIt() {
        tap(1);
        String screen = screen();
        // Row index 1 is labelled row 2 in the dump; its five-second track shows as 0:05 and gives
        // a seek bar maximum of 5000.
        assertTrue(screen, screen.contains("title: Second lesson | time: 0:00 / 0:05 | seek: "));
        assertTrue(screen, screen.contains("/5000\n"));
        assertTrue(screen, screen.contains(" prev pause next "));
        // the current row shows the player's state, another row none
        assertTrue(screen, screen.contains("row 2: Second lesson - A short tone of three seconds [current] Playing\n"));
        assertTrue(screen, screen.contains("row 1: First lesson - A short tone of two seconds\n"));
        assertTrue(service.isPlaying());
        // The foreground notification is titled with the track that is playing.
        assertEquals("Second lesson", shadowOf(shadowOf(service).getLastForegroundNotification())
                .getContentTitle());
        click(R.id.pause);
        assertTrue(screen().contains("[current] Paused\n"));
    }

    @Test
    public void pauseBlinksPlayResumesStopClears() {
        tap(0);
        click(R.id.pause);
        assertTrue(service.isPaused());
        assertTrue(screen().contains(" prev play next "));
        // Half a second after pausing, the time field is shown as hidden, so the paused time
        // blinks.
        Host.advance(500);
        assertTrue(screen().contains("(hidden)"));
        click(R.id.play);
        assertTrue(service.isPlaying());
        assertTrue(service.isPrepared());
        assertTrue(screen().contains("title: First lesson | time: 0:00 /"));
        menu(R.id.stop);
        assertTrue(service.isStopped());
        // Stop empties the title but leaves the first row marked current.
        assertTrue(screen().contains("title:  | time: 0:00 /"));
        assertTrue(screen().contains("two seconds [current]\n"));
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(shadowOf(service).getNotificationShouldRemoved());
    }

    @Test
    public void nextAndPreviousFollowTheServiceAndTheEndOfTheList() {
        tap(0);
        click(R.id.next);
        assertEquals("Second lesson", service.getNowPlayingText());
        click(R.id.prev);
        assertEquals("First lesson", service.getNowPlayingText());
        menu(R.id.stop);
        // After stop, next moves the current row on without starting playback.
        click(R.id.next);
        assertTrue(service.isStopped());
        assertTrue(screen().contains("row 2: Second lesson - A short tone of three seconds [current]"));
        // the last track with repeat off stops at its end
        tap(2);
        // Advancing the clock by the media duration runs the track to its end; with repeat off,
        // the last row, index 2, has nothing after it, so the service stops.
        Host.advance(Host.MEDIA_DURATION_MS);
        assertTrue(service.isStopped());
        // with all tracks repeated it goes round to the first
        menu(R.id.repeat_mode_all);
        tap(2);
        Host.advance(Host.MEDIA_DURATION_MS);
        assertTrue(service.isPlaying());
        assertTrue(screen().contains("title: First lesson |"));
    }

    @Test
    public void draggingTheSeekBarSeeks() {
        tap(0);
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        seekBar.setProgress(3000);
        // Setting the progress alone does not report a user change, so the listener is called
        // directly with fromUser true, as a drag would; 3000 ms shows as 0:03 of 0:05.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 3000, true);
        Host.settle();
        assertEquals(3000, service.getCurrentPosition());
        assertTrue(screen().contains("time: 0:03 / 0:05 | seek: 3000/5000"));
    }

    @Test
    public void shuffleAndRepeatModesAreSetAndKept() {
        click(R.id.indicator_shuffle);
        // The shuffle indicator turns shuffle on and confirms it with a toast.
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        String[] toasts = {"Repeating current song", "Repeating all songs", "Repeat is off"};
        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS,
                Playlist.RepeatMode.OFF};
        for (int i = 0; i < modes.length; i++) {
            // Each click moves the repeat mode one step, from OFF to ONE_TRACK to ALL_TRACKS and
            // back to OFF, each with its own toast.
            click(R.id.indicator_repeat);
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i], service.getRepeatMode());
        }
        String before = screen();
        // Shuffle is now on, so the shuffle icon no longer has the tint it showed on the launcher
        // screen.
        assertFalse(before, before.contains("ic_shuffle_black_24dp #FFA5D6A7"));
        // The menu item sets the repeat mode directly instead of cycling it.
        menu(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        // A full stop and restart of the activity must keep both modes, and the repeat icon must
        // show its single-track form.
        controller.pause().stop().restart().start().resume();
        Host.settle();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        assertTrue(screen().contains("ic_repeat_one_black_24dp"));
    }

    @Test
    public void anUnplayableSourceEndsInAnError() {
        // A provider that returns null makes every source unplayable to the shadow player.
        ShadowMediaPlayer.setMediaInfoProvider(source -> null);
        tap(0);
        assertTrue(service.isStopped());
        assertTrue(screen().contains("title: Unable to play First lesson |"));
        // The error state is reached only after at least one retry.
        assertTrue(service.retryCount > 0);
    }

    @Test
    public void aPlayForAnotherPlaylistWaitsForItsLoadOrItsExpansion() {
        // The id of the playlist the screen built; the play intent asks for the playlist by this
        // id.
        String id = service.getPlaylist().id;
        // the activity saved its playlist to this file when it first built it
        Intent load = Audio616488_PlaylistManager.createLoadIntent(activity, "Audio616488_playlist.json");
        String[] titles = {"First lesson", "Second lesson", "Third lesson"};
        // Two rounds are run. Track 2 is played while the saved file exists, so the service must
        // get the playlist from the load intent. Track 1 is played after the file is deleted, so
        // the playlist must come from expansion.
        for (int track : new int[]{2, 1}) {
            if (track == 1) {
                // with no file the screen has the list expanded from the track arrays instead
                activity.deleteFile("Audio616488_playlist.json");
            }
            // A playlist with another id makes the incoming request name a playlist the service
            // does not hold, so the service must wait for that playlist before it plays.
            service.setPlaylist(new Playlist.Builder("other", "other").build());
            activity.startService(new Intent(service.getPlayAction(), null, activity, AudioService.class)
                    .putExtra("com.velsafen.sira.nabawiya.extra.TRACK_INDEX", track)
                    .putExtra("com.velsafen.sira.nabawiya.extra.PLAYLIST_ID", id)
                    .putExtra("com.velsafen.sira.nabawiya.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(activity, 1, load, PendingIntent.FLAG_IMMUTABLE)));
            Host.settle();
            assertTrue(service.isPlaying());
            assertEquals(id, service.getPlaylist().id);
            // The title at the requested index confirms that the right track played once the
            // playlist arrived.
            assertEquals(titles[track], service.getNowPlayingText());
        }
    }
}
