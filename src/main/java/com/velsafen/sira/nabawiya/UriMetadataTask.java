/*
 * doInBackground points a MediaMetadataRetriever at the uri and hands it to readTags from
 * MetadataTask. onPostExecute passes the four resulting tags to the listener in order.
 */
package com.velsafen.sira.nabawiya;

import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.util.HashMap;

/**
 * Reads the tags of a track that is not bundled: a file path, or a remote uri that the retriever
 * reads over the network.
 */
public class UriMetadataTask extends MetadataTask<String, String[]> {

    final Listener listener;

    public UriMetadataTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground(String... params) {
        String uri = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            String scheme = Uri.parse(uri).getScheme();
            if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
                // This form of setDataSource, with a header map, is the one that accepts an http
                // or https uri. The map is empty, so no extra headers are sent.
                retriever.setDataSource(uri, new HashMap<String, String>());
            } else {
                // setDataSource(String) takes a plain path, so a file: uri gives its path.
                retriever.setDataSource("file".equalsIgnoreCase(scheme) ? Uri.parse(uri).getPath() : uri);
            }
        } catch (RuntimeException e) {
            // An unreadable track has no tags: the dialog falls back to the playlist's title.
            release(retriever);
            // Four nulls, so onPostExecute can still index 0 to 3 and passes nulls for every tag.
            return new String[4];
        }
        return readTags(retriever);
    }

    @Override
    protected void onPostExecute(String[] tags) {
        listener.onMetadataReceived(tags[0], tags[1], tags[2], tags[3]);
    }
}
