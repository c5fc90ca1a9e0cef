/*
 * Keeps one process-wide cache of ready ad units keyed by AdUnit's cache key (ad unit ID plus the
 * ctrl flag) and fills it from a pool of eight worker threads. loadAdToCache either re-announces a
 * cached unit or hands off to preloadAdsIfNeeded. That method marks the key as in flight, runs the
 * download through AdDownloader and, on the main thread, tells the listener chosen by LorvoRoAds
 * whether the load worked. The map, the in-flight set, the executor swap and the generation
 * counter share one lock, and hardFlushAllAds bumps the generation so downloads scheduled before
 * it cannot repopulate the cache. processHtmlTemplate turns a cached unit's template into a page
 * whose video element is driven from native code, and getInstance(Context) must run once before
 * the no-argument getInstance returns anything but null.
 */
package com.lorvoro.bytebrewlibrary.bytebrewads;

import android.content.Context;
import android.content.res.Configuration;
import android.hardware.display.DisplayManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Display;
import android.view.Surface;

import com.lorvoro.bytebrewlibrary.AdsGlue;

import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Central cache/orchestrator for ad units.
 *
 * Key properties:
 * - Canonicalizes orientation values so cache/HTML "orientation" is always portrait or landscape.
 * - Supports hard flush/shutdown (generation guard prevents late -> after-flush repopulation).
 * - Deduplicates in-flight fetches to avoid redundant network calls.
 * - Centralizes template processing (processHtmlTemplate + htmlEscape).
 */
class AdCacheManager {

    private static final int MAX_AD_FETCH_REQ_TRIES = 1;
    private static final long CACHE_FAIL_RETRY_INTERVAL_MS = 250L;
    private static final String TAG = "AdCacheManager";

    /**
     * Becomes null while hardFlushAllAds waits for the old pool to stop and is swapped only under
     * lock; volatile so shutdown can read it without the lock.
     */
    private volatile ExecutorService executor;

    /**
     * Guarded by the class monitor, since both getInstance methods are static synchronized.
     */
    private static AdCacheManager instance;
    private final Context appContext;

    /**
     * Maps an AdUnit cache key to its ready unit, so there is one unit per ad unit ID and ctrl
     * flag and a newer insert replaces the older one. Read and written only under lock.
     */
    private final HashMap<String, AdUnit> adUnits;

    // In-flight request management
    private final HashSet<String> inFlightAdRequests;

    /**
     * Guards adUnits, inFlightAdRequests, the executor swap and generation; the orientation
     * methods synchronize on the instance instead, which is a separate monitor.
     */
    private final Object lock = new Object();
    private final AdDownloader adDownloader;
    /**
     * Written by refreshOrientation and read without a lock by worker threads, so volatile lets a
     * task see the latest value when it builds its request.
     */
    private volatile String currentOrientation;

    // Generation counter to kill late completions from old executor during flush
    private volatile int generation = 0;

    // Main handler for posting to UI thread
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private AdCacheManager(Context context) {
        // Holding the application context rather than the caller's keeps the singleton from
        // pinning an Activity after it is destroyed.
        appContext = context.getApplicationContext();
        adDownloader = new AdDownloader();
        executor = Executors.newFixedThreadPool(8);

        adUnits = new HashMap<>();
        inFlightAdRequests = new HashSet<>();
        // Always a simple, canonical orientation value
        currentOrientation = getCurrentOrientationSimple();
    }

    /**
     * Only the first call with a non-null context creates the instance; later contexts are
     * ignored, and a null context before creation returns null.
     */
    public static synchronized AdCacheManager getInstance(Context context) {
        if (instance == null && context != null)
            instance = new AdCacheManager(context);
        return instance;
    }

    public static synchronized AdCacheManager getInstance() {
        return instance;
    }

    public Context getAppContext() {
        return appContext;
    }

