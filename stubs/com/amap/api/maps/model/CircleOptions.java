// Stand-in for the AMap SDK (not served): what a circle is made of (radius in metres).
package com.amap.api.maps.model;

public class CircleOptions {
    LatLng center;
    double radius;
    private int fillColor;
    private float strokeWidth;

    public CircleOptions center(LatLng center) {
        this.center = center;
        return this;
    }

    public CircleOptions radius(double radius) {
        this.radius = radius;
        return this;
    }

    public CircleOptions fillColor(int color) {
        fillColor = color;
        return this;
    }

    public CircleOptions strokeWidth(float width) {
        strokeWidth = width;
        return this;
    }
}
