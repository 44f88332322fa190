// Stand-in for the AMap SDK (not served): what the navigation view reports to the app.
package com.amap.api.navi;

public interface AMapNaviViewListener {
    /** The user closed navigation with the view's close control. */
    void onNaviCancel();
}
