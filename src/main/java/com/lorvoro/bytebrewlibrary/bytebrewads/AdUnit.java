/*
 * Immutable record of one ad's fields as received, with getters for the fields the package reads.
 * getCacheKey and getCacheKeyStatic produce the same key from ID and ctrl flag. That lets
 * LorvoRoAds register listeners before any unit exists and find them again once one arrives. The
 * three-argument constructor makes a unit that has only identity, for reporting a load that
 * failed.
 */
package com.lorvoro.bytebrewlibrary.bytebrewads;

/**
 * One ad as the ad server sent it, cached under its ad unit ID and ctrl flag.
 */
class AdUnit {

    /**
     * Type string for interstitial units; the tests pass the same literal to loadAd.
     */
    static final String INTERSTITIAL_STRING = "interstitial";

    private final String adID;
    private final String adUnitID;
    private final String mediaURL;
    private final String platform;
    private final String bbAppID;
    private final String appName;
    private final String appIcon;
    private final String appStore;
    private final String bundle;
    private final String timestamp;
    private final String appSubtitle;
    private final String CTA;
    private final String orientation;
    private final String adUnitType;
    private final boolean isCtrl;
    private final String adTemplate;

    AdUnit(String adID, String adUnitID, String mediaURL, String platform, String bbAppID,
           String appName, String appIcon, String appStore, String bundle, String timestamp,
           String appSubtitle, String CTA, String orientation, String adUnitType, boolean isCtrl,
           String adTemplate) {
        this.adID = adID;
        this.adUnitID = adUnitID;
        this.mediaURL = mediaURL;
        this.platform = platform;
        this.bbAppID = bbAppID;
        this.appName = appName;
        this.appIcon = appIcon;
        this.appStore = appStore;
        this.bundle = bundle;
        this.timestamp = timestamp;
        this.appSubtitle = appSubtitle;
        this.CTA = CTA;
        this.orientation = orientation;
        this.adUnitType = adUnitType;
        this.isCtrl = isCtrl;
        this.adTemplate = adTemplate;
    }

    /**
     * Names an ad unit that has no ad, for reporting a failed load.
     */
    AdUnit(String adUnitID, String adUnitType, boolean isCtrl) {
        // Every other field is null, so getBundle, getMediaURL and the rest return null on such a
        // unit.
        this(null, adUnitID, null, null, null, null, null, null, null, null, null, null, null,
                adUnitType, isCtrl, null);
    }

    /**
     * A control unit and a regular unit with the same ID get different keys.
     */
    static String getCacheKeyStatic(String adUnitID, boolean isCtrl) {
        // For main-interstitial the keys are main-interstitial|ctrl and main-interstitial|std. A
        // null ID is concatenated as the text null, so it still gives a key instead of throwing.
        return adUnitID + (isCtrl ? "|ctrl" : "|std");
    }

    /**
     * Must match getCacheKeyStatic exactly, since listeners are stored under the static form and
     * looked up under this one.
     */
    String getCacheKey() {
        return getCacheKeyStatic(adUnitID, isCtrl);
    }

    String getAdID() {
        return adID;
    }

    String getAdUnitID() {
        return adUnitID;
    }

    String getMediaURL() {
        return mediaURL;
    }

    String getAppName() {
        return appName;
    }

    String getAppIcon() {
        return appIcon;
    }

    String getBundle() {
        return bundle;
    }

    String getAppSubtitle() {
        return appSubtitle;
    }

    String getCTA() {
        return CTA;
    }

    String getOrientation() {
        return orientation;
    }

    String getAdUnitType() {
        return adUnitType;
    }

    boolean isCtrl() {
        return isCtrl;
    }

    String getAdTemplate() {
        return adTemplate;
    }
}
