// Stand-in for the AMap SDK (not served): makes camera moves.
package com.amap.api.maps;

import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    public static CameraUpdate zoomTo(float zoom) {
        return new CameraUpdate(null, zoom, null, 0);
    }

    /** Moves the centre, keeping the zoom. */
    public static CameraUpdate changeLatLng(LatLng target) {
        return new CameraUpdate(target, null, null, 0);
    }

    public static CameraUpdate newLatLng(LatLng target) {
        return changeLatLng(target);
    }

    /** Shows the whole box, padding pixels from each edge of the view. */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        return new CameraUpdate(null, null, bounds, padding);
    }
}
