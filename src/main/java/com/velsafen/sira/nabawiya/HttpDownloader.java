/*
 * Streams one HTTP response body into a file on the caller's thread. The status and content type
 * are checked before the file is opened, and the body is copied in 16 KiB reads. The Listener is
 * told the expected length, asked how often to report, and given running byte counts; through
 * onProgress it can end the transfer. The connection is always disconnected, and a file that was
 * opened but not fully written is deleted.
 */
package com.velsafen.sira.nabawiya;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Fetches a uri into a file over HTTP on the calling thread.
 */
public final class HttpDownloader {

    public interface Listener {
        // called once the response is accepted; 0 or less when the server gives no length
        void setTotalBytes(long totalBytes);

        // minimum number of bytes between onProgress calls
        int getProgressInterval();

        // returns true when the download should stop
        boolean onProgress(long progressBytes);
    }

    private HttpDownloader() {
    }

    /**
     * Throws an IOException naming the reason when the server refuses, answers with an
     * unacceptable content type or the transfer fails. On failure or when the listener stops it,
     * no partial file is left behind.
     */
    public static void download(String uri, File file, String accept, Collection<String> unacceptableMimeTypes,
                                Listener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        // set once the file is opened for writing, so a refused response leaves an older file alone
        boolean writing = false;
        boolean complete = false;
        try {
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Integer division accepts any 2xx: 200 and 206 pass, while 304 or 404 throw before
            // the file is touched.
            if (code / 100 != 2) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + uri);
            }
            String type = connection.getContentType();
            // Strips any parameters, so "audio/mpeg; charset=x" becomes "audio/mpeg". A missing
            // header gives an empty string, which only an empty entry in the list would match.
            String mimeType = type != null ? type.split(";")[0].trim() : "";
            if (unacceptableMimeTypes != null) {
                for (String unacceptable : unacceptableMimeTypes) {
                    if (unacceptable.equalsIgnoreCase(mimeType)) {
                        throw new IOException("Unacceptable content type " + mimeType + ": " + uri);
                    }
                }
            }
            long total = connection.getContentLength();
            listener.setTotalBytes(total);
            int interval = listener.getProgressInterval();
            long progress = 0;
            long reported = 0;
            byte[] buffer = new byte[16 * 1024];
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                writing = true;
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    progress += n;
                    // Reports once at least interval bytes have arrived since the last report.
                    // With an interval of 65536 and full 16 KiB reads, that is every fourth read;
                    // an interval of 0 or less reports every read.
                    if (progress - reported >= interval) {
                        reported = progress;
                        if (listener.onProgress(progress)) {
                            // Returning here skips complete = true, so the finally block deletes
                            // the partial file.
                            return;
                        }
                    }
                }
            }
            complete = true;
            // Sends the final count when the last reads fell short of an interval, so the last
            // report equals the bytes written.
            if (reported != progress) {
                listener.onProgress(progress);
            }
        } finally {
            connection.disconnect();
            if (writing && !complete) {
                file.delete();
            }
        }
    }
}
