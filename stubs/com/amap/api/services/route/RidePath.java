// Stand-in for the AMap SDK (not served): one riding path of a route result.
package com.amap.api.services.route;

import java.util.List;

public class RidePath {
    private final List<RideStep> mSteps;

    RidePath(List<RideStep> steps) {
        mSteps = steps;
    }

    public List<RideStep> getSteps() {
        return mSteps;
    }
}