    /**
     * Returns canonical orientation string for cache/HTML: "portrait" or "landscape".
     * Uses configuration orientation to avoid rotation-phase weirdness.
     */
    public synchronized String getCurrentOrientationSimple() {
        if (appContext == null)
            return "portrait";

        // Any configuration value other than landscape, including square or undefined, maps to
        // "portrait", so callers only ever see the two canonical strings.
        int configOrientation = appContext.getResources().getConfiguration().orientation;
        return (configOrientation == Configuration.ORIENTATION_LANDSCAPE) ? "landscape" : "portrait";
    }

    /**
     * Returns a more detailed orientation string for reporting (may include reverse-*).
     * DO NOT use this for cache keys or HTML template parameters.
     */
    public synchronized String getCurrentOrientationDetailed() {
        if (appContext == null)
            return "portrait";

        int displayRotation = 0;
        try {
            // A missing display service or any failure reading the display leaves the rotation at
            // 0.
            DisplayManager dm = (DisplayManager) appContext.getSystemService(Context.DISPLAY_SERVICE);
            Display display = dm != null ? dm.getDisplay(Display.DEFAULT_DISPLAY) : null;
            if (display != null)
                displayRotation = display.getRotation();
        } catch (Throwable ignored) {
        }

        int configOrientation = appContext.getResources().getConfiguration().orientation;

        // Determine whether the display rotation matches the configuration orientation
        boolean isCorrected;
        // Decides whether rotation and configuration agree: rotation 0 or 180 is natural for
        // portrait, and 90 or 270 for landscape. Example: configuration portrait with ROTATION_90
        // disagrees, so the swapped table below returns "portrait"; configuration landscape with
        // ROTATION_90 agrees and returns "landscape".
        if (configOrientation == Configuration.ORIENTATION_PORTRAIT) {
            isCorrected = (displayRotation == Surface.ROTATION_0 || displayRotation == Surface.ROTATION_180);
        } else if (configOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            isCorrected = (displayRotation == Surface.ROTATION_90 || displayRotation == Surface.ROTATION_270);
        } else {
            // Square or undefined orientation is treated as swapped
            isCorrected = false;
        }

        if (isCorrected) {
            // "normal" mode
            if (displayRotation == Surface.ROTATION_0)
                return "portrait";
            if (displayRotation == Surface.ROTATION_90)
                return "landscape";
            if (displayRotation == Surface.ROTATION_180)
                return "reverse-portrait";
            if (displayRotation == Surface.ROTATION_270)
                return "reverse-landscape";
        } else {
            // "swapped" mode
            if (displayRotation == Surface.ROTATION_0)
                return "landscape";
            if (displayRotation == Surface.ROTATION_90)
                return "portrait";
            if (displayRotation == Surface.ROTATION_180)
                return "reverse-landscape";
            if (displayRotation == Surface.ROTATION_270)
                return "reverse-portrait";
        }

        // Reached only if the rotation is none of the four Surface constants.
        return "portrait";
    }

    /**
     * Updates only the value used by later fetches; units already cached for the old orientation
     * stay in the map.
     */
    public synchronized void refreshOrientation() {
        String newOrientation = getCurrentOrientationSimple();
        if (newOrientation.equals(currentOrientation))
            return;
        Log.i(TAG, "Orientation changed from " + currentOrientation + " to " + newOrientation);
        currentOrientation = newOrientation;
    }

    /**
     * Called by the worker task while it already holds lock; the reentrant monitor lets the nested
     * synchronized succeed, so the generation check and the insert stay atomic.
     */
    private void addVerifiedAdUnitToCache(AdUnit adUnit) {
        synchronized (lock) {
            adUnits.put(adUnit.getCacheKey(), adUnit);
        }

        // Posted after the insert, so a listener that calls getAdUnit or consumeAdUnit from
        // onAdLoaded finds the unit.
        mainHandler.post(() -> {
            AdLoadEventListener adLoadEventListener = LorvoRoAds.getAppropriateAdLoadEventListener(adUnit);
            if (adLoadEventListener != null) {
                adLoadEventListener.onAdLoaded(new AdData(adUnit));
            }
        });
    }

