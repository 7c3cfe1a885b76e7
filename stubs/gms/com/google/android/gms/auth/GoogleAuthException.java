// Stand-in for Google Play services (not on Maven Central): only what GoogleAuth calls.
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {
    public GoogleAuthException(String message) {
        super(message);
    }
}
