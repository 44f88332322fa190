package com.dratalia.inspections.weex.Module.map;

import android.util.Log;

import com.amap.api.navi.AMapNaviViewListener;

/**
 * Logging base for the navigation view's callbacks, as RouteNavListener is for navigation's.
 */
public class RouteNavViewListener implements AMapNaviViewListener {

    @Override
    public void onNaviCancel() {
        Log.d("route ","onNaviCancel");
    }
}
