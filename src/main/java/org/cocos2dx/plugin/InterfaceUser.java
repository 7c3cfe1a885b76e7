/*
 * login and logout return nothing, so their outcome comes back later as a result, while isLogined
 * and getSessionID report the current state at once.
 */
package org.cocos2dx.plugin;

import java.util.Hashtable;

/**
 * A sign-in plugin as the game calls it; results go out through UserWrapper.
 */
public interface InterfaceUser {
    void configDeveloperInfo(Hashtable<String, String> cpInfo);

    void login();

    void logout();

    boolean isLogined();

    String getSessionID();

    void setDebugMode(boolean debug);

    String getSDKVersion();

    String getPluginVersion();
}
