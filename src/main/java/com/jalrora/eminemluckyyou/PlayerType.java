/*
 * Has a single constant, so code switching on it has only STREAM to handle.
 */
package com.jalrora.eminemluckyyou;

/**
 * Kind of player the audio service uses; this app streams through MediaPlayer only.
 */
public enum PlayerType {
    STREAM
}
