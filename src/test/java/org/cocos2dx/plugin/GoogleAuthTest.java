/*
 * Drives GoogleAuth through AppActivity against Robolectric's AccountManager and the
 * GoogleApiClient stub. Each test arranges accounts, the Google authenticator, tokens and the
 * GET_ACCOUNTS permission. It then calls configDeveloperInfo, login or logout and reads the logged
 * results in order with next(). In the expected lines, 1 means a token was delivered, 0 a
 * connection failure that login can still retry, and -1 a final failure.
 */
package org.cocos2dx.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowAccountManager;
import org.robolectric.shadows.ShadowActivity;

import java.util.Hashtable;

/** AppActivity is the host; the test plays the game and the device. */
public class GoogleAuthTest extends HostTest {
    /**
     * Must match the scope GoogleAuth asks for exactly, because the shadow AccountManager stores
     * the token under this string and hands it out only for the same one.
     */
    static final String SCOPE =
            "audience:server:client_id:YOUR_SERVER_CLIENT_ID.apps.googleusercontent.com";
    static final String[] GET_ACCOUNTS = { Manifest.permission.GET_ACCOUNTS };

    /**
     * Shadow of the Activity's AccountManager, so accounts and authenticators added here are what
     * the stub client and GoogleAuthUtil find.
     */
    ShadowAccountManager device() {
        return shadowOf(AccountManager.get(activity));
    }

    /** Adds a Google account, with an ID token granted when token is not null. */
    void addAccount(String token) {
        // The type com.google equals GOOGLE_ACCOUNT_TYPE, the type the stub client looks up when
        // it connects.
        Account account = new Account("player@gmail.com", "com.google");
        device().addAccount(account);
        if (token != null) {
            AccountManager.get(activity).setAuthToken(account, SCOPE, token);
        }
    }

    void config() {
        activity.googleAuth.configDeveloperInfo(new Hashtable<String, String>());
    }

    void addPermittedAccount(String token) {
        addAccount(token);
        // Granting GET_ACCOUNTS up front lets GoogleAuth go straight to the token without asking
        // for the permission.
        shadowOf(activity.getApplication()).grantPermissions(GET_ACCOUNTS);
    }

    void signIn() {
        addPermittedAccount("id-token");
        config();
        // With an account and the permission already present, config alone produces the token as
        // the first result, code 1.
        assertEquals("GoogleAuth 1 ID token retrieved", next());
    }

    @Test
    public void configWithAccountAndPermissionDeliversToken() {
        signIn();
        assertEquals("id-token", activity.googleAuth.getSessionID());
        assertTrue(activity.googleAuth.isLogined());
        // connectStatus reads 1 here, the same as the last result code;
        // failureWithoutResolutionIsPassedOnThenFinalAfterLogin shows -1 after a -1 result.
        assertEquals(1, activity.googleAuth.connectStatus());
    }

