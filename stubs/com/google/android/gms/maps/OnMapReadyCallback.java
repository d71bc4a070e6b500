/*
 * Stand-in for com.google.android.gms.maps.OnMapReadyCallback of the Google Maps SDK
 * (play-services-maps is not on the class path here): receives the map from MapView.getMapAsync.
 */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
