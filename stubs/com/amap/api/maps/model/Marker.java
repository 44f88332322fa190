// Stand-in for the AMap SDK (not served): a marker on the map. It lives in the map's overlays until
// removed, at a position on the map or pinned to a point of the view; its info window is shown by
// the map (AMap.tapMarker).
package com.amap.api.maps.model;

import android.graphics.Point;

import com.amap.api.maps.AMap;

public class Marker {
    private static int sCount;
    private final String id = "Marker" + ++sCount;
    private final AMap map;
    private MarkerOptions options;
    private Object object;
    private Point pixel;

    public Marker(AMap map, MarkerOptions options) {
        this.map = map;
        this.options = options;
    }

    public String getId() {
        return id;
    }

    public LatLng getPosition() {
        return pixel != null ? map.getProjection().fromScreenLocation(pixel) : options.getPosition();
    }

    public void setPosition(LatLng position) {
        pixel = null;
        options.position(position);
    }

    /** Pins the marker to a point of the view: it stays there as the camera moves. */
    public void setPositionByPixels(int x, int y) {
        pixel = new Point(x, y);
    }

    public String getTitle() {
        return options.getTitle();
    }

    public MarkerOptions getOptions() {
        return options;
    }

    public void setMarkerOptions(MarkerOptions options) {
        this.options = options;
    }

    public Object getObject() {
        return object;
    }

    public void setObject(Object object) {
        this.object = object;
    }

    public void showInfoWindow() {
        map.showInfoWindow(this, true);
    }

    public void hideInfoWindow() {
        map.showInfoWindow(this, false);
    }

    public void remove() {
        hideInfoWindow();
        map.getOverlays().remove(this);
    }

    public void destroy() {
        remove();
    }
}
