/*
 * Runs a Google Maps MapView for a flight screen: the phone's own position with an accuracy
 * circle, an aircraft marker turned to its heading, a playback track marker, and a red route
 * through at most 18 numbered waypoint markers. Location data goes from the fused location client
 * to onLocationChanged, which drops fixes closer than 100 ms apart. It then goes to
 * handleLocation, which rejects jumps, converts coordinates and updates currentPoint, the map's
 * location layer, the event listener, the circle and the camera. handleLocation then starts
 * reverse geocoding on a worker thread. onCreate builds the view and client; onMapReady and attach
 * must both happen before onConnected installs the location source, and release or onDestroy undo
 * this. currentPoint is guarded by its own monitor, waypointMarkers by the list's monitor, and the
 * aircraft and track markers by the controller's monitor.
 */
package unnamed;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PointF;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.LocationSource;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.mjx.holystone.R;
import com.velneRia.VelneRiaHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

/**
 * Receives both map readiness and location client callbacks, so onConnected can be reached from
 * either order of events; onMapReady replays it when the client connected first.
 */
public class FlightMapController extends AbstractMapHost implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, OnMapReadyCallback, LocationListener {
    public static final String MAP_TITLE = "谷歌地图";
    public static final String MAP_VIEW_BUNDLE_KEY = "MapViewBundleKey";

    /**
     * Null until onMapReady and again after onDestroy; most drawing methods check it, but marker
     * creation and drawRoute with waypoints assume it is set.
     */
    public GoogleMap googleMap = null;
    public UiSettings uiSettings = null;
    public Polyline routeLine = null;
    public Polyline aircraftLine = null;
    public Circle accuracyCircle = null;
    public MapView mapView = null;
    /**
     * Holds the route's numbered markers in route order and doubles as the lock for every change
     * to the route; the marker tag is its zero-based index at creation.
     */
    public final List<Marker> waypointMarkers = new ArrayList<>();

    /**
     * Chooses hybrid tiles when true and terrain tiles when false; it is kept here so onConnected
     * can reapply it after the map becomes available.
     */
    public boolean satelliteMode = false;
    public Marker aircraftMarker = null;
    public Marker trackMarker = null;

    /**
     * Time of the last raw fix seen by onLocationChanged; zero means no fix yet, which attach
     * restores so the next fix starts a fresh interval.
     */
    public long lastLocationTime;
    public long lastUpdateTime;
    public CoordinateUtils.GeoPoint previousPoint;
    /**
     * Set while the background lookup of the last known location is running, so repeated
     * onConnected calls start at most one lookup at a time.
     */
    public boolean initialLocationPending;
    /**
     * True until handleLocation accepts its first fix; while true the last-known-location lookup
     * may seed currentPoint. attach sets it back to true.
     */
    public boolean firstFix = true;
    /**
     * Listener handed over by the map when it activates locationSource; handleLocation forwards
     * each accepted fix to it so the map's own location dot moves.
     */
    public LocationSource.OnLocationChangedListener locationChangedListener = null;
    public LocationRequest locationRequest = null;
    public GoogleApiClient apiClient;
    /**
     * Last place name built by reverseGeocode, passed to the event listener with each location
     * update; null until a lookup finishes.
     */
    public String locationName = null;
    /**
     * Busy flag for reverseGeocode; it also stays true after a lookup that found a city, which
     * stops any further lookups.
     */
    public boolean geocoding = false;

    /**
     * Last raw fix, kept in the location client's coordinates, used only to measure how far each
     * new fix jumped; it is overwritten even when the new fix is rejected.
     */
    public final CoordinateUtils.GeoPoint filterPoint = new CoordinateUtils.GeoPoint();

    /**
     * Starts at zoom 18, inside the 3 to 19 range that onMapReady sets on the map.
     */
    public FlightMapController() {
        zoom = 18.0f;
    }

