/*
 * Only forwards to PluginWrapper.onResult, so results are dropped while no ResultListener is set.
 */
package org.cocos2dx.plugin;

/**
 * Hands the results of InterfaceSocial plugins on to the game.
 */
public class SocialWrapper {
    public static void onSocialResult(InterfaceSocial plugin, int code, String msg) {
        PluginWrapper.onResult(plugin, code, msg);
    }
}
