/*
 * The player actions that AdBridge runs on the main thread when the ad page asks.
 */
package com.lorvoro.bytebrewlibrary.bytebrewads;

/**
 * What the ad page may do to the native video player.
 */
interface NativeVideoController {
    void play();

    void pause();

    void setMuted(boolean muted);
}
