/*
 * Drives the flight screen's map features under Robolectric. The base class's start opens the
 * screen and connects to the DroneStandIn; start here then grants fine location, waits for the
 * drone marker and feeds three phone fixes through the shadow location manager. Each test works
 * the map with clicks and synthetic touches, then checks both the map's own state (camera,
 * markers, map type, widths) and what the drone received or acknowledged. Markers and the camera
 * are compared after CoordinateUtils.fromMapCoordinates, while waypoints and the phone position
 * the drone receives are compared raw. Every test must call start first, because it sets map,
 * which the helpers read.
 */
package com.activity.ctrl;

import static com.mjx.holystone.Ui.touch;
import static com.mjx.holystone.Ui.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.mjx.holystone.R;
import com.mjx.holystone.Ui;
import com.velneRia.VelneRiaHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

import drone.DroneStandIn;
import unnamed.CoordinateUtils;
import unnamed.FlightMapController;

/**
 * The map jobs of the GPS drones' screen (40, 44-46, 53), started as the model picker starts it
 * for a 440D, against the drone stand-in speaking the Mjx-GPS frames on 127.0.0.1; the phone's
 * position comes from Android's location manager.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h400dp-land")
public class MapJobsTest extends GpsScreenTestBase {
    /** The phone, about 11 m north-east of the drone's home. */
    static final double PHONE_LAT = DroneStandIn.HOME_LAT + 0.00007;
    static final double PHONE_LON = DroneStandIn.HOME_LON + 0.00007;

    /**
     * Set by start from the activity's config store and null until then.
     */
    FlightMapController map;

    /**
     * The picker's 440D opens the screen with location allowed; it connects, the drone's marker
     * appears on the map and the phone reports its position.
     */
    void start() {
        // Granted before start(false) opens the screen, so the permission is already in place when
        // the screen starts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        start(false);
        map = act.configStore.mapHost;
        assertTrue("drone on the map", Ui.until(() -> map.aircraftMarker != null));
        // The map drops a fix that comes within 100 ms of the last and one that jumps from the
        // last by more than 25 m, so the phone reports a few times.
        LocationManager lm = (LocationManager) act.getSystemService(Context.LOCATION_SERVICE);
        // Each pass sleeps 150 ms of real time, then idles the main looper 200 ms, so consecutive
        // fixes are stamped more than 100 ms apart. All three use one position, so none jumps by
        // 25 m.
        for (int i = 0; i < 3; i++) {
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(PHONE_LAT);
            fix.setLongitude(PHONE_LON);
            fix.setAccuracy(5);
            fix.setTime(System.currentTimeMillis());
            fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            shadowOf(lm).simulateLocation(fix);
            sleep(150);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        }
        // Fails the setup unless the config store holds a location once the fixes are delivered.
        assertTrue(act.configStore.hasLocation());
    }

    /**
     * Blocks in real time so System.currentTimeMillis, which stamps each fix, moves on between
     * fixes. On interrupt it restores the thread's interrupt flag instead of throwing.
     */
    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * The tolerance is 2e-6 degrees, about 0.22 m of latitude (2e-6 × 111 km).
     */
    static void assertNear(String what, double expected, double actual) {
        assertEquals(what, expected, actual, 2e-6);
    }

    /** Where the map camera looks. */
    LatLng camera() {
        return map.googleMap.getCameraPosition().target;
    }

    void assertCameraAt(LatLng expected) {
        assertNear("camera latitude", expected.latitude, camera().latitude);
        assertNear("camera longitude", expected.longitude, camera().longitude);
    }

    /** The map as the big view, and the route buttons opened in the mode given (ctrlBtn or actionBtn). */
    void routeMode(View modeBtn) {
        // The first click makes the map the big view, as in the switching test. The close and mode
        // buttons then open the route tools, and idle runs what those clicks posted.
        act.mapContainer2.performClick();
        act.closeButton.performClick();
        modeBtn.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Submits the route; once the drone has it as the map shows it (WGS-84), the user confirms the
     * cruise and the drone starts it.
     */
    void submitAndFly() {
        // The points are copied before the tap, so they can later be compared with what the drone
        // received.
        int count = act.configStore.getPointCount();
        CoordinateUtils.GeoPoint[] route = new CoordinateUtils.GeoPoint[count];
        for (int i = 0; i < count; i++) {
            route[i] = act.configStore.getPointAt(i);
        }
        Ui.tap(act.rightTextBtn);
        // Waits up to 8 s for both conditions in one check: the drone has acknowledged command
        // 0x10 and the confirm popup is showing.
        assertTrue("route taken", until(8000, () -> drone.getAckedCmds().contains(0x10)
                && act.confirmPopup != null && act.confirmPopup.isShowing()));
        assertEquals(act.getString(R.string.set_tip_Ok), ShadowToast.getTextOfLatestToast());
        List<double[]> got = drone.getWaypoints();
        // Same count, same order and each coordinate within 2e-6 degrees of the store's point,
        // with no conversion applied.
        assertEquals(count, got.size());
        for (int i = 0; i < count; i++) {
            assertNear("latitude " + i, route[i].latitude, got.get(i)[0]);
            assertNear("longitude " + i, route[i].longitude, got.get(i)[1]);
        }
        // Sliding the confirm view starts the cruise, and the drone must acknowledge 0x08 within 5
        // s.
        slide(R.string.confirm_view_gps_point_tip1);
        assertTrue("cruise started", until(5000, () -> drone.getAckedCmds().contains(0x08)));
    }

    @Test
    public void switchesVideoAndMapChangesTheMapTypeAndRecentres() {
        start();
        // The second container's tag records which view is big. The screen starts with video big
        // and the centre button hidden.
        assertEquals(ActGpsCtrl.ViewMode.Play, act.mapContainer2.getTag());
        assertEquals(View.GONE, act.centerBtn.getVisibility());
        // The small width is kept so the test can check that the map grows and later returns to
        // exactly this width.
        int small = act.mapContainer.getLayoutParams().width;

        act.mapContainer2.performClick();
        assertEquals(ActGpsCtrl.ViewMode.Map, act.mapContainer2.getTag());
        assertTrue(act.mapContainer.getLayoutParams().width > small);
        assertEquals(View.VISIBLE, act.centerBtn.getVisibility());
        assertEquals(View.VISIBLE, act.scaleView.getVisibility());

        // While the map is big, the middle frame switches it to hybrid and the control layout
        // switches it to terrain.
        act.middleFrame.performClick();
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, map.googleMap.getMapType());
        act.controlLayout.performClick();
        assertEquals(GoogleMap.MAP_TYPE_TERRAIN, map.googleMap.getMapType());

        // A long press centres the drone, a tap the phone (both in the map's GCJ-02 coordinates).
        act.centerBtn.performLongClick();
        // The camera must equal the aircraft marker, and the marker sits at the home position
        // converted by fromMapCoordinates.
        assertCameraAt(map.aircraftMarker.getPosition());
        CoordinateUtils.GeoPoint drone = CoordinateUtils.fromMapCoordinates(new CoordinateUtils.GeoPoint(DroneStandIn.HOME_LAT, DroneStandIn.HOME_LON));
        assertNear("drone marker", drone.latitude, map.aircraftMarker.getPosition().latitude);
        act.centerBtn.performClick();
        CoordinateUtils.GeoPoint phone = CoordinateUtils.fromMapCoordinates(new CoordinateUtils.GeoPoint(PHONE_LAT, PHONE_LON));
        assertCameraAt(new LatLng(phone.latitude, phone.longitude));

        // A second click brings video back as the big view and restores the map's original width.
        act.mapContainer2.performClick();
        assertEquals(ActGpsCtrl.ViewMode.Play, act.mapContainer2.getTag());
        assertEquals(small, act.mapContainer.getLayoutParams().width);
        assertEquals(View.GONE, act.centerBtn.getVisibility());
    }

    @Test
    public void followMeSendsThePhonesPositionAndFollow() {
        start();
        waitGpsFix();
        pickMode(R.id.ModeSelViewCtrlBtn);
        slide(R.string.confirm_view_ctrl_point_tip1);
        pickMode(R.id.ModeSelViewFollowBtn);
        slide(R.string.confirm_view_follow_tip1);
        // Once 0x04 is acknowledged, the phone position the drone got must equal the raw PHONE_LAT
        // and PHONE_LON, without the conversion markers get.
        assertTrue("follow", until(5000, () -> drone.getAckedCmds().contains(0x04)));
        double[] phone = drone.getPhonePosition();
        assertNotNull(phone);
        assertNear("phone latitude", PHONE_LAT, phone[0]);
        assertNear("phone longitude", PHONE_LON, phone[1]);
    }

    @Test
    public void waypointsTappedOnTheMapAreFlown() {
        start();
        routeMode(act.ctrlBtn);
        // The control button selects point mode, in which each tap on the map adds a waypoint.
        assertEquals(ActGpsCtrl.TrackMode.Point, act.ctrlMode);
        int w = act.mapView.getWidth();
        int h = act.mapView.getHeight();
        // Four taps spread over the map, each a down and an up at one spot, give four points, four
        // markers and a route line.
        Point[] taps = {new Point(w / 4, h / 4), new Point(w / 2, h / 3), new Point(w * 3 / 4, h / 2), new Point(w / 2, h * 3 / 4)};
        for (Point p : taps) {
            touch(act.mapView, MotionEvent.ACTION_DOWN, p.x, p.y);
            touch(act.mapView, MotionEvent.ACTION_UP, p.x, p.y);
        }
        assertEquals(taps.length, act.configStore.getPointCount());
        assertEquals(taps.length, map.waypointMarkers.size());
        assertNotNull(map.routeLine);
        // The first tap's screen point, projected into map coordinates, must match the first
        // marker's latitude.
        LatLng first = map.googleMap.getProjection().fromScreenLocation(taps[0]);
        assertNear("marker 1", first.latitude, map.waypointMarkers.get(0).getPosition().latitude);

        submitAndFly();
    }

    @Test
    public void aDrawnTrackIsFlown() {
        start();
        routeMode(act.actionBtn);
        // The action button shows the drawing layer, which hides again once the finger lifts.
        assertEquals(View.VISIBLE, act.pathView.getVisibility());
        // Every sixth point of the finger's path becomes a waypoint: 13 points give 3.
        float w = act.pathView.getWidth();
        float h = act.pathView.getHeight();
        // The finger moves right and up: x goes from 0.2 to 0.8 of the width and y from 0.5 to
        // 0.26 of the height, with 11 moves between down and up.
        touch(act.pathView, MotionEvent.ACTION_DOWN, w * 0.2f, h * 0.5f);
        for (int i = 1; i < 12; i++) {
            touch(act.pathView, MotionEvent.ACTION_MOVE, w * (0.2f + 0.05f * i), h * (0.5f - 0.02f * i));
        }
        touch(act.pathView, MotionEvent.ACTION_UP, w * 0.8f, h * 0.26f);
        assertEquals(3, act.configStore.getPointCount());
        assertEquals(View.GONE, act.pathView.getVisibility());
        // The last waypoint lies where the finger lifted, checked by projecting that screen point
        // and comparing longitudes.
        LatLng last = map.googleMap.getProjection().fromScreenLocation(new Point((int) (w * 0.8f), (int) (h * 0.26f)));
        assertNear("last waypoint", last.longitude, map.waypointMarkers.get(2).getPosition().longitude);

        submitAndFly();
    }

    @Test
    public void aPastFlightIsShownOnTheMap() {
        // The record is published before start, so the list of recorded flights shows it as its
        // first item.
        VelneRiaHelper.AircraftState flight = new VelneRiaHelper.AircraftState();
        flight.setStartTime(1_000_000L);
        flight.update(RuntimeEnvironment.getApplication(), 22.5440, 114.0590, 30, 120, 2);
        VelneRiaHelper.getInstance().publish(flight);
        start();
        // The settings image opens the settings view, and its record button fills the list of past
        // flights.
        Ui.tap(frgm.settingImg);
        assertEquals(View.VISIBLE, act.flySetView.getVisibility());
        act.flySetView.flyRecBtn.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = act.flySetView.recListView;
        assertEquals(flight.startTime, ((VelneRiaHelper.AircraftState) list.getAdapter().getItem(0)).startTime);
        list.getChildAt(0).performClick();

        assertEquals(ActGpsCtrl.ViewMode.Map, act.mapContainer2.getTag());
        assertEquals(View.GONE, act.flySetView.getVisibility());
        // A second of looper time lets the screen place the track marker and move the camera
        // before the checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertNotNull(map.trackMarker);
        // The marker sits at the record's position converted by fromMapCoordinates, and the camera
        // is centred on it.
        CoordinateUtils.GeoPoint at = CoordinateUtils.fromMapCoordinates(new CoordinateUtils.GeoPoint(22.5440, 114.0590));
        assertNear("record latitude", at.latitude, map.trackMarker.getPosition().latitude);
        assertNear("record longitude", at.longitude, map.trackMarker.getPosition().longitude);
        assertCameraAt(map.trackMarker.getPosition());
    }
}
