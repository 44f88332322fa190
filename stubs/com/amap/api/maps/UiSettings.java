// Stand-in for the AMap SDK (not served): which controls and gestures the map offers. The stand-in
// draws no controls, so the settings are taken and change nothing.
package com.amap.api.maps;

public class UiSettings {
    public void setZoomControlsEnabled(boolean enabled) {
    }

    public void setRotateGesturesEnabled(boolean enabled) {
    }

    public void setScaleControlsEnabled(boolean enabled) {
    }
}
