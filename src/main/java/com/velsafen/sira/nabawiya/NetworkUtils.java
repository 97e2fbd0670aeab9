/*
 * Answers connectivity questions from a statically held application context. setContext must store
 * that context before isOnline or isWifiConnected is called, because both dereference it.
 */
package com.velsafen.sira.nabawiya;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network state for callers that hold no context. AudioApplication hands over the application
 * context once at start.
 */
public final class NetworkUtils {

    private static Context context;

    private NetworkUtils() {
    }

    static void setContext(Context context) {
        // Keeps the application context rather than the one passed in, so the static field holds
        // no activity alive.
        NetworkUtils.context = context.getApplicationContext();
    }

    private static NetworkInfo getActiveNetworkInfo() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm != null ? cm.getActiveNetworkInfo() : null;
    }

    public static boolean isOnline() {
        NetworkInfo info = getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isWifiConnected() {
        NetworkInfo info = getActiveNetworkInfo();
        // A connected mobile or other network gives false; only a connected network of TYPE_WIFI
        // counts.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }
}
