// Stand-in for Google Play services (not on Maven Central): only what GoogleAuth calls, over
// Android's AccountManager.
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.io.IOException;

public class GoogleAuthUtil {
    public static final String GOOGLE_ACCOUNT_TYPE = "com.google";

    /**
     * The account's auth token for scope. Blocking: call it off the main thread. None granted
     * yet: UserRecoverableAuthException with the authenticator's screen; authenticator failing:
     * GoogleAuthException.
     */
    public static String getToken(Context context, Account account, String scope)
            throws IOException, GoogleAuthException {
        try {
            Bundle result = AccountManager.get(context)
                    .getAuthToken(account, scope, null, false, null, null).getResult();
            String token = result.getString(AccountManager.KEY_AUTHTOKEN);
            if (token == null) {
                throw new UserRecoverableAuthException("NeedPermission",
                        (Intent) result.getParcelable(AccountManager.KEY_INTENT));
            }
            return token;
        } catch (OperationCanceledException | AuthenticatorException e) {
            throw new GoogleAuthException(e.getMessage());
        }
    }
}
