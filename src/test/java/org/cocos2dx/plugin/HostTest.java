package org.cocos2dx.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import fish.wof.wof.AppActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

/** Starts AppActivity as Android does (App first) and reads the results that it logs. */
@RunWith(RobolectricTestRunner.class)
public abstract class HostTest {
    ActivityController<AppActivity> controller;
    AppActivity activity;
    private int seen = 0;

    @Before
    public void startHost() {
        controller = Robolectric.buildActivity(AppActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void stopHost() {
        if (!activity.isDestroyed()) {
            controller.pause().stop().destroy();
        }
    }

    private List<ShadowLog.LogItem> results() {
        return ShadowLog.getLogsForTag("AppActivity");
    }

    /** Runs the main looper until the next result comes, and returns it as AppActivity logs it. */
    String next() {
        long deadline = System.currentTimeMillis() + 10000;
        while (results().size() <= seen) {
            if (System.currentTimeMillis() > deadline) {
                fail("no result after " + results());
            }
            idle(20);
        }
        return results().get(seen++).msg;
    }

    /** Asserts that no result comes after the work that is queued now has run. */
    void assertNoResult() {
        idle(500);
        assertEquals(seen, results().size());
    }

    void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idle();
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
