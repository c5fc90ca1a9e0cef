/*
 * The two outcomes of a load, each given the AdData of the unit that loaded or failed.
 */
package com.lorvoro.bytebrewlibrary.bytebrewads;

/**
 * Hears how a load that LorvoRoAds.loadAd started ends, on the main thread. A load with no fill
 * calls neither.
 */
public interface AdLoadEventListener {
    void onAdLoaded(AdData adData);

    void onAdLoadError(String error, AdData adData);
}
