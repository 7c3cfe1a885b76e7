/*
 * Checks what AppActivity.onCreate wires up. Both plugins exist, and GoogleAuth's singleton and
 * context are this Activity. SocialVK is already registered after setup. GoogleAuth's registration
 * is only checked after configDeveloperInfo has run and the main looper has been drained.
 */
package org.cocos2dx.plugin;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Hashtable;

public class AppActivityTest extends HostTest {
    @Test
    public void startCreatesBothPluginsWithTheActivityAndRegistersThem() {
        assertSame(activity.googleAuth, GoogleAuth.getInstance());
        assertSame(activity, activity.googleAuth.context);
        assertTrue(PluginWrapper.listeners.contains(activity.socialVK));
        activity.googleAuth.configDeveloperInfo(new Hashtable<String, String>());
        idle(0);
        assertTrue(PluginWrapper.listeners.contains(activity.googleAuth));
    }
}
