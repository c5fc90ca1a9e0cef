// Stand-in for Media3's MimeTypes, which no registry here serves.
package androidx.media3.common;

public final class MimeTypes {
    public static final String VIDEO_MP4 = "video/mp4";

    private MimeTypes() {
    }
}
