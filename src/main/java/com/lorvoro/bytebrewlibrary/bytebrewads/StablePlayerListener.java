/*
 * Forwards four media3 Player.Listener callbacks unchanged to a Callbacks object, so the receiver
 * need not implement Player.Listener itself. Every other Player.Listener callback keeps its empty
 * default and is never forwarded.
 */
package com.lorvoro.bytebrewlibrary.bytebrewads;

import androidx.annotation.NonNull;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;

/**
 * A Player.Listener that hands each callback on to its Callbacks.
 */
class StablePlayerListener implements Player.Listener {

    interface Callbacks {
        void onPlaybackStateChanged(int state);

        void onIsPlayingChanged(boolean playing);

        void onPlayerError(@NonNull PlaybackException error);

        void onEvents(@NonNull Player player, @NonNull Player.Events events);
    }

    /**
     * Set once and never checked, so a null Callbacks throws a NullPointerException on the first
     * event.
     */
    private final Callbacks callbacks;

    StablePlayerListener(Callbacks callbacks) {
        this.callbacks = callbacks;
    }

    @Override
    public void onPlaybackStateChanged(int playbackState) {
        callbacks.onPlaybackStateChanged(playbackState);
    }

    @Override
    public void onIsPlayingChanged(boolean isPlaying) {
        callbacks.onIsPlayingChanged(isPlaying);
    }

    @Override
    public void onPlayerError(@NonNull PlaybackException error) {
        callbacks.onPlayerError(error);
    }

    @Override
    public void onEvents(@NonNull Player player, @NonNull Player.Events events) {
        callbacks.onEvents(player, events);
    }
}
