/*
 * Hosts the two plugins. onCreate first installs a result listener that turns every plugin result
 * into one log line under the tag AppActivity. It then creates GoogleAuth and SocialVK with this
 * Activity. After that, each lifecycle step and activity result fans out through PluginWrapper to
 * all registered listeners, while permission results go to GoogleAuth alone.
 */
package fish.wof.wof;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import org.cocos2dx.plugin.GoogleAuth;
import org.cocos2dx.plugin.PluginWrapper;
import org.cocos2dx.plugin.SocialVK;

/**
 * The game's Activity: creates both plugins with itself as their Context, hands its lifecycle and
 * activity results on to them, and logs each plugin result on one line.
 */
public class AppActivity extends Activity {
    /**
     * HostTest reads results back by this exact tag, so renaming it leaves the tests seeing no
     * results.
     */
    static final String TAG = "AppActivity";
    public GoogleAuth googleAuth;
    public SocialVK socialVK;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Installed before the plugins exist, because PluginWrapper.onResult drops any result that
        // arrives while no listener is set.
        PluginWrapper.setResultListener(new PluginWrapper.ResultListener() {
            @Override
            public void onResult(Object plugin, int code, String msg) {
                // Example: GoogleAuth reporting code 1 with "ID token retrieved" logs "GoogleAuth
                // 1 ID token retrieved", the exact line GoogleAuthTest waits for.
                Log.i(TAG, plugin.getClass().getSimpleName() + " " + code + " " + msg);
            }
        });
        googleAuth = new GoogleAuth(this);
        socialVK = new SocialVK(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        PluginWrapper.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        PluginWrapper.onPause();
    }

    @Override
    protected void onDestroy() {
        // Plugins hear onDestroy before the Activity tears down. A listener may unregister itself
        // during this call, which PluginWrapper allows by looping over a copy.
        PluginWrapper.onDestroy();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        PluginWrapper.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {
        // Passed on to GoogleAuth with the request code unfiltered; SocialVK never sees permission
        // results.
        googleAuth.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
