/*
 * Stand-in for com.google.android.gms.maps.model.LatLng of the Google Maps SDK (play-services-maps,
 * which needs Google Play services and is not on the class path here): an immutable latitude and
 * longitude in degrees. Like the real class it clamps the latitude to -90..90 and wraps the
 * longitude into -180..180.
 */
package com.google.android.gms.maps.model;

public final class LatLng {
    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = Math.max(-90.0, Math.min(90.0, latitude));
        this.longitude = (-180.0 <= longitude && longitude < 180.0) ? longitude
                : ((longitude - 180.0) % 360.0 + 360.0) % 360.0 - 180.0;
    }

    @Override
    public String toString() {
        return "lat/lng: (" + latitude + "," + longitude + ")";
    }
}
