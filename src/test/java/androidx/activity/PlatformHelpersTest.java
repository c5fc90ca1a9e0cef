/*
 * Robolectric test of the static helpers on ComponentDialogExternalSyntheticApiModelOutline0 and
 * Trace$$ExternalSyntheticApiModelOutline0. It checks each helper's result against the platform
 * object it made or changed.
 */
package androidx.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.res.Configuration;

import androidx.tracing.Trace$$ExternalSyntheticApiModelOutline0;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlatformHelpersTest {

    @Test
    public void helpersMakeAndChangePlatformObjects() {
        // The channel must keep the ID and importance it was built with.
        NotificationChannel channel = ComponentDialogExternalSyntheticApiModelOutline0.newNotificationChannel(
                "ads", "Ads", NotificationManager.IMPORTANCE_LOW);
        assertEquals("ads", channel.getId());
        assertEquals(NotificationManager.IMPORTANCE_LOW, channel.getImportance());

        // Only checks that a builder comes back and builds a non-null config.
        assertNotNull(Trace$$ExternalSyntheticApiModelOutline0.newTracingConfigBuilder().build());

        Configuration configuration = new Configuration();
        // The helper must write the given mode into the Configuration's colorMode field.
        ComponentDialogExternalSyntheticApiModelOutline0.setColorMode(configuration, Configuration.COLOR_MODE_HDR_YES);
        assertEquals(Configuration.COLOR_MODE_HDR_YES, configuration.colorMode);

        Context context = RuntimeEnvironment.getApplication();
        // A ComponentDialog built on the Robolectric application must yield a non-null
        // back-invoked dispatcher.
        assertNotNull(ComponentDialogExternalSyntheticApiModelOutline0.getBackInvokedDispatcher(new ComponentDialog(context)));
    }
}
