/*
 * Runs file downloads one at a time on the IntentService worker thread and reports each stage as
 * an intent handed to broadcastManager.sendBroadcast. onHandleIntent reads the source URI, destination, accept
 * header, rejected MIME types and overwrite flag from the extras. download then resolves the
 * target file, holds a Wi-Fi lock and calls Downloader.download with a ProgressReporter.
 * onStartCommand runs on the main thread and can cancel the current job by setting the volatile
 * cancelled flag on both the service and the reporter; the reporter returns that flag to
 * Downloader on its next progress call.
 */
package com.mivorio.dev540689.app540152;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
    /**
     * The name given to super names the IntentService worker thread.
     */
    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * These are written on the worker thread in onHandleIntent and read on the main thread in
     * onStartCommand, hence volatile.
     */
    private volatile String fromUri;
    private volatile boolean cancelled;
    private volatile long timestamp;
    /**
     * Replaced for each download; onStartCommand and onDestroy set its flag so that the running
     * transfer sees the cancellation on its next progress report.
     */
    volatile ProgressReporter progressReporter;
    LocalBroadcastManager broadcastManager;

    @Override
    public void onCreate() {
        super.onCreate();
        // Every send method uses this manager, so it must exist before any intent is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Once the service is destroyed, the reporter's next reportProgress call returns true
        // instead of sending progress.
        cancelled = true;
        if (progressReporter != null)
            progressReporter.cancelled = true;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals("com.mivorio.dev540689.app540152.FileDownloader.action.CANCEL")) {
                String cancelUri = intent.getStringExtra("com.mivorio.dev540689.app540152.extra.FROM_URI");
                long cancelTimestamp = intent.getLongExtra("com.mivorio.dev540689.app540152.extra.TIMESTAMP", 0);
                // A cancel request older than the running download is ignored
                boolean isValid = cancelTimestamp == 0 || timestamp == 0 || (cancelTimestamp >= timestamp);
                // A cancel without a FROM_URI extra stops whatever is running; an empty URI never
                // matches, and a non-empty one must equal the current source.
                if (cancelUri == null || (cancelUri.length() > 0 && cancelUri.equals(fromUri) && isValid)) {
                    cancelled = true;
                    if (progressReporter != null)
                        progressReporter.cancelled = true;
                    sendCancelled(fromUri, intent);
                    stopSelf();
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel was handled in onStartCommand; it is queued only so the service stops once idle.
        if ("com.mivorio.dev540689.app540152.FileDownloader.action.CANCEL".equals(intent.getAction()))
            return;
        // Stored in fields so that later cancel requests can be matched against the download in
        // progress.
        fromUri = intent.getStringExtra("com.mivorio.dev540689.app540152.extra.FROM_URI");
        timestamp = intent.getLongExtra("com.mivorio.dev540689.app540152.extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra("com.mivorio.dev540689.app540152.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.mivorio.dev540689.app540152.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.mivorio.dev540689.app540152.extra.UNACCEPTABLE_MIME_TYPES");
        // Overwrite defaults to true, so an existing file is downloaded again unless the caller
        // opts out.
        boolean overwrite = intent.getBooleanExtra("com.mivorio.dev540689.app540152.extra.OVERWRITE", true);
        if (fromUri == null || toPath == null)
            sendError(fromUri, getString(R.string.error_invalid_parameters), intent);
        else {
            File to = download(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
            // Cancellation is checked first, so an interrupted job reports CANCELLED even if
            // download returned a file. A null result means an error was already sent, so nothing
            // more goes out.
            if (cancelled)
                sendCancelled(fromUri, intent);
            else if (to != null)
                sendDownloaded(fromUri, to.getAbsolutePath(), intent);
        }
    }

    private File download(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent intent) {
        File to = null;
        if (fromUri != null && toPath != null) {
            File destination = new File(toPath);
            if (destination.isDirectory()) {
                String fileName = URLUtil.guessFileName(fromUri, null, null);
                if (fileName == null)
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                destination = new File(destination, fileName);
            }
            // An existing file is returned untouched and then reported as DOWNLOADED, with no
            // transfer.
            if (!overwrite && destination.exists())
                return destination;
            WifiManager manager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiManager.WifiLock lock = manager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
            try {
                if (lock != null) {
                    // Without reference counting, the single release in finally frees the lock
                    // however often it was acquired. A failed acquire is only logged, and the
                    // download goes ahead without the lock.
                    lock.setReferenceCounted(false);
                    try {
                        lock.acquire();
                    } catch (UnsupportedOperationException e) {
                        e.printStackTrace();
                    }
                }
                sendDownloading(fromUri, destination.getAbsolutePath(), intent);
                // The reporter gets a copy of the request intent, so progress intents carry the
                // request's extras. It is stored in the field before the transfer starts so that
                // cancels arriving during it can reach it.
                progressReporter = new ProgressReporter(fromUri, new Intent(intent));
                Downloader.download(fromUri, destination, acceptHeader, unacceptableMimeTypes, progressReporter);
                to = destination;
            } catch (IOException e) {
                e.printStackTrace();
                sendError(fromUri, e.getMessage(), intent);
            } finally {
                // The isHeld check covers the case where acquire threw and the lock was never
                // taken.
                if (lock != null && lock.isHeld())
                    lock.release();
            }
        }

        return to;
    }

    /**
     * Every send method builds a fresh intent with its action and the default category and copies
     * all the request's extras, if it has any. It then writes FROM_URI and its own keys last, so
     * these values replace any copied ones of the same name.
     */
    private void sendCancelled(String from, Intent intent) {
        Intent copyIntent = new Intent();
        copyIntent.setAction("com.mivorio.dev540689.app540152.FileDownloader.broadcast.CANCELLED");
        copyIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null)
            copyIntent.putExtras(intent);
        copyIntent.putExtra("com.mivorio.dev540689.app540152.extra.FROM_URI", from);
        broadcastManager.sendBroadcast(copyIntent);
    }

    private void sendError(String from, String msg, Intent intent) {
        Intent copyIntent = new Intent();
        copyIntent.setAction("com.mivorio.dev540689.app540152.FileDownloader.broadcast.ERROR");
        copyIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null)
            copyIntent.putExtras(intent);
        copyIntent.putExtra("com.mivorio.dev540689.app540152.extra.FROM_URI", from);
        copyIntent.putExtra("com.mivorio.dev540689.app540152.extra.ERROR_MESSAGE", msg);
        broadcastManager.sendBroadcast(copyIntent);
    }

    private void sendDownloading(String from, String to, Intent intent) {
        Intent copyIntent = new Intent();
        copyIntent.setAction("com.mivorio.dev540689.app540152.FileDownloader.broadcast.DOWNLOADING");
        copyIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null)
            copyIntent.putExtras(intent);
        copyIntent.putExtra("com.mivorio.dev540689.app540152.extra.FROM_URI", from);
        copyIntent.putExtra("com.mivorio.dev540689.app540152.extra.TO_PATH", to);
        broadcastManager.sendBroadcast(copyIntent);
    }

    /**
     * Total is whatever setTotal last stored, 0 if it was never called.
     */
    private void sendProgress(String from, long total, long current, Intent intent) {
        Intent copyIntent = new Intent();
        copyIntent.setAction("com.mivorio.dev540689.app540152.FileDownloader.broadcast.PROGRESS");
        copyIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null)
            copyIntent.putExtras(intent);
        copyIntent.putExtra("com.mivorio.dev540689.app540152.extra.FROM_URI", from);
        copyIntent.putExtra("com.mivorio.dev540689.app540152.extra.PROGRESS_BYTES", current);
        copyIntent.putExtra("com.mivorio.dev540689.app540152.extra.TOTAL_BYTES", total);
        broadcastManager.sendBroadcast(copyIntent);
    }

    private void sendDownloaded(String from, String to, Intent intent) {
        Intent copyIntent = new Intent();
        copyIntent.setAction("com.mivorio.dev540689.app540152.FileDownloader.broadcast.DOWNLOADED");
        copyIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null)
            copyIntent.putExtras(intent);
        copyIntent.putExtra("com.mivorio.dev540689.app540152.extra.FROM_URI", from);
        copyIntent.putExtra("com.mivorio.dev540689.app540152.extra.TO_PATH", to);
        broadcastManager.sendBroadcast(copyIntent);
    }

    /**
     * Per-download callback for Downloader that keeps the expected size and turns progress calls
     * into PROGRESS intents until it is cancelled.
     */
    final class ProgressReporter implements Downloader.ProgressCallback {
        volatile boolean cancelled;
        private String fromUri;
        private Intent intent;
        private long total;

        ProgressReporter(String fromUri, Intent intent) {
            this.fromUri = fromUri;
            this.intent = intent;
        }

        @Override
        public final int getBufferSize() {
            // Five percent of the total, but never below 2,097,152 bytes. For example, a
            // 104,857,600-byte file gives 5,242,880, while a 10,485,760-byte file gives 524,288
            // and so falls back to the minimum.
            return Math.max((int) (0.05d * total), 2048 * 1024);
        }

        @Override
        public final void setTotal(long total) {
            this.total = total;
        }

        @Override
        public final boolean reportProgress(long current) {
            // No progress intent is sent after cancellation, and the returned true tells
            // Downloader that the job was cancelled.
            if (!cancelled)
                sendProgress(fromUri, total, current, intent);
            return cancelled;
        }
    }
}
