/*
 * Downloads one URL per queued intent on the IntentService worker thread and reports each stage as
 * a local broadcast (downloading, progress, downloaded, error, cancelled). Each broadcast copies
 * the starting intent's extras and adds the URI. onHandleIntent reads the extras, and downloadFile
 * resolves the destination, holds a wifi lock and hands the transfer to UrlDownloader with a
 * ProgressListener. Cancel requests arrive through onStartCommand on the main thread, which sets
 * the volatile cancelled flags on the service and on the current listener. fromUri and timestamp
 * describe the running download so that a cancel can be matched against it.
 */
package com.pelrelio.sounds.watercock;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
    LocalBroadcastManager broadcastManager;
    /**
     * The listener of the current download, replaced for each one; onStartCommand and onDestroy
     * flag it so progress reports stop.
     */
    ProgressListener progressListener;
    /**
     * Written on the worker thread and read by onStartCommand on the main thread, hence volatile.
     */
    private volatile String fromUri;
    private volatile long timestamp;
    /**
     * Set by a matching cancel or by onDestroy; onHandleIntent checks it after downloadFile
     * returns.
     */
    private volatile boolean cancelled;


    public FileDownloader() {
        super("FileDownloader");
    }


    /**
     * Runs on the worker thread, one queued intent at a time in arrival order.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel was dealt with in onStartCommand and is no download.
        if ("com.pelrelio.sounds.watercock.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        // A missing timestamp reads as 0, which the cancel check in onStartCommand treats as
        // unknown.
        fromUri = intent.getStringExtra("com.pelrelio.sounds.watercock.extra.FROM_URI");
        timestamp = intent.getLongExtra("com.pelrelio.sounds.watercock.extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra("com.pelrelio.sounds.watercock.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.pelrelio.sounds.watercock.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.pelrelio.sounds.watercock.extra.UNACCEPTABLE_MIME_TYPES");
        // Defaults to true, so an existing file is replaced unless the caller passes false.
        boolean overwrite = intent.getBooleanExtra("com.pelrelio.sounds.watercock.extra.OVERWRITE", true);

        // Without a source URI or a target path nothing is fetched, and only an error broadcast is
        // sent.
        if(fromUri == null || toPath == null) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File dest = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);

        // Checked before success, so a cancelled transfer is reported as cancelled even if
        // downloadFile returned a file.
        if(cancelled) {
            broadcastCancelled(fromUri, intent);
            return;
        }

        // Here dest is null only after a caught IOException, which was already broadcast as an
        // error. With overwrite false and an existing file, dest is that file and is reported as
        // downloaded without fetching.
        if(dest != null) {
            broadcastDownloaded(fromUri, dest.getAbsolutePath(), intent);
        }
    }


    /**
     * Returns the destination file, or null if either argument is null or an IOException was
     * caught. A directory target whose file name can't be guessed throws IllegalArgumentException
     * instead.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent sourceIntent) {
        File dest = null;

        if(fromUri != null && toPath != null) {
            dest = new File(toPath);

            // For a directory target the URL supplies the file name, e.g. toPath /sdcard/x and a
            // URI ending in /a.mp3 give /sdcard/x/a.mp3.
            if (dest.isDirectory()) {
                String filename = android.webkit.URLUtil.guessFileName(fromUri, null, null);
                if (filename != null) {
                    dest = new File(dest, filename);
                } else {
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }
            }

            // When overwrite is false and the file exists, no download runs and the existing file
            // is returned.
            if(overwrite || !dest.exists()) {
                // Acquire a wifi lock
                WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE))
                        .createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");

                try {
                    if(wifiLock != null) {
                        // Because the lock is not reference counted, the single release in finally
                        // frees it.
                        wifiLock.setReferenceCounted(false);
                        // A failed acquire is only logged, and the download goes on without the
                        // lock.
                        try {
                            wifiLock.acquire();
                        } catch(UnsupportedOperationException e) {
                            e.printStackTrace();
                        }
                    }

                    String path = dest.getAbsolutePath();

                    Intent intent = new Intent();
                    intent.setAction("com.pelrelio.sounds.watercock.FileDownloader.broadcast.DOWNLOADING");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);

                    if(sourceIntent != null) {
                        // The source extras are copied first, so the FROM_URI and TO_PATH put
                        // below override any same-named keys.
                        intent.putExtras(sourceIntent.getExtras());
                    }

                    intent.putExtra("com.pelrelio.sounds.watercock.extra.FROM_URI", fromUri);
                    intent.putExtra("com.pelrelio.sounds.watercock.extra.TO_PATH", path);
                    broadcastManager.sendBroadcast(intent);

                    // Kept in the field so that onStartCommand can flag it while UrlDownloader is
                    // running.
                    progressListener = new ProgressListener(fromUri, new Intent(sourceIntent));
                    UrlDownloader.download(fromUri, dest, acceptHeader,
                            unacceptableMimeTypes, progressListener);
                } catch (IOException e) {
                    e.printStackTrace();
                    broadcastError(fromUri, e.getMessage(), sourceIntent);
                    dest = null;
                } finally {
                    // Released only if held, since acquire may have failed.
                    if(wifiLock != null && wifiLock.isHeld()) {
                        wifiLock.release();
                    }
                } // End of try-catch
            } // End of if
        }

        return dest;
    }


    /**
     * The callback given to UrlDownloader: it records the content length, broadcasts progress
     * until cancelled, and sets the reporting step.
     */
    final class ProgressListener implements UrlDownloader.Callback {
        private long totalBytes;
        private String fromUri;
        private Intent sourceIntent;
        volatile boolean cancelled;

        ProgressListener(String fromUri, Intent sourceIntent) {
            this.fromUri = fromUri;
            this.sourceIntent = sourceIntent;
        }

        @Override
        public final void setContentLength(long length) {
            this.totalBytes = length;
        }

        @Override
        public final boolean onProgress(long totalRead) {
            // Once cancelled, progress broadcasts stop, and the flag is returned to UrlDownloader.
            if(!cancelled) {
                broadcastProgress(fromUri, totalRead, totalBytes, sourceIntent);
            }
            return cancelled;
        }

        /**
         * For a 100 MB file 5% is 5 MB, above the 2097152-byte floor. For 10 MB, 5% is 512 KB, so
         * the 2 MB floor is used. A zero or negative length also gives 2 MB.
         */
        @Override
        public final int getProgressInterval() {
            // return larger of 2mb or 5%
            return Math.max((int)(totalBytes * 0.05), 2097152);
        }
    }

    /**
     * Each broadcast helper copies the source intent's extras first, then sets its own keys so
     * they win over the copied ones.
     */
    private void broadcastProgress(String fromUri, long currentBytes, long totalBytes, Intent sourceIntent) {
        Intent intent = new Intent();
        intent.setAction("com.pelrelio.sounds.watercock.FileDownloader.broadcast.PROGRESS");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        if(sourceIntent != null) {
            intent.putExtras(sourceIntent.getExtras());
        }

        intent.putExtra("com.pelrelio.sounds.watercock.extra.FROM_URI", fromUri);
        intent.putExtra("com.pelrelio.sounds.watercock.extra.PROGRESS_BYTES", currentBytes);
        intent.putExtra("com.pelrelio.sounds.watercock.extra.TOTAL_BYTES", totalBytes);
        broadcastManager.sendBroadcast(intent);
    }


    private void broadcastDownloaded(String fromUri, String toPath, Intent sourceIntent) {
        Intent intent = new Intent();
        intent.setAction("com.pelrelio.sounds.watercock.FileDownloader.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        if(sourceIntent != null) {
            intent.putExtras(sourceIntent.getExtras());
        }

        intent.putExtra("com.pelrelio.sounds.watercock.extra.FROM_URI", fromUri);
        intent.putExtra("com.pelrelio.sounds.watercock.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }


    /**
     * errorMessage may be null, as when an IOException carries no message.
     */
    private void broadcastError(String fromUri, String errorMessage, Intent sourceIntent) {
        Intent intent = new Intent();
        intent.setAction("com.pelrelio.sounds.watercock.FileDownloader.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        if(sourceIntent != null) {
            intent.putExtras(sourceIntent.getExtras());
        }

        intent.putExtra("com.pelrelio.sounds.watercock.extra.FROM_URI", fromUri);
        intent.putExtra("com.pelrelio.sounds.watercock.extra.ERROR_MESSAGE", errorMessage);
        broadcastManager.sendBroadcast(intent);
    }


    /**
     * Also called from onStartCommand with the cancel intent and the current fromUri.
     */
    private void broadcastCancelled(String fromUri, Intent sourceIntent) {
        Intent intent = new Intent();
        intent.setAction("com.pelrelio.sounds.watercock.FileDownloader.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        if(sourceIntent != null) {
            intent.putExtras(sourceIntent.getExtras());
        }

        intent.putExtra("com.pelrelio.sounds.watercock.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(intent);
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null) {
            String action = intent.getAction();

            if(action != null && action.equals("com.pelrelio.sounds.watercock.FileDownloader.action.CANCEL")) {
                String theirUri = intent.getStringExtra("com.pelrelio.sounds.watercock.extra.FROM_URI");
                long theirTimestamp = intent.getLongExtra("com.pelrelio.sounds.watercock.extra.TIMESTAMP", 0);
                boolean doit = true;
                // A cancel is ignored when both timestamps are known and the cancel's is older,
                // e.g. cancel 100 against a running download at 200; a 0 on either side skips this
                // check.
                if(theirTimestamp != 0 && timestamp != 0 && theirTimestamp < timestamp) {
                    doit = false;
                }

                // A cancel without a URI stops whatever runs, with no timestamp check. An empty
                // URI never matches, and any other URI must equal the running download's fromUri.
                if(theirUri == null || (theirUri.length() > 0 && theirUri.equals(fromUri) && doit)) {
                    cancelled = true;
                    if(progressListener != null) progressListener.cancelled = true;
                    broadcastCancelled(fromUri, intent);
                    // The running download learns of the cancel through the listener flag set
                    // above.
                    stopSelf(); // end the service
                }
            }
        }

        // The cancel intent is also queued by IntentService, and onHandleIntent then returns on it
        // at once.
        return super.onStartCommand(intent, flags, startId);
    }


    @Override
    public void onCreate() {
        super.onCreate();

        // Made before any intent is handled, since every broadcast goes through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }


    @Override
    public void onDestroy() {
        // Flags any running download to stop when the service is destroyed.
        cancelled = true;
        if(progressListener != null) progressListener.cancelled = true;
        super.onDestroy();
    }
}
