// Stand-in for Google Play services (not on Maven Central): only what GoogleAuth calls.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.IntentSender;

/** Why a GoogleApiClient could not connect; one made with a status code alone has no resolution. */
public class ConnectionResult {
    public static final int SERVICE_MISSING = 1;
    public static final int SIGN_IN_REQUIRED = 4;
    private final int statusCode;
    private final PendingIntent resolution;

    public ConnectionResult(int statusCode) {
        this(statusCode, null);
    }

    public ConnectionResult(int statusCode, PendingIntent resolution) {
        this.statusCode = statusCode;
        this.resolution = resolution;
    }

    public boolean hasResolution() {
        return resolution != null;
    }

    /** Starts the screen that resolves the failure; its result comes back with requestCode. */
    public void startResolutionForResult(Activity activity, int requestCode)
            throws IntentSender.SendIntentException {
        // There is no hasResolution check here, so a status-only result throws
        // NullPointerException; Play services' ConnectionResult starts nothing in that case.
        activity.startIntentSenderForResult(resolution.getIntentSender(), requestCode, null, 0, 0,
                0);
    }

    @Override
    public String toString() {
        return "ConnectionResult{statusCode=" + statusCode + ", resolution=" + resolution + "}";
    }
}
