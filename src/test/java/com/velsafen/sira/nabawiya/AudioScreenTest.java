/*
 * Checks the audio screen as the launcher opens it, plus four helpers it relies on: the image
 * loader's decode format, the texture limits taken while drawing, the list that drops its adapter
 * on detach, and the time formatter. Each test stands alone. The first test reads the bundled
 * track arrays and the saved playlist file. The texture test writes the static limits itself, so
 * it needs nothing from a started screen.
 */
package com.velsafen.sira.nabawiya;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Canvas;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioScreenTest {

    @Test
    public void launcherStartShowsControlsAndOneRowPerBundledTrack() {
        // Row i of the list must show entry i of both resource arrays, so the arrays and the list
        // must keep the same length and order.
        Audio616488 activity = Host.start().get();
        String[] titles = activity.getResources().getStringArray(R.array.Audio616488_track_titles);
        String[] descriptions = activity.getResources().getStringArray(R.array.Audio616488_track_descriptions);
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], ((TextView) Host.row(activity, i).findViewById(R.id.title)).getText().toString());
            assertEquals(descriptions[i], ((TextView) Host.row(activity, i).findViewById(R.id.description)).getText().toString());
        }
        String screen = Host.screen(activity);
        // With nothing chosen, the title line shows the placeholder and both times start at 0:00;
        // the screen dump joins fields with " | " and lines with newlines.
        assertTrue(screen, screen.contains("toolbar: Audio\ntitle: No track selected | time: 0:00 / 0:00"));
        assertTrue(screen, screen.contains("controls: indicator_shuffle[ic_shuffle_black_24dp #FFA5D6A7] prev play next indicator_repeat[ic_repeat_black_24dp #FFA5D6A7]"));
        // the manager expanded the playlist from the arrays and saved it
        assertTrue(activity.getFileStreamPath("Audio616488_playlist.json").exists());
    }

    @Test
    public void glideModuleNamedInTheManifestPrefersArgb8888() throws Exception {
        // the image loader builds itself with every module that the manifest's meta-data names
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());
        // The format is read from a private field by reflection, so renaming that field in the
        // library breaks this test, not the app.
        Field decodeFormat = Glide.class.getDeclaredField("decodeFormat");
        decodeFormat.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat.get(glide));
    }

    @Test
    public void textureLimitsComeOnlyFromAHardwareCanvas() {
        Audio616488 activity = Robolectric.buildActivity(Audio616488.class).get();
        MaxTextureSizeLinearLayout layout = new MaxTextureSizeLinearLayout(activity, null);
        // Preset values show whether a draw overwrote them: a plain Canvas is not hardware
        // accelerated, so 1 and 2 must survive.
        TextureLimits.maxBitmapWidth = 1;
        TextureLimits.maxBitmapHeight = 2;
        layout.onDraw(new Canvas());
        assertEquals(1, TextureLimits.maxBitmapWidth);
        assertEquals(2, TextureLimits.maxBitmapHeight);
        // Only a canvas that reports hardware acceleration has its maximum bitmap sizes copied,
        // here 4096 by 8192.
        layout.onDraw(new Canvas() {
            @Override
            public boolean isHardwareAccelerated() {
                return true;
            }

            @Override
            public int getMaximumBitmapWidth() {
                return 4096;
            }

            @Override
            public int getMaximumBitmapHeight() {
                return 8192;
            }
        });
        assertEquals(4096, TextureLimits.maxBitmapWidth);
        assertEquals(8192, TextureLimits.maxBitmapHeight);
    }

    @Test
    public void listDropsItsAdapterWhenItLeavesTheWindow() {
        Audio616488 activity = Host.start().get();
        DetachingRecyclerView list = activity.findViewById(R.id.recycler);
        assertTrue(list.getAdapter() != null);
        ((android.view.ViewGroup) list.getParent()).removeView(list);
        assertNull(list.getAdapter());
    }

    @Test
    public void timesAreMinutesAndSecondsThenHours() {
        // Milliseconds are cut, not rounded: 59999 ms is 59 s, giving 0:59, and 65000 ms gives
        // 1:05; 3723000 ms is 3723 s, or 1 h 2 min 3 s, so the hours field appears only then, as
        // 1:02:03.
        assertEquals("0:00", TimeFormatter.format(0));
        assertEquals("0:59", TimeFormatter.format(59999));
        assertEquals("1:05", TimeFormatter.format(65000));
        assertEquals("59:59", TimeFormatter.format(3599000));
        assertEquals("1:02:03", TimeFormatter.format(3723000));
    }
}
