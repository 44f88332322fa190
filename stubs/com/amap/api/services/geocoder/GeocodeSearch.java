// Stand-in for the AMap SDK (not served; its search needs AMap's servers). Reverse geocoding looks
// the query's point up in a small address table (ADDRESSES below): the nearest address within the
// query's radius is answered on the main looper with code 1000, or NOT_FOUND when none is near.
package com.amap.api.services.geocoder;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.LatLonPoint;

public class GeocodeSearch {
    public static final String AMAP = "autonavi";
    public static final int SUCCESS = 1000;
    public static final int NOT_FOUND = 1901;
    private static final double EARTH_RADIUS = 6371000;

    /** latitude, longitude, city, full address. */
    private static final Object[][] ADDRESSES = {
            {30.317368, 120.362173, "杭州市", "浙江省杭州市钱塘区白杨街道2号大街"},
            {30.259244, 120.130003, "杭州市", "浙江省杭州市西湖区北山街道北山街"},
            {31.298886, 120.585316, "苏州市", "江苏省苏州市姑苏区平江街道人民路"},
            {22.543096, 114.057865, "深圳市", "广东省深圳市福田区华强北街道深南中路"},
    };

    public interface OnGeocodeSearchListener {
        void onRegeocodeSearched(RegeocodeResult result, int rCode);

        void onGeocodeSearched(GeocodeResult result, int rCode);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private OnGeocodeSearchListener listener;

    public GeocodeSearch(Context context) {
    }

    public void setOnGeocodeSearchListener(OnGeocodeSearchListener listener) {
        this.listener = listener;
    }

    public void getFromLocationAsyn(final RegeocodeQuery query) {
        Object[] nearest = null;
        double best = query.getRadius();
        for (Object[] entry : ADDRESSES) {
            double d = distance(query.getPoint(), (Double) entry[0], (Double) entry[1]);
            if (d <= best) {
                best = d;
                nearest = entry;
            }
        }
        final RegeocodeResult result = nearest == null ? null
                : new RegeocodeResult(query, new RegeocodeAddress((String) nearest[3], (String) nearest[2]));
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onRegeocodeSearched(result, result == null ? NOT_FOUND : SUCCESS);
                }
            }
        });
    }

    /** Great-circle distance in metres. */
    private static double distance(LatLonPoint p, double latitude, double longitude) {
        double dLat = Math.toRadians(latitude - p.getLatitude());
        double dLng = Math.toRadians(longitude - p.getLongitude());
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(p.getLatitude()))
                * Math.cos(Math.toRadians(latitude)) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * EARTH_RADIUS * Math.asin(Math.sqrt(a));
    }
}
