/*
 * Holds the cars list as given and the AMap it draws on. addToMap creates the markers and records
 * them, and removeFromMap takes every recorded marker off and forgets them. The list is read by
 * position on each call.
 */
package com.dratalia.inspections.weex.Component;

import android.content.Context;
import android.graphics.BitmapFactory;

import com.amap.api.maps.AMap;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.dratalia.inspections.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The nearby cars as markers, one per car at its position, titled with getTitle and carrying its
 * index (an Integer) as the marker's object. Subclasses draw the marker's image.
 */
public class InfoOverlay {
    private Context mContext;
    private AMap mAMap;
    private List<NearCarInfo> mNearCarInfos;
    /**
     * Calling addToMap twice adds a second set; both stay recorded here, so one removeFromMap
     * clears all.
     */
    private List<Marker> mMarkers = new ArrayList<>();

    public InfoOverlay(Context context, AMap amap, List<NearCarInfo> nearCarInfos) {
        mContext = context;
        mAMap = amap;
        mNearCarInfos = nearCarInfos;
    }

    /**
     * Every index gets the same image, decoded from the resource anew on each call.
     */
    protected BitmapDescriptor getBitmapDescriptor(int index) {
        return BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(mContext.getResources(), R.mipmap.img_map_location));
    }

    //车辆标签：电量
    public String getTitle(int index) {
        return mNearCarInfos.get(index).getVoltage();
    }

    public void addToMap() {
        // Index i is the car's list position, reused for the title, the image and the marker's
        // object.
        for (int i = 0; i < mNearCarInfos.size(); i++) {
            NearCarInfo car = mNearCarInfos.get(i);
            Marker marker = mAMap.addMarker(new MarkerOptions()
                    .position(new LatLng(car.getLat(), car.getLng()))
                    .title(getTitle(i))
                    .icon(getBitmapDescriptor(i)));
            marker.setObject(i);
            mMarkers.add(marker);
        }
    }

    public void removeFromMap() {
        for (Marker marker : mMarkers) {
            marker.remove();
        }
        mMarkers.clear();
    }
}
