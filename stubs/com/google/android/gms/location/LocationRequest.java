/*
 * Stand-in for com.google.android.gms.location.LocationRequest of Google Play services location
 * (play-services-location is not on the class path here): how often and how precisely fixes are
 * wanted. The interval becomes the minimum time of Android's LocationManager updates; high accuracy
 * asks the GPS provider as well as the network provider. The fastest interval only caps the
 * updates other apps ask for in the real service, so it is kept and not used.
 */
package com.google.android.gms.location;

public final class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;
    public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;

    private long interval = 3_600_000L;
    private long fastestInterval = 600_000L;
    private int priority = PRIORITY_BALANCED_POWER_ACCURACY;

    public LocationRequest setInterval(long millis) {
        interval = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        fastestInterval = millis;
        return this;
    }

    public LocationRequest setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    public long getInterval() {
        return interval;
    }

    public int getPriority() {
        return priority;
    }
}
