/*
 * Stand-in for com.google.android.gms.maps.model.Circle of the Google Maps SDK (play-services-maps
 * is not on the class path here): a circle kept by the stand-in GoogleMap, whose centre and radius
 * can be moved.
 */
package com.google.android.gms.maps.model;

import java.util.List;

public final class Circle {
    private final int fillColor;
    private final int strokeColor;
    private final float strokeWidth;
    private LatLng center;
    private double radius;

    /** Made by GoogleMap.addCircle; map is the map's circle list, which the circle joins. */
    public Circle(List<Circle> map, CircleOptions options) {
        center = options.getCenter();
        radius = options.getRadius();
        fillColor = options.getFillColor();
        strokeColor = options.getStrokeColor();
        strokeWidth = options.getStrokeWidth();
        synchronized (map) {
            map.add(this);
        }
    }

    public void setCenter(LatLng center) {
        this.center = center;
    }

    public void setRadius(double radius) {
        this.radius = radius;
    }
}
