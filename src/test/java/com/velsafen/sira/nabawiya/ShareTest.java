/*
 * Tests the share actions from the options menu and from a row's context menu, and the
 * go-to-current-track item. Each case reads the send intent the screen starts or the toast it
 * shows. A screen built with Robolectric alone stands for one whose playlist has not arrived yet.
 * The last case calls the private text builder by reflection to cover each layout of track
 * details.
 */
package com.velsafen.sira.nabawiya;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {

    /**
     * Takes the next started intent off Robolectric's queue, so each call sees a later one. It
     * fails unless that intent is a send, and returns only the shared text.
     */
    private static String sent(Audio616488 activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void shareWhilePlayingNamesTheNowPlayingText() {
        Audio616488 activity = Host.start().get();
        Host.row(activity, 1).performClick();
        Host.settle();
        Host.menu(activity, R.id.share);
        // The expected text is read back from the service, so this checks only the prefix and that
        // sharing uses the now playing text.
        assertEquals("Listening to " + Host.service(AudioService.class).getNowPlayingText(), sent(activity));
    }

    @Test
    public void shareWithNothingPlayingNamesTheCurrentRowOrTheFallback() {
        Audio616488 activity = Host.start().get();
        // Next moves the current row from the first lesson to the second without playing, so share
        // falls back to that row's title.
        activity.findViewById(R.id.next).performClick();
        Host.menu(activity, R.id.share);
        assertEquals("Listening to Second lesson", sent(activity));
        // before the playlist manager has answered there is no playlist: the fallback names the
        // default track's title
        Audio616488 waiting = Robolectric.buildActivity(Audio616488.class).setup().get();
        waiting.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        assertEquals("Listening to First lesson", sent(waiting));
    }

    @Test
    public void contextShareSendsThatRowOrSaysThereIsNoPlaylist() {
        Audio616488 activity = Host.start().get();
        assertTrue(Host.contextItem(activity, 2, "Share"));
        assertEquals("Listening to Third lesson", sent(activity));
        Audio616488 waiting = Robolectric.buildActivity(Audio616488.class).setup().get();
        // With item id 0 the action is picked by group 4 alone; with no playlist yet the screen
        // answers with a toast instead of a send.
        RoboMenuItem item = new RoboMenuItem(0);
        item.setGroupId(4);
        waiting.onContextItemSelected(item);
        assertEquals("No playlist", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void gotoCurrentTrackToasts() {
        // (the Stop item is tested with playback, in AudioServiceTest)
        Audio616488 activity = Host.start().get();
        Host.menu(activity, R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void nowPlayingTextPutsKnownDetailsInBrackets() throws Exception {
        Audio616488 activity = Robolectric.buildActivity(Audio616488.class).get();
        Method build = Audio616488.class.getDeclaredMethod("buildNowPlayingText", AudioItem.class);
        build.setAccessible(true);
        AudioItem.Builder item = new AudioItem.Builder();
        item.uri = "http://127.0.0.1/a.mp3";
        item.type = AudioItem.Type.REMOTE;
        // The builder is reused, so each case keeps the fields set before it. A remote item adds
        // its uri after any title, while the asset cases drop the uri and bracket album and year,
        // or the artist alone once those are cleared.
        assertEquals("Listening to http://127.0.0.1/a.mp3", build.invoke(activity, item.build()));
        item.title = "T";
        assertEquals("Listening to T http://127.0.0.1/a.mp3", build.invoke(activity, item.build()));
        item.type = AudioItem.Type.ASSET;
        item.album = "A";
        item.year = "Y";
        assertEquals("Listening to T (A, Y)", build.invoke(activity, item.build()));
        item.album = null;
        item.year = null;
        item.artist = "B";
        assertEquals("Listening to T (B)", build.invoke(activity, item.build()));
    }
}
