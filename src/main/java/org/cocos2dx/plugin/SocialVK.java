/*
 * Wraps the VK Android SDK for login, session restore, friend and profile queries, invites and
 * group joins. Results go to SocialWrapper, with VkShareResultCodes ordinals as codes and the
 * response JSON or error text as the message. The constructor needs an Activity: it registers for
 * lifecycle callbacks, starts a token tracker and initializes VKSdk. configDeveloperInfo then
 * starts login with a comma-separated scope list. The login result arrives through
 * onActivityResult, or through wakeUpSession for an existing session, and both store the token
 * that getToken reads. getFriendsForInvite, getFriendsInfo, getUserInfo and userIsVk post their
 * reports to the main thread, while invite and jointGroup only log.
 */
package org.cocos2dx.plugin;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKAccessTokenTracker;
import com.vk.sdk.VKCallback;
import com.vk.sdk.VKSdk;
import com.vk.sdk.api.VKApi;
import com.vk.sdk.api.VKBatchRequest;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;
import com.vk.sdk.payments.VKPaymentsCallback;

import java.util.Hashtable;

public class SocialVK implements InterfaceSocial, PluginListener {
    private static final String LOG_TAG = "vkPlugin";
    /**
     * Static, so each new instance overwrites these for every instance. wakeUpSession and userIsVk
     * use the Application, and login uses the Activity.
     */
    private static Application mContext = null;
    private static Activity aContext = null;
    private static boolean bDebug = false;
    private static boolean isLoggedIn = false;
    /**
     * Current VK access token, assigned on login through wakeUpSession or onActivityResult.
     */
    private VKAccessToken token;

    protected static void LogE(String msg, Exception e) {
        Log.e(LOG_TAG, msg, e);
        e.printStackTrace();
    }

    protected static void LogD(String msg) {
        if (bDebug) {
            Log.d(LOG_TAG, msg);
        }
    }

    /**
     * Throws ClassCastException unless context is an Activity.
     */
    public SocialVK(Context context) {
        mContext = ((Activity) context).getApplication();
        aContext = ((Activity) context);
        PluginWrapper.addListener(this);
        PluginWrapper.runOnMainThread(new Runnable() {
            public void run() {
                // The tracker field initializer runs before the constructor body, so
                // vkAccessTokenTracker is already non-null when this runnable executes.
                vkAccessTokenTracker.startTracking();
            }
        });
        VKSdk.initialize(aContext);

    }

    @Override
    public void configDeveloperInfo(Hashtable<String, String> cpInfo) {
        // A missing "scope" key gives null here, which throws NullPointerException on the main
        // thread at split. Parts are not trimmed: "friends, wall" yields "friends" and " wall".
        final String scopeStr = cpInfo.get("scope");
        PluginWrapper.runOnMainThread(new Runnable() {
            public void run() {
                String[] scope = scopeStr.split(",");
                VKSdk.login(aContext, scope);
            }
        });
    }

    private VKAccessTokenTracker vkAccessTokenTracker = new VKAccessTokenTracker() {
        @Override
        public void onVKAccessTokenChanged(VKAccessToken oldToken, VKAccessToken newToken) {
            // Reports only a loss of token. A token replaced by a new non-null one sends nothing.
            if (newToken == null) {
                LogD("VK token not valid");
                shareResult(VkShareResultCodes.TokenIsNotValid, "VK token not valid");
            }
        }
    };

    public boolean wakeUpSession() {
        // Returns the SDK's boolean at once. The session state is reported later through this
        // callback.
        return VKSdk.wakeUpSession(mContext, new VKCallback<VKSdk.LoginState>() {
            @Override
            public void onResult(VKSdk.LoginState res) {
                LogD("LoginState:" + res.name());
                switch (res) {
                    case LoggedIn:
                        token = VKAccessToken.currentToken();
                        isLoggedIn = true;
                        shareResult(VkShareResultCodes.Login, "User logined In VK(wakeUpSession)!");
                        break;
                    // A pending state sends no result, and a later state change is awaited.
                    case Pending:
                        break;
                    case LoggedOut:
                        shareResult(VkShareResultCodes.WakeUpLoginOut,
                                "User loginout VK(wakeUpSession)!");
                        break;
                    case Unknown:
                    default:
                        LogD(" Error! User not logined In VK(wakeUpSession)!");
                        shareResult(VkShareResultCodes.WakeUpError,
                                " Error! User not logined In VK(wakeUpSession)!");
                        break;
                }
            }

            @Override
            public void onError(VKError error) {
                LogD(" Error! User not logined In VK(wakeUpSession)! Code:" + error.errorCode
                        + " Msg:" + error.errorMessage);
                shareResult(VkShareResultCodes.WakeUpError, error.errorMessage);
            }
        });
    }

