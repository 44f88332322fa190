// Stand-in for the AMap SDK (not served): which controls and gestures the map offers.
package com.amap.api.maps;

public class UiSettings {
    private boolean zoomControls = true, rotateGestures = true, scaleControls;

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControls = enabled;
    }

    public void setRotateGesturesEnabled(boolean enabled) {
        rotateGestures = enabled;
    }

    public void setScaleControlsEnabled(boolean enabled) {
        scaleControls = enabled;
    }
}
