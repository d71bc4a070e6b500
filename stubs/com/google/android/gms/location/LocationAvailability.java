/*
 * Stand-in for com.google.android.gms.location.LocationAvailability of Google Play services
 * location (play-services-location is not on the class path here): whether the device can give
 * fixes now, that is whether Android's GPS or network location provider is on.
 */
package com.google.android.gms.location;

public final class LocationAvailability {
    private final boolean available;

    LocationAvailability(boolean available) {
        this.available = available;
    }

    public boolean isLocationAvailable() {
        return available;
    }
}
