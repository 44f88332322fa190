/*
 * Small converters for AMap coordinates: a service LatLonPoint to a map LatLng, and GCJ-02 to
 * BD-09.
 */
package com.dratalia.inspections.weex.Module.map;

import com.amap.api.maps.model.LatLng;
import com.amap.api.services.core.LatLonPoint;

public class AMapUtil {

    public static LatLng convertToLatLng(LatLonPoint point) {
        return new LatLng(point.getLatitude(), point.getLongitude());
    }

    /**
     * GCJ-02 (AMap, Tencent) to BD-09 (Baidu).
     *
     * @return {latitude, longitude}
     */
    public static double[] gcj02_To_Bd09(double lat, double lng) {
        double xPi = Math.PI * 3000.0 / 180.0;
        // Works in polar form: z is the radius and theta the angle of (lng, lat), each nudged by a
        // small periodic term. The result is then turned back to x and y and shifted.
        double z = Math.sqrt(lng * lng + lat * lat) + 0.00002 * Math.sin(lat * xPi);
        double theta = Math.atan2(lat, lng) + 0.000003 * Math.cos(lng * xPi);
        return new double[]{z * Math.sin(theta) + 0.006, z * Math.cos(theta) + 0.0065};
    }
}
