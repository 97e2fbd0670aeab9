/*
 * Runs once per process before any activity or service, so NetworkUtils and AudioCacheMap have a
 * context before anything in the app calls them.
 */
package com.velsafen.sira.nabawiya;

import android.app.Application;

/**
 * Hands the application context to the helpers that have none of their own: NetworkUtils and
 * AudioCacheMap (which keeps its files under the app's external files directory).
 */
public class AudioApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        NetworkUtils.setContext(this);
        AudioCacheMap.setContext(this);
    }
}
