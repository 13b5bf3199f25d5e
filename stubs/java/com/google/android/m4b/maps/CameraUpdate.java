// Stand-in for com.google.android.m4b.maps.CameraUpdate (Google Maps SDK for Business, not served
// here): a camera change made by CameraUpdateFactory, applied by GoogleMap.moveCamera/animateCamera.
package com.google.android.m4b.maps;

import com.google.android.m4b.maps.model.CameraPosition;

public abstract class CameraUpdate {
    CameraUpdate() {
    }

    /** The camera position the map has after this change. */
    abstract CameraPosition apply(GoogleMap map);
}
