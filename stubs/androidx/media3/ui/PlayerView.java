// Stand-in for Media3's PlayerView, which no registry here serves. It renders nothing: a plain
// view that holds its player and shows the shutter colour where the video would be.
package androidx.media3.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import androidx.media3.common.Player;

public class PlayerView extends FrameLayout {
    private Player player;

    public PlayerView(Context context) {
        super(context);
    }

    public PlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPlayer(Player player) {
        this.player = player;
    }

    public Player getPlayer() {
        return player;
    }

    public void setUseController(boolean useController) {
    }

    public void setShutterBackgroundColor(int color) {
        setBackgroundColor(color);
    }

    /**
     * Always null; Media3 returns its surface view unless its surface type is none.
     */
    public View getVideoSurfaceView() {
        return null;
    }
}
