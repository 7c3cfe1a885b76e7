// Stand-in for Google Play services' client (not on Maven Central; the real one needs the Play
// services app): only what GoogleAuth calls. It signs in with a "com.google" account of Android's
// AccountManager.
package com.google.android.gms.common.api;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorDescription;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.common.ConnectionResult;

public class GoogleApiClient {
    private final Context context;
    private final ConnectionCallbacks callbacks;
    private final OnConnectionFailedListener failedListener;
    private boolean connected = false;
    /** The signed-in account, read and cleared through Plus.AccountApi. */
    public String accountName = null;

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static class Builder {
        private final Context context;
        private ConnectionCallbacks callbacks;
        private OnConnectionFailedListener failedListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            // Keeps only the last callbacks passed, whereas Play services' Builder registers each
            // one it is given.
            this.callbacks = callbacks;
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            this.failedListener = listener;
            return this;
        }

        /**
         * Ignores api, just as addScope ignores scope. Play services' Builder records both, and
         * its build throws when no API was added.
         */
        public Builder addApi(Api api) {
            return this;
        }

        public Builder addScope(Scope scope) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(this);
        }
    }

    private GoogleApiClient(Builder builder) {
        context = builder.context;
        callbacks = builder.callbacks;
        failedListener = builder.failedListener;
    }

    /**
     * Posts onConnected when a Google account is on the device. Else onConnectionFailed: with the
     * add/choose-account screen as resolution where the device has Google's account service,
     * without one where it has not. Does nothing once connected.
     */
    public void connect() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (connected) {
                    return;
                }
                AccountManager accountManager = AccountManager.get(context);
                Account[] accounts =
                        accountManager.getAccountsByType(GoogleAuthUtil.GOOGLE_ACCOUNT_TYPE);
                if (accounts.length > 0) {
                    accountName = accounts[0].name;
                    connected = true;
                    // No null check: a client built without addConnectionCallbacks throws here,
                    // while Play services' client simply has no one to notify.
                    callbacks.onConnected(null);
                    return;
                }
                for (AuthenticatorDescription authenticator
                        : accountManager.getAuthenticatorTypes()) {
                    if (authenticator.type.equals(GoogleAuthUtil.GOOGLE_ACCOUNT_TYPE)) {
                        failedListener.onConnectionFailed(new ConnectionResult(
                                ConnectionResult.SIGN_IN_REQUIRED,
                                PendingIntent.getActivity(context, 0,
                                        AccountManager.newChooseAccountIntent(null, null,
                                                new String[] { GoogleAuthUtil.GOOGLE_ACCOUNT_TYPE },
                                                null, null, null, null),
                                        PendingIntent.FLAG_IMMUTABLE)));
                        return;
                    }
                }
                failedListener.onConnectionFailed(
                        new ConnectionResult(ConnectionResult.SERVICE_MISSING));
            }
        });
    }

    public void disconnect() {
        connected = false;
    }

    public boolean isConnected() {
        return connected;
    }
}
