package com.pelrelio.sounds.watercock;

/**
 * One entry of the audio cache map.
 */
public class CacheItem {
    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
    }

    private static final CacheItem EMPTY = new CacheItem();

    CacheState status = CacheState.NONE;
    /** True while the downloaded file is kept. */
    boolean pinned;
    /** The file's name within the cache directory. */
    String fileName = "";
    /** The stored playback position. */
    int progress;

    static CacheItem empty() {
        return EMPTY;
    }
}
