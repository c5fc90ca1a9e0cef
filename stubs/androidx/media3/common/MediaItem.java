// Stand-in for Media3's MediaItem, which no registry here serves: the URI and MIME type of one
// medium.
package androidx.media3.common;

public final class MediaItem {
    /**
     * Media3 keeps these in localConfiguration, with the URI as a Uri, not as plain fields.
     */
    public final String uri;
    public final String mimeType;

    private MediaItem(String uri, String mimeType) {
        this.uri = uri;
        this.mimeType = mimeType;
    }

    public static final class Builder {
        private String uri;
        private String mimeType;

        public Builder setUri(String uri) {
            this.uri = uri;
            return this;
        }

        public Builder setMimeType(String mimeType) {
            this.mimeType = mimeType;
            return this;
        }

        public MediaItem build() {
            return new MediaItem(uri, mimeType);
        }
    }
}
