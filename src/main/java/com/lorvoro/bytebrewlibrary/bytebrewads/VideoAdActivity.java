/*
 * Plays a cached video ad full screen with ExoPlayer while a WebView renders the ad's HTML
 * interface, and bridges the two in both directions. onCreate reads the ad unit from the cache
 * using static state on LorvoRoAds, sets the orientation, builds the player and the WebView, then
 * loads the processed HTML template. Player events that arrive before the page finishes loading
 * are queued and later flushed as calls to window.NativeVideo_onEvent and
 * window.NativeVideo_onTime. The player view stays hidden until both the page and the video are
 * ready, and at that point onAdStarted fires once. Lifecycle and focus callbacks pause playback
 * and remember whether it was playing so that resume can restart it, while finishAd releases the
 * player, drops the ad unit and closes the activity exactly once.
 */
package com.lorvoro.bytebrewlibrary.bytebrewads;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.window.OnBackInvokedDispatcher;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;

import com.lorvoro.bytebrewlibrary.R;

import java.util.Locale;
import java.util.Objects;

public class VideoAdActivity extends Activity {
    private static final String TAG = "VideoAdActivity";
    /**
     * Set to null by finishAd and onDestroy, so every later use checks for null first, because
     * callbacks and posted runnables can still run after release.
     */
    private ExoPlayer exoPlayer;
    private PlayerView playerView;

    /**
     * Stays null when the cache lookup fails; the finally block in onCreate still passes it to
     * removeAdUnit.
     */
    private AdUnit currentAdUnit;

    /**
     * Set only inside the main-handler runnable in tryFireOnStartEvent, and guards against a
     * second onAdStarted call.
     */
    private volatile boolean adStartedFired = false;

    private AdData adData = null;

    private WebView adWebView;

    /**
     * Both handlers run on the main looper. tickHandler carries the time ticker, the playing
     * watchdog, the loader retries and the visibility fallback, so one
     * removeCallbacksAndMessages(null) cancels all of them. mainHandler carries listener callbacks
     * and is never cleared.
     */
    private final Handler tickHandler = new Handler(Looper.getMainLooper());
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * The delay between position updates sent to the page, which is about three per second.
     */
    private final long TICK_MS = 300;

    /**
     * Makes the STATE_READY handling one-shot, so a later buffering-to-ready transition does not
     * queue canplay again or start a second watchdog.
     */
    private volatile boolean sentCanPlay = false;

    /**
     * Set on window focus loss and cleared on focus gain. Only a pause made by focus loss lets
     * focus regain restart playback.
     */
    private boolean pausedByFocusLoss = false;
    /**
     * Combined with OR in every pausing path, and cleared only when playback is restarted from it.
     */
    private boolean wasPlayingBeforePause = false;
    private volatile boolean finishing = false;

    /**
     * The last mute choice made through the bridge. It is reapplied to the player volume on reveal
     * and on resume, and pushed to the page after load.
     */
    private volatile boolean persistedMuted = false;

    /**
     * Set in onPageFinished. Until then, queued events stay queued and the ticker and the ended or
     * pause events post nothing.
     */
    private volatile boolean pageFinished = false;
    private volatile boolean videoReady = false;

    /**
     * The last positive duration the player reported. It is kept because getDuration can go back
     * to an unknown value.
     */
    private volatile long lastKnownDurationMs = 0;

    /**
     * These flags are set by player callbacks that may come before the page has loaded.
     * flushJsBridge posts them and clears them once pageFinished is true.
     */
    private volatile boolean queuedCanPlayEvent = false;
    private volatile boolean queuedPlayingEvent = false;
    private volatile long queuedDurationMs = 0;

