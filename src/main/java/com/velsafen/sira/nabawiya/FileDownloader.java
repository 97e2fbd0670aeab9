/*
 * Runs file downloads one request at a time on the IntentService worker thread. Cancel requests
 * are caught earlier, in onStartCommand on the main thread. They set volatile flags that the
 * worker sees through the current ProgressListener. Start, progress, completion, cancel and error
 * are all sent as local broadcasts. Each broadcast copies the request's extras so receivers can
 * match it to their request.
 */
package com.velsafen.sira.nabawiya;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    /**
     * These fields describe the download in progress. The worker writes them in onHandleIntent,
     * and onStartCommand reads them on the main thread to decide whether a cancel applies.
     */
    private volatile String fromUri;
    private volatile long timestamp;
    /**
     * Set by a matching cancel or by onDestroy. onHandleIntent checks it after download returns to
     * pick the cancelled broadcast over the downloaded one.
     */
    private volatile boolean cancelled;

    /**
     * Assigned in onCreate. Every broadcast helper depends on it.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * A new listener is made for each download. Cancel paths flag whichever listener is current at
     * that moment.
     */
    volatile ProgressListener progressListener;

    public static final String ACTION_CANCEL = "com.velsafen.sira.nabawiya.FileDownloader.action.CANCEL";

    public static final String EXTRA_FROM_URI = "com.velsafen.sira.nabawiya.extra.FROM_URI";
    public static final String EXTRA_TIMESTAMP = "com.velsafen.sira.nabawiya.extra.TIMESTAMP";
    public static final String EXTRA_TO_PATH = "com.velsafen.sira.nabawiya.extra.TO_PATH";
    public static final String EXTRA_ACCEPT_HEADER = "com.velsafen.sira.nabawiya.extra.ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.velsafen.sira.nabawiya.extra.UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_OVERWRITE = "com.velsafen.sira.nabawiya.extra.OVERWRITE";
    public static final String EXTRA_ERROR_MESSAGE = "com.velsafen.sira.nabawiya.extra.ERROR_MESSAGE";
    public static final String EXTRA_PROGRESS_BYTES = "com.velsafen.sira.nabawiya.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = "com.velsafen.sira.nabawiya.extra.TOTAL_BYTES";

    public static final String ACTION_DOWNLOADING = "com.velsafen.sira.nabawiya.FileDownloader.broadcast.DOWNLOADING";
    public static final String ACTION_DOWNLOADED = "com.velsafen.sira.nabawiya.FileDownloader.broadcast.DOWNLOADED";
    public static final String ACTION_CANCELLED = "com.velsafen.sira.nabawiya.FileDownloader.broadcast.CANCELLED";
    public static final String ACTION_ERROR = "com.velsafen.sira.nabawiya.FileDownloader.broadcast.ERROR";
    public static final String ACTION_PROGRESS = "com.velsafen.sira.nabawiya.FileDownloader.broadcast.PROGRESS";

    public FileDownloader() {
        // IntentService uses this name for its worker thread.
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // An in-flight download stops at its next progress callback, because onProgress then
        // returns true.
        cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // This runs on the main thread even while the worker is busy, so a cancel acts at once
        // instead of waiting in the queue behind the download.
        if (intent != null) {
            final String action = intent.getAction();
            if ((action != null) && action.equals(ACTION_CANCEL)) {
                String cancelUri = intent.getStringExtra(EXTRA_FROM_URI);
                long cancelTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);

                // A zero timestamp on either side skips the check. Otherwise a cancel older than
                // the current request is ignored. With a current timestamp of 1000, a cancel
                // stamped 999 is ignored and one stamped 1000 applies.
                boolean valid = (cancelTimestamp == 0) || (timestamp == 0) || (cancelTimestamp >= timestamp);

                // A null URI cancels whatever is running. An empty URI cancels nothing. Any other
                // URI must equal the current one and pass the timestamp check.
                if ((cancelUri == null)
                        || ((cancelUri.length() > 0) && cancelUri.equals(fromUri) && valid)) {
                    cancelled = true;
                    if (progressListener != null) {
                        progressListener.cancelled = true;
                    }
                    broadcastCancelled(fromUri, intent);
                    stopSelf();
                }
            }
        }

        // The cancel intent is still queued by the superclass, which is why onHandleIntent skips
        // it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // A cancel request is queued here too, but it was handled in onStartCommand.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }

        // Stored in fields rather than locals so that onStartCommand can match cancels against
        // them.
        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);

        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Overwrite defaults to true when the extra is absent.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        if ((fromUri == null) || (toPath == null)) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File downloadedFile = download(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);

        // Cancellation is checked first, so a cancel wins even if a file came back. A null file
        // means an error broadcast was already sent.
        if (cancelled) {
            broadcastCancelled(fromUri, intent);
        } else if (downloadedFile != null) {
            broadcastDownloaded(fromUri, downloadedFile.getAbsolutePath(), intent);
        }
    }

    /**
     * Returns the target file on success, or the existing file when overwrite is false. Returns
     * null on missing parameters or after broadcasting an IOException. Throws
     * IllegalArgumentException when no file name can be derived.
     */
    private File download(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent requestIntent) {
        File outputFile;

        if ((fromUri == null) || (toPath == null)) {
            return null;
        }

        outputFile = new File(toPath);
        // For a directory, the file name is derived from the source URI.
        if (outputFile.isDirectory()) {
            String derivedOutputFilename = URLUtil.guessFileName(fromUri, null, null);
            if (derivedOutputFilename != null) {
                outputFile = new File(outputFile, derivedOutputFilename);
            } else {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
        }

        // The existing file is returned without any network access, and onHandleIntent then
        // reports it as downloaded.
        if (!overwrite && outputFile.exists()) {
            return outputFile;
        }

        // The Wi-Fi lock keeps the Wi-Fi radio active for the length of the download.
        WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");

        try {
            if (wifiLock != null) {
                // Without reference counting, the single release in finally frees the lock however
                // many times it was acquired.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException uOEx) {
                    uOEx.printStackTrace();
                }
            }

            broadcastDownloading(fromUri, outputFile.getAbsolutePath(), requestIntent);

            // The listener gets a copy of the request intent so that progress broadcasts carry the
            // request's extras.
            progressListener = new ProgressListener(fromUri, new Intent(requestIntent));

            HttpDownloader.download(fromUri, outputFile, acceptHeader, unacceptableMimeTypes, progressListener);

            return outputFile;
        } catch (IOException ioEx) {
            ioEx.printStackTrace();
            broadcastError(fromUri, ioEx.getMessage(), requestIntent);
        } finally {
            // The finally block releases the lock on success, on IOException and on any runtime
            // exception.
            if ((wifiLock != null) && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }

        return null;
    }

    /**
     * The request extras are copied first and then overwritten. TO_PATH therefore reports the
     * actual file even when the request named a directory.
     */
    void broadcastDownloading(String fromUri, String toPath, Intent baseIntent) {
        Intent localIntent = new Intent();
        localIntent.setAction(ACTION_DOWNLOADING);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (baseIntent != null) {
            localIntent.putExtras(baseIntent.getExtras());
        }
        localIntent.putExtra(EXTRA_FROM_URI, fromUri);
        localIntent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(localIntent);
    }

    private void broadcastCancelled(String fromUri, Intent baseIntent) {
        Intent localIntent = new Intent();
        localIntent.setAction(ACTION_CANCELLED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (baseIntent != null) {
            // A request may carry no extras, as a cancel-all with no URI does.
            localIntent.putExtras(baseIntent);
        }
        localIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastManager.sendBroadcast(localIntent);
    }

    void broadcastDownloaded(String fromUri, String toPath, Intent baseIntent) {
        Intent localIntent = new Intent();
        localIntent.setAction(ACTION_DOWNLOADED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (baseIntent != null) {
            localIntent.putExtras(baseIntent.getExtras());
        }
        localIntent.putExtra(EXTRA_FROM_URI, fromUri);
        localIntent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(localIntent);
    }

    /**
     * putExtras(Intent) copies the request's extras into the error broadcast, and the URI and
     * message are then set over them.
     */
    private void broadcastError(String fromUri, String errorMessage, Intent baseIntent) {
        Intent localIntent = new Intent();
        localIntent.setAction(ACTION_ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (baseIntent != null) {
            localIntent.putExtras(baseIntent);
        }
        localIntent.putExtra(EXTRA_FROM_URI, fromUri);
        localIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        broadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Passed to HttpDownloader to size the progress intervals, report progress and carry the
     * cancel flag back to the download loop.
     */
    final class ProgressListener implements HttpDownloader.Listener {

        private String fromUri;
        private Intent intent;
        // set on the main thread by a cancel request or onDestroy, read by the worker thread
        volatile boolean cancelled;
        /**
         * Stays 0 until setTotalBytes is called.
         */
        private long totalBytes;

        ProgressListener(String fromUri, Intent intent) {
            this.fromUri = fromUri;
            this.intent = intent;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        // minimum number of bytes between progress reports
        @Override
        public final int getProgressInterval() {
            // The interval is 5% of the total, with a floor of 2 MiB. A 100 MiB file reports every
            // 5 MiB. A 10 MiB file would get 0.5 MiB, which is raised to 2 MiB, and an unknown
            // total of 0 also gives 2 MiB.
            return (int) Math.max(0.05 * totalBytes, 2 * 1024 * 1024);
        }

        // returns true when the download should stop
        @Override
        public final boolean onProgress(long progressBytes) {

            // Once cancelled, no further progress broadcasts are sent.
            if (!cancelled) {
                broadcastProgress(fromUri, progressBytes, totalBytes, intent);
            }

            return cancelled;
        }
    }

    /**
     * The request extras are copied, then the URI, progress and total are set over them so
     * receivers get the current figures.
     */
    void broadcastProgress(String fromUri, long progressBytes, long totalBytes, Intent baseIntent) {
        Intent localIntent = new Intent();
        localIntent.setAction(ACTION_PROGRESS);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (baseIntent != null) {
            localIntent.putExtras(baseIntent.getExtras());
        }
        localIntent.putExtra(EXTRA_FROM_URI, fromUri);
        localIntent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
        localIntent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
        broadcastManager.sendBroadcast(localIntent);
    }
}
