// Stand-in for the AMap SDK (not served): Web Mercator between the map's view (pixels, the camera's
// target at the centre) and LatLng, at the camera's zoom (a 256-pixel world at zoom 0).
package com.amap.api.maps;

import android.graphics.Point;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;

public class Projection {
    static final double TILE = 256;
    private final double centerX, centerY, scale;
    private final int width, height;

    Projection(CameraPosition camera, int width, int height) {
        centerX = x(camera.target.longitude);
        centerY = y(camera.target.latitude);
        scale = TILE * Math.pow(2, camera.zoom);
        this.width = width;
        this.height = height;
    }

    /** World x and y in 0..1 from the west and the north edge. */
    static double x(double longitude) {
        return (longitude + 180) / 360;
    }

    static double y(double latitude) {
        double phi = Math.toRadians(latitude);
        return 0.5 - Math.log(Math.tan(Math.PI / 4 + phi / 2)) / (2 * Math.PI);
    }

    static double longitude(double x) {
        return x * 360 - 180;
    }

    static double latitude(double y) {
        return Math.toDegrees(2 * Math.atan(Math.exp((0.5 - y) * 2 * Math.PI)) - Math.PI / 2);
    }

    public Point toScreenLocation(LatLng latLng) {
        return new Point((int) Math.round((x(latLng.longitude) - centerX) * scale + width / 2.0),
                (int) Math.round((y(latLng.latitude) - centerY) * scale + height / 2.0));
    }

    public LatLng fromScreenLocation(Point point) {
        return new LatLng(latitude(centerY + (point.y - height / 2.0) / scale),
                longitude(centerX + (point.x - width / 2.0) / scale));
    }
}
