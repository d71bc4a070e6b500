/*
 * Robolectric tests of ConfigStore and the FlightMapController it keeps in mapHost. Before each
 * test the store gets a listener that records every waypoint count it reports and is initialised
 * with a MapView inside an 800 by 400 container. The container is laid out and the looper is
 * idled, so the map has a screen size and a projection. After each test destroy releases the map
 * before the next test initialises it again. The tests drive the store through its public calls
 * and then read the controller's fields, markers, camera and accuracy, to see what was drawn.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Point;
import android.graphics.PointF;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * The map rules of the GPS screen's store over the Google map controller: the waypoint limit and
 * the groups the route is uploaded in, the drawn track turned into waypoints, the phone fixes the
 * map takes and the drone's position.
 */
@RunWith(RobolectricTestRunner.class)
public class ConfigStoreTest {
    /**
     * The base point of every test. CoordinateUtilsTest shows that this point is shifted by the
     * coordinate conversion, so raw and converted values differ here.
     */
    static final double LAT = 22.5431;
    static final double LON = 114.0579;

    /**
     * JUnit creates a new instance for each test method, so these fields, and counts in
     * particular, start afresh in each test.
     */
    final ConfigStore store = ConfigStore.getInstance();
    /**
     * Each count the store reports, in order; the tests read the last one.
     */
    final List<Integer> counts = new ArrayList<>();
    FlightMapController map;

    @Before
    public void showMap() {
        Context context = RuntimeEnvironment.getApplication();
        FrameLayout container = new FrameLayout(context);
        MapView view = new MapView(context);
        // Only the waypoint count is recorded; the other map events are ignored.
        store.setOnMapListener(new ConfigStore.MapEventListener() {
            public void onMapClicked(double latitude, double longitude) {
            }

            public void onCameraChanged(double latitude, double longitude, float zoom, float bearing) {
            }

            public void onLocationUpdated(double latitude, double longitude, boolean valid, String name) {
            }

            public void onWaypointsChanged(int count) {
                counts.add(count);
            }

            public void onMapTypeChanged(ConfigStore.MapType type) {
            }
        });
        store.init(context, null, container, view, 1000);
        // An exact 800 by 400 measure and layout give the map view a size; screen-to-map
        // projection in the drawn-track test depends on it.
        container.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        container.layout(0, 0, 800, 400);
        // Runs the map setup posted during init before mapHost is read.
        shadowOf(Looper.getMainLooper()).idle();
        map = store.mapHost;
    }

    @After
    public void closeMap() {
        // Runs after every test, failed ones too.
        store.destroy();
    }

