/*
 * Plugins that call PluginWrapper.addListener implement this. PluginWrapper ignores the boolean
 * from onActivityResult and calls every listener regardless.
 */
package org.cocos2dx.plugin;

import android.content.Intent;

/**
 * The host Activity's lifecycle and activity results, handed on by PluginWrapper.
 */
public interface PluginListener {
    void onResume();

    void onPause();

    void onDestroy();

    boolean onActivityResult(int requestCode, int resultCode, Intent data);
}