    /**
     * Posts to the WebView's queue and checks for null again when the post runs, because the
     * render-process handler can null adWebView in between. Script results are discarded.
     */
    private void postJs(String js) {
        if (adWebView == null) return;
        adWebView.post(() -> {
            if (adWebView == null) return;
            adWebView.evaluateJavascript(js, null);
        });
    }
    /**
     * A non-positive getDuration, meaning unknown, never replaces a known value. For example,
     * 15000 is cached, a later unknown read still returns 15000, and if no duration was ever known
     * the result is 0.
     */
    private long safeDuration() {
        long d = exoPlayer.getDuration();
        if (d > 0) lastKnownDurationMs = d;
        return (lastKnownDurationMs > 0) ? lastKnownDurationMs : 0;
    }

    /**
     * Reschedules itself every TICK_MS for as long as the player exists. It stops only when
     * tickHandler is cleared or the player is released. It skips posting while buffering or before
     * the page has loaded but keeps ticking; for example, position 4200 and duration 15000 give
     * window.NativeVideo_onTime(4200,15000);.
     */
    private final Runnable timeTicker = new Runnable() {
        @Override public void run() {
            if (exoPlayer != null) {
                long posMs = exoPlayer.getCurrentPosition();
                long durMs = safeDuration();

                if (exoPlayer.getPlaybackState() != Player.STATE_BUFFERING && pageFinished) {
                    postJs(String.format(Locale.US,
                            "window.NativeVideo_onTime(%d,%d);", posMs, durMs));
                }
                tickHandler.postDelayed(this, TICK_MS);
            }
        }
    };

    /**
     * Looks up the listener when the posted runnable runs rather than when the error is reported.
     * adData may still be null for errors raised before it is built.
     */
    private void reportAdError(String errorMessage, AdData adData) {
        mainHandler.post(() -> {
            final AdEventListener listener = LorvoRoAds.getAppropriateAdEventListener(currentAdUnit);

            if (listener != null) {
                listener.onAdError(errorMessage, adData);
            }
        });
    }

    /**
     * The error callback is posted, so it runs on a later main-loop pass than the synchronous
     * teardown in finishAd.
     */
    private void reportAdErrorAndFinishActivity(String errorMessage, AdData adData) {
        reportAdError(errorMessage, adData);
        finishAd();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Any exception during setup is reported as a template error and ends the activity. The
        // finally block removes the ad unit from the cache in every outcome, success included.
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_ad);

            tryRefreshInsets();
            tryHideSystemUIBars();

            // The ad to show is taken from static state on LorvoRoAds, set before this activity
            // is launched, and not from the Intent.
            final String adUnitIDAssigned = LorvoRoAds.showingAdUnitID;
            final boolean showingControlOnly = LorvoRoAds.showingCTRLOnlyState;

            // getInstance can return null here, which counts as a cache failure.
            final AdCacheManager cacheManager = AdCacheManager.getInstance(this);
            if (cacheManager == null) {
                reportAdErrorAndFinishActivity("Unable to load ad data from cache", null);
                return;
            }

            currentAdUnit = cacheManager.getAdUnit(adUnitIDAssigned, showingControlOnly);

            if (currentAdUnit == null) {
                reportAdErrorAndFinishActivity("Unable to load ad data from cache", null);
                return;
            }

            adData = new AdData(currentAdUnit);

            // Any orientation string other than "portrait" is handled as landscape.
            String orientation = currentAdUnit.getOrientation().toLowerCase(Locale.US);
            // The detailed orientation tells the reverse rotations apart
            String currentOrientation = cacheManager.getCurrentOrientationDetailed();
            Log.i(TAG, "Precise orientation for AdActivity: " + currentOrientation);
            
