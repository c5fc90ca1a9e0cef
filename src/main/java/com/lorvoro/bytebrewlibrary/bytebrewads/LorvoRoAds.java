/*
 * Static entry point for the library. initialize keeps the SDK key and creates the AdCacheManager
 * singleton. loadAd and showAd register listeners in two concurrent maps under AdUnit cache keys,
 * then hand work to the cache manager or to VideoAdActivity. The package-private getters let other
 * classes find the listener for a unit when a result comes back. Each cache call fetches
 * AdCacheManager.getInstance() again and does nothing when it is null. The shown ad lives in two
 * static volatile fields, so only one ad at a time counts as showing.
 */
package com.lorvoro.bytebrewlibrary.bytebrewads;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The library's entry point: initialize once, then load ads into the cache and show them.
 * Listeners are kept per ad unit ID and ctrl flag, under the unit's cache key.
 */
public final class LorvoRoAds {

    private static final String TAG = "LorvoRoAds";

    // The ad that VideoAdActivity is to show, set by showAd before it starts the activity
    static volatile String showingAdUnitID;
    /**
     * Paired with showingAdUnitID to form the cache key of the ad being shown.
     */
    static volatile boolean showingCTRLOnlyState;

    /**
     * Volatile, because it is written by whoever calls initialize and read by getSDKKey from
     * whatever thread builds a request.
     */
    private static volatile String sdkKey;
    /**
     * A new listener for the same key replaces the old one. A null listener is never stored, so
     * the previous listener for that key keeps hearing results. Nothing in this class removes an
     * entry.
     */
    private static final Map<String, AdLoadEventListener> adLoadEventListeners = new ConcurrentHashMap<>();
    private static final Map<String, AdEventListener> adEventListeners = new ConcurrentHashMap<>();

    private LorvoRoAds() {
    }

    /**
     * Keeps the key that each ad request sends, and creates the ad cache.
     */
    public static void initialize(Context context, String sdkKey) {
        LorvoRoAds.sdkKey = sdkKey;
        AdCacheManager.getInstance(context);
    }

    static String getSDKKey() {
        return sdkKey;
    }

    public static void loadAd(String adUnitID, String adUnitType, boolean isCtrl, AdLoadEventListener listener) {
        AdCacheManager cacheManager = AdCacheManager.getInstance();
        // A null manager means initialize has not run. The load is dropped, and the listener is
        // neither stored nor called.
        if (cacheManager == null) {
            Log.e(TAG, "Call initialize before loading an ad.");
            return;
        }
        // Registered before the load starts, so even a result that comes back quickly finds its
        // listener.
        if (listener != null) {
            adLoadEventListeners.put(AdUnit.getCacheKeyStatic(adUnitID, isCtrl), listener);
        }
        cacheManager.loadAdToCache(adUnitID, adUnitType, isCtrl);
    }

    /**
     * Shows a cached ad full screen. A context that is no Activity starts it in a new task.
     */
    public static void showAd(Context context, String adUnitID, boolean isCtrl, AdEventListener listener) {
        // Both fields are written even without a listener. reportAdDismissed then looks up this
        // ad's key and finds only a listener registered earlier, if any.
        showingAdUnitID = adUnitID;
        showingCTRLOnlyState = isCtrl;
        if (listener != null) {
            adEventListeners.put(AdUnit.getCacheKeyStatic(adUnitID, isCtrl), listener);
        }
        Intent intent = new Intent(context, VideoAdActivity.class);
        // Starting an activity from a context that is not an Activity needs
        // FLAG_ACTIVITY_NEW_TASK; ShowAdTest checks the flag when showing from the application.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * Returns null when no listener was registered under the unit's key.
     */
    static AdLoadEventListener getAppropriateAdLoadEventListener(AdUnit adUnit) {
        return adLoadEventListeners.get(adUnit.getCacheKey());
    }

    /**
     * A null unit stands for the ad being shown.
     */
    static AdEventListener getAppropriateAdEventListener(AdUnit adUnit) {
        // For example, with showingAdUnitID main-interstitial and showingCTRLOnlyState false, a
        // null unit looks up main-interstitial|std.
        String cacheKey = adUnit != null ? adUnit.getCacheKey()
                : AdUnit.getCacheKeyStatic(showingAdUnitID, showingCTRLOnlyState);
        return adEventListeners.get(cacheKey);
    }

    /**
     * Tells the listener of the ad being shown that it is gone.
     */
    static void reportAdDismissed() {
        // Reads the showing fields at call time, so after a second showAd it reports the newer ad.
        AdEventListener listener = getAppropriateAdEventListener(null);
        if (listener != null) {
            listener.onAdDismissed(showingAdUnitID);
        }
    }

    /**
     * Call after the device turns: later loads ask the server for the new orientation.
     */
    public static void refreshOrientation() {
        AdCacheManager cacheManager = AdCacheManager.getInstance();
        // Like the calls below, this does nothing before initialize, and does not log.
        if (cacheManager != null) cacheManager.refreshOrientation();
    }

    public static void flushAllAds() {
        AdCacheManager cacheManager = AdCacheManager.getInstance();
        if (cacheManager != null) cacheManager.flushAllAds();
    }

    /**
     * Also stops the loads still running, so none of them fills the cache afterwards.
     */
    public static void hardFlushAllAds() {
        AdCacheManager cacheManager = AdCacheManager.getInstance();
        if (cacheManager != null) cacheManager.hardFlushAllAds();
    }

    /**
     * After this, loads are refused.
     */
    public static void shutdown() {
        AdCacheManager cacheManager = AdCacheManager.getInstance();
        if (cacheManager != null) cacheManager.shutdown();
    }
}
