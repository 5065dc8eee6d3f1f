package com.pelrelio.sounds.watercock;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;

/**
 * Reads a cache map from the app's files and registers it with AudioCacheService under its file
 * name, then broadcasts LOADED, FILE_NOT_FOUND or ERROR with the request's FILENAME and
 * MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.pelrelio.sounds.watercock.extra.FILENAME");
        String result = "LOADED";
        try {
            AudioCacheService.putCacheMap(filename, AudioCacheMap.load(this, filename));
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (Exception e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.pelrelio.sounds.watercock.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.pelrelio.sounds.watercock.extra.FILENAME", filename);
        broadcast.putExtra("com.pelrelio.sounds.watercock.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.pelrelio.sounds.watercock.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
