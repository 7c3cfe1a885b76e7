/*
 * Static hub shared by the host and the plugins. Plugins add themselves to listeners, and each
 * host lifecycle call fans out to every listener in registration order. Results travel the other
 * way: from UserWrapper or SocialWrapper through onResult to the single ResultListener the host
 * set. All state is static, so it lasts for the whole process and outlives any one Activity.
 */
package org.cocos2dx.plugin;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * Joins the plugins to the host: the host Activity hands its lifecycle and activity results on to
 * every registered listener, and sets the listener that gets every plugin result.
 */
public class PluginWrapper {
    /**
     * Package-visible so tests can check registration. Because it is an ArrayList, a listener
     * added twice gets every call twice, and one remove drops only the first copy.
     */
    static final List<PluginListener> listeners = new ArrayList<PluginListener>();
    /**
     * Holds a single listener: a second setResultListener replaces the first, and null makes
     * onResult drop results.
     */
    private static ResultListener resultListener = null;

    /**
     * Gets (plugin, code, message) of every result that UserWrapper or SocialWrapper hands on.
     */
    public interface ResultListener {
        void onResult(Object plugin, int code, String msg);
    }

    public static void setResultListener(ResultListener listener) {
        resultListener = listener;
    }

    static void onResult(Object plugin, int code, String msg) {
        if (resultListener != null) {
            resultListener.onResult(plugin, code, msg);
        }
    }

    public static void addListener(PluginListener listener) {
        listeners.add(listener);
    }

    public static void removeListener(PluginListener listener) {
        listeners.remove(listener);
    }

    public static void runOnMainThread(Runnable r) {
        // Handler.post always enqueues, even when called on the main thread, so r runs after the
        // current callback returns and never inline.
        new Handler(Looper.getMainLooper()).post(r);
    }

    /**
     * Over a copy, since a listener may remove itself (onDestroy does).
     */
    private static void forEachListener(Consumer<PluginListener> call) {
        // A listener added during the loop is not in the copy, so it first hears the next event.
        for (PluginListener listener : new ArrayList<PluginListener>(listeners)) {
            call.accept(listener);
        }
    }

    public static void onResume() {
        forEachListener(PluginListener::onResume);
    }

    public static void onPause() {
        forEachListener(PluginListener::onPause);
    }

    public static void onDestroy() {
        forEachListener(PluginListener::onDestroy);
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every listener gets every activity result, whatever the request code and whatever
        // earlier listeners returned, so each plugin has to recognise its own request codes.
        forEachListener(listener -> listener.onActivityResult(requestCode, resultCode, data));
    }
}
