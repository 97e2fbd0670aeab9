/*
 * doInBackground builds the status URL from the stream URL and fetches at most about 8 KB, with
 * ten-second connect and read timeouts. It hands the text to ShoutcastInfo.parse. onPostExecute
 * then passes the result to the listener. The connection is disconnected in finally whenever one
 * was opened.
 */
package com.velsafen.sira.nabawiya;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a live stream's server status: the Shoutcast status page 7.html on the stream's own
 * scheme, host and port. A server that does not answer, or answers with something else, gives
 * ShoutcastInfo.empty().
 */
public class ShoutcastInfoTask extends MetadataTask<String, ShoutcastInfo> {

    // The status line is short; reading stops here in case the server sends its stream instead.
    private static final int MAX_PAGE_BYTES = 8192;

    public interface Listener {
        void onInfoReceived(ShoutcastInfo info);
    }

    final Listener listener;

    public ShoutcastInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... params) {
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(params[0]);
            URL status = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            connection = (HttpURLConnection) status.openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // Shoutcast servers answer 7.html only to a browser; anything else gets the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // Any status other than 200 returns empty() without reading the body.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return ShoutcastInfo.empty();
            }
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[1024];
                int count;
                // The size is checked before each read, so the page can run up to 1023 bytes past
                // the limit. A server that sends audio is cut off instead of being read forever.
                while (page.size() < MAX_PAGE_BYTES && (count = in.read(buffer)) != -1) {
                    page.write(buffer, 0, count);
                }
            }
            // Content that is not a status line fails to parse and also gives empty().
            return ShoutcastInfo.parse(page.toString("UTF-8"));
        } catch (IOException | RuntimeException e) {
            return ShoutcastInfo.empty();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        listener.onInfoReceived(info);
    }
}
