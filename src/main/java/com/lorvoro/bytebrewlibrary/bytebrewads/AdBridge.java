/*
 * Gives the ad page's JavaScript five calls into the native side. Each call is wrapped in
 * runOnUiThread, because the page calls in on another thread. From the main thread, a call goes on
 * to the video controller, to the listener and the store, or to the close action the creator
 * supplied. Beyond the references it gets at construction, the bridge keeps no state.
 */
package com.lorvoro.bytebrewlibrary.bytebrewads;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.webkit.JavascriptInterface;

/**
 * The ad page's way into the library, added to it as AndroidBridge. The page calls in on a
 * WebView thread, so each call does its work on the main thread.
 */
class AdBridge {

    private static final String TAG = "AdBridge";

    private final Activity activity;
    private final AdEventListener listener;
    /**
     * Only runs the creator's close action, on the main thread, and adds no reporting of its own.
     */
    private final Runnable onClose;
    private final AdData adData;
    private final AdUnit adUnit;
    private final NativeVideoController videoController;

    AdBridge(Activity activity, AdEventListener listener, Runnable onClose, AdData adData,
             AdUnit adUnit, NativeVideoController videoController) {
        this.activity = activity;
        this.listener = listener;
        this.onClose = onClose;
        this.adData = adData;
        this.adUnit = adUnit;
        this.videoController = videoController;
    }

    /**
     * Only methods with this annotation are visible to the page. runOnUiThread runs the call at
     * once when already on the main thread, and posts it otherwise.
     */
    @JavascriptInterface
    public void play() {
        activity.runOnUiThread(videoController::play);
    }

    @JavascriptInterface
    public void pause() {
        activity.runOnUiThread(videoController::pause);
    }

    @JavascriptInterface
    public void setMuted(boolean muted) {
        activity.runOnUiThread(() -> videoController.setMuted(muted));
    }

    /**
     * The call-to-action: reports the click and opens the store page of the advertised app.
     */
    @JavascriptInterface
    public void click() {
        activity.runOnUiThread(() -> {
            // The listener may be null; the store page still opens without it.
            if (listener != null) {
                listener.onAdClicked(adData);
            }
            // If no app can handle the store intent, startActivity throws. The click is then only
            // logged, after the listener has already heard of it.
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=" + adUnit.getBundle())));
            } catch (ActivityNotFoundException e) {
                Log.w(TAG, "No app can open the store page of " + adUnit.getBundle());
            }
        });
    }

    @JavascriptInterface
    public void close() {
        activity.runOnUiThread(onClose);
    }
}
