/*
 * Robolectric tests of how orientation refresh, flushing and shutdown change what later loads do
 * and what the cache holds. Each test gets a fresh server and library from AdServerRule.
 * loadAndAwait waits for one listener event beyond those already recorded. The hard-flush case
 * uses the rule's hold and release to keep a load waiting on the server while the flush happens.
 */
package com.lorvoro.bytebrewlibrary.bytebrewads;

import static com.lorvoro.bytebrewlibrary.bytebrewads.AdServerRule.AD_UNIT;
import static com.lorvoro.bytebrewlibrary.bytebrewads.AdServerRule.awaitMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CacheControlTest {
    @Rule
    public final AdServerRule server = new AdServerRule();

    private final RecordingListener listener = new RecordingListener();

    private void loadAndAwait() throws InterruptedException {
        // Counting from the current size lets the helper run more than once in a test.
        int before = listener.events.size();
        LorvoRoAds.loadAd(AD_UNIT, "interstitial", false, listener);
        awaitMain(() -> listener.events.size() > before);
    }

    @Test
    public void loadAfterTurningAsksForNewOrientation() throws Exception {
        // The landscape qualifier counts only after refreshOrientation; the server then answers
        // with the landscape ad.
        RuntimeEnvironment.setQualifiers("+land");
        LorvoRoAds.refreshOrientation();

        loadAndAwait();
        AdUnit adUnit = AdCacheManager.getInstance().getAdUnit(AD_UNIT, false);
        assertEquals("dragons-landscape", adUnit.getAdID());
        assertEquals("landscape", adUnit.getOrientation());
    }

    @Test
    public void flushAllAdsEmptiesCache() throws Exception {
        loadAndAwait();
        LorvoRoAds.flushAllAds();
        assertFalse(AdCacheManager.getInstance().hasAdUnit(AD_UNIT, false));
    }

    @Test
    public void hardFlushDropsLoadStillWaitingForServer() throws Exception {
        server.hold();
        LorvoRoAds.loadAd(AD_UNIT, "interstitial", false, listener);
        // With the server holding, the load is counted but gets no answer until release.
        awaitMain(() -> server.loadRequests.get() == 1);

        LorvoRoAds.hardFlushAllAds();
        server.release();
        // Time for the late answer to come back and be dropped
        Thread.sleep(300);
        // Runs whatever the late answer posted, so any result it delivered would show up in
        // events.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(), listener.events);
        assertFalse(AdCacheManager.getInstance().hasAdUnit(AD_UNIT, false));

        // A new load after the hard flush must still fetch the ad and report it exactly once.
        loadAndAwait();
        assertEquals(List.of("loaded:main-interstitial:interstitial:false"), listener.events);
        assertTrue(AdCacheManager.getInstance().hasAdUnit(AD_UNIT, false));
    }

    @Test
    public void shutdownRefusesLoads() throws Exception {
        LorvoRoAds.shutdown();
        LorvoRoAds.loadAd(AD_UNIT, "interstitial", false, listener);
        // Waits a little so any request that was sent would have reached the server before the
        // count is read.
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, server.loadRequests.get());
        assertEquals(List.of(), listener.events);
    }
}
