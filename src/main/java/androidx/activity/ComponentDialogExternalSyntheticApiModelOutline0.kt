/*
 * Exposes single platform calls as static methods for Java callers: constructors for notification
 * channels, job work items, shortcut builders and media sessions, a nullable cast, a dispatcher
 * getter, and two field setters. The object holds no state, so calls are independent and need no
 * particular order.
 */
package androidx.activity

import android.app.NotificationChannel
import android.app.job.JobWorkItem
import android.content.Context
import android.content.Intent
import android.content.pm.ShortcutInfo
import android.content.res.Configuration
import android.media.session.MediaSession
import android.os.Bundle
import android.view.WindowManager
import android.window.OnBackInvokedCallback
import android.window.OnBackInvokedDispatcher

object ComponentDialogExternalSyntheticApiModelOutline0 {
    @JvmStatic
    fun newNotificationChannel(id: String, name: CharSequence, importance: Int): NotificationChannel {
        return NotificationChannel(id, name, importance)
    }

    @JvmStatic
    fun newJobWorkItem(intent: Intent): JobWorkItem {
        return JobWorkItem(intent)
    }

    @JvmStatic
    fun newShortcutInfoBuilder(context: Context, id: String): ShortcutInfo.Builder {
        return ShortcutInfo.Builder(context, id)
    }

    @JvmStatic
    fun newMediaSession(context: Context, tag: String, certs: Bundle?): MediaSession {
        return MediaSession(context, tag, certs)
    }

    /**
     * A null value passes through as null; a non-null value that is not an OnBackInvokedCallback
     * throws ClassCastException.
     */
    @JvmStatic
    fun asOnBackInvokedCallback(value: Any?): OnBackInvokedCallback? = value as OnBackInvokedCallback?

    @JvmStatic
    fun getBackInvokedDispatcher(componentDialog: ComponentDialog): OnBackInvokedDispatcher =
            componentDialog.onBackInvokedDispatcher

    /**
     * The body is empty, so calling it has no effect.
     */
    @JvmStatic
    fun noOp() {}

    @JvmStatic
    fun setColorMode(configuration: Configuration, colorMode: Int) {
        // Writes the public field on the passed Configuration, so the caller's own object is
        // changed in place.
        configuration.colorMode = colorMode
    }

    @JvmStatic
    fun setLayoutInDisplayCutoutMode(
            attributes: WindowManager.LayoutParams,
            mode: Int
    ) {
        // Changes the given LayoutParams in place, as with the Configuration setter above.
        attributes.layoutInDisplayCutoutMode = mode
    }
}
