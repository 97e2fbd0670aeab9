/*
 * Checks how Playlist picks the next and previous index for each repeat and shuffle mode, on three
 * tracks starting at index 0. The returned index becomes the current one. A result of -1 means
 * there is no such track and leaves the current index where it was.
 */
package com.velsafen.sira.nabawiya;

import static org.junit.Assert.assertEquals;

import com.velsafen.sira.nabawiya.Playlist.AdvanceMode;
import com.velsafen.sira.nabawiya.Playlist.RepeatMode;
import com.velsafen.sira.nabawiya.Playlist.ShuffleMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The advance rules AudioService and the prev/next buttons rest on. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private static Playlist playlist(RepeatMode repeat, ShuffleMode shuffle) {
        Playlist.Builder b = new Playlist.Builder("id", "name");
        b.setTracks(new String[]{"a", "b", "c"}, new String[]{"A", "B", "C"},
                new String[]{"", "", ""}, new String[]{"ASSET", "ASSET", "ASSET"});
        b.repeatMode = repeat;
        b.shuffleMode = shuffle;
        return b.build();
    }

    @Test
    public void sequentialRepeatModes() {
        Playlist off = playlist(RepeatMode.OFF, ShuffleMode.SEQUENTIAL);
        // With repeat OFF the index goes 0, 1, 2; an automatic advance past the end returns -1 and
        // stays on 2, and previous walks back to 0 and then returns -1.
        assertEquals(1, off.next(AdvanceMode.AUTOMATIC));
        assertEquals(2, off.next(AdvanceMode.MANUAL));
        assertEquals(-1, off.next(AdvanceMode.AUTOMATIC));
        assertEquals(2, off.getCurrentIndex());
        assertEquals(1, off.previous());
        assertEquals(0, off.previous());
        assertEquals(-1, off.previous());

        Playlist one = playlist(RepeatMode.ONE_TRACK, ShuffleMode.SEQUENTIAL);
        // ONE_TRACK repeats only on an automatic advance; a manual next still moves on, to 1.
        assertEquals(0, one.next(AdvanceMode.AUTOMATIC));
        assertEquals(1, one.next(AdvanceMode.MANUAL));
        assertEquals(0, one.previous());

        Playlist all = playlist(RepeatMode.ALL_TRACKS, ShuffleMode.SEQUENTIAL);
        // ALL_TRACKS wraps both ways: back from 0 to 2, then forward from 2 to 0.
        assertEquals(2, all.previous());
        assertEquals(0, all.next(AdvanceMode.AUTOMATIC));
    }

    @Test
    public void shuffleFollowsOrderFromCurrentTrack() {
        Playlist off = playlist(RepeatMode.OFF, ShuffleMode.SHUFFLE);
        off.setCurrentIndex(1);
        // Shuffling puts the current track, index 1, first in the order, so advancing follows the
        // rest of the order.
        off.shuffle();
        assertEquals(1, (int) off.shuffleOrder.get(0));
        assertEquals((int) off.shuffleOrder.get(1), off.next(AdvanceMode.AUTOMATIC));
        assertEquals((int) off.shuffleOrder.get(2), off.next(AdvanceMode.MANUAL));
        assertEquals(-1, off.next(AdvanceMode.AUTOMATIC));
        // After -1 the current track is still the last one in the order, so previous gives the
        // second one.
        assertEquals((int) off.shuffleOrder.get(1), off.previous());

        Playlist all = playlist(RepeatMode.ALL_TRACKS, ShuffleMode.SHUFFLE);
        all.shuffle();
        // With repeat on, previous from the first track in the order wraps to the last, and next
        // wraps back to the first.
        assertEquals((int) all.shuffleOrder.get(2), all.previous());
        assertEquals((int) all.shuffleOrder.get(0), all.next(AdvanceMode.AUTOMATIC));
    }
}
