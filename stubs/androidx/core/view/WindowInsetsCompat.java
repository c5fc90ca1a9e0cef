// Stand-in for AndroidX Core's WindowInsetsCompat, which no registry here serves: wraps the
// platform's WindowInsets and hands each call on to it.
package androidx.core.view;

import android.view.WindowInsets;

import androidx.core.graphics.Insets;

public final class WindowInsetsCompat {
    private final WindowInsets insets;

    WindowInsetsCompat(WindowInsets insets) {
        this.insets = insets;
    }

    /**
     * The platform getInsets needs API 30, while AndroidX also answers on older releases.
     */
    public Insets getInsets(int typeMask) {
        return Insets.toCompatInsets(insets.getInsets(typeMask));
    }

    public WindowInsets toWindowInsets() {
        return insets;
    }

    public static final class Type {
        private Type() {
        }

        public static int systemBars() {
            return WindowInsets.Type.systemBars();
        }
    }

    public static final class Builder {
        private final WindowInsets.Builder builder;

        public Builder(WindowInsetsCompat insets) {
            builder = new WindowInsets.Builder(insets.insets);
        }

        public Builder setInsets(int typeMask, Insets insets) {
            builder.setInsets(typeMask, insets.toPlatformInsets());
            return this;
        }

        public WindowInsetsCompat build() {
            return new WindowInsetsCompat(builder.build());
        }
    }
}
