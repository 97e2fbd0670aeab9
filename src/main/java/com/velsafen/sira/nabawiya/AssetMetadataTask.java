/*
 * Reads a track's tags in doInBackground and hands four tag strings to the listener in
 * onPostExecute, which reads entries 0 to 3 of whatever array doInBackground returns.
 */
package com.velsafen.sira.nabawiya;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled track through its asset file descriptor, which the task closes.
 */
public class AssetMetadataTask extends MetadataTask<AssetFileDescriptor, String[]> {

    final Listener listener;

    public AssetMetadataTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground(AssetFileDescriptor... params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        // The descriptor is the whole APK; offset and length mark the track inside it.
        try (AssetFileDescriptor fd = params[0]) {
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        } catch (IOException | RuntimeException e) {
            // An unreadable track has no tags: the dialog falls back to the playlist's title.
            release(retriever);
            // Four nulls, the same shape onPostExecute unpacks from readTags' result.
            return new String[4];
        }
        return readTags(retriever);
    }

    @Override
    protected void onPostExecute(String[] tags) {
        listener.onMetadataReceived(tags[0], tags[1], tags[2], tags[3]);
    }
}
