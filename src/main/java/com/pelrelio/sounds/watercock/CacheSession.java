package com.pelrelio.sounds.watercock;

/**
 * The activity's session with the cache service.
 */
class CacheSession {
}
