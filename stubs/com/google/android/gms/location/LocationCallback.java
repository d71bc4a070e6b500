/*
 * Stand-in for com.google.android.gms.location.LocationCallback of Google Play services location
 * (play-services-location is not on the class path here): receives the fixes requested through
 * FusedLocationProviderClient.requestLocationUpdates.
 */
package com.google.android.gms.location;

public abstract class LocationCallback {
    public void onLocationResult(LocationResult result) {
    }
}
