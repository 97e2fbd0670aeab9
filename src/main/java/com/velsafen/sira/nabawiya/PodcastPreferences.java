/*
 * Looks up the player mode saved under PLAYER_MODE in the default shared preferences.
 */
package com.velsafen.sira.nabawiya;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Reads the saved player settings from the app's default preferences.
 */
public final class PodcastPreferences {
    private static final String PLAYER_MODE_KEY = "PLAYER_MODE";

    private PodcastPreferences() {
    }

    /**
     * The saved player mode, or STREAM when none was saved.
     */
    public static PlayerMode getPlayerMode(Context context) {
        // valueOf throws IllegalArgumentException if the saved string names no PlayerMode
        // constant.
        return PlayerMode.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString(PLAYER_MODE_KEY, PlayerMode.STREAM.name()));
    }
}
