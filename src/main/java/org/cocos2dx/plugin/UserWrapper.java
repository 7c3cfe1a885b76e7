/*
 * Forwards results straight to PluginWrapper.onResult, synchronously on the caller's thread, just
 * as SocialWrapper does.
 */
package org.cocos2dx.plugin;

/**
 * Hands the results of InterfaceUser plugins on to the game.
 */
public class UserWrapper {
    public static void onActionResult(InterfaceUser plugin, int code, String msg) {
        PluginWrapper.onResult(plugin, code, msg);
    }
}
