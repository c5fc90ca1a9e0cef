/*
 * A public, read-only copy of an AdUnit's ID, type and ctrl flag, taken once in the constructor,
 * so listeners never hold the package-private AdUnit.
 */
package com.lorvoro.bytebrewlibrary.bytebrewads;

/**
 * What a listener is told about an ad: its ad unit ID, type and ctrl flag.
 */
public class AdData {

    private final String adUnitID;
    private final String adUnitType;
    private final boolean isCtrl;

    /**
     * Only code in this package can build one, always from an AdUnit.
     */
    AdData(AdUnit adUnit) {
        adUnitID = adUnit.getAdUnitID();
        adUnitType = adUnit.getAdUnitType();
        isCtrl = adUnit.isCtrl();
    }

    public String getAdUnitID() {
        return adUnitID;
    }

    public String getAdUnitType() {
        return adUnitType;
    }

    public boolean isCtrl() {
        return isCtrl;
    }
}
