package com.pelrelio.sounds.watercock;

import android.app.IntentService;
import android.content.Intent;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;

import com.pelrelio.sounds.watercock.CacheItem.CacheState;

import java.io.FileNotFoundException;

/**
 * SET_DOWNLOADED marks KEY downloaded to PATH in the cache file AUDIO_CACHE_FILENAME, which is not
 * the service's current one, and saves that file. SAVED or ERROR carries the request's extras on.
 * It is started with startForegroundService.
 */
public class AudioCacheUpdater extends IntentService {
    private static final int NOTIFICATION_ID = 0x5A7F;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForeground(NOTIFICATION_ID, AudioCacheSaver.buildNotification(this));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!"com.pelrelio.sounds.watercock.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra("com.pelrelio.sounds.watercock.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.pelrelio.sounds.watercock.extra.KEY");
        String result = "SAVED";
        try {
            // A map still registered under that name is updated in place, else the saved one.
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                try {
                    map = AudioCacheMap.load(this, filename);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                }
            }
            map.setItemPath(key, intent.getStringExtra("com.pelrelio.sounds.watercock.extra.PATH"));
            map.setItemPinned(key, true);
            map.setItemStatus(key, CacheState.DOWNLOADED);
            map.save(this, filename);
        } catch (Exception e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.pelrelio.sounds.watercock.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
