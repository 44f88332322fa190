// Stand-in for the AMap SDK (not served): route search. AMap's servers can't be reached, so a ride
// route is computed from the query's two points: along the meridian to the target's latitude, then
// along that parallel to the target, one step each. It answers on the main looper with code 1000.
package com.amap.api.services.route;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.LatLonPoint;

import java.util.Arrays;
import java.util.Collections;

public class RouteSearch {
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private OnRouteSearchListener mListener;

    public RouteSearch(Context context) {
    }

    public void setRouteSearchListener(OnRouteSearchListener listener) {
        mListener = listener;
    }

    public void calculateRideRouteAsyn(RideRouteQuery query) {
        LatLonPoint from = query.mFromAndTo.mFrom;
        LatLonPoint to = query.mFromAndTo.mTo;
        LatLonPoint corner = new LatLonPoint(to.getLatitude(), from.getLongitude());
        final RideRouteResult result = new RideRouteResult(from, to, Collections.singletonList(new RidePath(
                Arrays.asList(new RideStep(Arrays.asList(from, corner)), new RideStep(Arrays.asList(corner, to))))));
        mHandler.post(() -> mListener.onRideRouteSearched(result, 1000));
    }

    public interface OnRouteSearchListener {
        void onBusRouteSearched(BusRouteResult result, int errorCode);

        void onDriveRouteSearched(DriveRouteResult result, int errorCode);

        void onWalkRouteSearched(WalkRouteResult result, int errorCode);

        void onRideRouteSearched(RideRouteResult result, int errorCode);
    }

    public static class FromAndTo {
        final LatLonPoint mFrom;
        final LatLonPoint mTo;

        public FromAndTo(LatLonPoint from, LatLonPoint to) {
            mFrom = from;
            mTo = to;
        }
    }

    public static class RideRouteQuery {
        final FromAndTo mFromAndTo;

        public RideRouteQuery(FromAndTo fromAndTo, int mode) {
            mFromAndTo = fromAndTo;
        }
    }
}
