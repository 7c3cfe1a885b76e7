/*
 * Drives SocialVK through AppActivity against the server that answers at api.vk.com, checking each
 * result's code and message. A session starts in one of two ways. vkLogin replays the login
 * handshake through the SDK's VKServiceActivity and a VK app declared on the shadow package
 * manager. savedToken stores a token as an earlier session would. In the expectations, 0 means
 * logged in, -1 a failed login, 1 a refused token, 2 and 3 the install check, 4, 6 and 8 data
 * replies, 7 and 9 failed calls, and 10 logged out.
 */
package org.cocos2dx.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKServiceActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;

import java.net.Socket;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

/**
 * AppActivity is the host; the test plays the game and the VK app, and the VK API
 * stand-in (stubs/vk-api), which the Maven run starts, answers. token1 is user 1, who installed
 * the game through VK, token2 user 2, who did not.
 */
public class SocialVKTest extends HostTest {
    @BeforeClass
    public static void awaitVkApi() throws Exception {
        // Tries up to 301 connections 100 ms apart, about 30 s, for the server to accept on port
        // 443 before any test runs; the last failure is rethrown.
        for (int i = 0; ; i++) {
            // A successful connect only proves something is listening; the socket is closed at
            // once.
            try (Socket socket = new Socket("api.vk.com", 443)) {
                return;
            } catch (java.io.IOException e) {
                if (i == 300) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
    }

    /** Logs in as the game does, through VK's login screen and the VK app, which answers. */
    void vkLogin(int answer, String token) {
        // Declares an activity in the VK app package that answers SDK_AUTH in the default
        // category, so the login intent the SDK builds resolves to it.
        ShadowPackageManager device = shadowOf(activity.getPackageManager());
        ComponentName vkApp = new ComponentName("com.vkontakte.android", "AuthActivity");
        device.addActivityIfNotPresent(vkApp);
        IntentFilter auth = new IntentFilter("com.vkontakte.android.action.SDK_AUTH");
        auth.addCategory(Intent.CATEGORY_DEFAULT);
        device.addIntentFilterForActivity(vkApp, auth);
        Hashtable<String, String> info = new Hashtable<String, String>();
        info.put("scope", "friends,wall");
        activity.socialVK.configDeveloperInfo(info);
        // idle(0) runs what configDeveloperInfo posted, so the login activity has started before
        // it is read.
        idle(0);
        ShadowActivity.IntentForResult login = shadowOf(activity).getNextStartedActivityForResult();
        // The SDK's VKServiceActivity is created with the intent the game started, and on create
        // it starts the VK app request read next.
        Activity vk = Robolectric.buildActivity(VKServiceActivity.class, login.intent).create().get();
        ShadowActivity.IntentForResult request = shadowOf(vk).getNextStartedActivityForResult();
        // offline has been appended to the scope that configDeveloperInfo was given.
        assertEquals("friends,wall,offline", request.intent.getStringExtra("scope"));
        // The VK app's answer: answer chooses success or cancel, and the extras carry the token
        // and user 1.
        shadowOf(vk).receiveResult(request.intent, answer, new Intent()
                .putExtra("access_token", token).putExtra("user_id", "1")
                .putExtra("expires_in", "0"));
        // The login result is handed back to AppActivity, which passes it through PluginWrapper to
        // SocialVK as a listener.
        shadowOf(activity).receiveResult(login.intent, shadowOf(vk).getResultCode(),
                shadowOf(vk).getResultIntent());
    }

    /** A token that an earlier session saved. */
    void savedToken(String token) {
        // The same three parameters as a login answer; after save, SocialVK sees a session without
        // any login, as logout() shows.
        Map<String, String> params = new HashMap<String, String>();
        params.put("access_token", token);
        params.put("user_id", "1");
        params.put("expires_in", "0");
        VKAccessToken.tokenFromParameters(params).save();
    }

    @Test
    public void configLogsInThroughVk() {
        // null because HostTest's teardown cleared the SDK's static token after the previous test.
        assertNull(activity.socialVK.getToken());
        vkLogin(Activity.RESULT_OK, "token1");
        // Code 0 on login; after that the token can be read through getToken.
        assertEquals("SocialVK 0 User logined In VK!", next());
        assertEquals("token1", activity.socialVK.getToken());
        assertTrue(activity.socialVK.isLogined());
    }

    @Test
    public void loginErrorIsMinusOne() {
        // A cancelled answer gives -1; the rest of the message is not checked.
        vkLogin(Activity.RESULT_CANCELED, "token1");
        assertTrue(next().startsWith("SocialVK -1 "));
    }

    @Test
    public void wakeUpSessionWithAcceptedToken() {
        savedToken("token1");
        activity.socialVK.wakeUpSession();
        // An accepted saved token gives 0 with the wakeUpSession form of the message.
        assertEquals("SocialVK 0 User logined In VK(wakeUpSession)!", next());
    }

    @Test
    public void wakeUpSessionWithoutToken() {
        activity.socialVK.wakeUpSession();
        // With no saved token, the result is 10, logged out.
        assertEquals("SocialVK 10 User loginout VK(wakeUpSession)!", next());
    }

    @Test
    public void wakeUpSessionWithRefusedToken() {
        savedToken("revoked");
        activity.socialVK.wakeUpSession();
        // A token the server refuses gives 1 first, then the same 10 as having no token.
        assertEquals("SocialVK 1 VK token not valid", next());
        assertEquals("SocialVK 10 User loginout VK(wakeUpSession)!", next());
    }

    @Test
    public void userIsVkFromCheckUserInstall() {
        // userIsVk is called before any login, and its answer 2 arrives only after the login
        // result, which next() skips; token1's user installed through VK.
        activity.socialVK.userIsVk();
        vkLogin(Activity.RESULT_OK, "token1");
        next();
        assertEquals("SocialVK 2 user is vk", next());
    }

    @Test
    public void userIsNotVkFromCheckUserInstall() {
        vkLogin(Activity.RESULT_OK, "token2");
        next();
        // Here the login comes first; token2's user did not install through VK, so the answer is
        // 3.
        activity.socialVK.userIsVk();
        assertEquals("SocialVK 3 user is not vk", next());
    }

    @Test
    public void logout() {
        savedToken("token1");
        // A saved token alone counts as logged in, and logout clears that.
        assertTrue(activity.socialVK.isLogined());
        activity.socialVK.logout();
        assertFalse(activity.socialVK.isLogined());
    }

    @Test
    public void getFriendsForInvite() {
        savedToken("token1");
        activity.socialVK.getFriendsForInvite();
        String result = next();
        // The message is the API's JSON reply as received, so the test matches its text directly.
        assertTrue(result, result.startsWith("SocialVK 4 {\"response\":{\"count\":2,"));
        assertTrue(result, result.contains("\"first_name\":\"Oleg\""));
    }

    @Test
    public void getFriendsInfoAndUnknownUser() {
        savedToken("token1");
        // User ids are passed as one comma-separated string.
        activity.socialVK.getFriendsInfo("3,4");
        String result = next();
        assertTrue(result, result.startsWith("SocialVK 6 {\"response\":[{\"id\":3,"));
        assertTrue(result, result.contains("{\"id\":4,"));
        activity.socialVK.getFriendsInfo("3,999");
        // One unknown id, 999, turns the whole call into a 7 instead of a 6.
        assertTrue(next().startsWith("SocialVK 7 "));
    }

    @Test
    public void getUserInfo() {
        savedToken("token2");
        activity.socialVK.getUserInfo();
        // savedToken always stores user_id 1, yet the reply is about user 2, so the answer follows
        // the token and not the stored user id.
        assertTrue(next().startsWith("SocialVK 8 {\"response\":[{\"id\":2,\"first_name\":\"Anna\""));
    }

    void awaitPluginLog(String msg) {
        // These calls log no AppActivity result, so the test waits for SocialVK's own lines under
        // the vkPlugin tag.
        await(() -> ShadowLog.getLogsForTag("vkPlugin").stream().anyMatch(l -> l.msg.equals(msg)));
    }

    @Test
    public void inviteAndJoinGroupReachTheServer() {
        savedToken("token1");
        activity.socialVK.setDebugMode(true);
        activity.socialVK.invite("3");
        // The awaited texts are matched exactly against SocialVK's log lines, letter for letter.
        awaitPluginLog("Invite complited");
        activity.socialVK.jointGroup("100");
        awaitPluginLog("gorup.join result:{\"response\":1}");
    }

    @Test
    public void getUserInfoAndJoinGroupAndUnknownGroup() {
        savedToken("token1");
        activity.socialVK.getUserInfoAndJoinGroup("200");
        // Joining group 200 answers with the user's info as 8; group 999 is unknown to the server
        // and gives 9.
        assertTrue(next().startsWith("SocialVK 8 {\"response\":[{\"id\":1,"));
        activity.socialVK.getUserInfoAndJoinGroup("999");
        assertTrue(next().startsWith("SocialVK 9 "));
    }

    @Test
    public void onDestroyUnregisters() {
        // Destroying the host has to unregister SocialVK from PluginWrapper; stopHost then skips
        // its own destroy.
        controller.pause().stop().destroy();
        assertFalse(PluginWrapper.listeners.contains(activity.socialVK));
    }
}
