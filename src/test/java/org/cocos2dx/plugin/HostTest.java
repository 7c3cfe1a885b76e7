/*
 * Base for the plugin tests. Before each test it builds and sets up AppActivity through
 * Robolectric, with App's onCreate running first. After each test it destroys the Activity if it
 * is still alive and resets the VK SDK's static state. Results are read back from ShadowLog
 * entries under the AppActivity tag; seen counts the entries already consumed, so next() returns
 * each result once and in order.
 */
package org.cocos2dx.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKAccessTokenTracker;
import com.vk.sdk.VKSdk;

import fish.wof.wof.AppActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Starts AppActivity as Android does (App first) and reads the results that it logs. */
@RunWith(RobolectricTestRunner.class)
public abstract class HostTest {
    ActivityController<AppActivity> controller;
    AppActivity activity;
    /**
     * Index of the next unread result. It starts at 0 for every test, since JUnit makes a new
     * instance per test method.
     */
    private int seen = 0;

    @Before
    public void startHost() {
        // setup runs create, start, postCreate, resume and visible, so the plugins exist and have
        // heard onResume before a test body runs.
        controller = Robolectric.buildActivity(AppActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void stopHost() throws ClassNotFoundException {
        // Skipped when a test has already destroyed the Activity itself.
        if (!activity.isDestroyed()) {
            controller.pause().stop().destroy();
        }
        // The VK SDK keeps its state in statics, which outlive the test's Application.
        for (VKAccessTokenTracker tracker : new ArrayList<VKAccessTokenTracker>(
                ReflectionHelpers.<List<VKAccessTokenTracker>>getStaticField(VKSdk.class,
                        "sVKTokenListeners"))) {
            tracker.stopTracking();
        }
        // Clears the app id, the SDK instance, the current token and the payments sender, so no
        // token or initialization from one test is seen by the next.
        ReflectionHelpers.setStaticField(VKSdk.class, "sCurrentAppId", 0);
        ReflectionHelpers.setStaticField(VKSdk.class, "vkSdk", null);
        ReflectionHelpers.setStaticField(VKAccessToken.class, "sCurrentToken", null);
        ReflectionHelpers.setStaticField(
                Class.forName("com.vk.sdk.payments.VKPaymentsServerSender"), "sInstance", null);
    }

    private List<ShadowLog.LogItem> results() {
        return ShadowLog.getLogsForTag("AppActivity");
    }

    /** Runs the main looper until the next result comes, and returns it as AppActivity logs it. */
    String next() {
        await(() -> results().size() > seen);
        // Increments seen, so each call consumes exactly one result.
        return results().get(seen++).msg;
    }

    /** Runs the main looper, with the background work, until done is true. */
    void await(BooleanSupplier done) {
        // The 10 s deadline is wall-clock time, because the background threads run on real time
        // and not on Robolectric's clock.
        long deadline = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                // The failure message lists every result so far, to show what did arrive.
                fail("timed out; results: " + results());
            }
            idle(20);
        }
    }

    /** Asserts that no result comes after the work that is queued now has run. */
    void assertNoResult() {
        // 500 ms of real time lets background work post its results; any result logged makes the
        // size grow past seen.
        idle(500);
        assertEquals(seen, results().size());
    }

    /** Runs the main looper, lets the background work run for millis, then moves the clock on. */
    void idle(long millis) {
        // First drains main-looper work that is already due, which may start background work.
        shadowOf(Looper.getMainLooper()).idle();
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        // Then advances Robolectric's clock by the same amount, running delayed posts and whatever
        // the background threads posted. With 0 it only drains work that is due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
