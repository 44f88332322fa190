// Stand-in for the AMap SDK (not served): a polyline in the map's overlays until removed.
package com.amap.api.maps.model;

import java.util.ArrayList;
import java.util.List;

public class Polyline {
    private final List<?> overlays;
    private final PolylineOptions options;

    public Polyline(List<?> overlays, PolylineOptions options) {
        this.overlays = overlays;
        this.options = options;
    }

    public List<LatLng> getPoints() {
        return new ArrayList<>(options.getPoints());
    }

    public void remove() {
        overlays.remove(this);
    }
}
