/*
 * Receives every AMapNaviListener callback and, for most of them, writes one debug line so the
 * navigation flow can be followed in the platform log. Parameters are mostly dropped; only
 * onStartNavi and onCalculateRouteFailure add their int argument to the message. No fields are
 * kept, so how often an instance is added or removed on AMapNavi does not change its behaviour.
 * RideRouteActivity extends it anonymously for onCalculateRouteSuccess and calls super before
 * switching to the navigation view.
 */
package com.dratalia.inspections.weex.Module.map;

import android.util.Log;

import com.amap.api.navi.AMapNaviListener;
import com.amap.api.navi.model.AMapLaneInfo;
import com.amap.api.navi.model.AMapModelCross;
import com.amap.api.navi.model.AMapNaviCameraInfo;
import com.amap.api.navi.model.AMapNaviCross;
import com.amap.api.navi.model.AMapNaviInfo;
import com.amap.api.navi.model.AMapNaviLocation;
import com.amap.api.navi.model.AMapNaviTrafficFacilityInfo;
import com.amap.api.navi.model.AMapServiceAreaInfo;
import com.amap.api.navi.model.AimLessModeCongestionInfo;
import com.amap.api.navi.model.AimLessModeStat;
import com.amap.api.navi.model.NaviInfo;
import com.autonavi.tbt.TrafficFacilityInfo;

/**
 *骑行导航监听类
 *
 * Logging base implementation of AMapNaviListener. Subclasses override only the callbacks they
 * act on and call super to keep the log line. All messages use the tag "route ". The callbacks
 * with empty bodies log nothing.
 */
public class RouteNavListener implements AMapNaviListener {
    @Override
    public void onInitNaviFailure() {
        Log.d("route ","onInitNaviFailure");
    }

    @Override
    public void onInitNaviSuccess() {
        Log.d("route ","onInitNaviSuccess");
    }

    @Override
    public void onStartNavi(int i) {
        // The int is appended with no separator, so a value of 1 logs as "onStartNavi1".
        Log.d("route ","onStartNavi"+i);
    }

    @Override
    public void onTrafficStatusUpdate() {
        Log.d("route ","onTrafficStatusUpdate");

    }

    @Override
    public void onLocationChange(AMapNaviLocation aMapNaviLocation) {
        Log.d("route ","onLocationChange");
    }

    @Override
    public void onGetNavigationText(int i, String s) {
        // Logs the same message as the one-argument overload and drops the text, so the log cannot
        // tell the two apart.
        Log.d("route ","onGetNavigationText");
    }

    @Override
    public void onGetNavigationText(String s) {
        Log.d("route ","onGetNavigationText");
    }

    @Override
    public void onEndEmulatorNavi() {
        Log.d("route ","onEndEmulatorNavi");
    }

    @Override
    public void onArriveDestination() {
        Log.d("route ","onArriveDestination");
    }

    @Override
    public void onCalculateRouteFailure(int i) {
        // Unlike onStartNavi, this adds a " : " separator, so code 3 logs as
        // "onCalculateRouteFailure : 3".
        Log.d("route ","onCalculateRouteFailure : "+i);
    }

    @Override
    public void onReCalculateRouteForYaw() {
        Log.d("route ","onReCalculateRouteForYaw");
    }

    @Override
    public void onReCalculateRouteForTrafficJam() {
        Log.d("route ","onReCalculateRouteForTrafficJam");
    }

    @Override
    public void onArrivedWayPoint(int i) {
        // The way-point index is not logged, so arrivals at different way points look the same.
        Log.d("route ","onArrivedWayPoint");
    }

    @Override
    public void onGpsOpenStatus(boolean b) {
        Log.d("route ","onGpsOpenStatus");
    }

    @Override
    public void onNaviInfoUpdate(NaviInfo naviInfo) {
        Log.d("route ","onNaviInfoUpdate");
    }

    @Override
    public void onNaviInfoUpdated(AMapNaviInfo aMapNaviInfo) {
        // The trailing "xx" is the only thing that tells this line apart from onNaviInfoUpdate's.
        Log.d("route ","onNaviInfoUpdated xx");
    }

    @Override
    public void updateCameraInfo(AMapNaviCameraInfo[] aMapNaviCameraInfos) {
        Log.d("route ","updateCameraInfo");
    }

    @Override
    public void onServiceAreaUpdate(AMapServiceAreaInfo[] aMapServiceAreaInfos) {
        Log.d("route ","onServiceAreaUpdate");
    }

    @Override
    public void showCross(AMapNaviCross aMapNaviCross) {
        Log.d("route ","showCross");
    }

    @Override
    public void hideCross() {
        Log.d("route ","hideCross");
    }

    /**
     * A subclass that calls super here gets no log line, unlike most other callbacks.
     */
    @Override
    public void showModeCross(AMapModelCross aMapModelCross) {

    }

    @Override
    public void hideModeCross() {

    }

    @Override
    public void showLaneInfo(AMapLaneInfo[] aMapLaneInfos, byte[] bytes, byte[] bytes1) {

    }

    @Override
    public void hideLaneInfo() {

    }

    @Override
    public void onCalculateRouteSuccess(int[] ints) {
        // In RideRouteActivity this line is written before the toolbar is hidden and the
        // navigation view is shown, because the override calls super first.
        Log.d("route ","onCalculateRouteSuccess");
    }

    @Override
    public void notifyParallelRoad(int i) {
        Log.d("route ","notifyParallelRoad");
    }

    /**
     * Three overloads take different parameter types, and none of them logs anything.
     */
    @Override
    public void OnUpdateTrafficFacility(AMapNaviTrafficFacilityInfo aMapNaviTrafficFacilityInfo) {

    }

    @Override
    public void OnUpdateTrafficFacility(AMapNaviTrafficFacilityInfo[] aMapNaviTrafficFacilityInfos) {

    }

    @Override
    public void OnUpdateTrafficFacility(TrafficFacilityInfo trafficFacilityInfo) {

    }

    @Override
    public void updateAimlessModeStatistics(AimLessModeStat aimLessModeStat) {

    }

    @Override
    public void updateAimlessModeCongestionInfo(AimLessModeCongestionInfo aimLessModeCongestionInfo) {

    }

    @Override
    public void onPlayRing(int i) {

    }
}
