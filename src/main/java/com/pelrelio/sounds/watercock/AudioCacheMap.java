package com.pelrelio.sounds.watercock;

import android.content.Context;
import android.os.Environment;
import android.webkit.URLUtil;

import com.pelrelio.sounds.watercock.CacheItem.CacheState;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The cache entries keyed by url, in least recently used order. Past maxItems the least recently
 * used unpinned entry goes, its file deleted and the result told to deleteListener. The service,
 * the sync task and the saver reach the map from different threads, so every access holds its
 * lock; the listeners are called after it is released.
 */
public class AudioCacheMap {
    public interface DeleteResultListener {
        void onDeleteResult(String url, String path, boolean ok);
    }

    static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(0, null);

    private final int maxItems;
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);
    volatile DeleteResultListener deleteListener;
    volatile AudioCacheStatusListener statusListener;

    AudioCacheMap(int maxItems, DeleteResultListener deleteListener) {
        this.maxItems = maxItems;
        this.deleteListener = deleteListener;
    }

    /**
     * Reads a map saved under filename in the app's files; a missing file throws
     * FileNotFoundException.
     */
    static AudioCacheMap load(Context context, String filename) throws IOException, JSONException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        InputStream in = context.openFileInput(filename);
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }
        } finally {
            in.close();
        }
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        JSONArray array = new JSONObject(bytes.toString("UTF-8")).getJSONArray("items");
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            CacheItem item = new CacheItem();
            item.status = CacheState.valueOf(object.getString("status"));
            item.pinned = object.optBoolean("pinned");
            item.fileName = object.optString("fileName");
            item.progress = object.optInt("progress");
            map.items.put(object.getString("key"), item);
        }
        return map;
    }

    /**
     * Writes the map under filename in the app's files, least recently used entry first.
     */
    void save(Context context, String filename) throws IOException, JSONException {
        JSONArray array = new JSONArray();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                array.put(new JSONObject().put("key", entry.getKey())
                        .put("status", item.status.name()).put("pinned", item.pinned)
                        .put("fileName", item.fileName).put("progress", item.progress));
            }
        }
        OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
        try {
            out.write(new JSONObject().put("items", array).toString().getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }

    synchronized boolean isDownloaded(String key) {
        return key != null && items.containsKey(key);
    }

    /**
     * True when the entry is pinned: its file was downloaded.
     */
    synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.pinned;
    }

    synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    synchronized CacheState getStatus(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.status : CacheState.NONE;
    }

    void setItemStatus(String key, CacheState status) {
        CacheState old;
        synchronized (this) {
            CacheItem item = obtain(key);
            old = item.status;
            item.status = status;
        }
        changed(key, old, status);
    }

    void setItemStatusAndProgress(String key, int progress, CacheState status) {
        CacheState old;
        synchronized (this) {
            CacheItem item = obtain(key);
            old = item.status;
            item.status = status;
            item.progress = progress;
        }
        changed(key, old, status);
    }

    void setItemPinned(String key, boolean pinned) {
        synchronized (this) {
            obtain(key).pinned = pinned;
        }
        trim();
    }

    /**
     * Keeps the name of the file at path; the file is taken to be in the cache directory.
     */
    void setItemPath(String key, String path) {
        synchronized (this) {
            obtain(key).fileName = AudioCacheService.extractFileName(path);
        }
        trim();
    }

    void setItemProgress(String key, int progress) {
        synchronized (this) {
            obtain(key).progress = progress;
        }
        trim();
    }

    /**
     * The cache directory plus the entry's file name; a name that is no key is taken as a file
     * name there. Empty when there is no name.
     */
    synchronized String getItemPath(String keyOrFileName) {
        return pathOf(isDownloaded(keyOrFileName) ? items.get(keyOrFileName).fileName : keyOrFileName);
    }

    synchronized String getItemFileName(String key) {
        return getItem(key).fileName;
    }

    /**
     * The app's folder on external storage. It needs no Context, so it is built from the storage
     * root.
     */
    String getCacheDirectory() {
        return Environment.getExternalStorageDirectory().getAbsolutePath()
                + "/Android/data/com.pelrelio.sounds.watercock/cache/audio";
    }

    /**
     * A path in the cache directory named after the url, numbered when a file or another entry
     * already has that name.
     */
    synchronized String createDownloadPath(String url) {
        String name = URLUtil.guessFileName(url, null, null);
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        File file = new File(getCacheDirectory(), name);
        for (int n = 1; file.exists() || isFileNameTaken(url, file.getName()); n++) {
            file = new File(getCacheDirectory(), base + "-" + n + extension);
        }
        return file.getPath();
    }

    /**
     * Adds the entries of other that this map lacks.
     */
    void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> entries;
        synchronized (other) {
            entries = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries.entrySet()) {
                if (!items.containsKey(entry.getKey())) {
                    CacheItem from = entry.getValue();
                    CacheItem item = new CacheItem();
                    item.status = from.status;
                    item.pinned = from.pinned;
                    item.fileName = from.fileName;
                    item.progress = from.progress;
                    items.put(entry.getKey(), item);
                }
            }
        }
        trim();
    }

    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    private String pathOf(String name) {
        return name != null && name.length() > 0 ? new File(getCacheDirectory(), name).getPath() : "";
    }

    private boolean isFileNameTaken(String url, String name) {
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (!entry.getKey().equals(url) && name.equals(entry.getValue().fileName)) {
                return true;
            }
        }
        return false;
    }

    private void changed(String key, CacheState old, CacheState status) {
        trim();
        AudioCacheStatusListener listener = statusListener;
        if (old != status && listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    /**
     * Drops least recently used unpinned entries while the map is past maxItems, and deletes
     * their files.
     */
    private void trim() {
        List<String> keys = new ArrayList<>();
        List<String> paths = new ArrayList<>();
        synchronized (this) {
            Iterator<Map.Entry<String, CacheItem>> iterator = items.entrySet().iterator();
            while (items.size() > maxItems && iterator.hasNext()) {
                Map.Entry<String, CacheItem> entry = iterator.next();
                if (!entry.getValue().pinned) {
                    String path = pathOf(entry.getValue().fileName);
                    iterator.remove();
                    if (path.length() > 0) {
                        keys.add(entry.getKey());
                        paths.add(path);
                    }
                }
            }
        }
        for (int i = 0; i < keys.size(); i++) {
            File file = new File(paths.get(i));
            boolean ok = !file.exists() || file.delete();
            DeleteResultListener listener = deleteListener;
            if (listener != null) {
                listener.onDeleteResult(keys.get(i), paths.get(i), ok);
            }
        }
    }
}
