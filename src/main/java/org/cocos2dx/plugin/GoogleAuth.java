/*
 * Signs a player in through Google Play services, fetches an ID token for a server, and reports
 * outcomes to UserWrapper as a result code and message. configDeveloperInfo builds and connects
 * the GoogleApiClient on the main thread. It must run before login, logout, isLogined or the
 * lifecycle hooks, because each of them dereferences the client. login sets mShouldResolve so that
 * a failed connect opens the resolution UI, and onActivityResult then reconnects. onConnected
 * starts GetIdTokenTask, which may go through the GET_ACCOUNTS permission request and
 * onRequestPermissionsResult before it stores idToken. The status field mirrors the codes sent,
 * and connectStatus reads it.
 */
package org.cocos2dx.plugin;

import android.Manifest;
import android.accounts.Account;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.plus.Plus;

import java.io.IOException;
import java.util.Hashtable;

public class GoogleAuth implements InterfaceUser, GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, PluginListener, InterfaceGoogleAuth {
    static final String TAG = "GooglePlayService";
    /**
     * The constructor sets this to the most recently created instance. The client builder and the
     * resolution code reach the listener and the activity through it.
     */
    public static GoogleAuth instance = null;
    static boolean bDebug = false;
    private GoogleApiClient mGoogleApiClient;
    /**
     * True only while a resolution activity launched from onConnectionFailed is showing;
     * onActivityResult clears it.
     */
    private boolean mIsResolving = false;
    /**
     * Set by login and cleared by onConnected or by a non-OK resolution result. A failure opens UI
     * only when this is true and mIsResolving is false.
     */
    private boolean mShouldResolve = false;
    /**
     * Request code for the resolution activity, matched in onActivityResult.
     */
    private static final int RC_SIGN_IN = 0;
    private boolean connectEnded = false;
    private String idToken = null;
    /**
     * Non-null once a token fetch has started for the current sign-in. onConnected checks it, and
     * logout clears it.
     */
    private GetIdTokenTask getIdTokenTask = null;
    /**
     * These values are also sent as UserWrapper result codes. After construction, status is only
     * ever set to FAILED or ENDED.
     */
    private static final int CONNECTION_STATUS_FAILED = -1;
    private static final int CONNECTION_STATUS_IN_PROGRESS = 0;
    private static final int CONNECTION_STATUS_ENDED = 1;
    private int status = CONNECTION_STATUS_IN_PROGRESS;
    /**
     * Request code passed with the GET_ACCOUNTS permission request.
     */
    private static final int GET_ACCOUNTS_PERMISSION_REQUEST = 23;
    /**
     * Sent as the UserWrapper result code of a connection failure that is passed on.
     */
    private static final int CONNECTION_FAILURE_PASSED_ON = 0;
    Context context;
    /**
     * context must be an Activity, because getActivity and the permission request both cast it.
     */
    public GoogleAuth(Context context) {
        this.context = context;
        GoogleAuth.instance = this;

    }
    /**
     * Logs whether or not debug mode is on. The exception message is appended to msg with no
     * separator.
     */
    protected static void LogE(String msg, Exception e) {
        Log.e(TAG, msg + e.getMessage(), e);
        e.printStackTrace();
    }

    protected static void LogD(String msg) {
        if (bDebug) {
            Log.d(TAG, msg);
        }
    }
    public static GoogleAuth getInstance() {
        return GoogleAuth.instance;
    }

