/*
 * Stand-in for com.google.android.gms.maps.LocationSource of the Google Maps SDK
 * (play-services-maps is not on the class path here): a provider of the my-location position. The
 * map activates it while the my-location layer is on and hands it the listener to report to.
 */
package com.google.android.gms.maps;

import android.location.Location;

public interface LocationSource {
    void activate(OnLocationChangedListener listener);

    void deactivate();

    interface OnLocationChangedListener {
        void onLocationChanged(Location location);
    }
}