    public AdUnit getAdUnit(String adUnitID) {
        return getAdUnit(adUnitID, false);
    }

    /**
     * Returns the unit without removing it; the emptiness test only skips the key computation and
     * gives the same null as a miss.
     */
    public AdUnit getAdUnit(String adUnitID, boolean isCtrl) {
        synchronized (lock) {
            if (!adUnits.isEmpty()) {
                return adUnits.get(AdUnit.getCacheKeyStatic(adUnitID, isCtrl));
            }
            return null;
        }
    }

    public AdUnit consumeAdUnit(String adUnitID) {
        return consumeAdUnit(adUnitID, false);
    }

    /**
     * Removes and returns the unit, so each cached unit is handed out once; the next loadAdToCache
     * for the same key must download again.
     */
    public AdUnit consumeAdUnit(String adUnitID, boolean isCtrl) {
        synchronized (lock) {
            if (!adUnits.isEmpty()) {
                return adUnits.remove(AdUnit.getCacheKeyStatic(adUnitID, isCtrl));
            }
            return null;
        }
    }

    public boolean hasAdUnit(String adUnitID) {
        return hasAdUnit(adUnitID, false);
    }

    public boolean hasAdUnit(String adUnitID, boolean isCtrl) {
        synchronized (lock) {
            return adUnits.containsKey(AdUnit.getCacheKeyStatic(adUnitID, isCtrl));
        }
    }

    /**
     * Removes by the unit's own cache key, so it deletes whatever is stored under that key, even a
     * different unit instance.
     */
    public void removeAdUnit(AdUnit adUnit) {
        if (adUnit == null)
            return;
        synchronized (lock) {
            adUnits.remove(adUnit.getCacheKey());
        }
    }

    /**
     * Does not change generation, so downloads already running can still insert their results
     * afterwards; hardFlushAllAds is the variant that discards them. flushInFlightRequests takes
     * lock again, which the reentrant monitor allows.
     */
    public void flushAllAds() {
        synchronized (lock) {
            adUnits.clear();
            flushInFlightRequests();
        }
    }