    /**
     * token is set only on a successful login via wakeUpSession or onActivityResult; before that
     * getToken returns null.
     */
    public String getToken() {
        return token == null ? null : token.accessToken;
    }

    public void userIsVk() {
        // Answers through the payments callback, then reports UserIsVk or UserIsNotVk on the main
        // thread.
        VKSdk.requestUserState(mContext, new VKPaymentsCallback() {
            @Override
            public void onUserState(final boolean userIsVk) {
                PluginWrapper.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        if (userIsVk) {
                            shareResult(VkShareResultCodes.UserIsVk, "user is vk");
                        } else {
                            shareResult(VkShareResultCodes.UserIsNotVk, "user is not vk");
                        }
                    }
                });
            }
        });
    }

    /**
     * Asks the SDK directly rather than reading the static isLoggedIn flag.
     */
    public boolean isLogined() {
        return VKSdk.isLoggedIn();
    }

    /**
     * token is not cleared here, so getToken still returns the previous access token after logout.
     */
    public void logout() {
        VKSdk.logout();
    }

    public void getFriendsForInvite() {
        // Asks for up to 2000 friends with their 50-pixel photos. The raw response JSON is
        // forwarded without parsing.
        VKRequest request = new VKRequest("apps.getFriendsList", VKParameters.from(
                "extended", 1,
                "count", 2000,
                "fields", "photo_50"));
        request.executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(final VKResponse response) {
                PluginWrapper.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        shareResult(VkShareResultCodes.GetFriendsForInvite,
                                response.json.toString());
                    }
                });
            }

            @Override
            public void onError(final VKError error) {
                PluginWrapper.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        shareResult(VkShareResultCodes.GetFriendsForInviteError, error.errorMessage);
                    }
                });
            }

            // Intermediate retry failures are ignored; only the final outcome is reported.
            @Override
            public void attemptFailed(VKRequest request, int attemptNumber, int totalAttempts) {
            }
        });
    }

    public void getFriendsInfo(String ids) {
        // ids is passed as user_ids unchanged, so its format follows what the users.get method
        // accepts.
        VKRequest request = VKApi.users().get(VKParameters.from(
                "user_ids", ids, "fields", "photo_50"));
        request.executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(final VKResponse response) {
                PluginWrapper.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        shareResult(VkShareResultCodes.GetFriendsInfo, response.json.toString());
                    }
                });
            }

            @Override
            public void onError(final VKError error) {
                PluginWrapper.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        shareResult(VkShareResultCodes.GetFriendsInfoError, error.errorMessage);
                    }
                });
            }

            @Override
            public void attemptFailed(VKRequest request, int attemptNumber, int totalAttempts) {
            }
        });
    }

    public void getUserInfo() {
        // With no user_ids, users.get describes the logged-in user.
        VKRequest request = VKApi.users().get(VKParameters.from("fields", "photo_50"));
        request.executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(final VKResponse response) {
                PluginWrapper.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        shareResult(VkShareResultCodes.GetUserInfo, response.json.toString());
                    }
                });
            }

            @Override
            public void onError(final VKError error) {
                PluginWrapper.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        shareResult(VkShareResultCodes.GetUserInfoError, error.errorMessage);
                    }
                });
            }

            @Override
            public void attemptFailed(VKRequest request, int attemptNumber, int totalAttempts) {
            }
        });
    }

    public void invite(String id) {
        // Sends an invite request to one user. Both outcomes are only logged, and nothing reaches
        // SocialWrapper.
        VKRequest request = new VKRequest("apps.sendRequest",
                VKParameters.from("user_id", id,
                        "text", " \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd \ufffd \ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd ",
                        "type", "invite", "name", "request", "key", "ok"));
        request.executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                LogD("Invite complited");
            }

            @Override
            public void onError(VKError error) {
                LogD("Invite error.Msg:" + error.errorMessage + ".Code:" + error.errorCode
                        + ".Error reason:" + error.errorReason);
            }

            @Override
            public void attemptFailed(VKRequest request, int attemptNumber, int totalAttempts) {
            }
        });
    }

    /**
     * Joins the group by ID. Both outcomes are only logged.
     */
    public void jointGroup(String groupid) {
        VKRequest request = new VKRequest("groups.join",
                VKParameters.from("group_id", groupid));
        request.executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                LogD("gorup.join result:" + response.responseString);
            }

            @Override
            public void onError(VKError error) {
                LogD("gorup.join error.Msg:" + error.errorMessage + ".Code:" + error.errorCode
                        + ".Error reason:" + error.errorReason);
            }

            @Override
            public void attemptFailed(VKRequest request, int attemptNumber, int totalAttempts) {
            }
        });
    }

    public void getUserInfoAndJoinGroup(String groupid) {

        VKRequest request1 = new VKRequest("groups.join",
                VKParameters.from("group_id", groupid));
        VKRequest request2 = VKApi.users().get(VKParameters.from("fields", "photo_50"));

        // The batch keeps request order, so responses[1] is the users.get result. The join
        // response is only logged, and these callbacks report without posting to the main thread.
        VKBatchRequest batch = new VKBatchRequest(request1, request2);
        batch.executeWithListener(new VKBatchRequest.VKBatchRequestListener() {
            @Override
            public void onComplete(VKResponse[] responses) {
                super.onComplete(responses);
                LogD("gorup.join result:" + responses[1].responseString);
                shareResult(VkShareResultCodes.GetUserInfo, responses[1].json.toString());
            }

            // A failure in either request is reported as GetUserInfoError.
            @Override
            public void onError(VKError error) {
                LogD("gorup.join error.Msg:" + error.errorMessage + ".Code:" + error.errorCode
                        + ".Error reason:" + error.errorReason);
                shareResult(VkShareResultCodes.GetUserInfoError, error.errorMessage
                        + " (sOCIALvk.getUserInfoAndJoinGroup)");
            }
        });
    }

    /**
     * The leaderboard and achievement methods of InterfaceSocial do nothing for VK.
     */
    @Override
    public void submitScore(String leaderboardID, long score) {
    }

    @Override
    public void showLeaderboard(String leaderboardID) {
    }

    @Override
    public void unlockAchievement(Hashtable<String, String> achInfo) {
    }

    @Override
    public void showAchievements() {
    }

    @Override
    public void setDebugMode(boolean debug) {
        bDebug = debug;
    }

    @Override
    public String getSDKVersion() {
        return null;
    }

    @Override
    public String getPluginVersion() {
        return null;
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onDestroy() {
        // Stops lifecycle callbacks and token tracking. The static contexts stay set.
        PluginWrapper.removeListener(this);
        vkAccessTokenTracker.stopTracking();

    }

    /**
     * Takes a raw code. It is used for -1 on a login error, which matches no enum ordinal, since
     * those run from 0 to 11.
     */
    private void shareResult(int ret, String msg) {
        SocialWrapper.onSocialResult(this, ret, msg);
    }

    private void shareResult(VkShareResultCodes code, String msg) {
        // Sends the enum position: GetUserInfo is 8 and WakeUpError is 11. Reordering the enum
        // changes every code.
        SocialWrapper.onSocialResult(this, code.ordinal(), msg);
    }

    @Override
    public boolean onActivityResult(final int requestCode, final int resultCode,
            final Intent data) {
        // Every activity result is handed to VKSdk on the main thread. This method returns false
        // before the SDK has processed it.
        PluginWrapper.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                VKSdk.onActivityResult(requestCode, resultCode, data,
                        new VKCallback<VKAccessToken>() {
                    @Override
                    public void onResult(VKAccessToken res) {
                        // Stores the new token, which getToken then returns.
                        token = res;
                        isLoggedIn = true;
                        LogD("User logined In VK!");
                        shareResult(VkShareResultCodes.Login, "User logined In VK!");
                    }

                    @Override
                    public void onError(VKError error) {
                        LogD(" Error! User not logined In VK! Code:" + error.errorCode + " Msg:"
                                + error.errorMessage);
                        shareResult(-1, error.errorMessage);
                    }
                });
            }
        });
        return false;

    }

}