    static Location fix(double latitude, double longitude) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(latitude);
        l.setLongitude(longitude);
        return l;
    }

    /**
     * A tolerance of 1e-8 degrees, about 1.1 mm on the ground.
     */
    static void assertAt(CoordinateUtils.GeoPoint expected, LatLng actual) {
        assertEquals(expected.latitude, actual.latitude, 1e-8);
        assertEquals(expected.longitude, actual.longitude, 1e-8);
    }

    @Test
    public void routeHoldsEighteenWaypointsUploadedInThrees() {
        // Twenty taps 0.0001 degrees apart, about 11 m each. Only the first 18 are kept, so taps
        // 18 and 19 are refused.
        for (int i = 0; i < 20; i++) {
            store.addPoint(LAT + i * 0.0001, LON);
        }
        assertEquals(18, store.getPointCount());
        // The screen hears of the refused taps too.
        assertEquals(Integer.valueOf(18), counts.get(counts.size() - 1));
        // Indexes past the last waypoint give null rather than throwing.
        assertNull(store.getPointAt(18));
        // Waypoints are tapped in map coordinates (GCJ-02 here) and handed out in WGS-84.
        CoordinateUtils.GeoPoint p = store.getPointAt(5);
        // Applying fromMapCoordinates to the point handed out gives back the sixth tap.
        assertAt(CoordinateUtils.fromMapCoordinates(p), new LatLng(LAT + 5 * 0.0001, LON));

        store.clearTrack();
        // Clearing the track reports a count of 0 to the listener.
        assertEquals(Integer.valueOf(0), counts.get(counts.size() - 1));
        for (int i = 0; i < 7; i++) {
            store.addPoint(LAT + i * 0.0001, LON);
        }
        final List<String> visits = new ArrayList<>();
        // Asked for no round at all, the route is still handed out once: 3, 3 and 1 points.
        int n = store.visitPoints(0, new ConfigStore.PointVisitor() {
            public void visit(int index, int count, CoordinateUtils.GeoPoint... points) {
                visits.add(index + "/" + count + ":" + points.length);
                // The first point of each group is the waypoint at the group's start index.
                assertEquals(store.getPointAt(index).latitude, points[0].latitude, 1e-12);
            }
        });
        // Returns the number of waypoints, not the number of groups.
        assertEquals(7, n);
        assertEquals("[0/7:3, 3/7:3, 6/7:1]", visits.toString());
        visits.clear();
        // Two rounds hand out the same three groups twice.
        store.visitPoints(2, (index, count, points) -> visits.add(index + ":" + points.length));
        assertEquals("[0:3, 3:3, 6:1, 0:3, 3:3, 6:1]", visits.toString());
        store.clearTrack();
        // An empty route returns 0 and never calls the visitor, so visits keeps its 6 entries.
        assertEquals(0, store.visitPoints(1, (index, count, points) -> visits.add("none")));
        assertEquals(6, visits.size());
    }

    @Test
    public void everySixthPointOfADrawnTrackBecomesAWaypoint() {
        store.addPoint(LAT, LON);
        List<PointF> path = new ArrayList<>();
        for (int i = 0; i < 40; i++) {
            // Screen points from (100, 300) to (685, 105), all inside the 800 by 400 map.
            path.add(new PointF(100 + i * 15, 300 - i * 5));
        }
        store.setTrackPoints(path);
        // The track replaces the tapped point: points 0, 6, .., 36.
        assertEquals(7, store.getPointCount());
        for (int i = 0; i < 7; i++) {
            PointF s = path.get(i * 6);
            // The screen point, truncated to whole pixels, is projected by the same map; the
            // marker must sit exactly there.
            LatLng at = map.googleMap.getProjection().fromScreenLocation(new Point((int) s.x, (int) s.y));
            assertEquals(at.latitude, map.waypointMarkers.get(i).getPosition().latitude, 1e-12);
            assertEquals(at.longitude, map.waypointMarkers.get(i).getPosition().longitude, 1e-12);
        }
        for (int i = 40; i < 200; i++) {
            path.add(new PointF(i, i));
        }
        store.setTrackPoints(path);
        // Two hundred points every sixth would give 34; the 18-waypoint limit cuts the route.
        assertEquals(18, store.getPointCount());
    }

    @Test
    public void phoneFixesThatJumpOrComeTooSoonAreDropped() throws Exception {
        store.moveToCurrent();
        // Before any fix, moveToCurrent leaves the camera at latitude 0.
        assertEquals(0.0, map.googleMap.getCameraPosition().target.latitude, 0);
        // The first fix jumps from nowhere: the map counts as located but keeps no position.
        map.handleLocation(fix(LAT, LON), true);
        assertEquals(1, store.getMapStatus());
        assertFalse(store.hasLocation());
        // The same fix again is taken: home gets the raw fix, and currentPoint gets its converted
        // position.
        map.handleLocation(fix(LAT, LON), true);
        assertEquals(LAT, store.getHomePoint().latitude, 1e-9);
        assertAt(CoordinateUtils.fromMapCoordinates(new CoordinateUtils.GeoPoint(LAT, LON)),
                new LatLng(map.currentPoint.latitude, map.currentPoint.longitude));
        // 20 m on is taken, 40 m further is taken only when the next fix confirms it.
        map.handleLocation(fix(LAT + 0.00018, LON), true);
        assertEquals(LAT + 0.00018, store.getHomePoint().latitude, 1e-9);
        // A step of 0.00036 degrees, about 40 m, from the last home is held back on its first
        // report.
        map.handleLocation(fix(LAT + 0.00054, LON), true);
        assertEquals(LAT + 0.00018, store.getHomePoint().latitude, 1e-9);
        map.handleLocation(fix(LAT + 0.00054, LON), true);
        assertEquals(LAT + 0.00054, store.getHomePoint().latitude, 1e-9);
        store.moveToCurrent();
        // The camera centres on the converted home point.
        assertAt(CoordinateUtils.fromMapCoordinates(store.getHomePoint()), map.googleMap.getCameraPosition().target);

        // From the location service: the first report and one within 100 ms of the last are dropped.
        map.onLocationChanged(fix(LAT, LON));
        map.onLocationChanged(fix(LAT, LON));
        assertEquals(LAT + 0.00054, store.getHomePoint().latitude, 1e-9);
        // Sleeping 150 ms passes the 100 ms window.
        Thread.sleep(150);
        // A step of 0.00006 degrees, about 6.7 m, from the last home is taken at once.
        map.onLocationChanged(fix(LAT + 0.00060, LON));
        assertEquals(LAT + 0.00060, store.getHomePoint().latitude, 1e-9);
    }

    @Test
    public void dronePositionMovesItsMarkerUnlessItHasNone() {
        // Two identical fixes, as in the previous test, give the map a home before the drone
        // reports.
        map.handleLocation(fix(LAT, LON), true);
        map.handleLocation(fix(LAT, LON), true);
        store.recordPosition(LAT + 0.001, LON + 0.001, 500, 90);
        CoordinateUtils.GeoPoint drone = CoordinateUtils.fromMapCoordinates(new CoordinateUtils.GeoPoint(LAT + 0.001, LON + 0.001));
        // The aircraft marker sits at the drone's converted position, and accuracy takes the third
        // argument.
        assertAt(drone, map.aircraftMarker.getPosition());
        assertEquals(500, map.accuracy, 0);
        // A drone without a fix reports 0: the marker stays, the limit circle still follows.
        store.recordPosition(0, 0, 300, 90);
        assertAt(drone, map.aircraftMarker.getPosition());
        assertEquals(300, map.accuracy, 0);
        // A zero position also leaves the stored aircraft location empty.
        assertTrue(store.getAircraftLocation().isEmpty());
        store.resetCenter();
        // Re-centring goes to the last drawn marker position, not to the zero report.
        assertAt(drone, map.googleMap.getCameraPosition().target);
        store.reload();
        // Reloading removes the aircraft marker.
        assertNull(map.aircraftMarker);
    }
}
