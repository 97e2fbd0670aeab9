/*
 * Holds the six numbers and the song title from a Shoutcast 7.html status line. parse turns the
 * fetched page into an instance. Every failure returns the one shared instance that empty() also
 * returns, so callers can compare by reference instead of checking fields.
 */
package com.velsafen.sira.nabawiya;

import android.text.Html;

/**
 * A Shoutcast server's status as its 7.html page gives it, in the order
 * currentListeners,status,peakListeners,maxListeners,uniqueListeners,bitrate,songTitle.
 */
public class ShoutcastInfo {

    // The activity tells "no info" apart by identity with this instance.
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo(new int[6], "");

    final int currentListeners;
    final int status;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    final int bitrate;
    private final String title;

    private ShoutcastInfo(int[] numbers, String title) {
        currentListeners = numbers[0];
        status = numbers[1];
        peakListeners = numbers[2];
        maxListeners = numbers[3];
        uniqueListeners = numbers[4];
        bitrate = numbers[5];
        this.title = title;
    }

    public static ShoutcastInfo empty() {
        return EMPTY;
    }

    public final String getTitle() {
        return title;
    }

    /**
     * Parses the status page. The markup around the line is dropped and its entities decoded; the
     * song title keeps any commas of its own. A page without six numbers first gives empty().
     */
    static ShoutcastInfo parse(String page) {
        // The split limit of 7 keeps commas inside the title: "12,1,40,100,9,128,A, B" gives six
        // numbers and the title "A, B".
        String[] parts = Html.fromHtml(page).toString().trim().split(",", 7);
        if (parts.length < 7) {
            return EMPTY;
        }
        int[] numbers = new int[6];
        try {
            // All six fields must parse. One bad field, such as a blank one, gives EMPTY rather
            // than a partial result.
            for (int i = 0; i < 6; i++) {
                numbers[i] = Integer.parseInt(parts[i].trim());
            }
        } catch (NumberFormatException e) {
            return EMPTY;
        }
        return new ShoutcastInfo(numbers, parts[6].trim());
    }
}
