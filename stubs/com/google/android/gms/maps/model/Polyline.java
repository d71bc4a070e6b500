/*
 * Stand-in for com.google.android.gms.maps.model.Polyline of the Google Maps SDK
 * (play-services-maps is not on the class path here): a line kept by the stand-in GoogleMap until
 * remove() takes it off.
 */
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {
    private final List<Polyline> map;
    private final List<LatLng> points;
    private final float width;
    private final int color;

    /** Made by GoogleMap.addPolyline; map is the map's line list, which the line joins. */
    public Polyline(List<Polyline> map, PolylineOptions options) {
        this.map = map;
        points = new ArrayList<>(options.getPoints());
        width = options.getWidth();
        color = options.getColor();
        synchronized (map) {
            map.add(this);
        }
    }

    public void remove() {
        synchronized (map) {
            map.remove(this);
        }
    }
}