    /**
     * Walks the view tree depth first and turns off horizontal scrolling on every TextView, so
     * captureView measures text at its laid-out size.
     */
    public static void disableHorizontalScrolling(View rootView) {
        if (rootView instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) rootView;
            int childCount = group.getChildCount();
            for (int i = 0; i < childCount; i++)
                disableHorizontalScrolling(group.getChildAt(i));
        } else if (rootView instanceof TextView) {
            ((TextView) rootView).setHorizontallyScrolling(false);
        }
    }

    /**
     * Only stores the flag; handleLocation reads it and recentres the camera on each accepted fix
     * while it is true.
     */
    @Override
    public void setFollowing(final boolean doIt) {
        following = doIt;
    }

    /**
     * Applies the type at once when the map exists; otherwise the stored flag is applied later by
     * onConnected.
     */
    @Override
    public void setSatelliteMode(final boolean enabled) {
        satelliteMode = enabled;

        if (googleMap != null)
            googleMap.setMapType(satelliteMode ? GoogleMap.MAP_TYPE_HYBRID : GoogleMap.MAP_TYPE_TERRAIN);
    }

    /**
     * Only the stored bearing changes; the camera is not rotated here.
     */
    @Override
    public void setBearing(final float h) {
        this.bearing = h;
        if (googleMap != null) {
            CameraPosition position = googleMap.getCameraPosition();
            float requiredRotation = position.bearing;
        }
    }

    /**
     * Replaces the route with waypoints taken from a screen-space track, such as a finger-drawn
     * path, converting each chosen point to map coordinates through the current projection.
     */
    @Override
    public void addTrackPoints(List<PointF> points) {
        if (points == null) return;
        if (googleMap == null) return;

        clearWaypoints();
        points.size();
        // only every sixth screen point becomes a waypoint
        int count = 0;
        for (PointF point : points) {
            int current = count;
            count = count + 1;
            if (current % 6 != 0) continue;

            // Example: 50 points give waypoints from indices 0, 6, 12 through 48, which is 9
            // markers; a longer path stops at the 18th waypoint, taken from index 102.
            Point pos = new Point((int) point.x, (int) point.y);
            LatLng latLng = googleMap.getProjection().fromScreenLocation(pos);
            // addWaypoint returns true once the list holds 18 markers, so the loop ends and no
            // further points are converted.
            if (addWaypoint(latLng.latitude, latLng.longitude))
                break;
        }

        // The route is drawn once after all markers are added, not per point, and without the
        // aircraft as its first vertex.
        drawRoute(this.waypointMarkers, false);
    }

    /**
     * Adds one numbered marker without redrawing the route and tells the listener the new count;
     * the caller draws the line. Calls made when the list is already full add nothing but still
     * notify.
     */
    public final boolean addWaypoint(final double latitude, final double longitude) {
        synchronized (waypointMarkers) {
            // The 18-marker cap is checked and the marker added under the same lock, so two
            // callers cannot both pass the check with 17 markers.
            if (waypointMarkers.size() < 18) {
                waypointMarkers.add(createNumberedMarker(latitude, longitude, waypointMarkers.size()));
            }
        }

        ConfigStore.MapEventListener listener = mapEventListener;
        if (listener != null)
            listener.onWaypointsChanged(waypointMarkers.size());

        // Example: with 17 markers the 18th is added and true is returned; every later call also
        // returns true without adding.
        return waypointMarkers.size() >= 18;
    }

    /**
     * currentPoint is stored in the map's coordinate form, so it is converted back with
     * toMapCoordinates before being handed out; the copy keeps callers from changing the shared
     * point.
     */
    @Override
    public CoordinateUtils.GeoPoint getCurrentPoint() {
        synchronized (this.currentPoint) {
            return CoordinateUtils.toMapCoordinates(new CoordinateUtils.GeoPoint(this.currentPoint.latitude, this.currentPoint.longitude));
        }
    }


    /**
     * Returns waypoint i converted out of the map's coordinate form, or null when i is outside 0
     * to count-1.
     */
    @Override
    public CoordinateUtils.GeoPoint getPoint(int i) {
        synchronized (waypointMarkers) {
            if ( i < 0 || i >= waypointMarkers.size())
                return null;

            LatLng latLng = waypointMarkers.get(i).getPosition();
            latLng = transformLatLng(latLng);

            return toGeoPoint(latLng);
        }
    }

    /**
     * Same as addWaypoint but redraws the route inside the lock, so a tap-added point appears on
     * the line at once.
     */
    @Override
    public boolean addWaypointAndRoute(final double latitude, final double longitude) {
        synchronized (waypointMarkers) {
            if (waypointMarkers.size() < 18) {
                waypointMarkers.add(createNumberedMarker(latitude, longitude, waypointMarkers.size()));
                drawRoute(this.waypointMarkers, false);
            }
        }

        ConfigStore.MapEventListener listener = mapEventListener;
        if (listener != null)
            listener.onWaypointsChanged(waypointMarkers.size());

        return waypointMarkers.size() >= 18;
    }

    /**
     * Redraws with the aircraft position as the first vertex, so the line runs from the aircraft
     * through every waypoint.
     */
    @Override
    public void redrawRoute() {
        drawRoute(this.waypointMarkers, true);
    }

    @Override
    public int getWaypointCount() {
        return this.waypointMarkers.size();
    }

    /**
     * Removes the old line first so only one route polyline exists, then builds the vertex list
     * from the given markers' current positions.
     */
    public final void drawRoute(@NonNull final List<Marker> waypointMarkers, boolean includeAircraft) {
        if (this.routeLine != null) {
            this.routeLine.remove();
            this.routeLine = null;
        }

        List<LatLng> points = new ArrayList<>();

        // The aircraft is prepended only when asked for and when its marker exists; otherwise the
        // line starts at waypoint 1.
        if (includeAircraft && aircraftMarker != null)
            points.add(aircraftMarker.getPosition());

        for (Marker marker : waypointMarkers)
            points.add(marker.getPosition());

        // With no waypoints no line is drawn, even when the aircraft was added as a vertex; with
        // one waypoint the polyline has a single vertex.
        this.routeLine = waypointMarkers.size() == 0 ? null :
                googleMap.addPolyline(new PolylineOptions()
                        .addAll(points)
                        .width(6)
                        .color(Color.argb(255, 255, 0, 0)));
    }

    /**
     * Removes every marker and the route line from the map, empties the list and reports a count
     * of zero to the listener, all under the list lock.
     */
    @Override
    public void clearWaypoints() {
        synchronized (waypointMarkers) {
            for (Marker marker : this.waypointMarkers)
                marker.remove();
            this.waypointMarkers.clear();
            if (this.routeLine != null)
                this.routeLine.remove();

            ConfigStore.MapEventListener listener = mapEventListener;
            if (listener != null)
                listener.onWaypointsChanged(waypointMarkers.size());
        }
    }

    /**
     * Locks on the controller so it cannot interleave with showAircraftInfo, which uses the same
     * monitor while it moves markers.
     */
    @Override
    public void clearAircraftMarker() {
        synchronized (this) {
            if (aircraftMarker != null) {
                aircraftMarker.hideInfoWindow();
                aircraftMarker.remove();
                aircraftMarker = null;
            }
        }
    }

    @Override
    public void clearTrackMarker() {
        synchronized (this) {
            if (trackMarker != null) {
                trackMarker.hideInfoWindow();
                trackMarker.remove();
                trackMarker = null;
            }
        }
    }

    /**
     * Shows a recorded aircraft sample: hides the live aircraft marker, then places the track
     * marker at the sample's position with its formatted time as the info window title and centres
     * the camera there.
     */
    @Override
    public void showAircraftInfo(VelneRiaHelper.AircraftState aircraftState) {
        if (aircraftState == null) return;

        // Done before taking the lock, because clearAircraftMarker takes the same monitor itself.
        clearAircraftMarker();
        CoordinateUtils.GeoPoint copy = aircraftState.position;
        LatLng newPosition = toLatLng(copy.latitude , copy.longitude);

        String title = AppUtils.formatTime("yyyy-MM-dd HH:mm:ss", aircraftState.getTime());

        String distance = String.format(Locale.ENGLISH, "D:%.1fm", aircraftState.distance);
        String height = String.format(Locale.ENGLISH, "H:%.1fm", aircraftState.height);
        synchronized (this)
        {
            // The marker bitmap is built once; later samples only move the existing marker, which
            // keeps each playback step cheap.
            if (trackMarker == null)
            {
                // Marker size follows the screen scale passed to attach; for example a scale of
                // 1080 gives a 75.6 px icon with empty text sized 24.2 px.
                float markerSize = scale * 0.07f;
                TextView TVMarker = new TextView(context);
                TVMarker.setText(null);
                TVMarker.setTextSize(TypedValue.COMPLEX_UNIT_PX, markerSize * 0.32f);
                TVMarker.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
                TVMarker.setPadding(0, 0, 0, 0);
                TVMarker.setTextColor(0xFF0091FF);
                TVMarker.setBackgroundResource(R.mipmap.aircraft_icon);
                AppUtils.setViewSize(markerSize, markerSize, TVMarker);

                MarkerOptions options = new MarkerOptions();
                options.position(newPosition);
                options.anchor(0.5f, 0.5f);
                options.draggable(false);
                options.icon(toBitmapDescriptor(TVMarker));
                trackMarker = googleMap.addMarker(options);
            } else {
                trackMarker.setPosition(newPosition);
            }
            trackMarker.setTitle(title);
            trackMarker.showInfoWindow();
            // Moves the camera directly, so unlike moveCameraTo it works before any location fix
            // and does not notify the event listener.
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(newPosition, zoom));
        }

    }

    /**
     * Updates the live aircraft marker and its heading, then refreshes the accuracy circle around
     * the phone's own position using the new accuracy value.
     */
    @Override
    public void updateAircraft(final double latitude, final double longitude, final float acc, final float h) {
        if (this.googleMap == null)
            return;

        // A coordinate within 0.00001 of zero counts as no fix, and both must be non-zero; for
        // example latitude 22.5 with longitude 0.000005 leaves the marker untouched.
        if (Math.abs(latitude - 0) > 0.00001 && Math.abs(longitude - 0) > 0.00001)
        {
            LatLng newPosition = toLatLng(latitude, longitude);
            if (aircraftMarker == null) {
                float markerSize = scale * 0.07f;
                TextView TVMarker = new TextView(context);
                TVMarker.setText(null);
                TVMarker.setTextSize(TypedValue.COMPLEX_UNIT_PX, markerSize * 0.32f);
                TVMarker.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
                TVMarker.setPadding(0, 0, 0, 0);
                TVMarker.setTextColor(0xFF0091FF);
                TVMarker.setBackgroundResource(R.mipmap.aircraft_icon);
                AppUtils.setViewSize(markerSize, markerSize, TVMarker);

                MarkerOptions options = new MarkerOptions();
                options.position(newPosition);
                options.anchor(0.5f, 0.5f);    // 设置锚点
                options.draggable(false);
                options.icon(toBitmapDescriptor(TVMarker));

                aircraftMarker = googleMap.addMarker(options);
            } else {
                aircraftMarker.setPosition(newPosition);
            }

            heading = h;
            CameraPosition pos = googleMap.getCameraPosition();
            // The icon angle is offset by the camera bearing so it keeps pointing the aircraft's
            // true heading on a rotated map; with bearing 30 and heading 90 this gives 420, the
            // same angle as 60 degrees.
            float requiredRotation = 360 - ((pos.bearing - h));
            aircraftMarker.setRotation(requiredRotation);
        }

        // Accuracy is stored even when the aircraft coordinates were rejected, and the circle is
        // drawn only once currentPoint has both values set.
        accuracy = acc;
        if ( currentPoint.isLatitudeUnset() || currentPoint.isLongitudeUnset() ) return;

        updateAccuracyCircle(this.currentPoint.latitude, this.currentPoint.longitude, accuracy);
    }

    /**
     * Draws a blue two-point line from the aircraft marker to the phone's current position,
     * replacing any earlier one; it does nothing until both the map and the aircraft marker exist.
     */
    @Override
    public void drawAircraftLine()
    {
        if (aircraftMarker == null || googleMap == null) return;
        if (aircraftLine != null) {
            aircraftLine.remove();
            aircraftLine = null;
        }

        List<LatLng> points = new ArrayList<>();
        points.add(aircraftMarker.getPosition());
        // currentPoint is already in map coordinates, so it is used without conversion.
        points.add(new LatLng(currentPoint.latitude, currentPoint.longitude));
        aircraftLine = googleMap.addPolyline(new PolylineOptions()
                .addAll(points)
                .width(6)
                .color(Color.argb(255, 0, 0, 255)));
    }

    // Sets the center of the accuracy circle to latLng, the radius to accuracy
    @Override
    public void updateAccuracyCircle(double latitude, double longitude, double accuracy) {
        // The circle is created on first use and then only moved and resized, so there is never
        // more than one; the map must already exist at that point.
        if (this.accuracyCircle == null) {
            // Instantiates a new CircleOptions object and defines the center and radius
            CircleOptions circleOptions = new CircleOptions()
                    .center(new LatLng(latitude, longitude))
                    .radius(accuracy)
                    .fillColor(Color.argb(102, 140, 151, 205))
                    .strokeColor(Color.argb(255, 255, 0, 0))
                    .strokeWidth(2);
            this.accuracyCircle = googleMap.addCircle(circleOptions);
        } else {
            this.accuracyCircle.setCenter(new LatLng(latitude, longitude));
            this.accuracyCircle.setRadius(accuracy);
        }
    }

    @Override
    public FrameLayout getMapView() {
        return this.mapView;
    }

    /**
     * Lets the host supply its own MapView; onCreate only builds one when this is still null.
     */
    public void setMapView(MapView mapView) {
        this.mapView = mapView;
    }

    /**
     * Puts the map view at index 0 of the root so it sits behind the other children, and arms a
     * fresh start: firstFix and the fix timer are reset and the location client connects, which
     * leads to onConnected.
     */
    @Override
    public void attach(ViewGroup rootView, float scale) {
        // The view is removed first because a view already inside another parent cannot be added
        // again.
        if (mapView != null) {
            rootView.removeView(mapView);
            rootView.addView(mapView, 0);
        }

        this.scale = scale;
        firstFix = true;
        lastLocationTime = 0;
        if (this.apiClient != null)
            this.apiClient.connect();
    }

    /**
     * Undoes attach: takes the map view out of the root, removes the aircraft and track markers,
     * stops the location source and the map's location layer, then disconnects the client.
     */
    @Override
    public void release(ViewGroup rootView) {
        if (rootView != null && mapView != null)
        {
            rootView.removeView(mapView);
        }

        if (aircraftMarker != null) {
            aircraftMarker.remove();
            aircraftMarker = null;
        }
        if (trackMarker != null) {
            trackMarker.remove();
            trackMarker = null;
        }

        // Deactivating clears the map's listener and stops fused updates before the client is
        // disconnected below.
        if (locationSource != null)
            locationSource.deactivate();

        if (googleMap != null) {
            googleMap.setLocationSource(null);
            setMyLocationEnabled(false);
        }
        if (this.apiClient != null)
            this.apiClient.disconnect();
    }

    /**
     * Turns the map's own location layer on or off only when the app holds fine or coarse location
     * permission; the custom location source is detached first in both cases.
     */
    public final void setMyLocationEnabled(final boolean enabled) {
        if (this.googleMap != null) {
            this.googleMap.setLocationSource(null);
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                this.googleMap.setMyLocationEnabled(enabled);
            }
        }
    }

    /**
     * Starts or stops fused location updates for this controller; it is a no-op until the client
     * is connected, so it is safe to call from lifecycle methods at any time.
     */
    public final void updateLocationUpdates(final boolean doIt) {
        if ((LocationServices.FusedLocationApi == null) || (this.apiClient == null) || (!this.apiClient.isConnected()))
            return;

        try {
            if (!doIt)
                LocationServices.FusedLocationApi.removeLocationUpdates(this.apiClient, this);
            else if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                // The request comes from createLocationRequest in onCreate; without it updates are
                // never requested.
                if (locationRequest != null)
                    LocationServices.FusedLocationApi.requestLocationUpdates(this.apiClient, this.locationRequest, this);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Bridges the map's location layer and the fused client: the map calls activate once its
     * location layer is enabled in onConnected, and deactivate when it stops, which starts and
     * stops updates.
     */
    public LocationSource locationSource = new LocationSource() {
        @Override
        public void activate(final OnLocationChangedListener listener) {
            locationChangedListener = listener;
            updateLocationUpdates(true);
        }

        @Override
        public void deactivate() {
            locationChangedListener = null;
            updateLocationUpdates(false);
        }
    };

    /**
     * Returns false when there is no map or no aircraft marker; otherwise asks moveCameraTo to
     * centre on the aircraft at the current zoom.
     */
    @Override
    public boolean moveToAircraft() {
        if (googleMap == null || aircraftMarker == null)
            return false;

        moveCameraTo(aircraftMarker.getPosition(), zoom);
        return true;
    }

    @Override
    public boolean moveToTrackMarker() {
        if (googleMap == null || trackMarker == null)
            return false;

        moveCameraTo(trackMarker.getPosition(), zoom);
        return true;
    }

    /**
     * Returns false when there is no map or no latitude yet; otherwise true, even if moveCameraTo
     * skipped the move because no fix has been handled.
     */
    @Override
    public boolean moveToCurrentLocation() {
        try {
            synchronized (this.currentPoint) {
                if (googleMap == null || this.currentPoint.isLatitudeUnset())
                    return false;

                moveCameraTo(new LatLng(this.currentPoint.latitude, this.currentPoint.longitude), zoom);
            }
            String s1 = Objects.toString(googleMap.getCameraPosition().target);
            String s2 = Objects.toString(currentPoint);
        } catch (Exception ex) {
            ex.getLocalizedMessage();
        }
        return true;
    }

    /**
     * Centres the camera on a point at a given zoom, re-aims the aircraft icon for the current
     * bearing and reports the position to the listener; errors are swallowed.
     */
    public final void moveCameraTo(LatLng latLng, float fZoom) {
        try {
            // only once a location fix has been handled
            if (mapState != 1 || googleMap == null)
                return;

            // The rotation is reapplied before moving, using the same formula as updateAircraft,
            // so the icon stays correct after the camera change.
            if (aircraftMarker != null) {
                CameraPosition pos = googleMap.getCameraPosition();
                float requiredRotation = pos.bearing - heading;
                aircraftMarker.setRotation(360 - requiredRotation);
            }

            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latLng.latitude, latLng.longitude), fZoom));
            // The listener receives the requested point with the camera's zoom and bearing after
            // the move.
            ConfigStore.MapEventListener listener = mapEventListener;
            if ( listener != null)
                listener.onCameraChanged(latLng.latitude, latLng.longitude, googleMap.getCameraPosition().zoom, googleMap.getCameraPosition().bearing);

        } catch (Exception ex) {
            ex.getLocalizedMessage();
        }
    }

    /**
     * Turns currentPoint into a place name on a new thread, so the blocking Geocoder call stays
     * off the caller's thread; a call made while a lookup is running, or after one found a city,
     * returns at once.
     */
    public final void reverseGeocode(final Location location) {
        // The flag is tested and set under one lock so two fixes arriving together start only one
        // thread.
        synchronized (this) {
            if (geocoding)
                return;

            geocoding = true;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Geocoder geocoder = new Geocoder(context);

                    String country = null;
                    String province = null;
                    String city = null;
                    String name = null;

                    double latitude;
                    double longitude;
                    // The point is copied under its lock, so the lookup uses one consistent
                    // latitude and longitude pair even while handleLocation updates it.
                    synchronized (currentPoint) {
                        latitude = currentPoint.latitude;
                        longitude = currentPoint.longitude;
                    }

                    // Up to 10 results are read and each overwrites locationName, so the last
                    // result in the list decides the stored name.
                    for (Address address : geocoder.getFromLocation(latitude, longitude, 10)) {
                        country = address.getCountryName();
                        province = address.getAdminArea();
                        city = address.getLocality();
                        name = address.getFeatureName();
                        // Parts are joined with no separator: country, then province and city; the
                        // feature name is used only when both province and city are empty.
                        StringBuffer buffer = new StringBuffer();
                        if (!TextUtils.isEmpty(country))
                            buffer.append(country);

                        if (!TextUtils.isEmpty(province) || !TextUtils.isEmpty(city)) {
                            if (!TextUtils.isEmpty(province))
                                buffer.append(province);
                            if (!TextUtils.isEmpty(city))
                                buffer.append(city);
                        } else if (!TextUtils.isEmpty(name))
                            buffer.append(name);

                        locationName = buffer.toString();
                    }

                    // A city in the last result leaves the flag true, ending lookups; an empty
                    // city clears it so the next fix tries again.
                    geocoding = !TextUtils.isEmpty(city);
                } catch (Exception e) {
                    geocoding = false;
                }
            }
        }).start();
    }

    /**
     * Wires the map once it is ready: click, drag and camera listeners, zoom limits and gestures;
     * the listeners forward events to mapEventListener or redraw the route.
     */
    @Override
    public void onMapReady(GoogleMap gMap)
    {
        if (gMap == null)
            return;

        googleMap = gMap;

        googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                String s1 = latLng.toString();
                String s2 = Objects.toString(mapEventListener);
                ConfigStore.MapEventListener listener = mapEventListener;
                if ( listener != null)
                    listener.onMapClicked(latLng.latitude, latLng.longitude);
            }
        });

        // Each drag step and the drag end redraw the route under the list lock, so the red line
        // follows the dragged marker.
        googleMap.setOnMarkerDragListener(new GoogleMap.OnMarkerDragListener()
        {
            @Override
            public void onMarkerDragEnd(Marker marker)
            {
                synchronized (waypointMarkers)
                {
                    drawRoute(waypointMarkers, false);
                }
            }

            @Override
            public void onMarkerDrag(Marker marker)
            {
                synchronized (waypointMarkers)
                {
                    drawRoute(waypointMarkers, false);
                }
            }

            @Override
            public void onMarkerDragStart(Marker marker)
            {
                // A 70 ms vibration marks the start of a drag.
                Vibrator vibrator = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
                vibrator.vibrate(70);
            }
        });

        // Runs on every camera frame: keeps the aircraft icon pointing its true heading while the
        // map rotates and reports the camera target, zoom and bearing to the listener.
        googleMap.setOnCameraMoveListener(new GoogleMap.OnCameraMoveListener() {
            @Override
            public void onCameraMove() {
                if ( googleMap != null) {
                    CameraPosition pos = googleMap.getCameraPosition();
                    float requiredRotation = pos.bearing - heading;
                    if (aircraftMarker != null)
                        aircraftMarker.setRotation(360 - requiredRotation);

                    LatLng latLng = googleMap.getCameraPosition().target;
                    ConfigStore.MapEventListener listener = mapEventListener;
                    if ( listener != null)
                        listener.onCameraChanged(latLng.latitude, latLng.longitude, googleMap.getCameraPosition().zoom, googleMap.getCameraPosition().bearing);
                }
            }
        });


        // Zoom 18 from the constructor lies inside this range, so the first zoomTo below is not
        // clamped.
        googleMap.setMinZoomPreference(3.0f);     // 设置地图可以缩小到的最小级别
        googleMap.setMaxZoomPreference(19.0f);    // 设置地图可以放大到的最大级别
        googleMap.moveCamera(CameraUpdateFactory.zoomTo(zoom));

        uiSettings = googleMap.getUiSettings();

        uiSettings.setMyLocationButtonEnabled(false);
        uiSettings.setCompassEnabled(false);
        uiSettings.setRotateGesturesEnabled(true);
        uiSettings.setScrollGesturesEnabled(true);
        uiSettings.setTiltGesturesEnabled(true);

        // The client may have connected before the map was ready.
        if (this.apiClient != null && this.apiClient.isConnected())
            onConnected(null);
    }

    /**
     * Builds the request used by updateLocationUpdates, with high accuracy and the intervals below
     * given in milliseconds.
     */
    @SuppressLint("RestrictedApi")
    public final void createLocationRequest() {
        this.locationRequest = new LocationRequest();
        this.locationRequest.setInterval(100);
        this.locationRequest.setFastestInterval(1000);
        this.locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    /**
     * Accepts one location fix: marks the map as located, filters out jumps, converts the point
     * into map coordinates, fans it out to the map, the listener, the circle and the camera, and
     * then starts reverse geocoding.
     */
    public final void handleLocation(final Location location, final boolean fromMyself) {
        // The fix is skipped only when it is neither the first fix nor from this controller;
        // onLocationChanged always passes true, so its fixes always get through.
        if (!(firstFix) && !fromMyself)
            return;

        // located
        mapState = 1;
        // mapState 1 is what lets moveCameraTo move the camera.
        firstFix = false;

        // The raw reported accuracy is kept apart from the accuracy field used for the circle.
        locationAccuracy = location.getAccuracy();

        // ignore fixes that jump too far from the previous raw fix
        double d = CoordinateUtils.distanceBetween(filterPoint, new CoordinateUtils.GeoPoint(location.getLatitude(), location.getLongitude()));
        // The raw point is stored before the check, so a rejected fix becomes the new reference;
        // if the next fix lands within 25 of it, that fix is accepted.
        filterPoint.set(location.getLatitude(), location.getLongitude());
        // A jump above 25 returns before currentPoint, the listeners and geocoding are touched.
        if (d > 25) {
            return;
        }

        synchronized (this.currentPoint) {
            // All later consumers get the converted point; the Location object is rewritten below
            // so the map's own dot uses the same coordinates as the markers.
            CoordinateUtils.GeoPoint point = CoordinateUtils.fromMapCoordinates(new CoordinateUtils.GeoPoint(location.getLatitude(), location.getLongitude()));
            this.currentPoint.set(point.latitude, point.longitude);
            location.setLongitude(this.currentPoint.longitude);
            location.setLatitude(this.currentPoint.latitude);
            // Local copies of the listeners are used because activate, deactivate and callers
            // elsewhere may swap these fields from other threads.
            LocationSource.OnLocationChangedListener listener = locationChangedListener;
            if (listener != null)
                listener.onLocationChanged(location);

            ConfigStore.MapEventListener eventListener = mapEventListener;
            if ( eventListener != null)
                eventListener.onLocationUpdated(this.currentPoint.latitude, this.currentPoint.longitude, true, locationName);

            long currentTime = System.currentTimeMillis();
            if (this.lastUpdateTime == 0)
                this.lastUpdateTime = currentTime;

            if (this.previousPoint == null)
                this.previousPoint = this.currentPoint;

            double locationDistance = CoordinateUtils.distanceBetween(this.previousPoint, this.currentPoint);
            this.previousPoint = this.currentPoint;

            this.lastUpdateTime = currentTime;
            updateAccuracyCircle(this.previousPoint.latitude, this.previousPoint.longitude, accuracy);

            // Only the camera target changes here, so the user's zoom and rotation are kept while
            // following.
            if (this.following)
                googleMap.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(this.currentPoint.latitude, this.currentPoint.longitude)));
        }

        // Runs for every accepted fix, but reverseGeocode itself drops the call while a lookup is
        // busy or after a city was found.
        reverseGeocode(location);
    }

    /**
     * Runs when the client connects and from onMapReady; both the map and location permission are
     * needed, so it does nothing until both are present.
     */
    @Override
    public void onConnected(@Nullable Bundle bundle)
    {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        if (( googleMap == null) || (LocationServices.FusedLocationApi == null) || (this.apiClient == null))
            return;

        // Seeds currentPoint from the last known location on a worker thread, so a position exists
        // before the first live fix arrives.
        if (!this.initialLocationPending) {
            this.initialLocationPending = true;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                            ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        return;
                    }

                    try
                    {
                        // Availability is checked first; when location is not available,
                        // getLastLocation is not called and nothing is seeded.
                        LocationAvailability locationAvailability = LocationServices.FusedLocationApi.getLocationAvailability(apiClient);
                        boolean available = locationAvailability != null && locationAvailability.isLocationAvailable();
                        Location location = available ? LocationServices.FusedLocationApi.getLastLocation(apiClient) : null;

                        initialLocationPending = false;
                        double latitude = ( available && location != null) ? location.getLatitude() : 0d;
                        double longitude = ( available && location != null) ? location.getLongitude() : 0d;

                        // The pending flag is cleared before this exit, so a later onConnected may
                        // try the lookup again.
                        if ( locationAvailability == null || !locationAvailability.isLocationAvailable())
                            return;

                        synchronized (currentPoint)
                        {
                            // A live fix accepted in the meantime has already cleared firstFix,
                            // and that newer position is not overwritten.
                            if (firstFix) {
                                CoordinateUtils.GeoPoint point = CoordinateUtils.fromMapCoordinates(new CoordinateUtils.GeoPoint(latitude, longitude));
                                currentPoint.set(point.latitude, point.longitude);
                            }
                        }

                        if ( location != null)
                            location.toString();
                    }
                    catch (Exception ex)
                    {
                        initialLocationPending = false;
                        ex.getLocalizedMessage();
                    }

                }
            }).start();
        }

        // Installing the source and enabling the location layer lets the map call activate, which
        // starts fused updates.
        googleMap.setLocationSource(locationSource);
        googleMap.setBuildingsEnabled(true);
        googleMap.setMyLocationEnabled(true);
        setSatelliteMode(satelliteMode);
    }

    @Override
    public void onConnectionSuspended(int cause) {
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult result) {
    }

    /**
     * Throttles raw fixes: a fix arriving within 100 ms of the previous one is dropped, and the
     * timer still moves forward.
     */
    @Override
    public void onLocationChanged(Location location)
    {
        long currentTime = System.currentTimeMillis();
        // The first fix after attach sets the timer and gets a delta of zero, so it is dropped;
        // for fixes at 0, 50 and 1200 ms only the last, with a delta of 1150, reaches
        // handleLocation.
        if (this.lastLocationTime == 0)
            this.lastLocationTime = currentTime;

        this.timeDelta = currentTime - this.lastLocationTime;
        this.lastLocationTime = currentTime;

        if (this.timeDelta <= 100)
            return;

        handleLocation(location, true);
    }

    /**
     * Creates the map view and location client; the application context is kept so the controller
     * does not hold onto an Activity.
     */
    @Override
    public void onCreate(Context context, final Bundle savedInstanceState)
    {
        // mapState 0 keeps moveCameraTo idle until handleLocation has accepted a fix.
        this.context = context.getApplicationContext();
        mapState = 0;
        Bundle mapViewBundle = null;
        if (savedInstanceState != null) {
            mapViewBundle = savedInstanceState.getBundle(MAP_VIEW_BUNDLE_KEY);
        }

        if ( mapView == null)
            mapView = new MapView(this.context);

        try {
            mapView.onCreate(mapViewBundle);
            mapView.getMapAsync(this);
        }
        catch (Exception ex)
        {
            // When the view fails to start, the client and request are never built, and every
            // later lifecycle call finds null fields and does nothing.
            mapView = null;
            return;
        }

        // The controller receives both connection callbacks and location updates; connect is
        // called later in attach.
        this.apiClient = new GoogleApiClient.Builder(this.context)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
        createLocationRequest();
    }

    @Override
    public void onStart()
    {
        if (mapView != null)
            mapView.onStart();
    }

    @Override
    public void onStop() {
        if (mapView != null) {
            mapView.onStop();
        }
    }

    /**
     * Fused updates stop while paused and restart in onResume, but only when the client is
     * connected.
     */
    @Override
    public void onPause() {
        if (mapView != null)
            mapView.onPause();

        if (this.apiClient != null && this.apiClient.isConnected())
            updateLocationUpdates(false);
    }

    @Override
    public void onResume()
    {
        if ( mapView != null)
            mapView.onResume();

        if (this.apiClient != null && this.apiClient.isConnected())
            updateLocationUpdates(true);
    }

    /**
     * Disconnects even a client that is still connecting, then drops the map so later calls see no
     * map, and destroys the view.
     */
    @Override
    public void onDestroy() {
        if (this.apiClient != null && ((this.apiClient.isConnected()) || (this.apiClient.isConnecting())))
            this.apiClient.disconnect();

        googleMap = null;
        if (mapView != null) {
            mapView.onDestroy();
            mapView = null;
        }
    }

    /**
     * MapView state is kept in its own nested bundle under MAP_VIEW_BUNDLE_KEY, the key onCreate
     * reads back; an existing nested bundle is reused.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        Bundle mapViewBundle = outState.getBundle(MAP_VIEW_BUNDLE_KEY);
        if (mapViewBundle == null) {
            mapViewBundle = new Bundle();
            outState.putBundle(MAP_VIEW_BUNDLE_KEY, mapViewBundle);
        }

        if ( mapView != null)
            mapView.onSaveInstanceState(mapViewBundle);
    }

    @Override
    public void onLowMemory()
    {
        if (mapView != null)
            mapView.onLowMemory();
    }

    /**
     * Renders a view, not attached to any window, into a bitmap: it is measured with no size
     * limit, laid out at that size and read from its drawing cache.
     */
    public Bitmap captureView(View view)
    {
        try {
            disableHorizontalScrolling(view);
            view.destroyDrawingCache();
            view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
            Bitmap cache = view.getDrawingCache();

            if (cache == null) return null;
            // The cached bitmap is copied so the result does not share the view's cache; a view
            // that cannot be drawn returns null.
            return cache.copy(Bitmap.Config.ARGB_8888, false);
        } catch (Throwable throwable) {
            throwable.printStackTrace();
            return null;
        }
    }

    /**
     * Turns a marker view into a map icon by wrapping it in a new FrameLayout and capturing it;
     * any failure, including an empty capture, gives null.
     */
    public BitmapDescriptor toBitmapDescriptor(View view) {
        BitmapDescriptor descriptor;
        try {
            final FrameLayout dayLayout = new FrameLayout(context);
            // The view must have no parent yet; each marker builder creates a fresh TextView for
            // this reason.
            dayLayout.addView(view);
            dayLayout.setDrawingCacheEnabled(true);
            Bitmap markBmp = captureView(dayLayout);
            descriptor = BitmapDescriptorFactory.fromBitmap(markBmp);
        } catch (Throwable ignored) {
            descriptor = null;
        }
        return descriptor;
    }

    /**
     * 向地图添加Marker点
     */
    public final Marker createMarker(double latitude, double longitude, Object tag) {
        LatLng latLng = new LatLng(latitude, longitude);

        MarkerOptions options = new MarkerOptions();
        options.position(latLng);
        options.draggable(false);
        options.icon(BitmapDescriptorFactory.fromResource(R.mipmap.map_marker_0));

        Marker oldMarker = googleMap.addMarker(options);
        oldMarker.setTag(tag);
        return oldMarker;
    }

    /**
     * Builds a waypoint marker whose label counts from 1 while the tag keeps the zero-based index;
     * for example number 2 shows 3 and is tagged 2.
     */
    public final Marker createNumberedMarker(double latitude, double longitude, int number) {
        float markerSize = scale * 0.07f;
        TextView TVMarker = new TextView(context);
        TVMarker.setText("" + (number + 1));
        TVMarker.setTextSize(TypedValue.COMPLEX_UNIT_PX, markerSize * 0.4f);
        TVMarker.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        // The top padding of 6.5 percent of the icon size moves the label into the pin's head.
        TVMarker.setPadding(0, (int)(markerSize * 0.065f), 0, 0);
        TVMarker.setTextColor(0xFF0091FF);
        TVMarker.setBackgroundResource(R.mipmap.map_marker_0);
        AppUtils.setViewSize(markerSize, markerSize, TVMarker);

        LatLng newPosition = new LatLng(latitude, longitude);

        MarkerOptions options = new MarkerOptions();
        options.position(newPosition);
        options.draggable(false);
        options.icon(toBitmapDescriptor(TVMarker));

        Marker oldMarker = googleMap.addMarker(options);
        oldMarker.setTag(number);
        return oldMarker;
    }

    /**
     * Converts a map position back out of the map's coordinate form, the inverse direction of
     * toLatLng.
     */
    public final LatLng transformLatLng(LatLng latLng) {

        CoordinateUtils.GeoPoint point = CoordinateUtils.toMapCoordinates(new CoordinateUtils.GeoPoint(latLng.latitude, latLng.longitude));
        return new LatLng(point.latitude, point.longitude);
    }

    /**
     * Feeds the route to the visitor in groups of up to three converted points, repeating the
     * whole walk iterationCount times, and returns the waypoint count; the list lock is held
     * throughout.
     */
    @Override
    public int forEachSegment(int iterationCount, ConfigStore.PointVisitor visitor)
    {
        synchronized (waypointMarkers)
        {
            // 至少要画一次，哪怕点位只有1个
            int count = waypointMarkers.size();
            // For example, an iterationCount of 0 still makes one pass.
            int times = Math.max(1, iterationCount);
            for (int j = 0; j < times; ++j)
            {
                // Groups start at 0, 3, 6 and so on: 7 waypoints give 0 to 2, 3 to 5 and then 6
                // alone, while 5 waypoints give 0 to 2 and then the pair 3 and 4.
                for (int i = 0; i < count; i += 3) {
                    CoordinateUtils.GeoPoint pt1 = toGeoPoint(transformLatLng(waypointMarkers.get(i).getPosition()));

                    CoordinateUtils.GeoPoint[] pts;
                    if (i + 2 < count)
                    {
                        CoordinateUtils.GeoPoint pt2 = i + 1 >= count ? pt1 :
                                toGeoPoint(transformLatLng(waypointMarkers.get(i + 1).getPosition()));
                        CoordinateUtils.GeoPoint pt3 = i + 2 >= count ? pt2 :
                                toGeoPoint(transformLatLng(waypointMarkers.get(i + 2).getPosition()));

                        pts = new CoordinateUtils.GeoPoint[]{pt1, pt2, pt3};
                    }
                    else if ( i + 1 < count )
                    {
                        CoordinateUtils.GeoPoint pt2 = i + 1 >= count ? pt1 :
                                toGeoPoint(transformLatLng(waypointMarkers.get(i + 1).getPosition()));
                        pts = new CoordinateUtils.GeoPoint[] { pt1, pt2 };
                    }
                    else
                        pts = new CoordinateUtils.GeoPoint[]{pt1};

                    // The visitor receives the group's starting index and the total count along
                    // with the points, so it can tell which part of the route it is handling.
                    visitor.visit(i, count, pts);
                }
            }

            // With no waypoints the visitor is never called and 0 is returned.
            return count;
        }
    }

    /**
     * Converts raw coordinates into the map's coordinate form, the same form handleLocation uses
     * for currentPoint.
     */
    public final LatLng toLatLng(double latitude, double longitude)
    {
        CoordinateUtils.GeoPoint point = CoordinateUtils.fromMapCoordinates(new CoordinateUtils.GeoPoint(latitude, longitude));
        return new LatLng(point.latitude, point.longitude);
    }

    /**
     * Copies the values as they are, with no conversion; callers convert first when they need to.
     */
    public final CoordinateUtils.GeoPoint toGeoPoint(LatLng latLng)
    {
        return new CoordinateUtils.GeoPoint(latLng.latitude, latLng.longitude);
    }
}
