package unnamed;

import android.content.Context;
import android.graphics.PointF;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.velneRia.VelneRiaHelper;

import java.util.List;

/**
 * Base of the map controllers (FlightMapController, MapManager): the map state they share and
 * the map API that ConfigStore drives. The two controllers spell the same state differently, so
 * each spelling is kept here; a controller uses only its own.
 */
public abstract class AbstractMapHost {
    /** Application context, set in onCreate. */
    public Context context;

    // FlightMapController's spelling
    public float zoom;
    public float bearing;
    public float heading;
    public boolean following;
    /** The phone's position in map coordinates. */
    public final CoordinateUtils.GeoPoint currentPoint = new CoordinateUtils.GeoPoint();
    /** Radius of the circle around the phone, in metres. */
    public float accuracy;
    public float locationAccuracy;
    /** Size of the host view; markers are sized from it. */
    public float scale;
    /** 1 once a location fix has been handled. */
    public int mapState;
    public long timeDelta;
    public ConfigStore.MapEventListener mapEventListener;

    // MapManager's spelling
    public float map_zoom;
    public float map_bearing;
    public float map_heading;
    public boolean map_follow;
    public final CoordinateUtils.GeoPoint fix_point = new CoordinateUtils.GeoPoint();
    public float map_accuracy;
    public float gps_accuracy;
    public float app_scale;
    public int map_mode;
    public long time_delta;
    public ConfigStore.MapEventListener map_listener;

    public abstract void onCreate(Context context, Bundle savedInstanceState);

    public abstract void onStart();

    public abstract void onResume();

    public abstract void onPause();

    public abstract void onStop();

    public abstract void onDestroy();

    public abstract void onSaveInstanceState(Bundle outState);

    public abstract void onLowMemory();

    /** Puts the map view under the other children of container; scale sizes the markers. */
    public abstract void attach(ViewGroup container, float scale);

    /** Takes the map view out of container and stops the location updates. */
    public abstract void release(ViewGroup container);

    public abstract FrameLayout getMapView();

    /** While on, each phone fix re-centres the map. */
    public abstract void setFollowing(boolean enabled);

    public abstract void setSatelliteMode(boolean enabled);

    public abstract void setBearing(float bearing);

    /** Screen points of a drawn track become waypoints. */
    public abstract void addTrackPoints(List<PointF> points);

    /** Adds a waypoint (map coordinates) and redraws the route; true once the route is full. */
    public abstract boolean addWaypointAndRoute(double latitude, double longitude);

    /** Redraws the route from the aircraft through the waypoints. */
    public abstract void redrawRoute();

    public abstract int getWaypointCount();

    /** Waypoint index in WGS-84, or null. */
    public abstract CoordinateUtils.GeoPoint getPoint(int index);

    public abstract void clearWaypoints();

    /** Hands the waypoints (WGS-84) to visitor in groups of up to three; returns their number. */
    public abstract int forEachSegment(int iterationCount, ConfigStore.PointVisitor visitor);

    public abstract void clearAircraftMarker();

    public abstract void clearTrackMarker();

    /** Shows a recorded flight position and moves the camera to it. */
    public abstract void showAircraftInfo(VelneRiaHelper.AircraftState aircraftState);

    /** Moves the aircraft marker (WGS-84) and sets the circle radius around the phone. */
    public abstract void updateAircraft(double latitude, double longitude, float accuracy, float heading);

    /** Draws the line from the aircraft to the phone. */
    public abstract void drawAircraftLine();

    public abstract void updateAccuracyCircle(double latitude, double longitude, double accuracy);

    /** The phone's position in WGS-84. */
    public abstract CoordinateUtils.GeoPoint getCurrentPoint();

    public abstract boolean moveToAircraft();

    public abstract boolean moveToTrackMarker();

    public abstract boolean moveToCurrentLocation();
}
