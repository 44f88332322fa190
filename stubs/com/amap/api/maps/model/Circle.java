// Stand-in for the AMap SDK (not served): a circle in the map's overlays.
package com.amap.api.maps.model;

public class Circle {
    private final CircleOptions options;

    public Circle(CircleOptions options) {
        this.options = options;
    }

    public LatLng getCenter() {
        return options.center;
    }

    public void setCenter(LatLng center) {
        options.center = center;
    }

    public double getRadius() {
        return options.radius;
    }
}
