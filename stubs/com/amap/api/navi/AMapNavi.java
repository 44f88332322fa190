// Stand-in for the AMap SDK (not served): riding navigation. AMap's route servers can't be reached,
// so a ride route runs straight from the device's last location fix (the platform LocationManager)
// to the destination; listeners hear the outcome on the main looper, as from the real navigator.
package com.amap.api.navi;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.navi.model.NaviLatLng;

import java.util.ArrayList;
import java.util.List;

public class AMapNavi {
    /** onCalculateRouteFailure's code when the device has no location fix to start from. */
    public static final int NO_LOCATION = -1;
    private static AMapNavi sInstance;

    private final Context mContext;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<AMapNaviListener> mListeners = new ArrayList<>();
    private NaviLatLng[] mRoute;
    private int mRouteId;

    private AMapNavi(Context context) {
        mContext = context.getApplicationContext();
    }

    public static synchronized AMapNavi getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new AMapNavi(context);
        }
        return sInstance;
    }

    public void addAMapNaviListener(AMapNaviListener listener) {
        mListeners.add(listener);
    }

    public void removeAMapNaviListener(AMapNaviListener listener) {
        mListeners.remove(listener);
    }

    public boolean calculateRideRoute(final NaviLatLng to) {
        LocationManager manager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        final Location from = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        mHandler.post(() -> {
            if (from != null) {
                mRoute = new NaviLatLng[]{new NaviLatLng(from.getLatitude(), from.getLongitude()), to};
                mRouteId++;
            }
            for (AMapNaviListener listener : new ArrayList<>(mListeners)) {
                if (from == null) {
                    listener.onCalculateRouteFailure(NO_LOCATION);
                } else {
                    listener.onCalculateRouteSuccess(new int[]{mRouteId});
                }
            }
        });
        return from != null;
    }

    /** Starts navigating the calculated route; false when there is none. */
    public boolean startNavi(int type) {
        if (mRoute == null) {
            return false;
        }
        for (AMapNaviListener listener : new ArrayList<>(mListeners)) {
            listener.onStartNavi(type);
        }
        return true;
    }

    public void stopNavi() {
        mRoute = null;
    }

    public void destroy() {
        mListeners.clear();
        synchronized (AMapNavi.class) {
            sInstance = null;
        }
    }
}
