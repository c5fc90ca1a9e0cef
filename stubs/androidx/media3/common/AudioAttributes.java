// Stand-in for Media3's AudioAttributes, which no registry here serves: holds the usage and the
// content type that the player is given.
package androidx.media3.common;

public final class AudioAttributes {
    public final int usage;
    public final int contentType;

    private AudioAttributes(int usage, int contentType) {
        this.usage = usage;
        this.contentType = contentType;
    }

    public static final class Builder {
        /**
         * An unset usage stays 0 here, while Media3's builder starts from USAGE_MEDIA.
         */
        private int usage;
        private int contentType;

        public Builder setUsage(int usage) {
            this.usage = usage;
            return this;
        }

        public Builder setContentType(int contentType) {
            this.contentType = contentType;
            return this;
        }

        public AudioAttributes build() {
            return new AudioAttributes(usage, contentType);
        }
    }
}
