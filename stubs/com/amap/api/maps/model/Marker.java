// Stand-in for the AMap SDK (not served): a marker on the map. It lives in the map's overlays until
// removed; its info window is shown by the map (AMap.tapMarker).
package com.amap.api.maps.model;

import android.graphics.Point;

import com.amap.api.maps.AMap;

public class Marker {
    private static int sCount;
    private final String id = "Marker" + ++sCount;
    private final AMap map;
    private MarkerOptions options;
    private Object object;

    public Marker(AMap map, MarkerOptions options) {
        this.map = map;
        this.options = options;
    }

    public String getId() {
        return id;
    }

    public LatLng getPosition() {
        return options.getPosition();
    }

    public void setPosition(LatLng position) {
        options.position(position);
    }

    /** Puts the marker at a point of the view, as the map projects it now. */
    public void setPositionByPixels(int x, int y) {
        setPosition(map.getProjection().fromScreenLocation(new Point(x, y)));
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
