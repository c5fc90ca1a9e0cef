/*
 * One static helper that prepares the WebView that shows an ad page.
 */
package com.lorvoro.bytebrewlibrary.bytebrewads;

import android.graphics.Color;
import android.webkit.WebSettings;
import android.webkit.WebView;

final class WebViewUtils {

    private WebViewUtils() {
    }

    /**
     * The ad page runs script, keeps DOM storage and plays media without a gesture; its
     * background is transparent so the native player under the WebView shows through.
     */
    static void configureAdWebView(WebView webView) {
        WebSettings settings = webView.getSettings();
        // Without JavaScript the page could not call the AndroidBridge interface at all.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setMediaPlaybackRequiresUserGesture(false);
        webView.setBackgroundColor(Color.TRANSPARENT);
    }
}