    /**
     * Order matters. The executor is set to null and generation is bumped together under lock, so
     * from then on new preloads are refused and any running task fails its generation check. Only
     * then is the old pool stopped and waited for, up to 2 seconds, outside the lock so that
     * finishing tasks can still take it. The replacement pool is built beforehand and installed
     * last.
     */
    public void hardFlushAllAds() {
        // Create the replacement executor locally (NOT visible yet)
        final ExecutorService localReplacement = Executors.newFixedThreadPool(8);

        final ExecutorService old;
        synchronized (lock) {
            old = executor;
            executor = null;
            generation++;
        }

        if (old != null && !old.isShutdown()) {
            old.shutdownNow();
            try {
                old.awaitTermination(2, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Log.e(TAG, "Executor termination interrupted", e);
                // Restores the interrupt flag that the catch consumed, so the caller can still see
                // it.
                Thread.currentThread().interrupt();
            }
        }

        // The finally installs the new pool even if clearing throws, so the manager does not stay
        // without an executor.
        try {
            flushAllAds(); // clears caches + inFlight under lock
        } finally {
            synchronized (lock) {
                executor = localReplacement;
            }
        }
    }

    /**
     * These helpers track cache keys whose download has been scheduled but not finished; set add
     * and remove are idempotent, so a duplicate start or complete does nothing.
     */
    private void startInFlightRequest(String cacheKey) {
        synchronized (lock) {
            inFlightAdRequests.add(cacheKey);
        }
    }

    private void completeInFlightRequest(String cacheKey) {
        synchronized (lock) {
            inFlightAdRequests.remove(cacheKey);
        }
    }

    private boolean isRequestInFlight(String cacheKey) {
        synchronized (lock) {
            return inFlightAdRequests.contains(cacheKey);
        }
    }

    private void flushInFlightRequests() {
        synchronized (lock) {
            inFlightAdRequests.clear();
        }
    }

    /**
     * An already cached unit gets onAdLoaded again on every call. A key already being fetched
     * returns with no callback, since the running task reports the result.
     */
    public void loadAdToCache(String adUnitID, String adUnitType, boolean isCtrl) {
        if (adUnitID == null || adUnitID.isEmpty() || adUnitType == null || adUnitType.isEmpty()) {
            Log.e(TAG, "Attempted to load an ad without an Ad Unit ID or Ad Type. Aborting.");
            return;
        }

        final AdUnit adUnit = getAdUnit(adUnitID, isCtrl);
        if (adUnit != null) {
            mainHandler.post(() -> {
                AdLoadEventListener adLoadEventListener = LorvoRoAds.getAppropriateAdLoadEventListener(adUnit);
                if (adLoadEventListener != null) {
                    adLoadEventListener.onAdLoaded(new AdData(adUnit));
                }
            });
            return;
        }

        final String cacheKey = AdUnit.getCacheKeyStatic(adUnitID, isCtrl);
        if (isRequestInFlight(cacheKey)) {
            return;
        }

        preloadAdsIfNeeded(adUnitID, adUnitType, isCtrl);
    }

    /**
     * Checks again because the unit or another request may have appeared since the caller's check.
     * Every path after startInFlightRequest clears the key again, either right away or in the
     * task's finally, so a failed load does not block later retries.
     */
    private void preloadAdsIfNeeded(String adUnitID, String adUnitType, boolean isCtrl) {
        final String cacheKey = AdUnit.getCacheKeyStatic(adUnitID, isCtrl);

        if (isRequestInFlight(cacheKey) || hasAdUnit(adUnitID, isCtrl)) {
            return;
        }

        startInFlightRequest(cacheKey);

        final ExecutorService submitExec;
        synchronized (lock) {
            submitExec = executor;
        }

        // The executor is null during hardFlushAllAds and shut down after shutdown; the request is
        // dropped with no listener callback.
        if (submitExec == null || submitExec.isShutdown()) {
            Log.e(TAG, "Executor is shutdown, cannot submit preload task");
            completeInFlightRequest(cacheKey);
            return;
        }

        // The generation at scheduling time; if a hard flush runs before the task finishes, the
        // values differ and the result is discarded.
        final int capturedGen;
        synchronized (lock) {
            capturedGen = generation;
        }

        try {
            submitExec.submit(() -> {
                try {
                    // Orientation is read when the task runs, not when it was scheduled.
                    JSONObject adRequestBody = AdsGlue.getCrossPromoAdRequestBody(adUnitID, adUnitType, currentOrientation, isCtrl);
                    // shutdownNow interrupts running tasks, and another request may have cached
                    // the key in the meantime; either way the task ends without a callback.
                    if (Thread.currentThread().isInterrupted() || hasAdUnit(adUnitID, isCtrl))
                        return;

                    AdUnit adUnit = adDownloader.fetchAndCacheAdUnit(currentOrientation, adRequestBody);
                    // Called after every fetch so a no-fill flag set by this download does not
                    // carry over to a later one for the same key; true means the server answered
                    // with an empty body.
                    final boolean explicitNoFill = AdDownloader.checkAndClearFlags(adUnitID, isCtrl);

                    if (adUnit != null) {
                        // The generation compare and the insert share the lock, so a flush cannot
                        // land between them.
                        synchronized (lock) {
                            if (capturedGen != generation) {
                                // A flush happened after scheduling this task; drop the result
                                return;
                            }
                            addVerifiedAdUnitToCache(adUnit);
                        }
                    } else if (!explicitNoFill) {
                        // An empty no-fill answer ends silently, and any other null result is
                        // reported as an error. The listener receives a new AdUnit built from just
                        // the ID, type and ctrl flag, which is enough for LorvoRoAds to pick the
                        // listener.
                        Log.e(TAG, "Error loading ad! Failed to load and cache ad unit.");
                        mainHandler.post(() -> {
                            AdUnit returnUnit = new AdUnit(adUnitID, adUnitType, isCtrl);
                            AdLoadEventListener adLoadEventListener = LorvoRoAds.getAppropriateAdLoadEventListener(returnUnit);
                            if (adLoadEventListener != null) {
                                adLoadEventListener.onAdLoadError("Error loading ad! Failed to load and cache ad unit.", new AdData(returnUnit));
                            }
                        });
                    }
                } catch (Exception e) {
                    // Catches failures anywhere in the task, including building the request body,
                    // and reports them the same way with a different message.
                    Log.e(TAG, "Error loading ad! Ad loading execution failure.", e);
                    mainHandler.post(() -> {
                        AdUnit returnUnit = new AdUnit(adUnitID, adUnitType, isCtrl);
                        AdLoadEventListener adLoadEventListener = LorvoRoAds.getAppropriateAdLoadEventListener(returnUnit);
                        if (adLoadEventListener != null) {
                            adLoadEventListener.onAdLoadError("Error loading ad! Ad loading execution failure.", new AdData(returnUnit));
                        }
                    });
                } finally {
                    // Runs on every exit, including the early returns for interruption, an
                    // existing unit and a stale generation.
                    completeInFlightRequest(cacheKey);
                }
            });
        } catch (RejectedExecutionException rex) {
            // submit can still be rejected if the pool was shut down after the isShutdown check
            // above.
            Log.e(TAG, "Preloading task rejected because executor is shut down.", rex);
            completeInFlightRequest(cacheKey);
        }
    }

    /**
     * Escape text for safe insertion into HTML text nodes/attributes via string
     * replacement.
     */
    private static String htmlEscape(String s) {
        // A null input becomes an empty string, so a missing field leaves no placeholder text
        // behind.
        if (s == null)
            return "";
        // "&" must be replaced first. Otherwise the "&" inside "&lt;" and the other entities would
        // itself be escaped to "&amp;lt;".
        return s.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&#39;");
    }

    /**
     * Stands in for the page's video element: play, pause and muted go to AndroidBridge, and the
     * activity's NativeVideo_onEvent and NativeVideo_onTime calls update its state and fire its
     * listeners. muted is an accessor property, which injectMuteGuard wraps.
     */
    private static final String NATIVE_VIDEO_SHIM = "<script>(function(){" +
            "var listeners={}, muted=false;" +
            "var shim={paused:true, ended:false, currentTime:0, duration:0," +
            "  play:function(){if(window.AndroidBridge)AndroidBridge.play();return Promise.resolve();}," +
            "  pause:function(){if(window.AndroidBridge)AndroidBridge.pause();}," +
            "  addEventListener:function(t,f){(listeners[t]=listeners[t]||[]).push(f);}," +
            "  removeEventListener:function(t,f){listeners[t]=(listeners[t]||[]).filter(function(g){return g!==f;});}," +
            "  get muted(){return muted;}," +
            "  set muted(v){muted=!!v;if(window.AndroidBridge)AndroidBridge.setMuted(muted);}};" +
            "function fire(t){(listeners[t]||[]).slice().forEach(function(f){try{f.call(shim,{type:t,target:shim});}catch(e){}});}" +
            "window.NativeVideoShim=shim;" +
            "window.NativeVideo_onEvent=function(e){" +
            "  if(e.type==='canplay')shim.duration=e.duration/1000;" +
            "  if(e.type==='playing'){shim.paused=false;shim.ended=false;}" +
            "  if(e.type==='pause')shim.paused=true;" +
            "  if(e.type==='ended'){shim.paused=true;shim.ended=true;}" +
            "  if(e.type==='muted'){muted=!!e.value;fire('volumechange');return;}" +
            "  fire(e.type);};" +
            "window.NativeVideo_onTime=function(pos,dur){shim.currentTime=pos/1000;if(dur>0)shim.duration=dur/1000;fire('timeupdate');};" +
            "})();</script>";

    /**
     * Builds the page in order. It fills the placeholders, swaps the first adVideo video element
     * for an empty host div, and points the page's getElementById("adVideo") calls at
     * window.NativeVideoShim. Last, it inserts the shim script that defines that object.
     */
    public String processHtmlTemplate(AdUnit adUnit) {
        try {

            // A null or empty template returns "", the same result as a processing failure.
            String template = adUnit.getAdTemplate();
            if (template == null || template.isEmpty()) {
                Log.e(TAG, "Ad unit was missing HTML ad template: " + adUnit.getAdID());
                return "";
            }

            // String.replace swaps every occurrence of a placeholder. Example: <video id="adVideo"
            // autoplay><source></video> becomes the host div. (?is) makes matching
            // case-insensitive and lets the dot cross newlines, and the lazy .*? stops at the
            // first closing tag. A null URL or icon throws inside replace and ends in the catch
            // below.
            String processed = template
                    // Media source + icon
                    .replace("<%= videoSrc %>", adUnit.getMediaURL())
                    .replace("<%= iconSrc %>", adUnit.getAppIcon())

                    // Text content (escaped)
                    .replace("<%= titleText %>", htmlEscape(adUnit.getAppName()))
                    .replace("<%= subtitleText %>", htmlEscape(adUnit.getAppSubtitle()))
                    .replace("<%= callToActionText %>", htmlEscape(adUnit.getCTA()))
                    .replace("<%= bundleID %>", htmlEscape(adUnit.getBundle()))
                    .replace("<%= adUnitID %>", htmlEscape(adUnit.getAdUnitID()))

                    // DOM wiring for automation-based playback
                    // 1) Replace the first <video id="adVideo"...>...</video> with a host div
                    .replaceFirst(
                            "(?is)<video[^>]*id=[\"']adVideo[\"'][^>]*>.*?</video>",
                            "<div id=\"nativePlayerHost\" style=\"width:100%;height:100%;\"></div>")

                    // 2) Make document.getElementById("adVideo") return the shim we inject at runtime
                    .replaceAll("(?i)document\\s*\\.\\s*getElementById\\s*\\(\\s*([\"'])adVideo\\1\\s*\\)",
                            "window.NativeVideoShim");

            // 3) Put the shim in ahead of the page's own scripts, so that it is there when they run
            Matcher head = Pattern.compile("(?i)<head\\b[^>]*>").matcher(processed);
            // With no head tag the shim goes at index 0. Example: for "<html><HEAD
            // lang=en><script>...", shimAt is just past "<HEAD lang=en>", so the shim runs before
            // the page's first script.
            int shimAt = head.find() ? head.end() : 0;
            processed = processed.substring(0, shimAt) + NATIVE_VIDEO_SHIM + processed.substring(shimAt);

            return processed;
        } catch (Exception e) {
            // Any failure yields an empty string, so callers cannot tell a broken template from a
            // missing one.
            Log.e(TAG, "Error processing HTML template for ad unit: " + adUnit.getAdID(), e);
            return "";
        }
    }

    /**
     * Stops the pool but leaves it in place with generation unchanged, so later preloads see
     * isShutdown and are refused. A later hardFlushAllAds finds it already shut down and installs
     * a fresh pool.
     */
    public void shutdown() {
        final ExecutorService exec = executor;
        if (exec != null) {
            exec.shutdownNow(); // Immediately request to stop threads
            try {
                exec.awaitTermination(2, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Log.e(TAG, "Executor termination interrupted", e);
                Thread.currentThread().interrupt(); // Restore interrupted status
            }
        }
    }
}
