/*
 * Downloads one URI at a time to a local file on the IntentService worker thread and reports each
 * stage as a local broadcast: DOWNLOADING when the transfer starts, PROGRESS as bytes arrive, then
 * DOWNLOADED, CANCELLED or ERROR. onHandleIntent reads the request extras and calls downloadFile,
 * which holds a Wi-Fi lock around DownloadUtils.download and hands it a DownloadProgressListener.
 * Cancelling runs on the main thread in onStartCommand or onDestroy, which set both the service's
 * flag and the current listener's flag. The listener's next onProgress then returns true, and
 * onHandleIntent reports CANCELLED once the transfer returns. Each broadcast carries all extras of
 * the request intent plus its own.
 */
package com.bribera.nadadering.arenaofvalor;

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
     * URI and timestamp of the request being handled. The worker thread writes them and
     * onStartCommand reads them on the main thread to decide whether a cancel applies; they keep
     * the last request's values after it ends.
     */
    private volatile String currentUri;
    private volatile long requestTimestamp;
    /**
     * Cancel flag for the current request, reset at the start of each one in onHandleIntent and
     * checked after the transfer returns.
     */
    private volatile boolean cancelled;
    LocalBroadcastManager localBroadcastManager;
    /**
     * Listener of the most recent transfer, replaced for each download and never cleared; setting
     * its flag stops a running download at its next progress report.
     */
    volatile DownloadProgressListener progressListener;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Called by Android OS when service is created.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any send method runs, since all broadcasts go through this manager.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Called by Android OS when service is destroyed.
     */
    @Override
    public void onDestroy() {
        //mark cancelled
        cancelled = true;
        // Stops a transfer still running on the worker thread at its next progress report.
        if (progressListener != null) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel was acted on in onStartCommand and is no download.
        if ("com.bribera.nadadering.arenaofvalor.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        // A cancel of the request before does not carry over to this one.
        cancelled = false;
        //check parameters
        currentUri = intent.getStringExtra("com.bribera.nadadering.arenaofvalor.extra.FROM_URI");
        // A missing timestamp reads as 0, which onStartCommand treats as matching any cancel for
        // this URI.
        requestTimestamp = intent.getLongExtra("com.bribera.nadadering.arenaofvalor.extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra("com.bribera.nadadering.arenaofvalor.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.bribera.nadadering.arenaofvalor.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.bribera.nadadering.arenaofvalor.extra.UNACCEPTABLE_MIME_TYPES");
        // With OVERWRITE absent, an existing file is downloaded again.
        boolean overwrite = intent.getBooleanExtra("com.bribera.nadadering.arenaofvalor.extra.OVERWRITE", true);
        // currentUri may be null here, so the ERROR broadcast then carries a null FROM_URI.
        if (currentUri == null || toPath == null) {
            sendErrorBroadcast(currentUri,
                    getString(R.string.error_invalid_parameters),
                    intent);
            return;
        }

        //download file
        File downloadedFile = downloadFile(currentUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);

        // A cancel is reported here, once, when the transfer has returned. This is checked before
        // success so that a cancelled download never also reports DOWNLOADED.
        if (cancelled) {
            // If the transfer ended in an IOException after a cancel, ERROR was already sent by
            // downloadFile and CANCELLED follows it.
            sendCancelledBroadcast(currentUri, intent);
            return;
        }
        // null means downloadFile already sent ERROR; an existing file kept because OVERWRITE was
        // false also gets DOWNLOADED.
        if (downloadedFile != null) {
            sendDownloadedBroadcast(currentUri, downloadedFile.getAbsolutePath(), intent);
        }
    }

    /**
     * Called by Android OS when service is started.
     * @param intent Intent.
     * @param flags Flags.
     * @param startId Start Identifier.
     * @return Result code.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread, so a cancel takes effect while onHandleIntent is still
        // downloading on the worker thread.
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals("com.bribera.nadadering.arenaofvalor.FileDownloader.action.CANCEL")) {
                //check intent vs. current
                String uri = intent.getStringExtra("com.bribera.nadadering.arenaofvalor.extra.FROM_URI");
                long timestamp = intent.getLongExtra("com.bribera.nadadering.arenaofvalor.extra.TIMESTAMP", 0);
                // A cancel older than the running request is ignored. With a request timestamp of
                // 1500, a cancel stamped 1000 gives 1000 >= 1500, false, while 1500 or 2000
                // cancels; a 0 on either side skips the comparison.
                boolean okToCancel = timestamp == 0 || requestTimestamp == 0 || timestamp >= requestTimestamp;
                // A cancel with no FROM_URI stops whatever is running regardless of timestamps,
                // while an empty URI never matches.
                if (uri == null || (uri.length() > 0 && uri.equals(currentUri) && okToCancel)) {
                    //we are latest -- cancel now
                    cancelled = true;
                    if (progressListener != null) {
                        progressListener.cancelled = true;
                    }
                    // The service stays up for the downloads queued behind this one.
                }
            }
        }
        // Cancel intents are passed on too, so they are also queued for onHandleIntent, which
        // ignores them.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns the target file when the transfer ends without an IOException or when an existing
     * file is kept, and null after sending ERROR on an IOException. The caller chooses between
     * CANCELLED and DOWNLOADED. An IllegalArgumentException from the filename check is not caught
     * here, so it leaves onHandleIntent with no broadcast.
     */
    private File downloadFile(String uri,
                              String toPath,
                              String acceptHeader,
                              Collection<String> unacceptableMimeTypes,
                              boolean overwrite,
                              Intent originalIntent) {
        if (uri == null || toPath == null) {
            return null;
        }

        //compute filename
        File file = new File(toPath);
        // When TO_PATH is a directory, a file name guessed from the URI is placed inside it;
        // otherwise TO_PATH is the file itself.
        if (file.isDirectory()) {
            String filename = URLUtil.guessFileName(uri, null, null);
            if (filename == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            file = new File(file, filename);
        }
        // Without overwrite, an existing file is returned untouched, with no DOWNLOADING or
        // PROGRESS broadcasts.
        if (!overwrite && file.exists()) {
            return file;
        }

        //create wifi lock
        WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE))
                .createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");

        //download file
        try {
            if (wifiLock != null) {
                // Not reference-counted, so the single release in finally frees the lock however
                // many times it was acquired.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException uoe) {
                    uoe.printStackTrace();
                }
            }
            String filePath = file.getAbsolutePath();
            sendDownloadingBroadcast(uri, filePath, originalIntent);
            // A new listener for each transfer, given a copy of the request intent for its
            // PROGRESS extras. It is published before the download starts so a cancel can reach
            // it.
            progressListener = new DownloadProgressListener(uri, new Intent(originalIntent));
            DownloadUtils.download(uri, file, acceptHeader, unacceptableMimeTypes, progressListener);
            return file;
        } catch (IOException e) {
            e.printStackTrace();
            sendErrorBroadcast(uri, e.getMessage(), originalIntent);
            return null;
        } finally {
            // Runs on success and on any exception, so the lock is released however the download
            // ends.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }
    }

    //broadcast download progress
    private void sendDownloadProgressBroadcast(String uri, long progressBytes, long totalBytes, Intent originalIntent) {
        Intent progressIntent = new Intent();
        progressIntent.setAction("com.bribera.nadadering.arenaofvalor.FileDownloader.broadcast.PROGRESS");
        progressIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            // The request's extras are copied first, so the FROM_URI and byte counts put below
            // replace any extras of the same name; the other send methods follow the same order.
            progressIntent.putExtras(originalIntent.getExtras());
        }
        progressIntent.putExtra("com.bribera.nadadering.arenaofvalor.extra.FROM_URI", uri);
        progressIntent.putExtra("com.bribera.nadadering.arenaofvalor.extra.PROGRESS_BYTES", progressBytes);
        // TOTAL_BYTES is 0 until DownloadUtils calls setTotalBytes.
        progressIntent.putExtra("com.bribera.nadadering.arenaofvalor.extra.TOTAL_BYTES", totalBytes);
        localBroadcastManager.sendBroadcast(progressIntent);
    }

    //broadcast downloading started
    private void sendDownloadingBroadcast(String uri, String toPath, Intent originalIntent) {
        Intent downloadingIntent = new Intent();
        downloadingIntent.setAction("com.bribera.nadadering.arenaofvalor.FileDownloader.broadcast.DOWNLOADING");
        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            downloadingIntent.putExtras(originalIntent.getExtras());
        }
        downloadingIntent.putExtra("com.bribera.nadadering.arenaofvalor.extra.FROM_URI", uri);
        // TO_PATH here is the resolved absolute file path, which differs from the request's
        // TO_PATH when that named a directory.
        downloadingIntent.putExtra("com.bribera.nadadering.arenaofvalor.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(downloadingIntent);
    }

    //broadcast downloaded file to local
    private void sendDownloadedBroadcast(String uri, String localPath, Intent originalIntent) {
        Intent downloadedIntent = new Intent();
        downloadedIntent.setAction("com.bribera.nadadering.arenaofvalor.FileDownloader.broadcast.DOWNLOADED");
        downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            downloadedIntent.putExtras(originalIntent.getExtras());
        }
        downloadedIntent.putExtra("com.bribera.nadadering.arenaofvalor.extra.FROM_URI", uri);
        downloadedIntent.putExtra("com.bribera.nadadering.arenaofvalor.extra.TO_PATH", localPath);
        localBroadcastManager.sendBroadcast(downloadedIntent);
    }

    //broadcast process cancelled
    private void sendCancelledBroadcast(String uri, Intent originalIntent) {
        Intent cancelledIntent = new Intent();
        cancelledIntent.setAction("com.bribera.nadadering.arenaofvalor.FileDownloader.broadcast.CANCELLED");
        cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            cancelledIntent.putExtras(originalIntent.getExtras());
        }
        cancelledIntent.putExtra("com.bribera.nadadering.arenaofvalor.extra.FROM_URI", uri);
        localBroadcastManager.sendBroadcast(cancelledIntent);
    }

    //broadcast process failed
    private void sendErrorBroadcast(String uri, String message, Intent originalIntent) {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.bribera.nadadering.arenaofvalor.FileDownloader.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            errorIntent.putExtras(originalIntent.getExtras());
        }
        errorIntent.putExtra("com.bribera.nadadering.arenaofvalor.extra.FROM_URI", uri);
        // message is either the IOException's text or the invalid-parameters string, and an
        // exception message can be null.
        errorIntent.putExtra("com.bribera.nadadering.arenaofvalor.extra.ERROR_MESSAGE", message);
        localBroadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Download Progress Listener.
     */
    private final class DownloadProgressListener implements DownloadUtils.ProgressListener {

        // Set on the main thread and read by the worker thread.
        volatile boolean cancelled;

        /**
         * Stays 0 until DownloadUtils reports the size through setTotalBytes.
         */
        private long totalBytes;
        private String fromUri;
        private Intent originalIntent;

        /**
         * Constructor
         * @param fromUri URI of file being downloaded.
         * @param originalIntent Original intent.
         */
        DownloadProgressListener(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        /**
         * Gets number of bytes before progress is reported.
         * @return Number of bytes.
         */
        @Override
        public final int getProgressIntervalBytes() {
            // Reports every 5% of the total but at least every 2097152 bytes. A 100,000,000-byte
            // file reports every 5,000,000 bytes, while a 10,000,000-byte file gives 500,000, so
            // 2097152 is used; before the total is known it is also 2097152.
            return Math.max((int) (totalBytes * .05), 2097152);
        }

        /**
         * Downloaded.
         * @param downloaded Downloaded bytes.
         * @return True to cancel download.
         */
        @Override
        public final boolean onProgress(long downloaded) {
            //broadcast downloaded count unless cancelled (returning true cancels the download)
            if (!cancelled) {
                // No PROGRESS is sent once cancelled, and the true return then tells DownloadUtils
                // to stop, as this method's contract states.
                FileDownloader.this.sendDownloadProgressBroadcast(fromUri,
                            downloaded,
                            totalBytes,
                            originalIntent);
            }
            return cancelled;
        }

        /**
         * Total.
         * @param total Total bytes.
         */
        @Override
        public final void setTotalBytes(long total) {
            totalBytes = total;
        }
    }

}
