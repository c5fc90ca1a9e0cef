/*
 * Robolectric tests of LorvoRoAds.showAd and VideoAdActivity. Each test loads a unit from the
 * AdServerRule server, shows it from the application context and builds the started activity
 * through an ActivityController. It then drives the main looper and the system clock while reading
 * what the activity put into its WebView and ExoPlayer. runMainUntil keeps each new script the
 * activity evaluates in the WebView, so sent can check what the page was told. The cases cover the
 * page markup and start event, a slow page, leaving with Home, the bridge's controls and close,
 * and ads that cannot be shown.
 */
package com.lorvoro.bytebrewlibrary.bytebrewads;

import static com.lorvoro.bytebrewlibrary.bytebrewads.AdServerRule.AD_UNIT;
import static com.lorvoro.bytebrewlibrary.bytebrewads.AdServerRule.awaitMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;

import com.lorvoro.bytebrewlibrary.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class ShowAdTest {
    @Rule
    public final AdServerRule server = new AdServerRule();

    private final Application app = RuntimeEnvironment.getApplication();
    private final RecordingListener listener = new RecordingListener();
    /**
     * Only the last evaluated script is readable after each task, so if two are evaluated in one
     * task, only the second is kept.
     */
    private final List<String> scripts = new ArrayList<>();
    private ActivityController<VideoAdActivity> controller;
    private VideoAdActivity activity;
    private WebView webView;

    /**
     * Loads the unit, shows it from the application context and creates the activity that
     * showAd started.
     */
    private void loadAndShow(String adUnitID) throws Exception {
        LorvoRoAds.loadAd(adUnitID, "interstitial", false, listener);
        // Waits for the loaded event, which stays first in events for every later check.
        awaitMain(() -> !listener.events.isEmpty());
        show(adUnitID);
    }

    private void show(String adUnitID) {
        // Shown from the Application, not an Activity, so the intent must carry
        // FLAG_ACTIVITY_NEW_TASK.
        LorvoRoAds.showAd(app, adUnitID, false, listener);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(VideoAdActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // setup drives the activity through create, start, resume and visible, so the page and
        // player exist before the test reads them.
        controller = Robolectric.buildActivity(VideoAdActivity.class, intent).setup();
        activity = controller.get();
        webView = activity.findViewById(R.id.ad_webview);
    }

    /**
     * Runs the main looper until the condition holds, keeping each script the page is sent.
     */
    private void runMainUntil(BooleanSupplier condition) throws Exception {
        awaitMain(condition, () -> {
            String script = shadowOf(webView).getLastEvaluatedJavascript();
            // Compared by reference: a script is added only when the shadow returns a different
            // string object from the last one kept.
            if (scripts.isEmpty() || scripts.get(scripts.size() - 1) != script) scripts.add(script);
        });
    }

    private boolean sent(String part) {
        // Skips null, which is recorded before the page has been sent any script.
        return scripts.stream().anyMatch(script -> script != null && script.contains(part));
    }

    private ExoPlayer player() {
        return (ExoPlayer) ((PlayerView) activity.findViewById(R.id.ad_player_view)).getPlayer();
    }

    /**
     * Lets the player get ready, then moves the clock past the watchdog's first play().
     */
    private void playWithoutPage() throws Exception {
        runMainUntil(() -> player().getPlaybackState() == Player.STATE_READY);
        // Robolectric's clock moves only when told, so the delayed play stays queued until this
        // advance.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        runMainUntil(() -> player().isPlaying());
    }

    @Test
    public void showsCachedAdOverNativePlayer() throws Exception {
        loadAndShow(AD_UNIT);

        ShadowWebView.LoadDataWithBaseURL page = shadowOf(webView).getLastLoadDataWithBaseURL();
        assertEquals("https://ad.local/", page.baseUrl);
        // App name and subtitle are HTML-escaped in the page: ampersand, angle brackets and quotes
        // become entities.
        assertTrue(page.data.contains("Coins &amp; &lt;Dragons&gt;"));
        assertTrue(page.data.contains("Hoard &quot;all&quot; the gold"));
        assertTrue(page.data.contains("<div id=\"nativePlayerHost\""));
        assertFalse(page.data.contains("<video"));
        // The shim must be set before the page script reads it, so its index must come earlier.
        int shim = page.data.indexOf("window.NativeVideoShim=shim");
        assertTrue(shim > 0 && shim < page.data.indexOf("var video = window.NativeVideoShim;"));
        // Showing takes the ad out of the cache.
        assertFalse(AdCacheManager.getInstance().hasAdUnit(AD_UNIT, false));

        // Finishing the page load is what brings the started event and the canplay message.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, page.baseUrl);
        runMainUntil(() -> listener.events.size() == 2);
        assertEquals("started:main-interstitial:interstitial:false", listener.events.get(1));
        assertTrue(sent("type:'canplay', duration:2000"));

        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        runMainUntil(() -> sent("type:'playing'"));
        assertTrue(player().isPlaying());
        // Playing is sent to the page but adds no listener event, so events still holds only
        // loaded and started.
        assertEquals(2, listener.events.size());
    }

    @Test
    public void startsWhenPageFinishesAfterSlowPageFallbackShowedPlayer() throws Exception {
        loadAndShow(AD_UNIT);
        playWithoutPage();
        // Another 1300 ms of clock time passes the slow-page fallback, which shows the player view
        // without the page.
        ShadowSystemClock.advanceBy(Duration.ofMillis(1300));
        runMainUntil(() -> activity.findViewById(R.id.ad_player_view).getVisibility() == View.VISIBLE);

        // A page that finishes after the fallback still produces the started event.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "https://ad.local/");
        runMainUntil(() -> listener.events.size() == 2);
        assertEquals("started:main-interstitial:interstitial:false", listener.events.get(1));
    }

    @Test
    public void playbackResumesAfterHome() throws Exception {
        loadAndShow(AD_UNIT);
        playWithoutPage();

        // Home gives the user-leave hint before onPause
        controller.userLeaving().pause().stop();
        // Leaving pauses the player; restart and resume must start it again without the page
        // asking.
        assertFalse(player().isPlaying());
        controller.restart().resume();
        assertTrue(player().isPlaying());
    }

    @Test
    public void pageControlsReachPlayerListenerAndStore() throws Exception {
        loadAndShow(AD_UNIT);
        // The object added to the page under AndroidBridge, called here as the page would call it.
        AdBridge bridge = (AdBridge) shadowOf(webView).getJavascriptInterface("AndroidBridge");

        bridge.setMuted(true);
        // The test runs on the main looper's thread, so runOnUiThread applies the mute at once and
        // the volume is already 0.
        assertEquals(0f, player().getVolume(), 0f);
        runMainUntil(() -> sent("type:'muted', value:true"));

        // The page calls in on a thread of the WebView's
        Thread pageThread = new Thread(bridge::click);
        pageThread.start();
        pageThread.join();
        // click posts to the main looper from the other thread, so the looper must run before the
        // event appears.
        runMainUntil(() -> listener.events.size() == 2);
        assertEquals("clicked:main-interstitial:interstitial:false", listener.events.get(1));
        assertTrue(listener.allOnMainThread);
        // The store intent is started from the activity, with the ad's bundle in the URI.
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.example.dragons", store.getDataString());

        // Back is consumed and does not finish the activity; only the page's close ends the ad.
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        activity.onBackPressed();
        assertFalse(activity.isFinishing());

        // close reports dismissed with only the ad unit ID, and the activity finishes.
        bridge.close();
        runMainUntil(() -> listener.events.size() == 3);
        assertEquals("dismissed:main-interstitial", listener.events.get(2));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void adThatCannotBeShownEndsInError() throws Exception {
        // A unit that was never loaded is missing from the cache, so showing it ends in an error
        // and the activity finishes.
        show("not-loaded");
        runMainUntil(() -> listener.events.contains("error:Unable to load ad data from cache"));
        assertTrue(activity.isFinishing());

        // Clears the first case's events, so the next search sees only this ad's.
        listener.events.clear();
        // This unit loads, but its media fails in the player, which reports an error starting with
        // Video error.
        loadAndShow("broken-video");
        runMainUntil(() -> listener.events.stream().anyMatch(event -> event.startsWith("error:")));
        assertTrue(listener.events.stream().anyMatch(event -> event.startsWith("error:Video error")));
        assertTrue(activity.isFinishing());
    }
}
