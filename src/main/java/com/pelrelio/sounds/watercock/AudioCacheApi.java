package com.pelrelio.sounds.watercock;

/**
 * The audio cache as a service offers it.
 */
public interface AudioCacheApi {
}
