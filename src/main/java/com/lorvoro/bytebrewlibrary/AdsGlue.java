/*
 * Builds the JSON body of a cross-promo ad request from an ad unit ID, type, orientation and ctrl
 * flag.
 */
package com.lorvoro.bytebrewlibrary;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds what the ads code sends to the ad server.
 */
public final class AdsGlue {

    /**
     * The class holds only static helpers, so nothing creates an instance.
     */
    private AdsGlue() {
    }

    /**
     * The body of a cross-promo ad request. AdDownloader reads the ad unit ID, type and ctrl flag
     * back from it; the server also picks the ad by orientation.
     */
    public static JSONObject getCrossPromoAdRequestBody(String adUnitID, String adUnitType, String orientation, boolean isCtrl) throws JSONException {
        // Each put returns the same JSONObject, so the four fields chain into one returned object.
        return new JSONObject()
                .put("ad_unitid", adUnitID)
                .put("ad_unit_type", adUnitType)
                .put("orientation", orientation)
                .put("ctrl_only", isCtrl);
    }
}
