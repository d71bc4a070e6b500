/*
 * Checks CoordinateUtils on fixed places. fromMapCoordinates must shift points inside China by 50
 * to 1000 m, and toMapCoordinates must undo that shift to within 1e-8 degrees. Outside China both
 * must return bit-for-bit the input. distanceBetween must give metres on the ground.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The coordinate rules of the map: WGS-84 and GCJ-02, and distances. */
@RunWith(RobolectricTestRunner.class)
public class CoordinateUtilsTest {
    static CoordinateUtils.GeoPoint at(double latitude, double longitude) {
        return new CoordinateUtils.GeoPoint(latitude, longitude);
    }

    @Test
    public void insideChinaTheMapIsOffsetAndTurnsBackExactly() {
        double[][] places = {{22.5431, 114.0579}, {39.9087, 116.3975}, {43.8256, 87.6168}, {30.5728, 104.0668}};
        for (double[] p : places) {
            CoordinateUtils.GeoPoint wgs = at(p[0], p[1]);
            CoordinateUtils.GeoPoint map = CoordinateUtils.fromMapCoordinates(wgs);
            double offset = CoordinateUtils.distanceBetween(wgs, map);
            // The message names the point and its offset when the offset falls outside 50 to 1000
            // m.
            assertTrue(wgs + " offset " + offset, offset > 50 && offset < 1000);
            CoordinateUtils.GeoPoint back = CoordinateUtils.toMapCoordinates(map);
            // A tolerance of 1e-8 degrees is about a millimetre.
            assertEquals(wgs.latitude, back.latitude, 1e-8);
            assertEquals(wgs.longitude, back.longitude, 1e-8);
        }
        // Shenzhen's roads are drawn about 0.0027 deg south and 0.005 deg east of GPS.
        CoordinateUtils.GeoPoint sz = CoordinateUtils.fromMapCoordinates(at(22.5431, 114.0579));
        // The tolerance of 0.0003 degrees is about 33 m.
        assertEquals(-0.0027, sz.latitude - 22.5431, 0.0003);
        assertEquals(0.0051, sz.longitude - 114.0579, 0.0003);
    }

    @Test
    public void outsideChinaPositionsStayAsTheyAre() {
        // 60.0, 100.0 lies within the longitudes of the Chinese places above but further north,
        // and is still left unchanged.
        double[][] places = {{52.52, 13.405}, {-33.8688, 151.2093}, {35.6762, 139.6503}, {60.0, 100.0}};
        for (double[] p : places) {
            CoordinateUtils.GeoPoint there = CoordinateUtils.fromMapCoordinates(at(p[0], p[1]));
            // A delta of 0 demands exact equality, so the values must pass through unchanged.
            assertEquals(p[0], there.latitude, 0);
            assertEquals(p[1], there.longitude, 0);
            CoordinateUtils.GeoPoint back = CoordinateUtils.toMapCoordinates(at(p[0], p[1]));
            assertEquals(p[0], back.latitude, 0);
            assertEquals(p[1], back.longitude, 0);
        }
    }

    @Test
    public void distancesAreMetresOnTheGround() {
        // 0.001 degrees of latitude is about 111.2 m.
        assertEquals(111.2, CoordinateUtils.distanceBetween(at(22.5431, 114.0579), at(22.5441, 114.0579)), 0.5);
        // A degree of longitude shrinks with the latitude.
        assertEquals(102.8, CoordinateUtils.distanceBetween(at(22.5431, 114.0579), at(22.5431, 114.0589)), 0.5);
        // Identical points give exactly 0, with no rounding residue.
        assertEquals(0, CoordinateUtils.distanceBetween(at(22.5431, 114.0579), at(22.5431, 114.0579)), 0);
    }
}
