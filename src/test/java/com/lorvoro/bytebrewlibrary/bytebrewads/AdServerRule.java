/*
 * A JUnit rule around each test. Before the test it serves the ad data under stubs/adserver/data
 * through adserver.AdServer on an HttpServer bound to a loopback port. It then sets the endpoint
 * system property to that port, clears the AdCacheManager singleton by reflection and initializes
 * the library. After the test it releases held requests, shuts the library down and stops the
 * server. Requests under /api/ are counted and wait on a latch that hold swaps in and release
 * opens, so a test can keep a load in flight. awaitMain drives Robolectric's main looper while the
 * server and library threads run.
 */
package com.lorvoro.bytebrewlibrary.bytebrewads;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import adserver.AdServer;

/**
 * Starts the ad server stand-in on a free loopback port, points the library at it and
 * initializes a fresh library with the data's sdk key. Counts the load requests, and can hold
 * them until released.
 */
class AdServerRule extends ExternalResource {
    static final String AD_UNIT = "main-interstitial";

    final AtomicInteger loadRequests = new AtomicInteger();
    /**
     * Starts at count zero, so await returns at once. It is volatile so the handler threads see a
     * latch that hold swaps in.
     */
    private volatile CountDownLatch gate = new CountDownLatch(0);
    private HttpServer server;

    @Override
    protected void before() throws Throwable {
        AdServer adServer = new AdServer(new File("stubs/adserver/data"));
        // Port 0 lets the system choose a free port, read back through getAddress to build the
        // endpoint.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // A cached pool gives each exchange its own thread, so one held request does not stop the
        // server from taking others.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            if (exchange.getRequestURI().getPath().startsWith("/api/")) {
                loadRequests.incrementAndGet();
                try {
                    // Blocks this handler thread until release. An interrupt ends the wait early,
                    // and the request is still answered.
                    gate.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            adServer.handle(exchange);
        });
        server.start();
        System.setProperty("lorvoro.ads.endpoint",
                "http://127.0.0.1:" + server.getAddress().getPort() + "/api/crosspromo/load");

        // The cache manager is a process-wide singleton: each test starts with a new one
        Field instance = AdCacheManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // Initialize comes last, once the server is listening and the endpoint property is set.
        LorvoRoAds.initialize(RuntimeEnvironment.getApplication(), "demo-sdk-key");
    }

    @Override
    protected void after() {
        // Releases first, so no handler thread is still blocked on the latch when the server
        // stops.
        release();
        LorvoRoAds.shutdown();
        server.stop(0);
    }

    void hold() {
        // A fresh latch of count one holds later /api/ requests. Requests already past the old
        // latch are not held.
        gate = new CountDownLatch(1);
    }

    void release() {
        // Counting down a latch already at zero has no effect, so after can call this even when
        // hold never ran.
        gate.countDown();
    }

    /**
     * Runs the main looper until the condition holds, while the library's threads work.
     */
    static void awaitMain(BooleanSupplier condition) throws InterruptedException {
        awaitMain(condition, () -> { });
    }

    /**
     * The same, calling afterEachTask after each task that the main looper runs.
     */
    static void awaitMain(BooleanSupplier condition, Runnable afterEachTask) throws InterruptedException {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Gives up after ten seconds of wall-clock time and fails the test.
        long deadline = System.currentTimeMillis() + 10_000;
        do {
            // Runs every queued main-looper task before checking the condition, so callbacks
            // posted from other threads are delivered first.
            while (!looper.isIdle()) {
                looper.runOneTask();
                afterEachTask.run();
            }
            if (condition.getAsBoolean()) return;
            // The short sleep gives background threads time to post more work before the next
            // pass.
            Thread.sleep(5);
        } while (System.currentTimeMillis() < deadline);
        fail("timed out");
    }
}
