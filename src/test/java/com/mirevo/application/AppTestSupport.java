/*
 * Polling helper for Robolectric tests. It runs queued main-looper tasks, tests a condition and
 * sleeps briefly, so results that real background threads post back are delivered on the test
 * thread.
 */
package com.mirevo.application;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

/**
 * Shared by the tests: lets the main looper and the app's background work run until a condition
 * holds.
 */
public final class AppTestSupport {
    private AppTestSupport() {
    }

    /** Idles the main looper until {@code done} holds; fails after {@code millis}. */
    public static void waitUntil(BooleanSupplier done, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            // Runs everything already posted to the main looper, AsyncTask results included,
            // before the condition is tested.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            // Checked after the condition, so a condition met right at the deadline still passes.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met within " + millis + " ms");
            }
            try {
                // The pause gives background threads time to post their results before the next
                // idle.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public static void waitUntil(BooleanSupplier done) {
        // Ten seconds unless a caller gives its own limit.
        waitUntil(done, 10000);
    }
}
