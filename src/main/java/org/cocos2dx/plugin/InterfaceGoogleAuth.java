package org.cocos2dx.plugin;

/**
 * Lets the host forward runtime permission results to this plugin.
 */
public interface InterfaceGoogleAuth {

    /**
     * Called with the result of a runtime permission request.
     */
    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);

}
