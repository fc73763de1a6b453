/*
 * Stand-in for Google Maps SDK's Circle: a circle on the map, holding the values its options had
 * when it was added; remove() takes it off the map.
 */
package com.google.android.gms.maps.model;

import java.util.List;

public final class Circle {

    private final List<Circle> onMap;
    private final LatLng center;
    private final double radius;
    private final int strokeColor;
    private final int fillColor;

    /** Made by GoogleMap.addCircle; onMap is the map's list of circles, which holds this one. */
    public Circle(CircleOptions options, List<Circle> onMap) {
        this.onMap = onMap;
        this.center = options.getCenter();
        this.radius = options.getRadius();
        this.strokeColor = options.getStrokeColor();
        this.fillColor = options.getFillColor();
    }

    public void remove() {
        onMap.remove(this);
    }

    public LatLng getCenter() {
        return center;
    }

    public double getRadius() {
        return radius;
    }

    public int getStrokeColor() {
        return strokeColor;
    }

    public int getFillColor() {
        return fillColor;
    }
}
