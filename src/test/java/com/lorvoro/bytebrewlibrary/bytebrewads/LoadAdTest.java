/*
 * Robolectric tests of LorvoRoAds.loadAd against the AdServerRule server. They cover a load
 * filling the cache and reporting on the main thread, and the ctrl flag keeping its own entry.
 * They also cover no fill staying silent yet retryable, refused loads, and repeat loads sending
 * one request. Each test waits with awaitMain, since results reach the listener through the main
 * looper.
 */
package com.lorvoro.bytebrewlibrary.bytebrewads;

import static com.lorvoro.bytebrewlibrary.bytebrewads.AdServerRule.AD_UNIT;
import static com.lorvoro.bytebrewlibrary.bytebrewads.AdServerRule.awaitMain;
import static org.junit.Assert.assertEquals;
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
public class LoadAdTest {
    @Rule
    public final AdServerRule server = new AdServerRule();

    private final RecordingListener listener = new RecordingListener();

    @Test
    public void loadsAdFromServerIntoCache() throws Exception {
        LorvoRoAds.loadAd(AD_UNIT, "interstitial", false, listener);

        awaitMain(() -> !listener.events.isEmpty());
        assertEquals(List.of("loaded:main-interstitial:interstitial:false"), listener.events);
        // record checks the looper on every call, so this proves each callback ran on the main
        // thread.
        assertTrue(listener.allOnMainThread);
        assertEquals("dragons-portrait", AdCacheManager.getInstance().getAdUnit(AD_UNIT, false).getAdID());
    }

    @Test
    public void ctrlFlagKeepsSeparateCacheEntry() throws Exception {
        RecordingListener ctrlListener = new RecordingListener();
        LorvoRoAds.loadAd(AD_UNIT, "interstitial", false, listener);
        // Same ID, different flag. The listener map and the cache use main-interstitial|std and
        // main-interstitial|ctrl, so neither replaces the other.
        LorvoRoAds.loadAd(AD_UNIT, "interstitial", true, ctrlListener);

        awaitMain(() -> !listener.events.isEmpty() && !ctrlListener.events.isEmpty());
        assertEquals(List.of("loaded:main-interstitial:interstitial:true"), ctrlListener.events);
        AdCacheManager cache = AdCacheManager.getInstance();
        assertEquals("puzzle-ctrl", cache.getAdUnit(AD_UNIT, true).getAdID());
        assertEquals("dragons-portrait", cache.getAdUnit(AD_UNIT, false).getAdID());
    }

    @Test
    public void noFillStaysSilentAndCanBeLoadedAgain() throws Exception {
        // The server has no ad for this unit, so the load ends in a no fill.
        LorvoRoAds.loadAd("unknown-unit", "interstitial", false, listener);

        // Loading again sends a new request once the no fill has left nothing in flight
        awaitMain(() -> {
            if (server.loadRequests.get() == 2) return true;
            // Each check that still sees fewer than two requests tries another load. While the
            // first load is pending, that adds no request.
            LorvoRoAds.loadAd("unknown-unit", "interstitial", false, listener);
            return false;
        });
        // Drains anything still posted, so a late callback would be caught by the assertion below.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(), listener.events);
    }

    @Test
    public void refusedLoadsReportErrorOrSendNothing() throws Exception {
        // Refused before any request: the final count of one shows this load never reached the
        // server.
        LorvoRoAds.loadAd("", "interstitial", false, listener);
        assertEquals(0, server.loadRequests.get());

        // Initializing again with another key makes the server refuse the next load. That load
        // reports a load error rather than staying silent.
        LorvoRoAds.initialize(RuntimeEnvironment.getApplication(), "wrong-key");
        LorvoRoAds.loadAd(AD_UNIT, "interstitial", false, listener);
        awaitMain(() -> !listener.events.isEmpty());
        assertEquals(List.of("loadError:main-interstitial:interstitial:false"), listener.events);
        assertEquals(1, server.loadRequests.get());
    }

    @Test
    public void loadsInFlightOrCachedSendNoNewRequest() throws Exception {
        server.hold();
        LorvoRoAds.loadAd(AD_UNIT, "interstitial", false, listener);
        // The first load is held in flight, so this second one sends no request.
        LorvoRoAds.loadAd(AD_UNIT, "interstitial", false, listener);
        server.release();
        awaitMain(() -> !listener.events.isEmpty());

        // With the ad now cached, a third load reports loaded again without a request, and the
        // count stays at 1.
        LorvoRoAds.loadAd(AD_UNIT, "interstitial", false, listener);
        awaitMain(() -> listener.events.size() == 2);
        assertEquals("loaded:main-interstitial:interstitial:false", listener.events.get(1));
        assertEquals(1, server.loadRequests.get());
    }
}
