package com.pelrelio.sounds.watercock;

/**
 * The kind of player the audio service uses.
 */
public enum PlayerType {
    STREAM
}