    @Test
    public void withoutPermissionAsksForItAndDeliversTokenOnceGranted() {
        addAccount("id-token");
        config();
        // No result yet: GoogleAuth waits for the permission answer instead of failing.
        assertNoResult();
        assertEquals(Manifest.permission.GET_ACCOUNTS,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(activity.getApplication()).grantPermissions(GET_ACCOUNTS);
        // The permission is granted on the shadow before the callback, as Android does when the
        // user accepts, so the token follows.
        activity.onRequestPermissionsResult(23, GET_ACCOUNTS,
                new int[] { PackageManager.PERMISSION_GRANTED });
        assertEquals("GoogleAuth 1 ID token retrieved", next());
    }

    @Test
    public void deniedPermissionFailsAndIsNotAskedAgain() {
        addAccount("id-token");
        config();
        assertNoResult();
        Object asked = shadowOf(activity).getLastRequestedPermission();
        activity.onRequestPermissionsResult(23, GET_ACCOUNTS,
                new int[] { PackageManager.PERMISSION_DENIED });
        assertEquals("GoogleAuth -1 Error retrieving ID token:permission denied", next());
        // The last permission request is still the same object, which shows GoogleAuth did not ask
        // a second time.
        assertSame(asked, shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void loginWithoutAccountOpensAccountScreenAndSignsInOnceAdded() {
        // The Google authenticator with no account makes the stub's connect fail with the
        // choose-account screen as its resolution, reported as code 0.
        device().addAuthenticator("com.google");
        config();
        assertTrue(next().startsWith("GoogleAuth 0 onConnectionFailed:"));
        activity.googleAuth.login();
        // idle(0) runs the work login posted, so the resolution screen has started before it is
        // inspected.
        idle(0);
        // The shadow records the IntentSender request that the stub's startResolutionForResult
        // makes; 0 is the request code GoogleAuth passed.
        assertEquals(0, shadowOf(activity).getLastIntentSenderRequest().requestCode);
        addPermittedAccount("id-token");
        // The account is added while the screen is up, so a RESULT_OK for request 0 makes
        // GoogleAuth connect again and this time deliver the token.
        shadowOf(activity).callOnActivityResult(0, Activity.RESULT_OK, null);
        assertEquals("GoogleAuth 1 ID token retrieved", next());
    }

    @Test
    public void cancelledAccountScreenIsPassedOnAndNotReopened() {
        device().addAuthenticator("com.google");
        config();
        next();
        activity.googleAuth.login();
        idle(0);
        ShadowActivity.IntentSenderRequest screen = shadowOf(activity).getLastIntentSenderRequest();
        // A cancelled screen comes back as another code-0 failure, and the unchanged last request
        // shows the screen was not started again.
        shadowOf(activity).callOnActivityResult(0, Activity.RESULT_CANCELED, null);
        assertTrue(next().startsWith("GoogleAuth 0 onConnectionFailed:"));
        assertSame(screen, shadowOf(activity).getLastIntentSenderRequest());
    }

    @Test
    public void logoutClearsAndDisconnectsAndNextLoginFetchesNewToken() {
        signIn();
        // idle(0) runs any work logout posted before the state is read.
        activity.googleAuth.logout();
        idle(0);
        assertFalse(activity.googleAuth.isLogined());
        assertNull(activity.googleAuth.getSessionID());
        // A different token for the same account and scope shows that login fetches afresh instead
        // of reusing id-token.
        AccountManager.get(activity).setAuthToken(
                new Account("player@gmail.com", "com.google"), SCOPE, "new-token");
        activity.googleAuth.login();
        assertEquals("GoogleAuth 1 ID token retrieved", next());
        assertEquals("new-token", activity.googleAuth.getSessionID());
    }

    @Test
    public void hostLifecycleReconnectsThenDisconnectsAndUnregisters() {
        signIn();
        activity.googleAuth.logout();
        // After logout, a pause and resume through PluginWrapper makes GoogleAuth connect again;
        // the stub's connect posts its work, hence idle(0).
        controller.pause().resume();
        idle(0);
        assertTrue(activity.googleAuth.isLogined());
        // destroy reaches GoogleAuth through PluginWrapper.onDestroy, which leaves it disconnected
        // and removed from listeners.
        controller.pause().stop().destroy();
        assertFalse(activity.googleAuth.isLogined());
        assertFalse(PluginWrapper.listeners.contains(activity.googleAuth));
    }

    @Test
    public void failureWithoutResolutionIsPassedOnThenFinalAfterLogin() {
        // With neither an account nor the Google authenticator, the stub fails with
        // SERVICE_MISSING and no resolution. The first report is code 0; the same failure after
        // login is -1.
        config();
        assertTrue(next().startsWith("GoogleAuth 0 onConnectionFailed:"));
        activity.googleAuth.login();
        // No idle is needed here, because next() runs the looper itself.
        assertTrue(next().startsWith("GoogleAuth -1 onConnectionFailed:"));
        assertEquals(-1, activity.googleAuth.connectStatus());
    }

    @Test
    public void refusedTokenStartsRecoveryScreenAndFails() {
        device().addAuthenticator("com.google");
        // The account has no token, so getToken throws UserRecoverableAuthException with the
        // message NeedPermission, reported as -1.
        addPermittedAccount(null);
        config();
        assertEquals("GoogleAuth -1 Error retrieving ID token:NeedPermission", next());
        // 89898 is the request code GoogleAuth starts the recovery screen with.
        assertEquals(89898, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        // A second -1, "unknown error", follows after the recovery screen starts; the test never
        // answers that screen.
        assertEquals("GoogleAuth -1 Error retrieving ID token:unknown error", next());
    }

    @Test
    public void failingAuthenticatorFails() {
        // Unlike the test above, no authenticator is registered, so the token request ends in a -1
        // whose text is not checked.
        addPermittedAccount(null);
        config();
        assertTrue(next().startsWith("GoogleAuth -1 Error retrieving ID token:"));
        assertEquals(-1, activity.googleAuth.connectStatus());
    }
}
