// Stand-in for AndroidX Core's Insets, which no registry here serves: the four edges, as the
// library reads them, made from the platform's own android.graphics.Insets.
package androidx.core.graphics;

/**
 * No equals or hashCode here, unlike AndroidX: same edges don't make two Insets equal.
 */
public final class Insets {
    public static final Insets NONE = new Insets(0, 0, 0, 0);

    public final int left;
    public final int top;
    public final int right;
    public final int bottom;

    private Insets(int left, int top, int right, int bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    public static Insets toCompatInsets(android.graphics.Insets insets) {
        return new Insets(insets.left, insets.top, insets.right, insets.bottom);
    }

    public android.graphics.Insets toPlatformInsets() {
        return android.graphics.Insets.of(left, top, right, bottom);
    }
}