    /**
     * cpInfo is not read. mGoogleApiClient is assigned only when the posted runnable runs, so
     * calls that arrive before then find it null.
     */
    @Override
    public void configDeveloperInfo(Hashtable<String, String> cpInfo) {
        GoogleAuth.LogD("Begin configured");
        PluginWrapper.addListener(this);
        PluginWrapper.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // The instance acts as both the connection and the failure listener, and requests
                // Plus.API with the plus.login scope. This first connect runs without
                // mShouldResolve, so a failure here is only passed on with code 0.
                mGoogleApiClient = new GoogleApiClient.Builder(context)
                        .addConnectionCallbacks(getInstance())
                        .addOnConnectionFailedListener(GoogleAuth.getInstance()).addApi(Plus.API)
                        .addScope(new Scope("https://www.googleapis.com/auth/plus.login")).build();
                mGoogleApiClient.connect();
            }
        });
        GoogleAuth.LogD("Configured");
    }
    @Override
    public void login() {
        PluginWrapper.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // Must be set before connect, so that a failure from this attempt may launch
                // resolution.
                mShouldResolve = true;
                mGoogleApiClient.connect();
            }
        });
    }

    @Override
    public void logout() {
        PluginWrapper.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // clearDefaultAccount needs a connected client; when not connected, logout does
                // nothing. The next sign-in fetches a new token.
                if (mGoogleApiClient.isConnected()) {
                    Plus.AccountApi.clearDefaultAccount(mGoogleApiClient);
                    mGoogleApiClient.disconnect();
                    idToken = null;
                    getIdTokenTask = null;
                }
            }
        });
    }

    /**
     * Reflects only the client connection, not whether an ID token has been fetched.
     */
    @Override
    public boolean isLogined() {
        return this.mGoogleApiClient.isConnected();
    }

    @Override
    public String getSessionID() {
        // Null until GetIdTokenTask succeeds, and null again after a connected logout.
        return this.idToken;
    }

    @Override
    public void setDebugMode(boolean debug) {
        GoogleAuth.bDebug = debug;
    }

    @Override
    public String getSDKVersion() {
        return "";
    }
    /**
     * Throws ClassCastException if the constructor was given a non-Activity context.
     */
    private Activity getActivity() {
        return (Activity) this.context;
    }
    @Override
    public String getPluginVersion() {
        return null;
    }

    @Override
    public void onConnectionFailed(final ConnectionResult connectionResult) {
        GoogleAuth.LogD("onConnectionFailed:" + connectionResult);
        this.connectEnded = true;
        // Three outcomes. After login with a resolvable failure, the resolution UI is launched.
        // After login with an unresolvable failure, status becomes FAILED and -1 is reported. In
        // any other case, such as an automatic connect or a failure while resolution is already
        // showing, 0 is reported and status is left unchanged.
        if (!this.mIsResolving && this.mShouldResolve) {
            if (connectionResult.hasResolution()) {
                PluginWrapper.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            connectionResult.startResolutionForResult(getInstance()
                                    .getActivity(), RC_SIGN_IN);
                            // Set only after the launch returns without throwing, so a failed
                            // launch leaves it false.
                            GoogleAuth.this.mIsResolving = true;
                        } catch (IntentSender.SendIntentException e) {
                            Log.e(TAG, "Could not resolve ConnectionResult.", e);
                            GoogleAuth.this.mIsResolving = false;
                            // On a failed launch it reconnects and reports code 2. mShouldResolve
                            // stays true, so the next failure may try resolution again.
                            GoogleAuth.this.mGoogleApiClient.connect();
                            GoogleAuth.this.actionResult(2,
                                    "onConnectionFailed:" + connectionResult);

                        }
                    }
                });
            } else {
                GoogleAuth.LogD("Error connection");
                this.status = CONNECTION_STATUS_FAILED;
                this.actionResult(CONNECTION_STATUS_FAILED,
                        "onConnectionFailed:" + connectionResult);
            }
        } else {
            this.actionResult(CONNECTION_FAILURE_PASSED_ON,
                    "onConnectionFailed:" + connectionResult);
        }
    }

    /**
     * Clearing mShouldResolve keeps later failures from opening UI. The token task starts once per
     * sign-in, until logout; later reconnects from onResume keep the existing idToken.
     */
    @Override
    public void onConnected(Bundle bundle) {
        GoogleAuth.LogD("onConnected:" + bundle);
        this.connectEnded = true;
        this.mShouldResolve = false;
        if (this.getIdTokenTask == null) {
            this.getIdTokenTask = new GetIdTokenTask();
            this.getIdTokenTask.execute();
        }

    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onResume() {
        // Reconnects on every resume. With mShouldResolve cleared, failures here are only passed
        // on.
        this.mGoogleApiClient.connect();
    }

    @Override
    public void onPause() {

    }

    @Override
    public void onDestroy() {
        // Disconnects and stops lifecycle callbacks; the instance field still points here.
        this.mGoogleApiClient.disconnect();
        PluginWrapper.removeListener(this);
    }

    /**
     * Any result code other than Activity.RESULT_OK (a cancel, say) clears mShouldResolve, so the
     * reconnect below won't reopen the resolution UI. Always returns false.
     */
    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        GoogleAuth.LogD("onActivityResult:" + requestCode + ":" + resultCode + ":" + data);
        // Other request codes are ignored here, including 89898 from requestToken.
        if (requestCode == RC_SIGN_IN) {
            if (resultCode != Activity.RESULT_OK) {
                this.mShouldResolve = false;
            }
            this.mIsResolving = false;
            // Retrying the connect after resolution sends success to onConnected and failure back
            // to onConnectionFailed.
            this.mGoogleApiClient.connect();
        }
        return false;
    }

    protected int connectStatus() {
        return this.status;
    }

    /**
     * Forwards to UserWrapper with this plugin as the source.
     */
    private void actionResult(int ret, String msg) {
        UserWrapper.onActionResult(this, ret, msg);
    }

    /**
     * Without GET_ACCOUNTS it requests the permission and yields "wait". onPostExecute ignores
     * that, and onRequestPermissionsResult starts a new task once the permission is granted.
     */
    private class GetIdTokenTask extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... params) {
            String rez = null;

            // This check and the request run on the AsyncTask background thread.
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.GET_ACCOUNTS)
                    != PackageManager.PERMISSION_GRANTED) {
                Log.d(TAG, "11111111111111111.");
                ActivityCompat
                        .requestPermissions(
                                (Activity) context,
                                new String[] { Manifest.permission.GET_ACCOUNTS },
                                GET_ACCOUNTS_PERMISSION_REQUEST
                        );
                Log.d(TAG, "222222222222222222222222");
                // Sentinel that onPostExecute treats as neither a token nor an error.
                rez = "wait";
            } else {
                rez = this.requestToken();
            }

            return rez;
        }

        protected String requestToken() {
            String token = null;
            // Uses the account the connected client signed in with, so the client must still be
            // connected while the task runs.
            String accountName = Plus.AccountApi.getAccountName(mGoogleApiClient);
            Account account = new Account(accountName, GoogleAuthUtil.GOOGLE_ACCOUNT_TYPE);
            // The audience:server:client_id: prefix asks GoogleAuthUtil for an ID token whose
            // audience is the named server client ID.
            String scopes = "audience:server:client_id:" +
                            "YOUR_SERVER_CLIENT_ID.apps.googleusercontent.com";
            try {
                // getToken blocks on network and account I/O, so it belongs on this background
                // thread.
                token = GoogleAuthUtil.getToken(context, account, scopes);
            } catch (UserRecoverableAuthException e) {
                Log.w(TAG, "Error retrieving the token: " + e.getMessage());
                Log.d(TAG, "Trying to solve the problem...");
                int REQUEST_CODE_RESOLUTION = 89898;
                // Starts the consent activity. The token stays null, so onPostExecute then also
                // reports -1, with "unknown error".
                getActivity().startActivityForResult(e.getIntent(), REQUEST_CODE_RESOLUTION);
                actionResult(CONNECTION_STATUS_FAILED,
                        "Error retrieving ID token:" + e.getMessage());
            } catch (IOException e) {
                LogE("Error retrieving ID token.", e);
                // Each catch leaves token null, so onPostExecute reports a second -1 after this
                // one.
                status = CONNECTION_STATUS_FAILED;
                actionResult(CONNECTION_STATUS_FAILED,
                        "Error retrieving ID token:" + e.getMessage());
            } catch (GoogleAuthException e) {
                status = CONNECTION_STATUS_FAILED;
                LogE("Error retrieving ID token.", e);
                actionResult(CONNECTION_STATUS_FAILED,
                        "Error retrieving ID token:" + e.getMessage());
            }
            return token;
        }

        @Override
        protected void onPostExecute(String result) {
            // Logs only whether a token arrived, never its value.
            Log.i(TAG, "ID token received: " + (result != null));

            // Three outcomes. "wait" does nothing. Any other string becomes idToken, with status
            // ENDED and code 1. Null gives status FAILED and code -1.
            if (result != null) {
                if (!result.equals("wait")) {
                    idToken = result;
                    status = CONNECTION_STATUS_ENDED;
                    actionResult(CONNECTION_STATUS_ENDED, "ID token retrieved");
                }
            } else {
                status = CONNECTION_STATUS_FAILED;
                actionResult(CONNECTION_STATUS_FAILED,
                        "Error retrieving ID token:unknown error");
            }
        }
    }

    /**
     * Starts a new token task once the permission is granted; a refusal fails the sign-in, so the
     * permission is not asked for again in a loop.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.i(TAG, "Permissionresult: " + requestCode);
        // An empty grantResults array, as from a cancelled request, counts as a refusal.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            getIdTokenTask = new GetIdTokenTask();
            getIdTokenTask.execute();
        } else {
            status = CONNECTION_STATUS_FAILED;
            actionResult(CONNECTION_STATUS_FAILED, "Error retrieving ID token:permission denied");
        }
    }

}
