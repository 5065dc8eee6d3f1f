/*
 * Callback told the key and its new state when a cache entry's status changes.
 */
package com.pelrelio.sounds.watercock;

public interface AudioCacheStatusListener {
    void onStatusChanged(String key, CacheItem.CacheState state);
}
