/*
 * Listener for tests that implements both listener interfaces. Each callback turns its arguments
 * into an event string and passes it to record. record appends to a thread-safe list and clears
 * allOnMainThread if any call arrives off the main looper.
 */
package com.lorvoro.bytebrewlibrary.bytebrewads;

import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Records each listener call as "event:adUnitID:type:ctrl" (or "event:message" for errors and
 * "dismissed:adUnitID"), and whether all came on the main thread.
 */
class RecordingListener implements AdLoadEventListener, AdEventListener {
    /**
     * CopyOnWriteArrayList, because tests read events while callbacks on other threads may be
     * adding to it.
     */
    final List<String> events = new CopyOnWriteArrayList<>();
    volatile boolean allOnMainThread = true;

    private void record(String event) {
        // The &= keeps the flag false once any single call came off the main thread.
        allOnMainThread &= Looper.myLooper() == Looper.getMainLooper();
        events.add(event);
    }

    private static String describe(AdData adData) {
        // Null AdData is written as null, so an event about a unit with no data still records.
        return adData == null ? "null" : adData.getAdUnitID() + ":" + adData.getAdUnitType() + ":" + adData.isCtrl();
    }

    @Override
    public void onAdLoaded(AdData adData) {
        record("loaded:" + describe(adData));
    }

    @Override
    public void onAdLoadError(String error, AdData adData) {
        // The message is left out, so tests match load errors on ID, type and flag only.
        record("loadError:" + describe(adData));
    }

    @Override
    public void onAdStarted(AdData adData) {
        record("started:" + describe(adData));
    }

    @Override
    public void onAdClicked(AdData adData) {
        record("clicked:" + describe(adData));
    }

    @Override
    public void onAdDismissed(String adUnitID) {
        record("dismissed:" + adUnitID);
    }

    @Override
    public void onAdError(String error, AdData adData) {
        // Unlike the others, this keeps the message and drops the AdData, so tests can match the
        // error text.
        record("error:" + error);
    }
}
