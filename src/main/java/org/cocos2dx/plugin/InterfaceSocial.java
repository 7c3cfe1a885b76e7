/*
 * Only the two version getters return a value. Every other call returns nothing, so its outcome
 * can only come back later as a (plugin, code, message) result.
 */
package org.cocos2dx.plugin;

import java.util.Hashtable;

/**
 * A social plugin as the game calls it; results go out through SocialWrapper.
 */
public interface InterfaceSocial {
    void configDeveloperInfo(Hashtable<String, String> cpInfo);

    void submitScore(String leaderboardID, long score);

    void showLeaderboard(String leaderboardID);

    void unlockAchievement(Hashtable<String, String> achInfo);

    void showAchievements();

    void setDebugMode(boolean debug);

    String getSDKVersion();

    String getPluginVersion();
}
