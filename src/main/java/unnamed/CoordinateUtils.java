package unnamed;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

/**
 * Coordinate helpers of the GPS map screen, and GeoPoint, the one latitude/longitude holder.
 *
 * Positions from GPS and from the drone are WGS-84. Inside mainland China the map is drawn in the
 * GCJ-02 system, which is offset from WGS-84 by up to a few hundred metres: fromMapCoordinates
 * turns a WGS-84 position into the map's coordinates, toMapCoordinates turns a map position back
 * into WGS-84. Outside China both return the position unchanged.
 */
public final class CoordinateUtils {
    /** Semi-major axis and eccentricity squared of the Krasovsky ellipsoid used by GCJ-02. */
    private static final double GCJ_A = 6378245.0;
    private static final double GCJ_EE = 0.00669342162296594323;

    private CoordinateUtils() {
    }

    /** Distance in metres between two WGS-84 positions. */
    public static double distanceBetween(GeoPoint from, GeoPoint to) {
        float[] results = new float[1];
        Location.distanceBetween(from.latitude, from.longitude, to.latitude, to.longitude, results);
        return results[0];
    }

    /** True when the GPS or the network location provider is on. */
    public static boolean isLocationEnabled(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return manager != null && (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
    }

    /** WGS-84 position to the map's coordinates (GCJ-02 inside China). */
    public static GeoPoint fromMapCoordinates(GeoPoint wgs) {
        if (outOfChina(wgs.latitude, wgs.longitude))
            return new GeoPoint(wgs.latitude, wgs.longitude);
        double[] offset = gcjOffset(wgs.latitude, wgs.longitude);
        return new GeoPoint(wgs.latitude + offset[0], wgs.longitude + offset[1]);
    }

    /** The map's coordinates back to WGS-84: the offset is taken off again until it settles. */
    public static GeoPoint toMapCoordinates(GeoPoint map) {
        if (outOfChina(map.latitude, map.longitude))
            return new GeoPoint(map.latitude, map.longitude);
        double latitude = map.latitude;
        double longitude = map.longitude;
        for (int i = 0; i < 5; i++) {
            double[] offset = gcjOffset(latitude, longitude);
            latitude = map.latitude - offset[0];
            longitude = map.longitude - offset[1];
        }
        return new GeoPoint(latitude, longitude);
    }

    private static boolean outOfChina(double latitude, double longitude) {
        return longitude < 72.004 || longitude > 137.8347 || latitude < 0.8293 || latitude > 55.8271;
    }

    /** The GCJ-02 offset {dLat, dLon} in degrees at a WGS-84 position. */
    private static double[] gcjOffset(double latitude, double longitude) {
        double x = longitude - 105.0;
        double y = latitude - 35.0;
        double dLat = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * Math.sqrt(Math.abs(x))
                + (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0
                + (20.0 * Math.sin(y * Math.PI) + 40.0 * Math.sin(y / 3.0 * Math.PI)) * 2.0 / 3.0
                + (160.0 * Math.sin(y / 12.0 * Math.PI) + 320.0 * Math.sin(y * Math.PI / 30.0)) * 2.0 / 3.0;
        double dLon = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * Math.sqrt(Math.abs(x))
                + (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0
                + (20.0 * Math.sin(x * Math.PI) + 40.0 * Math.sin(x / 3.0 * Math.PI)) * 2.0 / 3.0
                + (150.0 * Math.sin(x / 12.0 * Math.PI) + 300.0 * Math.sin(x / 30.0 * Math.PI)) * 2.0 / 3.0;
        double radLat = Math.toRadians(latitude);
        double magic = 1.0 - GCJ_EE * Math.sin(radLat) * Math.sin(radLat);
        double sqrtMagic = Math.sqrt(magic);
        dLat = (dLat * 180.0) / ((GCJ_A * (1.0 - GCJ_EE)) / (magic * sqrtMagic) * Math.PI);
        dLon = (dLon * 180.0) / (GCJ_A / sqrtMagic * Math.cos(radLat) * Math.PI);
        return new double[]{dLat, dLon};
    }

    /**
     * A latitude/longitude in degrees. A coordinate of 0 means "not known yet" (a new point, and
     * what the drone reports without a fix).
     */
    public static class GeoPoint {
        private static final double UNSET = 1e-7;

        public double latitude;
        public double longitude;

        public GeoPoint() {
        }

        public GeoPoint(double latitude, double longitude) {
            this.latitude = latitude;
            this.longitude = longitude;
        }

        public void set(double latitude, double longitude) {
            this.latitude = latitude;
            this.longitude = longitude;
        }

        public boolean isLatitudeUnset() {
            return Math.abs(latitude) < UNSET;
        }

        public boolean isLongitudeUnset() {
            return Math.abs(longitude) < UNSET;
        }

        /** No position: a coordinate is not known. */
        public boolean isEmpty() {
            return isLatitudeUnset() || isLongitudeUnset();
        }

        /** Not usable as a position: empty, not a number or outside the degree ranges. */
        public boolean isInvalid() {
            return isEmpty() || Double.isNaN(latitude) || Double.isNaN(longitude)
                    || Math.abs(latitude) > 90.0 || Math.abs(longitude) > 180.0;
        }

        @Override
        public String toString() {
            return latitude + "," + longitude;
        }
    }
}
