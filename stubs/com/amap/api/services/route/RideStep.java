// Stand-in for the AMap SDK (not served): one step of a riding path, as a polyline.
package com.amap.api.services.route;

import com.amap.api.services.core.LatLonPoint;

import java.util.List;

public class RideStep {
    private final List<LatLonPoint> mPolyline;

    RideStep(List<LatLonPoint> polyline) {
        mPolyline = polyline;
    }

    public List<LatLonPoint> getPolyline() {
        return mPolyline;
    }
}
