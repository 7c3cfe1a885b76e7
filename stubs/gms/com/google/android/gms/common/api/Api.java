// Stand-in for Google Play services (not on Maven Central): an API that a client can add.
package com.google.android.gms.common.api;

public class Api {
}
