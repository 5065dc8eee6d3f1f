/*
 * Runs as an IntentService, so each request is handled on a worker thread, one after another.
 * onHandleIntent reads the item, asset folder and sound type from the intent and hands them to
 * addSound, which picks the source stream, inserts the MediaStore row and copies the bytes through
 * the content resolver, returning the row's Uri. The result action starts as ERROR and changes
 * only once both the copy and setting the default have returned.
 */
package com.pelrelio.sounds.watercock;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

/**
 * Makes a track the ringtone, notification or alarm sound: copies its sound (an asset, or the
 * downloaded file of a url) into the public folder of that kind, adds it to MediaStore and sets
 * it as the default, then broadcasts RINGTONE_SET, or ERROR when any step fails.
 */
public class SetRingtoneService extends IntentService {
    static final String EXTRA_AUDIO_ITEM = "com.pelrelio.sounds.watercock.SetRingtoneService.AUDIO_ITEM";
    /**
     * Folder inside the assets that asset items are read from; url items do not use it.
     */
    static final String EXTRA_AUDIO_FOLDER = "com.pelrelio.sounds.watercock.SetRingtoneService.AUDIO_FOLDER";
    /**
     * One of RingtoneManager's TYPE constants; when the extra is missing the sound becomes the
     * ringtone.
     */
    static final String EXTRA_RINGTONE_TYPE = "com.pelrelio.sounds.watercock.SetRingtoneService.RINGTONE_TYPE";
    static final String ACTION_RINGTONE_SET = "com.pelrelio.sounds.watercock.SetRingtoneService.RINGTONE_SET";
    static final String ACTION_ERROR = "com.pelrelio.sounds.watercock.SetRingtoneService.ERROR";
    /** the cache the activity keeps its downloads in */
    private static final String CACHE_FILENAME = "audio_cache.dat";

    public SetRingtoneService() {
        // The name is given to the worker thread the IntentService runs requests on.
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        String action = ACTION_ERROR;
        try {
            Uri uri = addSound(item, folder, type);
            // Runs only after addSound has returned, so the default is never pointed at a row
            // whose bytes were not copied.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            action = ACTION_RINGTONE_SET;
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
        Intent result = new Intent(action);
        // An intent carrying a category reaches only receivers whose filter lists that category,
        // so listeners must add CATEGORY_DEFAULT.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * Adds the sound to MediaStore as a sound of the given type, as a file in the public Ringtones,
     * Notifications or Alarms folder, and copies it there. A url item must have been downloaded
     * into the cache.
     */
    private Uri addSound(AudioItem item, String folder, int type) throws IOException {
        String name;
        InputStream in;
        if (item.isAsset()) {
            // For example folder "sounds" and uri "bells/a.mp3" open the asset
            // "sounds/bells/a.mp3" and give the name "a.mp3".
            name = new File(item.uri).getName();
            in = getAssets().open(folder != null && folder.length() > 0
                    ? folder + "/" + item.uri : item.uri);
        } else {
            // The cache map is the one kept for audio_cache.dat; a null map means it was not
            // available, and that fails like an uncached url.
            AudioCacheMap cacheMap = AudioCacheService.getCacheMap(CACHE_FILENAME);
            if (cacheMap == null || !cacheMap.isCached(item.uri)) {
                throw new FileNotFoundException("not downloaded: " + item.uri);
            }
            File cached = new File(cacheMap.getItemPath(item.uri));
            // The file name comes from the cached file, not the url, and its extension decides the
            // MIME type below.
            name = cached.getName();
            in = new FileInputStream(cached);
        }
        // This try closes the input stream on every way out once it is open, including each
        // exception thrown below.
        try {
            String directory;
            // Any type other than alarm or notification is filed under Ringtones.
            switch (type) {
                case RingtoneManager.TYPE_ALARM:
                    directory = Environment.DIRECTORY_ALARMS;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    directory = Environment.DIRECTORY_NOTIFICATIONS;
                    break;
                default:
                    directory = Environment.DIRECTORY_RINGTONES;
                    break;
            }
            String mimeType = URLConnection.guessContentTypeFromName(name);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.Media.IS_MUSIC, false);
            // From Android 10 MediaStore takes a relative folder plus a display name; before that
            // the row names the absolute file path in the public folder.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // MediaStore names the file in the folder itself and takes no path
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                // The folder must exist for the file named in DATA to be created in it.
                dir.mkdirs();
                values.put(MediaStore.MediaColumns.DATA, new File(dir, name).getAbsolutePath());
            }
            // A null Uri means no row was added, which ends in an ERROR broadcast.
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            if (uri == null) {
                throw new IOException("not added to MediaStore: " + name);
            }
            OutputStream out = getContentResolver().openOutputStream(uri);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                // Closing the output finishes the write before the Uri is handed back to be set as
                // the default.
                out.close();
            }
            return uri;
        } finally {
            in.close();
        }
    }
}
