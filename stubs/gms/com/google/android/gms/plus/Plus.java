// Stand-in for Google Play services (not on Maven Central): only what GoogleAuth calls.
package com.google.android.gms.plus;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

public class Plus {
    public static final Api API = new Api();
    public static final Accounts AccountApi = new Accounts();

    /** The account that a connected client signed in with. */
    public static class Accounts {
        /**
         * Skips the GET_ACCOUNTS permission check that Play services makes here.
         */
        public String getAccountName(GoogleApiClient client) {
            return client.accountName;
        }

        /** Forgets the account, so the next connect picks one again. */
        public void clearDefaultAccount(GoogleApiClient client) {
            client.accountName = null;
        }
    }
}