            // For example, a portrait ad on a device in reverse-portrait keeps REVERSE_PORTRAIT,
            // while the same ad on a landscape device forces PORTRAIT. If the detailed orientation
            // matches none of the four strings, for example when it is null, no orientation is
            // requested.
            if (orientation.equals("portrait")) {
                // Ad wants portrait
                if (Objects.equals(currentOrientation, "portrait")) {
                    // Device is in portrait, maintain it
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                } else if (Objects.equals(currentOrientation, "landscape")) {
                    // Device is in landscape, force portrait
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                } else if (Objects.equals(currentOrientation, "reverse-portrait")) {
                    // Device is in reverse portrait, use reverse portrait
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                } else if (Objects.equals(currentOrientation, "reverse-landscape")) {
                    // Device is in reverse landscape, force portrait
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
            } else {
                // Ad wants landscape
                if (Objects.equals(currentOrientation, "portrait")) {
                    // Device is in portrait, force landscape
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                } else if (Objects.equals(currentOrientation, "landscape")) {
                    // Device is already in landscape, maintain it
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                } else if (Objects.equals(currentOrientation, "reverse-portrait")) {
                    // Device is in reverse portrait, force landscape
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                } else if (Objects.equals(currentOrientation, "reverse-landscape")) {
                    // Device is in reverse landscape, use reverse landscape
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                }
            }

            // The gesture callback is available only on API 33 and above; older versions rely on
            // onBackPressed and the key overrides.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                getOnBackInvokedDispatcher().registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, () -> {
                    // Swallows the back gesture; key-based back is handled by the key overrides.
                });
            }

            // wire UI
            FrameLayout adContainer = findViewById(R.id.ad_container);
            // Inflates with attachToRoot set to false, so the container's layout params are used
            // and the view is then added explicitly.
            View adView = LayoutInflater.from(this).inflate(R.layout.ad_view, adContainer, false);
            adContainer.addView(adView);

            playerView = adView.findViewById(R.id.ad_player_view);
            adWebView = adView.findViewById(R.id.ad_webview);

            // Kept invisible and fully transparent until maybeRevealOnReadyOnly or the
            // slow-WebView fallback shows it, so no empty surface is displayed.
            playerView.setVisibility(View.INVISIBLE);
            playerView.setAlpha(0f);
            playerView.setShutterBackgroundColor(Color.BLACK);
            playerView.setUseController(false);
            playerView.setKeepScreenOn(true);

            // Log which surface view the player renders into
            View surface = playerView.getVideoSurfaceView();
            String surfaceClass = (surface == null) ? "null" : surface.getClass().getName();
            Log.i(TAG, "Video surface class = " + surfaceClass);

            WebViewUtils.configureAdWebView(adWebView);

            if (currentAdUnit == null) {
                throw new Exception("No ad available");
            }
            adData = new AdData(currentAdUnit);

            // Player
            exoPlayer = new ExoPlayer.Builder(this).build();
            playerView.setPlayer(exoPlayer);
            playerView.setUseController(false);

            AudioAttributes audioAttrs = new AudioAttributes.Builder()
                    .setUsage(C.USAGE_MEDIA)
                    .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
                    .build();
            // The true argument makes the player handle audio focus itself.
            exoPlayer.setAudioAttributes(audioAttrs, true);

            MediaItem mediaItem = new MediaItem.Builder()
                    .setUri(currentAdUnit.getMediaURL())
                    .setMimeType(MimeTypes.VIDEO_MP4)
                    .build();
            exoPlayer.setMediaItem(mediaItem);
            exoPlayer.prepare();
            // Playback does not start on its own. It is started by the page through the bridge's
            // play(), or by the watchdog once the player is ready.
            exoPlayer.setPlayWhenReady(false);
            exoPlayer.setRepeatMode(Player.REPEAT_MODE_OFF);
            exoPlayer.setVolume(1f);

            // onEvents forwards playback-state and is-playing changes to the two methods above.
            // sentCanPlay, and the clearing of tickHandler before each ticker post, keep repeated
            // calls from doubling the one-shot work or the ticker chain.
            exoPlayer.addListener(new StablePlayerListener(new StablePlayerListener.Callbacks() {
                @Override
                public void onPlaybackStateChanged(int state) {
                    // On the first ready state, this caches the duration, queues canplay, tries to
                    // reveal the player, starts the watchdog, flushes to the page if it has
                    // loaded, and hides the loader.
                    if (state == Player.STATE_READY && !sentCanPlay) {
                        sentCanPlay = true;
                        videoReady = true;

                        // cache duration and queue an event (don’t post yet)
                        queuedDurationMs = safeDuration();
                        queuedCanPlayEvent = true;

                        maybeRevealOnReadyOnly();
                        startPlayingWatchdog();
                        flushJsBridge();
                        hideLoaderNowAndRetry();
                    } else if (state == Player.STATE_ENDED) {
                        // Stops the ticker, so no more time updates follow the ended event.
                        tickHandler.removeCallbacksAndMessages(null);
                        if (pageFinished) postJs("window.NativeVideo_onEvent({type:'ended'});");
                    }
                }

                @Override
                public void onIsPlayingChanged(boolean playing) {
                    if (playing) {
                        queuedPlayingEvent = true;
                        maybeRevealOnReadyOnly();
                        // Clears everything pending on tickHandler, including the watchdog, so
                        // that only one ticker chain runs. The following calls post the visibility
                        // fallback and the loader retries again.
                        tickHandler.removeCallbacksAndMessages(null);
                        tickHandler.post(timeTicker);
                        flushJsBridge();
                        ensurePlayerVisibleIfWebViewSlow();
                        hideLoaderNowAndRetry();
                    } else {
                        // Any stop of playback, whether paused, buffering or ended, is sent to the
                        // page as a pause and halts the ticker.
                        if (pageFinished) postJs("window.NativeVideo_onEvent({type:'pause'});");
                        tickHandler.removeCallbacksAndMessages(null);
                    }
                }

                @Override public void onPlayerError(@NonNull PlaybackException error) {
                    Log.e(TAG, "Exo error: ", error);
                    // Any playback error ends the ad, and the error is reported with the ad's
                    // data.
                    reportAdErrorAndFinishActivity("Video error: " + error.getMessage(), adData);
                }

                @Override
                public void onEvents(@NonNull Player player, @NonNull Player.Events evs) {
                    if (evs.contains(Player.EVENT_PLAYBACK_STATE_CHANGED)) onPlaybackStateChanged(player.getPlaybackState());
                    if (evs.contains(Player.EVENT_IS_PLAYING_CHANGED)) onIsPlayingChanged(player.isPlaying());
                }
            }));

            // Wire the JS bridge
            AdBridge bridge = new AdBridge(
                    this,
                    LorvoRoAds.getAppropriateAdEventListener(currentAdUnit),
                    this::finishAd,
                    adData,
                    currentAdUnit,
                    new NativeVideoController() {
                        @Override
                        public void play() {
                            if (exoPlayer != null) {
                                exoPlayer.play();
                            }
                        }

                        @Override
                        public void pause() {
                            if (exoPlayer != null) {
                                exoPlayer.pause();
                            }
                        }

                        @Override
                        public void setMuted(boolean muted) {
                            // The choice is stored first so that later reveal and resume calls
                            // keep it, and then it is echoed to the page so its icon matches.
                            persistedMuted = muted;
                            if (exoPlayer != null) exoPlayer.setVolume(muted ? 0f : 1f);
                            postJs(String.format(Locale.US,
                                    "window.NativeVideo_onEvent({type:'muted', value:%s});",
                                    muted ? "true" : "false"));
                        }
                    }
            );
            // The page reaches the bridge as window.AndroidBridge.
            adWebView.addJavascriptInterface(bridge, "AndroidBridge");

            adWebView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    // Forces transparent backgrounds on the page and its video host elements. This
                    // runs before pageFinished is set, because postJs does not check that flag.
                    postJs("(function(){var s=document.createElement('style');" +
                            "s.textContent='html,body,.video-container,#nativePlayerHost{background:transparent!important;}';" +
                            "document.head.appendChild(s);})();");
                    super.onPageFinished(view, url);
                    // The flag is set before the reveal, mute guard and flush, because each of
                    // those depends on it to do anything.
                    pageFinished = true;
                    maybeRevealOnReadyOnly();
                    injectMuteGuard(); // Enforce base mute
                    flushJsBridge();
                    // Sends the current position right away if the video is already playing, so
                    // the page does not wait for the next tick.
                    adWebView.post(() -> {
                        if (exoPlayer != null) {
                            long dur = Math.max(0, exoPlayer.getDuration());
                            long pos = Math.max(0, exoPlayer.getCurrentPosition());
                            if (exoPlayer.isPlaying()) {
                                postJs(String.format(Locale.US, "window.NativeVideo_onTime(%d,%d);", pos, dur));
                            }
                        }
                    });
                }

                @Override
                public void onReceivedError(WebView view, int code, String desc, String failingUrl) {
                    // A load error only hides the loader; the activity stays open.
                    hideLoaderFromJs();
                }

                @Override
                public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                    try {
                        hideLoaderFromJs();
                        if (view.getParent() instanceof ViewGroup) ((ViewGroup) view.getParent()).removeView(view);
                        view.destroy();
                    } catch (Throwable t) { Log.e(TAG,"Render gone cleanup",t); }
                    adWebView = null;
                    finishAd();
                    return true;
                }
            });

            final String html = cacheManager.processHtmlTemplate(currentAdUnit);
            // A null or blank template reports an error and then throws into the catch block,
            // which finishes the activity.
            if (html == null || html.trim().isEmpty()) {
                reportAdError("Error processing ad template", adData);
                throw new Exception("Error processing ad template");
            }

            // The https base URL gives the inline HTML an origin for relative references and
            // scripts.
            adWebView.loadDataWithBaseURL(
                    "https://ad.local/", html, "text/html", "utf-8", null);

        } catch (Exception e) {
            reportAdErrorAndFinishActivity("Error processing ad template", adData);
        } finally {
            AdCacheManager cleanupManager = AdCacheManager.getInstance(this);
            if (cleanupManager != null) {
                cleanupManager.removeAdUnit(currentAdUnit);
            }
        }
    }

    /**
     * Pads the container by the system-bar insets and returns them as consumed (NONE), so child
     * views do not apply them a second time. This runs again on every focus gain.
     */
    private void tryRefreshInsets() {
        try {
            FrameLayout adContainer = findViewById(R.id.ad_container);
            ViewCompat.setOnApplyWindowInsetsListener(adContainer, (v, insets) -> {
                Insets sysBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
                v.setPadding(sysBars.left, sysBars.top, sysBars.right, sysBars.bottom);
                return new WindowInsetsCompat.Builder(insets)
                        .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.NONE)
                        .build();
            });
            ViewCompat.requestApplyInsets(adContainer);
        } catch (Exception e) {
            Log.w(TAG, "Error refreshing insets!");
        }
    }

    /**
     * API 30 and above use the insets controller with bars that appear briefly on swipe. Older
     * versions use the immersive-sticky flags.
     */
    private void tryHideSystemUIBars() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                WindowInsetsController controller = getWindow().getInsetsController();
                if (controller != null) {
                    controller.hide(WindowInsets.Type.systemBars());
                    controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                }
            } else {
                getWindow().getDecorView().setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                | View.SYSTEM_UI_FLAG_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
            }
        } catch (Exception e) {
            Log.w(TAG, "Error hiding system UI bars!");
        }
    }

    /**
     * Wraps the page's NativeVideoShim.muted setter so that setting it to false is ignored unless
     * a capture-phase click on volumeIconButton happened in the same task turn; setTimeout 0
     * resets the allowance. If the shim or its setter is absent, nothing is wrapped.
     */
    private void injectMuteGuard() {
        // 1) Only allow unmute when triggered by the HTML UI (user gesture)
        // We detect UI toggles by listening for clicks on #volumeIconButton.
        postJs(
                "(function(){try{" +
                        "  var allow=false;" +
                        "  function markUI(){allow=true;setTimeout(function(){allow=false;},0);}" +
                        "  var btn=document.getElementById('volumeIconButton');" +
                        "  if(btn){btn.addEventListener('click',markUI,true);}/* capture phase */" +
                        "  if(window.NativeVideoShim){" +
                        "    var d=Object.getOwnPropertyDescriptor(window.NativeVideoShim,'muted');" +
                        "    if(d && d.set){" +
                        "      var _get=d.get, _set=d.set;" +
                        "      Object.defineProperty(window.NativeVideoShim,'muted',{" +
                        "        configurable:true, enumerable:true," +
                        "        get:function(){return _get.call(window.NativeVideoShim);}," +
                        "        set:function(v){" +
                        "          if(v===false && !allow){return;}/* swallow auto-unmute */" +
                        "          _set.call(window.NativeVideoShim,v);" +
                        "        }" +
                        "      });" +
                        "    }" +
                        "  }" +
                        "}catch(e){}})();"
        );

        // 2) Immediately sync JS UI to the persisted mute state (covers early events)
        postJs("try{window.NativeVideo_onEvent({type:'muted', value:"
                + (persistedMuted ? "true" : "false") + "});}catch(e){}");
    }

    /**
     * After 1200 ms, shows the player if it is still hidden while the video is ready and playing
     * or buffering, even when the page has not finished loading.
     */
    private void ensurePlayerVisibleIfWebViewSlow() {
        // If player is playing but the UI is still hidden (WebView init can be slow), reveal it anyway.
        tickHandler.postDelayed(() -> {
            if (playerView.getVisibility() != View.VISIBLE && videoReady && exoPlayer != null && (exoPlayer.isPlaying() || exoPlayer.getPlaybackState() == Player.STATE_BUFFERING)) {
                playerView.setVisibility(View.VISIBLE);
                playerView.setAlpha(1f);
            }
        }, 1200);
    }

    /**
     * Runs only once both the page and the video are ready, until the start event has fired. The
     * player may already be visible through the slow-WebView fallback.
     */
    private void maybeRevealOnReadyOnly() {
        // Called from the ready, playing and page-finished paths, so whichever of them sets the
        // second flag triggers the reveal. adStartedFired is set only in a posted runnable, so
        // several calls may queue runnables, but the check inside them lets only one fire.
        if (pageFinished && videoReady && !adStartedFired) {
            playerView.setVisibility(View.VISIBLE);
            playerView.setAlpha(1f);
            if (exoPlayer != null) {
                // Needed because the player was created at full volume before any mute choice was
                // known.
                exoPlayer.setVolume(persistedMuted ? 0f : 1f);
            }

            tryFireOnStartEvent();
        }
    }

    private void startPlayingWatchdog() {
        // A one-element array gives the anonymous Runnable a position it can update between runs.
        final long[] lastPos = { -1 };
        Runnable r = new Runnable() {
            @Override public void run() {
                if (exoPlayer == null) return;
                int st = exoPlayer.getPlaybackState();
                boolean buffering = st == Player.STATE_BUFFERING;
                boolean ready = st == Player.STATE_READY;

                long pos = exoPlayer.getCurrentPosition();
                // The first run never counts as advancing. For example, a check at 1000 followed
                // by one at 1900 counts as advancing because 1900 > 1250.
                boolean advancing = (lastPos[0] >= 0) && (pos > lastPos[0] + 250);
                lastPos[0] = pos;

                // Buffering waits a full second without interfering.
                if (buffering) {
                    tickHandler.postDelayed(this, 1000);
                    return;
                }

                // Ready but not playing, so this starts playback and checks again in 800 ms.
                if (ready && !exoPlayer.isPlaying()){
                    exoPlayer.play();
                    tickHandler.postDelayed(this, 800);
                    return;
                }

                // Playing but the position has moved 250 ms or less since the last check, so
                // playback is started again.
                if (ready && exoPlayer.isPlaying() && !advancing) {
                    exoPlayer.play();
                    tickHandler.postDelayed(this, 800);
                    return;
                }

                // Once playback advances, the watchdog stops rescheduling itself.
                if (advancing) {
                    return;
                }

                // In idle or ended states, this simply checks again later.
                tickHandler.postDelayed(this, 800);
            }
        };

        tickHandler.postDelayed(r, 800);
    }

    private void clearTimeoutAndHideLoader() {
        // Cancels the page's load timeout if the page defines that function.
        postJs("try{window.__bb_clearLoadTimeout&&window.__bb_clearLoadTimeout()}catch(_){ }");
        hideLoaderFromJs();
    }

    private void hideLoaderNowAndRetry() {
        // call a few times to beat any timers/overlays in the page
        for (int i = 0; i < 6; i++) {
            // Runs at 0, 100, 200, 300, 400 and 500 ms.
            tickHandler.postDelayed(this::hideLoaderFromJs, i * 100);
        }
    }

    /**
     * Calls the page's own hide function if there is one, and also fades #loadingOverlay directly
     * and removes it from layout 200 ms later.
     */
    private void hideLoaderFromJs() {
        postJs("try{window.__bb_hideLoader&&window.__bb_hideLoader()}catch(_){}");
        postJs("(function(){var el=document.getElementById('loadingOverlay');" +
                "if(!el)return;el.style.opacity='0';setTimeout(function(){el.style.display='none'},200);})();");
    }

    private void flushJsBridge() {
        // Does nothing until the page has loaded, so events stay queued. onPageFinished calls it
        // again to deliver them.
        if (!pageFinished || adWebView == null) return;

        // canplay is always sent before playing; for example, a duration of 15000 gives
        // {type:'canplay', duration:15000}.
        if (queuedCanPlayEvent) {
            postJs(String.format(Locale.US,
                    "window.NativeVideo_onEvent({type:'canplay', duration:%d});", queuedDurationMs));
            queuedCanPlayEvent = false;
        }
        if (queuedPlayingEvent) {
            postJs("window.NativeVideo_onEvent({type:'playing'});");
            queuedPlayingEvent = false;
        }

        // Runs on every flush that passes the guard, even when nothing was queued.
        clearTimeoutAndHideLoader();
    }

    private void tryFireOnStartEvent() {
        // The check and the set both happen on the main thread. If no listener is found, the flag
        // stays false, so a later reveal can try again.
        mainHandler.post(() -> {
            final AdEventListener listener = LorvoRoAds.getAppropriateAdEventListener(currentAdUnit);

            if (!adStartedFired && listener != null) {
                listener.onAdStarted(adData);
                adStartedFired = true;
            }
        });
    }

    private void finishAd() {
        // Makes teardown happen only once, since the bridge, player errors and render-process loss
        // can all call it.
        if (finishing) return;
        finishing = true;

        tickHandler.removeCallbacksAndMessages(null);

        if (exoPlayer != null) {
            exoPlayer.stop();
            exoPlayer.release();
            exoPlayer = null;
        }

        // Removes the ad unit from the cache again here, which also covers closes that come after
        // onCreate has finished.
        AdCacheManager cacheManager = AdCacheManager.getInstance(this);
        if (cacheManager != null) cacheManager.removeAdUnit(currentAdUnit);
        LorvoRoAds.reportAdDismissed();
        finish();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Swallows both the down and the up events for back. onKeyDown and onBackPressed form
        // further layers of the same rule.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            // Swallow everywhere the back can be delivered.
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) return true; // swallow
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {}

    @Override public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // On focus gain, this reapplies the insets and immersive mode, tells the page, and resumes
        // only if focus loss caused the pause and the video was playing before it.
        if (hasFocus) {
            tryRefreshInsets();
            tryHideSystemUIBars();
            if (adWebView != null) adWebView.evaluateJavascript("try{onFocus&&onFocus()}catch(_){ }", null);

            if (exoPlayer != null && videoReady && pausedByFocusLoss && wasPlayingBeforePause) {
                exoPlayer.play();
                wasPlayingBeforePause = false;
            }
            pausedByFocusLoss = false;
        } else {
            if (exoPlayer != null) {
                // The OR keeps a "was playing" value recorded by an earlier pause path instead of
                // overwriting it with false.
                wasPlayingBeforePause = exoPlayer.isPlaying() || wasPlayingBeforePause;
                exoPlayer.setPlayWhenReady(false);
                exoPlayer.pause();
            }
            if (adWebView != null) adWebView.evaluateJavascript("try{onBlur&&onBlur()}catch(_){ }", null);
            // Stops the ticker and every other pending tickHandler task while the window is
            // unfocused.
            tickHandler.removeCallbacksAndMessages(null);
            pausedByFocusLoss = true;
        }
    }

    @Override protected void onResume() {
        super.onResume();
        if (adWebView != null) adWebView.onResume();
        if (exoPlayer != null){
            // Reapplies the stored mute state, because the volume may have been changed by other
            // paths.
            exoPlayer.setVolume(persistedMuted ? 0f : 1f);
        }
        // Unlike the focus path, this resumes whenever playback was recorded as active, whatever
        // caused the pause.
        if (exoPlayer != null && videoReady && wasPlayingBeforePause) {
            exoPlayer.play();
            wasPlayingBeforePause = false;
        }
    }

    @Override protected void onPause() {
        if (adWebView != null) adWebView.onPause();
        if (exoPlayer != null) {
            // Combined with OR, as in the focus and trim paths, so the pause that onUserLeaveHint
            // already made does not clear its "was playing" state.
            wasPlayingBeforePause = exoPlayer.isPlaying() || wasPlayingBeforePause;
            exoPlayer.setPlayWhenReady(false);
            exoPlayer.pause();
        }
        // Also cancels a pending watchdog and the visibility fallback.
        tickHandler.removeCallbacksAndMessages(null);
        super.onPause();
    }

    /**
     * Leaves wasPlayingBeforePause untouched, since onPause has already recorded it.
     */
    @Override protected void onStop() {
        if (adWebView != null) adWebView.onPause();
        if (exoPlayer != null) {
            exoPlayer.setPlayWhenReady(false);
            exoPlayer.pause();
        }
        super.onStop();
    }

    /**
     * Pauses as soon as the user leaves the app, for example with Home, before onPause runs.
     */
    @Override protected void onUserLeaveHint() {
        if (exoPlayer != null) {
            wasPlayingBeforePause = exoPlayer.isPlaying() || wasPlayingBeforePause;
            exoPlayer.setPlayWhenReady(false);
            exoPlayer.pause();
        }
        super.onUserLeaveHint();
    }

    @Override public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // TRIM_MEMORY_UI_HIDDEN means the app's UI is no longer visible, so playback and timers
        // are halted.
        if (level == TRIM_MEMORY_UI_HIDDEN && exoPlayer != null) {
            wasPlayingBeforePause = exoPlayer.isPlaying() || wasPlayingBeforePause;
            exoPlayer.setPlayWhenReady(false);
            exoPlayer.pause();
            tickHandler.removeCallbacksAndMessages(null);
        }
    }

    @Override public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
        super.onMultiWindowModeChanged(isInMultiWindowMode);
        // Pauses only when the window lost focus on entering or leaving multi-window mode.
        if (!hasWindowFocus() && exoPlayer != null) {
            wasPlayingBeforePause = exoPlayer.isPlaying() || wasPlayingBeforePause;
            exoPlayer.setPlayWhenReady(false);
            exoPlayer.pause();
            tickHandler.removeCallbacksAndMessages(null);
        }
    }

    @Override protected void onDestroy() {
        // Releases without stopping first. finishAd may already have released and nulled the
        // player, and the WebView is destroyed only here.
        tickHandler.removeCallbacksAndMessages(null);
        if (adWebView != null) adWebView.destroy();
        if (exoPlayer != null) { exoPlayer.release(); exoPlayer = null; }
        super.onDestroy();
    }
}
