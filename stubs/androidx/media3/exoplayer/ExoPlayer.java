// Stand-in for Media3's ExoPlayer, which no registry here serves. It decodes and draws nothing:
// prepare() reads the medium from its URI on a worker thread and takes the duration from the
// MP4's mvhd box, then goes BUFFERING and READY on the main looper; an unreadable medium ends in
// onPlayerError. While playing, the position advances with the clock, and playback reaches ENDED
// at the duration. Listeners hear each change, then onEvents.
package androidx.media3.exoplayer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public class ExoPlayer implements Player {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Player.Listener> listeners = new CopyOnWriteArrayList<>();
    private final Runnable reachEnd = () -> setPlaybackState(STATE_ENDED);
    private MediaItem mediaItem;
    private int playbackState = STATE_IDLE;
    private boolean playWhenReady;
    private boolean playing;
    private long durationMs = C.TIME_UNSET;
    private long positionMs;
    private long playingSinceMs;
    private float volume = 1f;

    private ExoPlayer() {
    }

    public static final class Builder {
        /**
         * The context is ignored here.
         */
        public Builder(Context context) {
        }

        public ExoPlayer build() {
            return new ExoPlayer();
        }
    }

    /**
     * Ignored here, unlike Media3, which applies the attributes and, when asked, manages audio
     * focus.
     */
    public void setAudioAttributes(AudioAttributes audioAttributes, boolean handleAudioFocus) {
    }

    public void setMediaItem(MediaItem mediaItem) {
        this.mediaItem = mediaItem;
    }

    /**
     * Ignored: this stub never repeats, while Media3 loops in its other repeat modes.
     */
    public void setRepeatMode(int repeatMode) {
    }

    /**
     * Only stored, as nothing is played aloud here.
     */
    public void setVolume(float volume) {
        this.volume = volume;
    }

    public float getVolume() {
        return volume;
    }

    public void addListener(Player.Listener listener) {
        listeners.add(listener);
    }

    /**
     * Unlike Media3, which loads the medium progressively, the whole file is read into memory
     * before READY.
     */
    public void prepare() {
        final String uri = mediaItem.uri;
        handler.post(() -> setPlaybackState(STATE_BUFFERING));
        new Thread(() -> {
            try (InputStream in = new URL(uri).openStream()) {
                long duration = mvhdDurationMs(in.readAllBytes());
                handler.post(() -> {
                    durationMs = duration;
                    setPlaybackState(STATE_READY);
                });
            } catch (Exception e) {
                PlaybackException error = new PlaybackException("Source error: " + e, e);
                handler.post(() -> listeners.forEach(listener -> listener.onPlayerError(error)));
            }
        }, "ExoPlayerStandInLoader").start();
    }

    private static long mvhdDurationMs(byte[] mp4) throws IOException {
        int at = new String(mp4, StandardCharsets.ISO_8859_1).indexOf("mvhd");
        if (at < 0) throw new IOException("No mvhd box: not an MP4");
        ByteBuffer box = ByteBuffer.wrap(mp4, at + 4, mp4.length - at - 4);
        boolean version1 = box.get() == 1;
        // flags, then the creation and modification times
        box.position(box.position() + 3 + (version1 ? 16 : 8));
        long timescale = box.getInt() & 0xFFFFFFFFL;
        long duration = version1 ? box.getLong() : box.getInt() & 0xFFFFFFFFL;
        return duration * 1000 / timescale;
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        this.playWhenReady = playWhenReady;
        updatePlaying();
    }

    public void play() {
        setPlayWhenReady(true);
    }

    public void pause() {
        setPlayWhenReady(false);
    }

    public void stop() {
        setPlaybackState(STATE_IDLE);
    }

    public void release() {
        listeners.clear();
        playWhenReady = false;
        updatePlaying();
    }

    @Override
    public int getPlaybackState() {
        return playbackState;
    }

    @Override
    public boolean isPlaying() {
        return playing;
    }

    @Override
    public long getCurrentPosition() {
        return playing ? Math.min(durationMs, positionMs + SystemClock.uptimeMillis() - playingSinceMs) : positionMs;
    }

    @Override
    public long getDuration() {
        return durationMs;
    }

    private void setPlaybackState(int state) {
        playbackState = state;
        notifyListeners(EVENT_PLAYBACK_STATE_CHANGED, listener -> listener.onPlaybackStateChanged(state));
        updatePlaying();
    }

    private void updatePlaying() {
        boolean nowPlaying = playWhenReady && playbackState == STATE_READY;
        if (nowPlaying == playing) return;
        positionMs = getCurrentPosition();
        playing = nowPlaying;
        playingSinceMs = SystemClock.uptimeMillis();
        handler.removeCallbacks(reachEnd);
        if (playing) handler.postDelayed(reachEnd, durationMs - positionMs);
        notifyListeners(EVENT_IS_PLAYING_CHANGED, listener -> listener.onIsPlayingChanged(nowPlaying));
    }

    private void notifyListeners(int event, Consumer<Player.Listener> callback) {
        for (Player.Listener listener : listeners) {
            callback.accept(listener);
            listener.onEvents(this, new Events(event));
        }
    }
}
