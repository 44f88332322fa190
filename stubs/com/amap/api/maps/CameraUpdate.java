// Stand-in for the AMap SDK (not served): a camera move made by CameraUpdateFactory; the map applies
// it for its view's size.
package com.amap.api.maps;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;

public class CameraUpdate {
    static final float MIN_ZOOM = 3, MAX_ZOOM = 20;
    private final LatLng target;
    private final Float zoom;
    private final LatLngBounds bounds;
    private final int padding;

    CameraUpdate(LatLng target, Float zoom, LatLngBounds bounds, int padding) {
        this.target = target;
        this.zoom = zoom;
        this.bounds = bounds;
        this.padding = padding;
    }

    CameraPosition apply(CameraPosition camera, int width, int height) {
        LatLng newTarget = target != null ? target : camera.target;
        float newZoom = zoom != null ? zoom : camera.zoom;
        if (bounds != null) {
            // Centre of the box in Web Mercator, and the largest zoom at which it fits inside the
            // view less the padding on each side.
            double west = Projection.x(bounds.southwest.longitude), east = Projection.x(bounds.northeast.longitude);
            double north = Projection.y(bounds.northeast.latitude), south = Projection.y(bounds.southwest.latitude);
            newTarget = new LatLng(Projection.latitude((north + south) / 2), Projection.longitude((west + east) / 2));
            double fit = Math.min((width - 2 * padding) / (Projection.TILE * (east - west)),
                    (height - 2 * padding) / (Projection.TILE * (south - north)));
            newZoom = (float) (Math.log(fit) / Math.log(2));
        }
        if (!(newZoom >= MIN_ZOOM)) {
            newZoom = MIN_ZOOM;
        }
        return new CameraPosition(newTarget, Math.min(MAX_ZOOM, newZoom));
    }
}
