/* Stand-in for Google Play services (the Play services app is not on this host): only what the app calls. */
package com.google.android.gms.location;

public class LocationServices {
    public static final Object API = new Object();
}
