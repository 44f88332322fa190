// Stand-in for the AMap SDK (not served): how my-location is shown and how often it is located.
package com.amap.api.maps.model;

public class MyLocationStyle {
    public static final int LOCATION_TYPE_LOCATE = 1;
    /**
     * Only interval is read; the real SDK also draws my-location by these other settings.
     */
    private int type = LOCATION_TYPE_LOCATE;
    private boolean show = true;
    private long interval = 2000;
    private int radiusFillColor;
    private float strokeWidth;

    public MyLocationStyle myLocationType(int type) {
        this.type = type;
        return this;
    }

    public MyLocationStyle showMyLocation(boolean show) {
        this.show = show;
        return this;
    }

    public MyLocationStyle interval(long interval) {
        this.interval = interval;
        return this;
    }

    public MyLocationStyle radiusFillColor(int color) {
        radiusFillColor = color;
        return this;
    }

    public MyLocationStyle strokeWidth(float width) {
        strokeWidth = width;
        return this;
    }

    public long getInterval() {
        return interval;
    }
}
