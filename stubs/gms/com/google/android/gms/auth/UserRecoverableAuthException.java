// Stand-in for Google Play services (not on Maven Central): only what GoogleAuth calls.
package com.google.android.gms.auth;

import android.content.Intent;

/** The user can grant the token on the screen that getIntent() starts. */
public class UserRecoverableAuthException extends GoogleAuthException {
    private final Intent intent;

    public UserRecoverableAuthException(String message, Intent intent) {
        super(message);
        this.intent = intent;
    }

    public Intent getIntent() {
        return intent;
    }
}
