/*
 * Persists an in-memory cache map on a worker thread and reports the result by local broadcast.
 * onStartCommand goes foreground first, then queues the intent for onHandleIntent, which looks the
 * map up in AudioCacheService by the same file name it saves under.
 */
package com.pelrelio.sounds.watercock;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Writes the map AudioCacheService registered under FILENAME to the app's files, and broadcasts
 * SAVED or ERROR with that FILENAME. It is started with startForegroundService.
 */
public class AudioCacheSaver extends IntentService {
    /**
     * Differs from AudioCacheUpdater's id, so the two services' notifications do not replace each
     * other.
     */
    private static final int NOTIFICATION_ID = 0x5A7E;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The small notification of the saver and the updater, on the channel AudioCacheService
     * creates.
     */
    static Notification buildNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setShowWhen(false)
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // On Android 8 and later a service started with startForegroundService must call
        // startForeground soon; doing it here rather than in onHandleIntent also covers intents
        // still waiting in the queue.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForeground(NOTIFICATION_ID, buildNotification(this));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.pelrelio.sounds.watercock.extra.FILENAME");
        // Stays ERROR when no map is registered under filename or when saving throws.
        String result = "ERROR";
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        if (map != null) {
            try {
                map.save(this, filename);
                result = "SAVED";
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent("com.pelrelio.sounds.watercock.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.pelrelio.sounds.watercock.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
