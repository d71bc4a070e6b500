/*
 * Stand-in for com.google.android.gms.maps.GoogleMap of the Google Maps SDK (play-services-maps
 * needs Google Play services, which these machines lack, and is not on the class path). The map
 * keeps the markers, lines, circles and camera it is given; it draws no tiles. getProjection()
 * converts by Web Mercator at the camera's zoom and the map view's size. A tap on the MapView
 * reaches the map-click listener; moveCamera tells the camera-move listener. While the
 * my-location layer is on, the location source set here is active and reports to the map.
 */
package com.google.android.gms.maps;

import android.graphics.Point;
import android.location.Location;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    public static final int MAP_TYPE_TERRAIN = 3;
    public static final int MAP_TYPE_HYBRID = 4;

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);

        void onMarkerDrag(Marker marker);

        void onMarkerDragEnd(Marker marker);
    }

    public interface OnCameraMoveListener {
        void onCameraMove();
    }

    private final View view;
    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private final List<Circle> circles = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2.0f, 0, 0);
    private float minZoom = 2.0f;
    private float maxZoom = 21.0f;
    private int mapType = 1;
    private boolean buildingsEnabled = true;
    private boolean myLocationEnabled = false;
    private LocationSource locationSource = null;
    private Location myLocation = null;
    private OnMapClickListener mapClickListener = null;
    private OnMarkerDragListener markerDragListener = null;
    private OnCameraMoveListener cameraMoveListener = null;

    private final LocationSource.OnLocationChangedListener myLocationListener = new LocationSource.OnLocationChangedListener() {
        @Override
        public void onLocationChanged(Location location) {
            myLocation = location;
        }
    };

    GoogleMap(View view) {
        this.view = view;
    }

    public void setMapType(int type) {
        mapType = type;
    }

    public int getMapType() {
        return mapType;
    }

    public void setBuildingsEnabled(boolean enabled) {
        buildingsEnabled = enabled;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setMinZoomPreference(float minZoomPreference) {
        minZoom = minZoomPreference;
    }

    public void setMaxZoomPreference(float maxZoomPreference) {
        maxZoom = maxZoomPreference;
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void moveCamera(CameraUpdate update) {
        CameraPosition moved = update.apply(camera);
        camera = new CameraPosition(moved.target, Math.max(minZoom, Math.min(maxZoom, moved.zoom)), moved.tilt, moved.bearing);
        if (cameraMoveListener != null)
            cameraMoveListener.onCameraMove();
    }

    public Projection getProjection() {
        return new Projection(camera, view.getWidth(), view.getHeight(), view.getResources().getDisplayMetrics().density);
    }

    public Marker addMarker(MarkerOptions options) {
        return new Marker(markers, options);
    }

    public Polyline addPolyline(PolylineOptions options) {
        return new Polyline(polylines, options);
    }

    public Circle addCircle(CircleOptions options) {
        return new Circle(circles, options);
    }

    /**
     * A null source here leaves the my-location layer with no position at all, whereas the SDK
     * treats null as a request to go back to its own default location provider.
     */
    public void setLocationSource(LocationSource source) {
        if (myLocationEnabled && locationSource != null)
            locationSource.deactivate();
        locationSource = source;
        if (myLocationEnabled && locationSource != null)
            locationSource.activate(myLocationListener);
    }

    /**
     * Unlike the SDK's setMyLocationEnabled(true), which throws SecurityException when the app
     * holds no location permission, this stub checks no permission and simply switches the layer.
     */
    public void setMyLocationEnabled(boolean enabled) {
        if (enabled == myLocationEnabled)
            return;
        myLocationEnabled = enabled;
        if (locationSource != null) {
            if (enabled)
                locationSource.activate(myLocationListener);
            else
                locationSource.deactivate();
        }
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    /**
     * The drag listener is only stored: nothing in this stub drags a marker, so its three
     * callbacks never fire, unlike the SDK, which calls them when the user long-presses and drags
     * a draggable marker.
     */
    public void setOnMarkerDragListener(OnMarkerDragListener listener) {
        markerDragListener = listener;
    }

    public void setOnCameraMoveListener(OnCameraMoveListener listener) {
        cameraMoveListener = listener;
    }

    /** A tap on the map view at this pixel. */
    void onTap(Point point) {
        if (mapClickListener != null)
            mapClickListener.onMapClick(getProjection().fromScreenLocation(point));
    }
}
