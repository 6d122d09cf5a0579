/* Stand-in for the Google Maps renderer of Play services: a map that keeps its markers and camera, drawing nothing. */
package com.google.android.gms.maps;

/** Nothing is drawn, so there are no controls or gestures to set. */
public final class UiSettings {
    public void setZoomControlsEnabled(boolean enabled) {
    }

    public void setScrollGesturesEnabled(boolean enabled) {
    }
}
