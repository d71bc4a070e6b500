package unnamed;

import android.content.Context;
import android.graphics.PointF;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.velneRia.VelneRiaHelper;

import java.util.List;

/**
 * The map of the GPS control screen: creates the Google map controller (FlightMapController) and
 * hands the screen's calls on to it. It also keeps the last aircraft position it was given.
 * Waypoints and positions handed out are WGS-84; the listener gets map coordinates.
 */
public class ConfigStore {
    public enum MapType {
        Automatic, Gaode, Google
    }

    public interface MapEventListener {
        /** A tap on the map, in map coordinates. */
        void onMapClicked(double latitude, double longitude);

        void onCameraChanged(double latitude, double longitude, float zoom, float bearing);

        /** A phone fix in map coordinates, with the reverse-geocoded place name (or null). */
        void onLocationUpdated(double latitude, double longitude, boolean valid, String name);

        void onWaypointsChanged(int count);

        void onMapTypeChanged(MapType type);
    }

    public interface PointVisitor {
        /** points are the waypoints from index on, up to three, of count in all. */
        void visit(int index, int count, CoordinateUtils.GeoPoint... points);
    }

    private static final ConfigStore instance = new ConfigStore();

    public FlightMapController mapHost = null;
    private FrameLayout container = null;
    private MapEventListener listener = null;
    /** Only the Google map controller exists, so the map type stays Google. */
    private MapType mapType = MapType.Google;
    private final CoordinateUtils.GeoPoint aircraftPoint = new CoordinateUtils.GeoPoint();

    public static ConfigStore getInstance() {
        return instance;
    }

    /** Makes the map controller for mapView, which is (or will be) placed in container. */
    public void init(Context context, Bundle savedInstanceState, FrameLayout container, MapView mapView, float scale) {
        this.container = container;
        mapHost = new FlightMapController();
        mapHost.setMapView(mapView);
        mapHost.mapEventListener = listener;
        mapHost.onCreate(context, savedInstanceState);
        mapHost.attach(container, scale);
    }

    public void setOnMapListener(MapEventListener listener) {
        this.listener = listener;
        if (mapHost != null)
            mapHost.mapEventListener = listener;
    }

    public void start() {
        mapHost.onStart();
    }

    public void resume() {
        mapHost.onResume();
    }

    public void pause() {
        mapHost.onPause();
    }

    public void stop() {
        mapHost.onStop();
    }

    public void lowMemory() {
        mapHost.onLowMemory();
    }

    public void saveInstanceState(Bundle outState) {
        mapHost.onSaveInstanceState(outState);
    }

    public void destroy() {
        mapHost.release(container);
        mapHost.onDestroy();
    }

    /** 1 once the map has handled a location fix. */
    public int getMapStatus() {
        return mapHost.mapState;
    }

    /** Only the Google map controller exists here, so there is no other map to switch to. */
    public boolean canSwitchMap() {
        return false;
    }

    public int getMapType() {
        return mapType.ordinal();
    }

    public void switchMapType() {
        mapType = MapType.values()[(mapType.ordinal() + 1) % MapType.values().length];
        if (listener != null)
            listener.onMapTypeChanged(mapType);
    }

    public boolean isMapType(MapType type) {
        return mapType == type;
    }

    public void setSatelliteMap(boolean satellite) {
        mapHost.setSatelliteMode(satellite);
    }

    /** While the map is the small picture, it keeps following the phone. */
    public void setSmallMode(boolean small) {
        mapHost.setFollowing(small);
    }

    public void moveToCurrent() {
        mapHost.moveToCurrentLocation();
    }

    /** Centres the map on the aircraft. */
    public void resetCenter() {
        mapHost.moveToAircraft();
    }

    /** Centres the map on a position in map coordinates. */
    public void moveTo(double latitude, double longitude) {
        mapHost.moveCameraTo(new LatLng(latitude, longitude), mapHost.zoom);
    }

    public void refresh() {
        mapHost.redrawRoute();
    }

    /** A new device: the old aircraft and record markers go. */
    public void reload() {
        synchronized (aircraftPoint) {
            aircraftPoint.set(0, 0);
        }
        mapHost.clearAircraftMarker();
        mapHost.clearTrackMarker();
    }

    /** Adds a waypoint at a tapped position (map coordinates). */
    public void addPoint(double latitude, double longitude) {
        mapHost.addWaypointAndRoute(latitude, longitude);
    }

    public void setTrackPoints(List<PointF> points) {
        mapHost.addTrackPoints(points);
    }

    public int getPointCount() {
        return mapHost.getWaypointCount();
    }

    public CoordinateUtils.GeoPoint getPointAt(int index) {
        return mapHost.getPoint(index);
    }

    public int visitPoints(int times, PointVisitor visitor) {
        return mapHost.forEachSegment(times, visitor);
    }

    public void clearTrack() {
        mapHost.clearWaypoints();
    }

    /**
     * The aircraft is at latitude/longitude (WGS-84) heading that way; radius is the distance
     * limit drawn around the phone.
     */
    public void recordPosition(double latitude, double longitude, int radius, float heading) {
        synchronized (aircraftPoint) {
            aircraftPoint.set(latitude, longitude);
        }
        mapHost.updateAircraft(latitude, longitude, radius, heading);
        mapHost.drawAircraftLine();
    }

    /** The phone's position (WGS-84). */
    public CoordinateUtils.GeoPoint getHomePoint() {
        return mapHost.getCurrentPoint();
    }

    public boolean hasLocation() {
        return !getHomePoint().isEmpty();
    }

    /** The last aircraft position given to recordPosition (WGS-84). */
    public CoordinateUtils.GeoPoint getAircraftLocation() {
        synchronized (aircraftPoint) {
            return new CoordinateUtils.GeoPoint(aircraftPoint.latitude, aircraftPoint.longitude);
        }
    }

    public void showRecord(VelneRiaHelper.AircraftState record) {
        mapHost.showAircraftInfo(record);
    }
}
