/*
 * Looks up bundled track titles by index and falls back to the app's name for an index outside the
 * array.
 */
package com.velsafen.sira.nabawiya;

import android.content.Context;

/**
 * The fallback that a share text names when nothing is playing and no row is current.
 */
public final class NowPlayingUtils {

    private NowPlayingUtils() {
    }

    /** The bundled track a screen starts on: the first one. */
    public static int getDefaultIndex(Context context) {
        return 0;
    }

    /** The bundled track's title at the index, or the app's name when there is none there. */
    public static String getTitle(Context context, int index) {
        String[] titles = context.getResources().getStringArray(R.array.Audio616488_track_titles);
        // Index -1, the playlist's value for no current track, yields the app name instead of
        // throwing.
        return index >= 0 && index < titles.length ? titles[index] : context.getString(R.string.app_name);
    }
}
