// Stand-in for Media3's PlaybackException, which no registry here serves.
package androidx.media3.common;

public class PlaybackException extends Exception {
    /**
     * No errorCode here, unlike Media3.
     */
    public PlaybackException(String message, Throwable cause) {
        super(message, cause);
    }
}
