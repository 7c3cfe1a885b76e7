/*
 * Runs once per process before any Activity exists, so VKSdk is set up before AppActivity creates
 * its plugins.
 */
package fish.wof.wof;

import android.app.Application;

import com.vk.sdk.VKSdk;

/**
 * The game's Application. VK SDK 1.6 accepts initialize only from here, and SocialVK.userIsVk
 * needs its payments part on.
 */
public class App extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        VKSdk.initialize(this).withPayments();
    }
}
