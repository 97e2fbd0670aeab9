/*
 * Turns a time in milliseconds into a clock string for display.
 */
package com.velsafen.sira.nabawiya;

import java.util.Locale;

public final class TimeFormatter {

    private TimeFormatter() {
    }

    /**
     * Formats a time in milliseconds as m:ss, or h:mm:ss from one hour on; for example 65000 gives
     * "1:05" and 3723000 gives "1:02:03".
     */
    public static String format(long ms) {
        // Integer division drops the part below a second, so 1999 ms shows as 0:01. Locale.US
        // keeps the digits ASCII.
        long totalSeconds = ms / 1000;
        long hours = totalSeconds / 3600;
        long minutes = (totalSeconds / 60) % 60;
        long seconds = totalSeconds % 60;
        return hours > 0
                ? String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds)
                : String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
