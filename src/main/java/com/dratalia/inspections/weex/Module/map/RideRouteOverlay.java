/*
 * Keeps the path and its two end points. addToMap draws a start marker, an end marker and one
 * polyline through every step's points, recording each so removeFromMap can take them off.
 * zoomToSpan is separate and uses the bounds the caller passes, not the path's own.
 */
package com.dratalia.inspections.weex.Module.map;

import android.content.Context;
import android.graphics.Color;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.route.RidePath;
import com.amap.api.services.route.RideStep;
import com.dratalia.inspections.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws a riding path on the map: start and end markers and the path as one polyline.
 */
public class RideRouteOverlay {
    private final Context mContext;
    private final AMap mAMap;
    private final RidePath mRidePath;
    private final LatLonPoint mStart;
    private final LatLonPoint mEnd;
    /**
     * Start and end markers, in that order.
     */
    private final List<Marker> mMarkers = new ArrayList<>();
    /**
     * Null before addToMap and after removeFromMap.
     */
    private Polyline mPolyline;

    public RideRouteOverlay(Context context, AMap aMap, RidePath ridePath, LatLonPoint start, LatLonPoint end) {
        mContext = context;
        mAMap = aMap;
        mRidePath = ridePath;
        mStart = start;
        mEnd = end;
    }

    public void addToMap() {
        mMarkers.add(mAMap.addMarker(new MarkerOptions().position(AMapUtil.convertToLatLng(mStart))
                .icon(BitmapDescriptorFactory.fromResource(R.mipmap.amap_start))));
        mMarkers.add(mAMap.addMarker(new MarkerOptions().position(AMapUtil.convertToLatLng(mEnd))
                .icon(BitmapDescriptorFactory.fromResource(R.mipmap.amap_end))));
        List<LatLng> points = new ArrayList<>();
        // Steps are joined in order into one list, with no merging of points shared where steps
        // meet; a path without steps gives an empty line.
        for (RideStep step : mRidePath.getSteps()) {
            for (LatLonPoint point : step.getPolyline()) {
                points.add(AMapUtil.convertToLatLng(point));
            }
        }
        mPolyline = mAMap.addPolyline(new PolylineOptions().addAll(points).color(Color.rgb(0, 150, 255)).width(18));
    }

    /**
     * Calling this again, or before addToMap, does nothing, because the list is empty and the
     * polyline null.
     */
    public void removeFromMap() {
        for (Marker marker : mMarkers) {
            marker.remove();
        }
        mMarkers.clear();
        if (mPolyline != null) {
            mPolyline.remove();
            mPolyline = null;
        }
    }

    /** Moves the camera so the bounds fill the map, with a margin. */
    public void zoomToSpan(LatLngBounds bounds) {
        // 50 dp in pixels: at density 3 that is 150 px between the bounds and the map's edges.
        int padding = (int) (50 * mContext.getResources().getDisplayMetrics().density);
        mAMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, padding));
    }
}
