/*
 * Stand-in for com.google.android.gms.maps.model.Marker of the Google Maps SDK (play-services-maps
 * is not on the class path here): a marker kept by the stand-in GoogleMap. It holds its position,
 * rotation, title, tag and info-window state; remove() takes it off the map.
 */
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {
    private final List<Marker> map;
    private final float anchorU;
    private final float anchorV;
    private final boolean draggable;
    private final BitmapDescriptor icon;
    private LatLng position;
    private float rotation;
    private String title;
    private Object tag;
    private boolean infoWindowShown;

    /** Made by GoogleMap.addMarker; map is the map's marker list, which the marker joins. */
    public Marker(List<Marker> map, MarkerOptions options) {
        this.map = map;
        position = options.getPosition();
        anchorU = options.getAnchorU();
        anchorV = options.getAnchorV();
        draggable = options.isDraggable();
        icon = options.getIcon();
        synchronized (map) {
            map.add(this);
        }
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng latLng) {
        position = latLng;
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public void showInfoWindow() {
        infoWindowShown = true;
    }

    public void hideInfoWindow() {
        infoWindowShown = false;
    }

    public void remove() {
        synchronized (map) {
            map.remove(this);
        }
    }
}
