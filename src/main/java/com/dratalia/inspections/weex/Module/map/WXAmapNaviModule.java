/*
 * Weex module whose rideRoute packs the start, end and theme colour into an Intent and starts
 * RideRouteActivity from the page's context.
 */
package com.dratalia.inspections.weex.Module.map;

import android.content.Context;
import android.content.Intent;

import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.common.WXModule;

/**
 * "walkerManager": opens the riding route screen. A start of 0 on either axis means "from the
 * current location".
 */
public class WXAmapNaviModule extends WXModule {

    @JSMethod
    public void rideRoute(double startLatitude, double startLongitude, double endLatitude,
                          double endLongitude, String themeColor) {
        // Without FLAG_ACTIVITY_NEW_TASK this context needs to be an Activity, because Android
        // refuses the start otherwise.
        Context context = mWXSDKInstance.getContext();
        Intent intent = new Intent(context, RideRouteActivity.class);
        // The extra keys are the names under which the screen gets its values.
        intent.putExtra("startLatitude", startLatitude);
        intent.putExtra("startLongitude", startLongitude);
        intent.putExtra("endLatitude", endLatitude);
        intent.putExtra("endLongitude", endLongitude);
        intent.putExtra("themeColor", themeColor);
        context.startActivity(intent);
    }
}
