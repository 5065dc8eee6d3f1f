/*
 * Runs an Android service that keeps an in-memory AudioCacheMap of audio items and coordinates
 * separate downloader, saver, loader and updater services through local broadcasts. Requests
 * arrive as start intents in onStartCommand or through the AudioCacheApi methods reached via the
 * binder, and downloads are handed to FileDownloader. The four inner receivers turn the other
 * services' result broadcasts into map updates and AudioCache broadcast events for the app. Maps
 * pass between services through a static registry keyed by cache file name: a save publishes the
 * current map there, and a finished load is picked up from it. The fields savingFileName,
 * loadingFileName and pendingLoadFile order the work, so a load of a file being saved waits for
 * the save result. A foreground notification is held while counted downloads run, and when the
 * last one ends the map is saved if it changed after the last confirmed save.
 */
package com.pelrelio.sounds.watercock;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.pelrelio.sounds.watercock.AsyncFileDeleter.FileDeleteCallback;
import com.pelrelio.sounds.watercock.AudioCacheMap.DeleteResultListener;
import com.pelrelio.sounds.watercock.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Callers always work with whatever map cacheMap holds; after onDestroy nulls it, the
 * AudioCacheApi accessors below return neutral values instead of failing.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Name of the cache file whose map is in cacheMap, empty until setCurrentCacheFile runs;
     * download broadcasts tagged with any other name are treated as belonging to a different
     * cache.
     */
    String currentCacheFile = "";
    LocalBroadcastManager localBroadcastManager;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Optional extra receiver of status changes, called after the STATUS_CHANGE broadcast; while
     * null, only the broadcast is sent.
     */
    private AudioCacheStatusListener statusCallback;
    /**
     * A load requested while that same file was being saved; the saver receiver starts it once the
     * save ends with any outcome. Empty when nothing is waiting.
     */
    private String pendingLoadFile = "";
    /**
     * This is set only when the saver confirms a save for the file being saved, to the time that
     * save started.
     */
    private long lastSaveTime;
    /**
     * The time the save in progress started.
     */
    private long saveStartTime;
    /**
     * Wall-clock time of the latest item status change or adopted load; hasChangesSinceSave
     * compares it with lastSaveTime to decide whether a save is due.
     */
    private long lastChangeTime;
    /**
     * Downloads counted since the notification went up; raised by startForegroundNotification and
     * lowered by onDownloadFinished, which clamps it at zero.
     */
    private int activeDownloadCount;
    private NotificationCompat.Builder downloadNotificationBuilder;
    private NotificationManager notificationManager;
    /**
     * URLs whose download is in flight, used to answer repeat requests at once and to decide
     * whether a finishing broadcast lowers the count. Null whenever it would be empty, so every
     * reader checks for null.
     */
    private Set<String> pendingDownloads;
    /**
     * File the saver is currently writing, or empty; it blocks a second save of the same file and
     * makes loads of it wait.
     */
    private String savingFileName;
    /**
     * File the loader is currently reading, or empty; a repeat load of the same file is skipped
     * while it is set.
     */
    private String loadingFileName;

    /**
     * Turns the map's per-item deletion results into a DELETED broadcast or an ERROR broadcast
     * carrying a localized message with the path. It is attached to every map this service adopts,
     * including loaded and merged ones.
     */
    private DeleteResultListener deleteListener = new DeleteResultListener() {
        @Override
        public void onDeleteResult(String url, String path, boolean result) {
            if (result) {
                broadcastDeleted(url, path);
            } else {
                broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Initial map, built when the instance is created; onCreate replaces it only if it is null or
     * AudioCacheMap.EMPTY_MAP, and then attaches statusListener, which this initializer does not.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);
    /**
     * Every item state change stamps lastChangeTime, so the next save check sees unsaved work,
     * then goes out as a STATUS_CHANGE broadcast with the state's enum name and the item path, and
     * last to statusCallback if one is set.
     */
    private AudioCacheStatusListener statusListener = new AudioCacheStatusListener() {
        @Override
        public void onStatusChanged(String path, CacheState state) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.pelrelio.sounds.watercock.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.pelrelio.sounds.watercock.extra.STATUS", state.name());
            intent.putExtra("com.pelrelio.sounds.watercock.extra.FILE", path);
            localBroadcastManager.sendBroadcast(intent);
            if (statusCallback != null)
                statusCallback.onStatusChanged(path, state);
        }
    };

    /**
     * Registry of maps by cache file name, created on first put and static, so entries outlive a
     * single service instance. It is a ConcurrentHashMap reachable through the public static
     * accessors; that map type rejects null keys and values, which putCacheMap screens out.
     */
    private static Map<String, AudioCacheMap> sCacheMaps;

    /**
     * Capacity passed to every AudioCacheMap this service creates.
     */
    static final int DEFAULT_CACHE_SIZE = 1024;

    /**
     * Handles results from AudioCacheUpdater, which receives downloads that finished for a cache
     * file other than the current one. Only a SAVED result is announced as a download, after
     * firing any autoplay intent; in all three outcomes a key still in pendingDownloads is removed
     * and its download counted as finished.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.pelrelio.sounds.watercock.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.pelrelio.sounds.watercock.extra.KEY");
                if (key != null && key.length() > 0) {
                    String to = intent.getStringExtra("com.pelrelio.sounds.watercock.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.pelrelio.sounds.watercock.extra.AUTOPLAY", false);
                    // The PendingIntent is fired only when the autoplay flag is set; a cancelled
                    // target is ignored so the download result is still reported.
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.pelrelio.sounds.watercock.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // the autoplay target is gone, nothing to start
                            }
                        }
                    }
                    // A key not in the pending set was never counted by this instance, so only the
                    // broadcast is sent and activeDownloadCount is left alone.
                    if (isPendingDownload(key)) {
                        removePendingDownload(key);
                        broadcastDownloaded(key, to);
                        onDownloadFinished();
                    } else {
                        broadcastDownloaded(key, to);
                    }
                }
            } else if ("com.pelrelio.sounds.watercock.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.pelrelio.sounds.watercock.extra.KEY");
                if (key != null && key.length() > 0) {
                    // Cancelled or failed updates announce nothing to the app; they only release a
                    // pending download and its count.
                    if (isPendingDownload(key)) {
                        removePendingDownload(key);
                        onDownloadFinished();
                    }
                }
            } else if ("com.pelrelio.sounds.watercock.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.pelrelio.sounds.watercock.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPendingDownload(key)) {
                        removePendingDownload(key);
                        onDownloadFinished();
                    }
                }
            }
        }
    }

    static int getDefaultCacheSize() {
        return DEFAULT_CACHE_SIZE;
    }

    /**
     * Handles results from AudioCacheSaver for the save this instance started, matched by file
     * name; results for any other file are ignored. Each outcome clears savingFileName, which
     * allows that file to be saved again, and then starts any load deferred because the file was
     * being saved.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.pelrelio.sounds.watercock.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.pelrelio.sounds.watercock.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    // The save time is set only on a confirmed save, so after a cancel or an error
                    // hasChangesSinceSave stays true and the next save check retries. It is the
                    // time the save started, so changes made while the saver wrote count as
                    // unsaved.
                    lastSaveTime = saveStartTime;
                    broadcastSaved(filename);
                    savingFileName = "";
                    // The deferred load runs only after savingFileName is cleared; otherwise
                    // loadCacheFile would see the file still saving and defer it again.
                    if (pendingLoadFile != null && pendingLoadFile.length() > 0) {
                        loadCacheFile(pendingLoadFile);
                        pendingLoadFile = "";
                    }
                }
            } else if ("com.pelrelio.sounds.watercock.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.pelrelio.sounds.watercock.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastCancelled(filename);
                    savingFileName = "";
                    if (pendingLoadFile != null && pendingLoadFile.length() > 0) {
                        loadCacheFile(pendingLoadFile);
                        pendingLoadFile = "";
                    }
                }
            } else if ("com.pelrelio.sounds.watercock.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.pelrelio.sounds.watercock.extra.FILENAME");
                if ((filename != null) && filename.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (pendingLoadFile != null && pendingLoadFile.length() > 0) {
                        loadCacheFile(pendingLoadFile);
                        pendingLoadFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results. A LOADED result flagged MERGE_AND_DELETE folds the loaded
     * file into the current map; a plain LOADED result is adopted only when it is for the current
     * cache file. Failures are reported only for the file this instance is loading, and a missing
     * file in merge mode is remembered in preferences instead.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.pelrelio.sounds.watercock.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.pelrelio.sounds.watercock.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean mergeDelete = intent.getBooleanExtra(
                            "com.pelrelio.sounds.watercock.extra.MERGE_AND_DELETE", false);
                    if (mergeDelete) {
                        // mergeAndDelete returns false when the name is the current file or no
                        // loaded map is registered under it, and then nothing is broadcast.
                        if (mergeAndDelete(filename)) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else {
                        // Loads of files that are not current are not adopted, but loadingFileName
                        // is still cleared below so that file can be loaded again later.
                        if (filename.equals(currentCacheFile)) {
                            // setCurrentCacheFile finds the loaded map in the registry and merges
                            // the previous map into it. loadingFileName is cleared only
                            // afterwards, so if no map is registered, its fallback call to
                            // loadCacheFile sees the file still loading and starts no second
                            // loader.
                            setCurrentCacheFile(filename, true);
                            if (filename.equals(pendingLoadFile)) {
                                pendingLoadFile = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                        if (filename.equals(loadingFileName)) {
                            loadingFileName = "";
                        }
                    }
                }
            } else if ("com.pelrelio.sounds.watercock.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.pelrelio.sounds.watercock.extra.FILENAME");
                if (filename != null && filename.equals(loadingFileName)) {
                    broadcastCancelled(filename);
                    loadingFileName = "";
                }
            } else if ("com.pelrelio.sounds.watercock.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.pelrelio.sounds.watercock.extra.FILENAME");
                boolean mergeDelete = intent.getBooleanExtra("com.pelrelio.sounds.watercock.extra.MERGE_AND_DELETE",
                        false);
                if (mergeDelete) {
                    // In merge mode the missing file is recorded under notfound_ plus its name in
                    // preferences, and no error is broadcast.
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            } else if ("com.pelrelio.sounds.watercock.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.pelrelio.sounds.watercock.extra.FILENAME");
                boolean mergeDelete = intent.getBooleanExtra("com.pelrelio.sounds.watercock.extra.MERGE_AND_DELETE",
                        false);
                // Errors during a merge load are dropped without a broadcast.
                if (!mergeDelete) {
                    if (filename != null && filename.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Each call counts one more download and posts or replaces the single notification under
     * R.id.audio_download_notification, so concurrent downloads share one notification.
     */
    private void startForegroundNotification(Notification notification) {
        ++activeDownloadCount;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Handles FileDownloader broadcasts. A broadcast counts as this map's when its cache file name
     * equals currentCacheFile or the map's isDownloaded returns true for its URL; only those
     * update item status, the pending set and the notification. Finished downloads for any other
     * cache file are forwarded to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        public FileDownloaderReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // A missing file name makes isCurrent false, so such broadcasts pass only through the
            // isDownloaded check.
            String filename = intent.getStringExtra("com.pelrelio.sounds.watercock.extra.AUDIO_CACHE_FILENAME");
            // downloads started for another cache file are handed to the updater service
            boolean isCurrent = (filename != null && filename.equals(currentCacheFile));
            if ("com.pelrelio.sounds.watercock.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String url = intent.getStringExtra("com.pelrelio.sounds.watercock.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (isCurrent || cacheMap.isDownloaded(url)) {
                        String to = intent.getStringExtra("com.pelrelio.sounds.watercock.extra.TO_PATH");
                        cacheMap.setItemStatus(url, CacheState.DOWNLOADING);
                        // Adding here also records downloads this instance did not start itself;
                        // the set ignores duplicates.
                        addPendingDownload(url);
                        broadcastDownloading(url, to);
                    }
                }
            }
            // This starts a new if chain rather than continuing with else-if; the action strings
            // differ, so still at most one branch runs per broadcast.
            if ("com.pelrelio.sounds.watercock.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String url = intent.getStringExtra("com.pelrelio.sounds.watercock.extra.FROM_URI");
                if (url != null && url.length() > 0 &&
                        (isCurrent || cacheMap.isDownloaded(url))) {
                    String to = intent.getStringExtra("com.pelrelio.sounds.watercock.extra.TO_PATH");
                    cacheMap.setItemPinned(url, true);
                    cacheMap.setItemStatus(url, CacheState.DOWNLOADED);
                    boolean autoplay = intent.getBooleanExtra("com.pelrelio.sounds.watercock.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.pelrelio.sounds.watercock.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // the autoplay target is gone, nothing to start
                            }
                        }
                    }
                    // Read before removePendingDownload, which would make isPendingDownload false.
                    // A current-file download counts as finishing even if this instance never
                    // recorded it, and onDownloadFinished clamps the count at zero.
                    boolean finishing = isCurrent || isPendingDownload(url);
                    removePendingDownload(url);
                    broadcastDownloaded(url, to);
                    if (finishing) {
                        onDownloadFinished();
                    }
                }
                // Runs whether or not the block above did; startUpdaterService ignores the call
                // when the file name, URL or target path is null or empty.
                if (!isCurrent) {
                    String to = intent.getStringExtra("com.pelrelio.sounds.watercock.extra.TO_PATH");
                    startUpdaterService(filename, url, to, intent);
                }
            } else if ("com.pelrelio.sounds.watercock.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String url = intent.getStringExtra("com.pelrelio.sounds.watercock.extra.FROM_URI");
                if (url != null && url.length() > 0 &&
                        (isCurrent || cacheMap.isDownloaded(url))) {
                    long progress = intent.getLongExtra("com.pelrelio.sounds.watercock.extra.PROGRESS_BYTES", 0L);
                    long total = intent.getLongExtra("com.pelrelio.sounds.watercock.extra.TOTAL_BYTES", 0L);
                    String to = intent.getStringExtra("com.pelrelio.sounds.watercock.extra.TO_PATH");
                    // Only the last path segment is shown; for example x/y/song.mp3 shows as
                    // song.mp3.
                    String name = to != null ? extractFileName(to) : "";
                    // The cached builder is reused, so this text and progress carry into later
                    // builds until replaced; startDownload resets the text to empty.
                    Notification notification = getDownloadNotificationBuilder()
                            .setContentText(name)
                            .setProgress((int) total, (int) progress, false)
                            .build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.pelrelio.sounds.watercock.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String url = intent.getStringExtra("com.pelrelio.sounds.watercock.extra.FROM_URI");
                if (url != null && url.length() > 0 &&
                        (isCurrent || cacheMap.isDownloaded(url))) {
                    cacheMap.setItemStatus(url, CacheState.CANCELLED);
                    // Only current-file downloads or ones this instance has pending lower the
                    // count; the status is set to CANCELLED either way.
                    if (isCurrent || isPendingDownload(url)) {
                        removePendingDownload(url);
                        onDownloadFinished();
                    }
                }
            } else if ("com.pelrelio.sounds.watercock.FileDownloader.broadcast.ERROR".equals(action)) {
                String url = intent.getStringExtra("com.pelrelio.sounds.watercock.extra.FROM_URI");
                if (url != null && url.length() > 0 &&
                        (isCurrent || cacheMap.isDownloaded(url))) {
                    cacheMap.setItemStatus(url, CacheState.ERROR);
                    String error = intent.getStringExtra("com.pelrelio.sounds.watercock.extra.ERROR_MESSAGE");
                    // A message from the downloader is forwarded with the URL as FILE; without
                    // one, a generic ERROR with an empty FILE is sent.
                    if (error != null && error.length() > 0)  {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.pelrelio.sounds.watercock.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.pelrelio.sounds.watercock.extra.ERROR_MESSAGE", error);
                        errorIntent.putExtra("com.pelrelio.sounds.watercock.extra.FILE", url);
                        localBroadcastManager.sendBroadcast(errorIntent);
                    } else {
                        broadcastError();
                    }
                    if (isCurrent || isPendingDownload(url)) {
                        removePendingDownload(url);
                        onDownloadFinished();
                    }
                }
            }
        }
    }

    private void broadcastDownloading(String url, String to) {
        Intent intent = new Intent();
        intent.setAction("com.pelrelio.sounds.watercock.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pelrelio.sounds.watercock.extra.FROM_URI", url);
        intent.putExtra("com.pelrelio.sounds.watercock.extra.TO_PATH", to);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Hands a finished download for a non-current cache file to AudioCacheUpdater as a
     * SET_DOWNLOADED action. All extras of the downloader's broadcast, including any autoplay flag
     * and intent, are copied first, then the file name, key and path are put so they override
     * copied values of the same name. ContextCompat starts it as a foreground service on API 26
     * and later and as a plain service before.
     */
    private void startUpdaterService(String filename, String key, String filePath, Intent intent) {
        if (filename != null && !filename.isEmpty() && key != null && !key.isEmpty()
                && filePath != null && !filePath.isEmpty()) {
            Intent updaterIntent = new Intent("com.pelrelio.sounds.watercock.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                    getApplicationContext(), AudioCacheUpdater.class);
            if (intent != null) {
                updaterIntent.putExtras(intent.getExtras());
            }
            updaterIntent.putExtra("com.pelrelio.sounds.watercock.extra.AUDIO_CACHE_FILENAME", filename);
            updaterIntent.putExtra("com.pelrelio.sounds.watercock.extra.KEY", key);
            updaterIntent.putExtra("com.pelrelio.sounds.watercock.extra.PATH", filePath);
            ContextCompat.startForegroundService(this, updaterIntent);
        }
    }

    /**
     * An empty or null name is ignored and a null map removes the entry; both guards matter
     * because ConcurrentHashMap throws on null keys and values.
     */
    static public void putCacheMap(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            if (sCacheMaps == null) {
                sCacheMaps = new ConcurrentHashMap<>();
            }
            if (sCacheMaps != null) {
                if (map != null) {
                    sCacheMaps.put(filename, map);
                } else {
                    sCacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Reads the flag markNotFound writes, under notfound_ plus the name in the private
     * AudioCacheService preferences, and is false when it is absent. The name must not be null,
     * since its length is read directly.
     */
    static boolean isMarkedNotFound(Context context, String filename) {
        boolean notFound = false;
        if (filename.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService",
                    Context.MODE_PRIVATE);
            if (preferences != null) {
                notFound = preferences.getBoolean("notfound_" + filename, false);
            }
        }
        return notFound;
    }

    /**
     * Publishes the map in the registry under the file name before starting AudioCacheSaver, whose
     * intent carries only that name. saveStartTime is taken here so the saver receiver can record
     * it as lastSaveTime. A second request for the file already being saved is dropped, while a
     * save of another file replaces savingFileName, after which the earlier file's result is
     * ignored.
     */
    private void startSaver(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0 && map != null
                && !filename.equals(savingFileName)) { // not already running
            Intent saver = new Intent(this, AudioCacheSaver.class);
            putCacheMap(filename, map);
            saver.putExtra("com.pelrelio.sounds.watercock.extra.FILENAME", filename);
            savingFileName = filename;
            saveStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, saver);
        }
    }

    /**
     * Returns null for an empty or null name, before the first put, or when nothing is registered
     * under the name.
     */
    static public AudioCacheMap getCacheMap(String filename) {
        if (filename != null && filename.length() > 0 && sCacheMaps != null) {
            return sCacheMaps.get(filename);
        } else {
            return null;
        }
    }

    /**
     * apply writes to disk in the background, but the in-memory preferences show the flag to
     * isMarkedNotFound in this process at once.
     */
    static private void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename,true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Folds the map loaded from another cache file into the current one and retires that file. The
     * loaded map absorbs the current map's entries, becomes cacheMap and is registered under
     * currentCacheFile; the file on disk is then deleted in the background, flagged not found, and
     * its registry entry removed. Returns false, changing nothing, for the current file's own name
     * or when no loaded map is registered.
     */
    private boolean mergeAndDelete(String filename) {
        boolean success = false;
        if (filename != null && filename.length() > 0 && !filename.equals(currentCacheFile)) {
            AudioCacheMap mergeMap = getCacheMap(filename);
            if (mergeMap != null) {
                mergeMap.deleteListener = deleteListener;
                mergeMap.statusListener = statusListener;
                if (mergeMap != cacheMap && cacheMap != null) {
                    mergeMap.mergeFrom(cacheMap);
                }
                cacheMap = mergeMap;
                // After this, getCacheMap for the current name returns the merged map, so
                // setCurrentCacheFile with that name adopts it.
                putCacheMap(currentCacheFile, cacheMap);
                File cacheFile = getFileStreamPath(filename);
                String filePath = cacheFile.getAbsolutePath();
                boolean exists = cacheFile.exists();
                if (exists) {
                    new AsyncFileDeleter(new FileDeleteCallback() {
                        @Override
                        public void onFileDeleted(boolean result) {
                            // the merged map has already been taken over, nothing left to do
                        }
                    }).execute(filePath);
                }
                // The flag is set whether or not the file existed and whatever the background
                // delete later reports.
                markNotFound(this, filename);
                success = true;
                if (filename != null && filename.length() > 0 && sCacheMaps != null) {
                    sCacheMaps.remove(filename);
                }
            }
        }
        return success;
    }

    /**
     * Saves the current map under the current file name only when something changed after the last
     * confirmed save; startSaver ignores an empty name.
     */
    private void saveCacheIfChanged() {
        if (hasChangesSinceSave()) {
            startSaver(currentCacheFile, cacheMap);
        }
    }

    private void broadcastAlreadyInCache(String url, String to) {
        Intent intent = new Intent();
        intent.setAction("com.pelrelio.sounds.watercock.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pelrelio.sounds.watercock.extra.FROM_URI", url);
        intent.putExtra("com.pelrelio.sounds.watercock.extra.TO_PATH", to);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Example: a save starts at 1000, an item changes at 1500 and the save is confirmed at 2000;
     * lastSaveTime becomes 1000 and 1500 > 1000, so the map still counts as changed. Both times
     * start at 0, so before any change this is false.
     */
    private boolean hasChangesSinceSave() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Built once and reused for every download notification; it posts to the audio_cache channel
     * that onCreate creates on API 26 and later, and setOnlyAlertOnce keeps progress updates from
     * alerting again.
     */
    private NotificationCompat.Builder getDownloadNotificationBuilder() {
        if (downloadNotificationBuilder == null) {
            downloadNotificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                    "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return downloadNotificationBuilder;
    }

    /**
     * Returns the text after the last separator: a/b/c.mp3 gives c.mp3, and C:\x\y.ogg gives
     * y.ogg, since backslashes are searched only when no slash is present. A name with neither
     * separator comes back unchanged, and null gives an empty string.
     */
    static String extractFileName(String path) {
        if (path == null) return "";
        int pos = path.lastIndexOf('/');
        if (pos < 0) {
            pos = path.lastIndexOf('\\');
        }
        if (pos >= 0) {
            path = path.substring(pos + 1);
        }
        return path;
    }

    /**
     * Drops the set once empty, so readers see either null or a set with entries, never an empty
     * one.
     */
    private void removePendingDownload(String url) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(url);
            if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
            }
        }
    }

    private void addPendingDownload(String url) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(url);
    }

    /**
     * Only when the count reaches zero is the map saved if it changed and the foreground
     * notification removed. With two downloads, the first finish moves the count from 2 to 1 and
     * does nothing else; the second brings it to 0 and runs both. Extra calls leave it at zero,
     * not negative.
     */
    private void onDownloadFinished() {
        --activeDownloadCount;
        if (activeDownloadCount <= 0) {
            activeDownloadCount = 0;
            saveCacheIfChanged();
            stopForeground(true);
        }
    }

    /**
     * Each bind returns a new ServiceBinder built around this instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Returning true asks Android to call onRebind when clients bind again after all have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Sets up the notification channel, the map's listener and the four local receivers. The
     * channel id matches the one the download notification builder uses, and channels exist only
     * from API 26. Each receiver is registered only if not yet created, and the saver and loader
     * names are reset so no stale in-progress file blocks the first save or load.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY_MAP) {
            cacheMap = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);
        }
        cacheMap.statusListener = statusListener;
        if (downloaderReceiver == null) {
            IntentFilter downloadIntentFilter = new IntentFilter("com.pelrelio.sounds.watercock.FileDownloader.broadcast.DOWNLOADED");
            downloadIntentFilter.addAction("com.pelrelio.sounds.watercock.FileDownloader.broadcast.DOWNLOADING");
            downloadIntentFilter.addAction("com.pelrelio.sounds.watercock.FileDownloader.broadcast.PROGRESS");
            downloadIntentFilter.addAction("com.pelrelio.sounds.watercock.FileDownloader.broadcast.CANCELLED");
            downloadIntentFilter.addAction("com.pelrelio.sounds.watercock.FileDownloader.broadcast.ERROR");
            downloadIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, downloadIntentFilter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter saveIntentFilter = new IntentFilter("com.pelrelio.sounds.watercock.AudioCacheSaver.broadcast.SAVED");
            saveIntentFilter.addAction("com.pelrelio.sounds.watercock.AudioCacheSaver.broadcast.CANCELLED");
            saveIntentFilter.addAction("com.pelrelio.sounds.watercock.AudioCacheSaver.broadcast.ERROR");
            saveIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, saveIntentFilter);
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter loadIntentFilter = new IntentFilter("com.pelrelio.sounds.watercock.AudioCacheLoader.broadcast.LOADED");
            loadIntentFilter.addAction("com.pelrelio.sounds.watercock.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loadIntentFilter.addAction("com.pelrelio.sounds.watercock.AudioCacheLoader.broadcast.CANCELLED");
            loadIntentFilter.addAction("com.pelrelio.sounds.watercock.AudioCacheLoader.broadcast.ERROR");
            loadIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, loadIntentFilter);
                loadingFileName = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter updateIntentFilter = new IntentFilter("com.pelrelio.sounds.watercock.AudioCacheUpdater.broadcast.SAVED");
            updateIntentFilter.addAction("com.pelrelio.sounds.watercock.AudioCacheUpdater.broadcast.CANCELLED");
            updateIntentFilter.addAction("com.pelrelio.sounds.watercock.AudioCacheUpdater.broadcast.ERROR");
            updateIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, updateIntentFilter);
            }
        }
    }

    /**
     * Receivers are unregistered and savingFileName is cleared before the final save, so
     * startSaver is not blocked by a save still marked as running; that save's result then reaches
     * no receiver of this instance.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveCacheIfChanged();
        // The map may still be registered in sCacheMaps, so its listeners are cleared to stop it
        // calling back into this destroyed service before cacheMap is nulled.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Dispatches start intents by action; the intent and its action must not be null. START and
     * SET_ITEM do nothing beyond keeping the service started. SAVE_CACHE and LOAD_CACHE fall back
     * to currentCacheFile when no name is given, and SAVE_CACHE with ONLY_IF_CHANGED skips the
     * save unless hasChangesSinceSave. START_NOT_STICKY means the system does not restart the
     * service by itself after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.pelrelio.sounds.watercock.AudioCache.action.START")) {

        } else if (action.equals("com.pelrelio.sounds.watercock.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.pelrelio.sounds.watercock.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0) && (currentCacheFile != null && currentCacheFile.length() > 0)) {
                fileName = currentCacheFile;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.pelrelio.sounds.watercock.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasChangesSinceSave()) {
                saveCache(fileName);
            }
        } else if (action.equals("com.pelrelio.sounds.watercock.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.pelrelio.sounds.watercock.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0) && (currentCacheFile != null && currentCacheFile.length() > 0)) {
                fileName = currentCacheFile;
            }
            loadCacheFile(fileName);
        } else if (action.equals("com.pelrelio.sounds.watercock.AudioCache.action.SET_ITEM")) {

        } else if (action.equals("com.pelrelio.sounds.watercock.AudioCache.action.DOWNLOAD")) {
            String uri = intent.getStringExtra("com.pelrelio.sounds.watercock.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.pelrelio.sounds.watercock.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.pelrelio.sounds.watercock.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.pelrelio.sounds.watercock.extra.AUTOPLAY_INTENT");
            startDownload(uri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.pelrelio.sounds.watercock.AudioCache.action.DELETE")) {
            String uri = intent.getStringExtra("com.pelrelio.sounds.watercock.extra.FROM_URI");
            deleteItem(uri);
        }
        return START_NOT_STICKY;
    }

    /**
     * Saves whether or not anything changed; the name may differ from currentCacheFile, in which
     * case the current map is also registered under that name.
     */
    final void saveCache(String filename) {
        startSaver(filename, cacheMap);
    }

    /**
     * Sent by both the downloader and updater receivers, so listeners get the same DOWNLOADED
     * shape whichever service finished the file.
     */
    final void broadcastDownloaded(String url, String to) {
        Intent intent = new Intent();
        intent.setAction("com.pelrelio.sounds.watercock.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pelrelio.sounds.watercock.extra.FROM_URI", url);
        intent.putExtra("com.pelrelio.sounds.watercock.extra.TO_PATH", to);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * These item setters forward to the current map and do nothing once onDestroy has nulled it.
     */
    public final void setItemProgress(String key, int progress) {
        if (cacheMap != null) {
            cacheMap.setItemProgress(key, progress);
        }
    }

    public final void setItemStatusAndProgress(String key, int progress, CacheState status) {
        if (cacheMap != null) {
            cacheMap.setItemStatusAndProgress(key, progress, status);
        }
    }

    public final void setItemStatus(String key, CacheState status) {
        if (cacheMap != null) {
            cacheMap.setItemStatus(key, status);
        }
    }

    /**
     * Switches the service to the map registered under fileName. If none is registered yet, a new
     * empty map is adopted and registered at once, the previous map is dropped without merging,
     * and a load of the file is requested; its LOADED result, if still for the current file, calls
     * back here with mergePrevious true. If one exists, listeners are attached and, with
     * mergePrevious, the previous map's entries are merged into it before it replaces cacheMap.
     */
    final void setCurrentCacheFile(String fileName, boolean mergePrevious) {
        AudioCacheMap map = getCacheMap(fileName);
        if (map == null) {
            cacheMap = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);
            cacheMap.statusListener = statusListener;
            putCacheMap(fileName, cacheMap);
            loadCacheFile(fileName);
        } else {
            map.deleteListener = deleteListener;
            map.statusListener = statusListener;
            if (mergePrevious && cacheMap != null) {
                if (map != cacheMap) {
                    map.mergeFrom(cacheMap);
                }
            }
            cacheMap = map;
        }
        currentCacheFile = fileName;
    }

    /**
     * Returns true when the url is already pending, already cached with its file on disk, or the
     * download was started. Returns false for an empty url, no map, or when AutoDownloadPolicy
     * refuses. The foreground notification starts only with the download.
     */
    public final boolean startDownload(String from, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPendingDownload(from)) {
            return true;
        }
        // Built before the checks so the cached builder's text from earlier progress updates is
        // reset to empty; the notification is posted only when a download actually starts.
        Notification notification = getDownloadNotificationBuilder()
                .setContentText("")
                .build();

        if (cacheMap != null && from != null && from.length() > 0) {
            // With overwrite, or when the file recorded for a cached item is gone from disk, the
            // item is downloaded again to the path createDownloadPath gives.
            if (!overwrite && cacheMap.isCached(from)) {
                String to = cacheMap.getItemPath(from);
                File file = new File(to);
                if (file.exists()) {
                    cacheMap.setItemStatus(from, CacheState.READY);
                    broadcastAlreadyInCache(from, to);
                    return true;
                }
            }
            boolean allowed = AutoDownloadPolicy.isAllowed();
            if (allowed) {
                cacheMap.setItemStatus(from, CacheState.QUEUED);
                File dir = new File(cacheMap.getCacheDirectory());
                // Creates the cache directory if it is missing before the downloader writes into
                // it.
                dir.mkdirs();
                String to = cacheMap.createDownloadPath(from);
                cacheMap.setItemPath(from, to);
                Intent download = new Intent(this, FileDownloader.class);
                download.putExtra("com.pelrelio.sounds.watercock.extra.FROM_URI", from);
                download.putExtra("com.pelrelio.sounds.watercock.extra.TO_PATH", cacheMap.getItemPath(from));
                download.putExtra("com.pelrelio.sounds.watercock.extra.ACCEPT_HEADER", "audio/*");
                download.putExtra("com.pelrelio.sounds.watercock.extra.AUTOPLAY", autoplay);
                // The current cache file name travels with the download, and the receiver compares
                // it with currentCacheFile when results come back, so a download that finishes
                // after a switch goes to the updater.
                download.putExtra("com.pelrelio.sounds.watercock.extra.AUDIO_CACHE_FILENAME", currentCacheFile);
                download.putExtra("com.pelrelio.sounds.watercock.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    download.putExtra("com.pelrelio.sounds.watercock.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                // The downloader always gets OVERWRITE false; the overwrite argument only decides
                // whether the existing-file check above is skipped.
                download.putExtra("com.pelrelio.sounds.watercock.extra.OVERWRITE", false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                download.putStringArrayListExtra("com.pelrelio.sounds.watercock.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                // The count and notification are raised before the downloader starts, and the URL
                // is marked pending right after, so a repeat request returns true at the top
                // without starting a second download.
                startForegroundNotification(notification);
                startService(download);
                addPendingDownload(from);
                return true;
            }
        }
        return false;
    }

    final void loadCacheFile(String filename) {
        // An empty name, or the file already being loaded, starts nothing. A load of the file
        // being saved waits for the save to end.
        if (filename != null && filename.length() > 0 && filename.equals(savingFileName)) {
            pendingLoadFile = filename;
        } else if (filename != null && filename.length() > 0 && !filename.equals(loadingFileName)) {
            Intent loader = new Intent(this, AudioCacheLoader.class);
            loader.putExtra("com.pelrelio.sounds.watercock.extra.FILENAME", filename);
            loadingFileName = filename;
            startService(loader);
            // A load started directly also satisfies any deferred request for the same file.
            if (filename.equals(pendingLoadFile)) {
                pendingLoadFile = "";
            }
        }
    }

    public final String getCurrentCachePath() {
        if (cacheMap != null) {
            return cacheMap.getCacheDirectory();
        }
        return "";
    }

    /**
     * Plain download: an existing cached file is accepted, with no autoplay.
     */
    public final boolean download(String from) {
        return startDownload(from, false, false, null);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.pelrelio.sounds.watercock.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pelrelio.sounds.watercock.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String url, String to) {
        Intent intent = new Intent();
        intent.setAction("com.pelrelio.sounds.watercock.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pelrelio.sounds.watercock.extra.FROM_URI", url);
        intent.putExtra("com.pelrelio.sounds.watercock.extra.TO_PATH", to);
        localBroadcastManager.sendBroadcast(intent);
    }

    public final void setItemPinned(String key, boolean pinned) {
        if (cacheMap != null) {
            cacheMap.setItemPinned(key, pinned);
        }
    }

    /**
     * Removes the downloaded file for a cached key and returns the item to READY, unpinned. It
     * does nothing and returns false unless the map exists, the key is non-empty,
     * AutoDownloadPolicy allows it and the key is cached. With a file on disk, the map is updated
     * and DELETED broadcast only after the background delete succeeds, and a failure broadcasts a
     * localized error. A missing file updates the map at once with no broadcast, and an empty path
     * changes nothing, yet both return true.
     */
    public final boolean deleteItem(String key) {
        if (cacheMap != null && key != null && key.length() > 0
                && AutoDownloadPolicy.isAllowed() && cacheMap.isCached(key)) {
            String filePath = cacheMap.getItemPath(key);
            if (filePath != null && filePath.length() > 0) {
                boolean exists = new File(filePath).exists();
                if (exists) {
                    new AsyncFileDeleter(new FileDeleteCallback() {
                        @Override
                        public void onFileDeleted(boolean result) {
                            if (result) {
                                // These calls go through the service wrappers, which skip the
                                // update if cacheMap has become null by the time the delete
                                // finishes.
                                setItemPinned(key, false);
                                setItemStatus(key, CacheState.READY);
                                broadcastDeleted(key, filePath);
                            } else {
                                broadcastErrorMessage(key,
                                    getString(R.string.unable_to_delete_file, filePath));
                            }
                        }
                    }).execute(filePath);
                } else {
                    cacheMap.setItemPinned(key, false);
                    cacheMap.setItemStatus(key, CacheState.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Query accessors such as this one return false, an empty string or an empty item when there
     * is no map.
     */
    public final boolean isDownloaded(String key) {
        if (cacheMap != null) {
            return cacheMap.isDownloaded(key);
        } else {
            return false;
        }
    }

    public final boolean isCached(String key) {
        if (cacheMap != null) {
            return cacheMap.isCached(key);
        } else {
            return false;
        }
    }

    public final String getItemPath(String key) {
        if (cacheMap != null) {
            return cacheMap.getItemPath(key);
        } else {
            return "";
        }
    }

    public final String getItemFileName(String key) {
        if (cacheMap != null) {
            return cacheMap.getItemFileName(key);
        } else {
            return "";
        }
    }

    public final CacheItem getItem(String key) {
        if (cacheMap != null) {
            return cacheMap.getItem(key);
        } else {
            return CacheItem.empty();
        }
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.pelrelio.sounds.watercock.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pelrelio.sounds.watercock.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends the same ERROR action as broadcastErrorMessage but with an empty FILE and no message
     * extra, for failures not tied to one item.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.pelrelio.sounds.watercock.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pelrelio.sounds.watercock.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String filename, String error) {
        Intent intent = new Intent();
        intent.setAction("com.pelrelio.sounds.watercock.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pelrelio.sounds.watercock.extra.ERROR_MESSAGE", error);
        intent.putExtra("com.pelrelio.sounds.watercock.extra.FILE", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * A null url or a null set counts as not pending.
     */
    final boolean isPendingDownload(String url) {
        return (pendingDownloads != null && url  != null && pendingDownloads.contains(url));
    }

    final void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.pelrelio.sounds.watercock.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pelrelio.sounds.watercock.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

}
