/*
 * Callbacks for an ad on screen. Start, click and error carry AdData, while dismissal carries only
 * the ad unit ID.
 */
package com.lorvoro.bytebrewlibrary.bytebrewads;

/**
 * Hears what happens to an ad that LorvoRoAds.showAd shows, on the main thread.
 */
public interface AdEventListener {
    void onAdStarted(AdData adData);

    void onAdClicked(AdData adData);

    void onAdDismissed(String adUnitID);

    void onAdError(String error, AdData adData);
}
