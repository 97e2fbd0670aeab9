/*
 * Gives the metadata tasks a common base type and two static helpers. readTags pulls the four tags
 * from a MediaMetadataRetriever whose source is already set and then frees it; release frees a
 * retriever and swallows the checked exception.
 */
package com.velsafen.sira.nabawiya;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Base of the tasks that fetch what the track info dialog shows. The activity keeps the running
 * one in a single field, whatever its kind, so that cancelling the progress dialog or leaving the
 * screen stops it; a cancelled task reports nothing.
 */
public abstract class MetadataTask<P, R> extends AsyncTask<P, Void, R> {

    /**
     * Gets the tags on the main thread. Each tag is null when the file does not carry it, and all
     * are null when the file cannot be read.
     */
    public interface Listener {
        void onMetadataReceived(String title, String album, String artist, String year);
    }

    /**
     * Reads title, album, artist and year from a retriever whose data source is set, then
     * releases it.
     */
    static String[] readTags(MediaMetadataRetriever retriever) {
        // The array order title, album, artist, year matches the parameter order of
        // onMetadataReceived, so tags[0] to tags[3] can be passed straight through.
        String[] tags = {
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)};
        // Release comes only after all four reads, since a released retriever can no longer be
        // queried. The caller must not use the retriever afterwards.
        release(retriever);
        return tags;
    }

    /**
     * Wraps release so callers need not handle its checked IOException.
     */
    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            // Nothing is left to read from it either way.
        }
    }
}
