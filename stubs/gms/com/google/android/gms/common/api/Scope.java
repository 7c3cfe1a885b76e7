// Stand-in for Google Play services (not on Maven Central): an OAuth scope that a client asks for.
// The stand-in's client signs in whatever the scopes; tokens are asked for by their own scope.
package com.google.android.gms.common.api;

public class Scope {
    /**
     * The uri is dropped here, whereas Play services' Scope keeps it.
     */
    public Scope(String uri) {
    }
}
