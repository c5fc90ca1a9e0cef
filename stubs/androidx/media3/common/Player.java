// Stand-in for Media3's Player interface, which no registry here serves: the states, events and
// listener that the library uses.
package androidx.media3.common;

import java.util.Arrays;

public interface Player {
    int STATE_IDLE = 1;
    int STATE_BUFFERING = 2;
    int STATE_READY = 3;
    int STATE_ENDED = 4;

    int REPEAT_MODE_OFF = 0;

    int EVENT_PLAYBACK_STATE_CHANGED = 4;
    int EVENT_IS_PLAYING_CHANGED = 7;

    int getPlaybackState();

    boolean isPlaying();

    long getCurrentPosition();

    long getDuration();

    final class Events {
        private final int[] events;

        /**
         * Media3's Events is built from a FlagSet; this one takes the event numbers directly.
         */
        public Events(int... events) {
            this.events = events;
        }

        public boolean contains(int event) {
            return Arrays.stream(events).anyMatch(e -> e == event);
        }
    }

    interface Listener {
        default void onPlaybackStateChanged(int playbackState) {
        }

        default void onIsPlayingChanged(boolean isPlaying) {
        }

        default void onPlayerError(PlaybackException error) {
        }

        default void onEvents(Player player, Events events) {
        }
    }
}
