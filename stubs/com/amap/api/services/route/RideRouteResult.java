// Stand-in for the AMap SDK (not served): the answer to a ride route search.
package com.amap.api.services.route;

import com.amap.api.services.core.LatLonPoint;

import java.util.List;

public class RideRouteResult {
    private final LatLonPoint mStartPos;
    private final LatLonPoint mTargetPos;
    private final List<RidePath> mPaths;

    RideRouteResult(LatLonPoint startPos, LatLonPoint targetPos, List<RidePath> paths) {
        mStartPos = startPos;
        mTargetPos = targetPos;
        mPaths = paths;
    }

    public List<RidePath> getPaths() {
        return mPaths;
    }

    public LatLonPoint getStartPos() {
        return mStartPos;
    }

    public LatLonPoint getTargetPos() {
        return mTargetPos;
    }
}
