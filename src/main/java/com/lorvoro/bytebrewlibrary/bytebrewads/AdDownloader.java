package com.lorvoro.bytebrewlibrary.bytebrewads;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

class AdDownloader {

    private static final String REMOTE_ADS_ENDPOINT = "https://ctrl-ads.lorvoro.io/api/crosspromo/load";
    private static final String TAG = "AdDownloader";

    // ConcurrentHashMap avoids synchronized block needs
    private static final ConcurrentHashMap<String, Boolean> noFillFlags = new ConcurrentHashMap<>();

    public AdDownloader() {
    }

    // To be called to check if an ad was loaded from successful HTTP response but with no fill value
    public static boolean checkAndClearFlags(String adUnitID, boolean isCtrl) {
        // The key comes from the same ID and ctrl pair used when the flag was set, so the two must
        // build keys identically.
        String cacheKey = AdUnit.getCacheKeyStatic(adUnitID, isCtrl);
        boolean flagValue = false;
        // A read is also a clear, so a second call for the same key returns false.
        if (noFillFlags.containsKey(cacheKey)) {
            flagValue = Boolean.TRUE.equals(noFillFlags.get(cacheKey));
            noFillFlags.remove(cacheKey);
        }
        return flagValue;
    }

    // If the ad json was fetched and is complete, produce an ad unit, otherwise null
    public AdUnit fetchAndCacheAdUnit(String currentOrientation, JSONObject adRequestBody) {
        try {
            Log.d(TAG, "Fetching ad unit for orientation: " + currentOrientation);

            // 1) Remote ad JSON (HTTP)
            JSONObject adJson = fetchAdJson(adRequestBody);
            if (adJson == null) {
                return null;
            }

            // 2) Parse fields from the remote JSON
            String adID = adJson.optString("ad_id", "");
            // The ad unit ID and ctrl flag come from the request, not the response, so the cache
            // key matches what the caller asked for.
            String adUnitID = adRequestBody.optString("ad_unitid", "");
            String mediaURL = adJson.optString("media_url", "");
            String platform = adJson.optString("platform", "");
            String bbAppID = adJson.optString("bb_appid", "");
            String appName = adJson.optString("app_name", "");
            String appIcon = adJson.optString("app_icon", "");
            String appStore = adJson.optString("app_store", "");
            String bundle = adJson.optString("bundle", "");
            String adTemplate = adJson.optString("ad_template", "");
            String timestamp = adJson.optString("timestamp", "");
            String appSubtitle = adJson.optString("app_subtitle", "");
            // "Play" is the fallback call-to-action when the response omits "cta".
            String CTA = adJson.optString("cta", "Play");
            // The response's type wins. If it is missing, the request's type is used, then
            // interstitial.
            String adUnitType = adJson.optString("ad_unit_type",
                    adRequestBody.optString("ad_unit_type", AdUnit.INTERSTITIAL_STRING));
            boolean isCtrl = adRequestBody.optBoolean("ctrl_only", false);

            // Minimal sanity check on required fields
            if (adID.isEmpty() || mediaURL.isEmpty() || appIcon.isEmpty() || adTemplate.isEmpty()) {
                Log.e(TAG, "Incomplete ad unit data from remote");
                return null;
            }
            Log.d(TAG, "Successfully fetched ad unit " + adID +
                    " for orientation: " + currentOrientation);

            return new AdUnit(
                    adID,
                    adUnitID,
                    mediaURL,
                    platform,
                    bbAppID,
                    appName,
                    appIcon,
                    appStore,
                    bundle,
                    timestamp,
                    appSubtitle,
                    CTA,
                    currentOrientation,
                    adUnitType,
                    isCtrl,
                    adTemplate);
        } catch (Exception e) {
            Log.e(TAG, "Error fetching and caching ad unit", e);
            return null;
        }
    }

    // Read the full stream to a string
    private String readStreamToString(InputStream inputStream) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
        StringBuilder result = new StringBuilder();
        String line;
        // readLine strips line breaks, so multi-line bodies are joined without separators. This is
        // harmless for JSON, but it also changes any newlines inside the HTML template.
        while ((line = reader.readLine()) != null) {
            result.append(line);
        }
        return result.toString();
    }

    private JSONObject fetchAdJson(JSONObject adRequestBody) {
        HttpURLConnection connection = null;

        try {
            // A run or test points this at another server through the system property
            URL url = new URL(System.getProperty("lorvoro.ads.endpoint", REMOTE_ADS_ENDPOINT));
            connection = (HttpURLConnection) url.openConnection();

            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            // The request body is written with the platform default charset, since no charset is
            // passed to the writer.
            connection.setRequestProperty("Content-Type", "application/json; utf-8");
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("sdk-key", LorvoRoAds.getSDKKey());

            // Write the payload
            try (OutputStreamWriter writer = new OutputStreamWriter(connection.getOutputStream())) {
                writer.write(adRequestBody.toString());
                writer.flush();
            }

            connection.connect();

            int responseCode = connection.getResponseCode();
            // Any status other than 200 is treated as a plain failure and does not set a no-fill
            // flag, so the caller reports a load error.
            if (responseCode != HttpURLConnection.HTTP_OK) {
                Log.e(TAG, "Failed to fetch ad JSON: " + responseCode);
                return null;
            }

            // Read the response body
            InputStream responseStream = connection.getInputStream();
            String responseBody = readStreamToString(responseStream);
            responseStream.close();

            // Check if the response body is empty or contains only whitespace (i.e., no fill)
            if (responseBody.trim().isEmpty()) {
                // The server returned an empty response, indicating no fill.
                String adUnitID = adRequestBody.optString("ad_unitid", "");
                boolean isCtrl = adRequestBody.optBoolean("ctrl_only", false);
                Log.i(TAG, "Ad fetch was successful, but there was no fill for ID: " + adUnitID + ", ctrlOnly: " + (isCtrl ? "true" : "false"));
                // Flag the no fill so the caller doesn't report a load error
                String cacheKey = AdUnit.getCacheKeyStatic(adUnitID, isCtrl);
                noFillFlags.put(cacheKey, true);
                return null;
            }

            // If we have content, parse it into a JSONObject
            // This will throw a JSONException if the responseBody is not valid JSON
            return new JSONObject(responseBody);
        } catch (Exception e) {
            // A thread interrupted by shutdownNow usually ends up here, so this case is logged as
            // a warning rather than an error.
            if (e instanceof InterruptedIOException) {
                // An interrupted download is only logged as a warning
                Log.w(TAG, "Download interrupted (likely due to orientation change): " + e.getMessage());
            } else {
                Log.e(TAG, "Error fetching ad JSON", e);
            }
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
