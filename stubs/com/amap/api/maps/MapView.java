// Stand-in for the AMap SDK (not served): the map's view. Its map (AMap) reports onMapLoaded once
// the view is first laid out; an info window is shown as a child of this view.
package com.amap.api.maps;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {
    private final AMap map = new AMap(this);
    private boolean loaded;

    public MapView(Context context) {
        super(context);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public AMap getMap() {
        return map;
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    public void onDestroy() {
        map.setMyLocationEnabled(false);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (!loaded && right > left) {
            loaded = true;
            post(new Runnable() {
                @Override
                public void run() {
                    map.loaded();
                }
            });
        }
    }
}
