/*
 * The first position creates a marker on the parent map and registers this component under the
 * marker's id in the parent's info-window cache. Later positions only move that marker.
 */
package com.dratalia.inspections.weex.Component;

import android.content.Context;
import android.support.annotation.NonNull;
import android.widget.FrameLayout;

import com.alibaba.fastjson.JSONObject;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.dom.WXDomObject;
import com.taobao.weex.ui.component.WXComponentProp;
import com.taobao.weex.ui.component.WXVContainer;

/**
 * "weex-amap-info-window" inside a "weex-amap": its view is the info window of its own marker, put
 * on the parent map at the position the page gives ({lat, lng}).
 */
public class WXMapInfoWindowComponent extends WXVContainer<FrameLayout> {
    /**
     * Null until the first position arrives.
     */
    private Marker mMarker;

    public WXMapInfoWindowComponent(WXSDKInstance instance, WXDomObject dom, WXVContainer parent) {
        super(instance, dom, parent);
    }

    @Override
    protected FrameLayout initComponentHostView(@NonNull Context context) {
        return new FrameLayout(context);
    }

    @WXComponentProp(name = "position")
    public void setPosition(JSONObject position) {
        // Both keys are read on every call, so the page must send lat and lng together.
        LatLng latLng = new LatLng(position.getDouble("lat"), position.getDouble("lng"));
        if (mMarker == null) {
            // The parent must be a WXMapViewComponent, or this cast throws ClassCastException.
            WXMapViewComponent map = (WXMapViewComponent) getParent();
            mMarker = map.getHostView().getMap().addMarker(new MarkerOptions().position(latLng));
            map.getCachedInfoWindow().put(mMarker.getId(), this);
        } else {
            // Moving keeps the marker and its id, so the cache entry stays valid.
            mMarker.setPosition(latLng);
        }
    }
}
