/*
 * Shows a riding route on an AMap map between a start and an end point passed as intent extras,
 * and offers either in-app ride navigation or handing the destination to an external map app.
 * onCreate reads the extras, sets up the map and its location layer, places markers and posts a
 * SearchRunnable on mHandler. The runnable waits until mStartPoint is known, then starts an
 * asynchronous ride query. The start point can come from the extras, the map's current location or
 * onMyLocationChange. The result arrives in onRideRouteSearched, which draws it as an overlay.
 * Tapping walk_navi asks AMapNavi for a ride route, and its success callback swaps the map layout
 * for the navigation view until navigation is cancelled.
 */
package com.dratalia.inspections.weex.Module.map;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;
import com.amap.api.navi.AMapNavi;
import com.amap.api.navi.AMapNaviView;
import com.amap.api.navi.model.NaviLatLng;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.route.BusRouteResult;
import com.amap.api.services.route.DriveRouteResult;
import com.amap.api.services.route.RidePath;
import com.amap.api.services.route.RideRouteResult;
import com.amap.api.services.route.RideStep;
import com.amap.api.services.route.RouteSearch;
import com.amap.api.services.route.WalkRouteResult;
import com.dratalia.inspections.R;

import java.util.List;

/**
 * Acts as its own listener for map clicks, markers, info windows, route search results and
 * location changes. registerListener and initAndLoc wire these up, and only the route search and
 * location callbacks do any real work.
 */
public class RideRouteActivity extends Activity implements
        AMap.OnMapClickListener, AMap.OnMarkerClickListener,
        AMap.OnInfoWindowClickListener, AMap.InfoWindowAdapter,
        RouteSearch.OnRouteSearchListener,AMap.OnMyLocationChangeListener {
    private AMap aMap;
    private MapView mapView;
    private Context mContext;
    private RouteSearch mRouteSearch;
    private RideRouteResult mRideRouteResult;
    private RelativeLayout mToolbarLayout;

    /**
     * Null until known. SearchRunnable waits on this field, and onMyLocationChange overwrites it
     * with each new fix, so the query uses whatever point is set when the runnable next runs.
     */
    private LatLonPoint mStartPoint;
    //初始值
    private LatLonPoint mEndPoint = new LatLonPoint(39.995576, 116.481288);
    private final int ROUTE_TYPE_RIDE = 4;
    private ProgressDialog progDialog = null;

    /**
     * Kept so the start marker is added once; onMyLocationChange adds a marker only while this is
     * null.
     */
    private Marker mStartMarker;
    /**
     * Main-thread handler that carries SearchRunnable's repeated checks; onDestroy clears every
     * callback still pending on it.
     */
    private Handler mHandler;

    //地图导航显示
    private AMapNavi mAMapNavi;
    private AMapNaviView mAMapNaviView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.route_activity);
        Intent intent = getIntent();
        mHandler = new Handler();

        // A missing extra reads as 0.0, and a zero in either start coordinate means no start was
        // given. For example, startLatitude 39.9 with startLongitude 0.0 falls back to the device
        // location.
        double startLatitude = intent.getDoubleExtra("startLatitude",0.0);
        double startLongitude = intent.getDoubleExtra("startLongitude",0.0);
        double endLatitude = intent.getDoubleExtra("endLatitude",0.0);
        double endLongitude = intent.getDoubleExtra("endLongitude",0.0);
        // Color.parseColor throws IllegalArgumentException for text it cannot parse, so this extra
        // must be in a form such as "#RRGGBB".
        String themeColor = intent.getStringExtra("themeColor");
        mToolbarLayout = (RelativeLayout) findViewById(R.id.toolBar);
        if(themeColor !=null){
            mToolbarLayout.setBackgroundColor(Color.parseColor(themeColor));
        }

        findViewById(R.id.img_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mContext = this.getApplicationContext();
        mapView = (MapView) findViewById(R.id.route_map);
        // Must run before initAndLoc, which calls mapView.getMap.
        mapView.onCreate(savedInstanceState);// 此方法必须重写
        initAndLoc();
        initClickListener();
        // Comes after initAndLoc because the fallback reads aMap. getMyLocation can still be null
        // this early, which leaves mStartPoint null for onMyLocationChange to fill.
        if(startLatitude != 0.0 && startLongitude != 0.0){
            mStartPoint = new LatLonPoint(startLatitude, startLongitude);
        }else{
            Location location  = aMap.getMyLocation();
            if (location != null) {
                mStartPoint = new LatLonPoint(location.getLatitude(), location.getLongitude());
            }
        }
        // The end point gets no zero check, so missing extras put it at latitude 0, longitude 0.
        mEndPoint = new LatLonPoint(endLatitude, endLongitude);
        setFromAndToMarker();
        // Only posts the work; the query itself is issued later from mHandler, and its result
        // comes back asynchronously.
        searchRouteResult(ROUTE_TYPE_RIDE, 0);
        mAMapNaviView = (AMapNaviView) findViewById(R.id.navi_view);
        // Cancelling navigation restores the toolbar and the map layout that
        // onCalculateRouteSuccess in initClickListener hid.
        mAMapNaviView.setAMapNaviViewListener(new RouteNavViewListener(){
            @Override
            public void onNaviCancel() {
                super.onNaviCancel();
                findViewById(R.id.relative).setVisibility(View.VISIBLE);
                mToolbarLayout.setVisibility(View.VISIBLE);
                mAMapNaviView.setVisibility(View.GONE);
            }
        });
        mAMapNaviView.onCreate(savedInstanceState);// 此方法必须重写
        mAMapNavi = AMapNavi.getInstance(getApplicationContext());
    }

    /**
     * 给起点Marker设置图标，并添加到地图上。
     */
    private void setFromAndToMarker() {
        // With no start point yet, only the end marker is added here; onMyLocationChange adds the
        // start marker later.
        if(mStartPoint!=null){
            mStartMarker = aMap.addMarker(new MarkerOptions()
                    .position(AMapUtil.convertToLatLng(mStartPoint))
                    .icon(BitmapDescriptorFactory.fromResource(R.mipmap.amap_start)));
        }

        aMap.addMarker(new MarkerOptions()
                .position(AMapUtil.convertToLatLng(mEndPoint))
                .icon(BitmapDescriptorFactory.fromResource(R.mipmap.amap_end)));
    }

    /**
     * 初始化AMap对象
     */
    private void initAndLoc() {
        // getMap is called only while aMap is null, so a second call reuses the same map.
        if (aMap == null) {
            aMap = mapView.getMap();
        }
        registerListener();

        mRouteSearch = new RouteSearch(this);
        mRouteSearch.setRouteSearchListener(this);

        // Turns on the location layer that feeds getMyLocation and the onMyLocationChange
        // callback.
        aMap.setMyLocationEnabled(true);
        MyLocationStyle myLocationStyle = aMap.getMyLocationStyle();
        // An alpha of 50 out of 255 keeps the accuracy circle mostly transparent, and a stroke
        // width of 0 draws it with no outline.
        myLocationStyle.radiusFillColor(Color.argb(50, 80, 122, 255));
        myLocationStyle.strokeWidth(0);
        myLocationStyle.myLocationType(6);
        aMap.setMyLocationStyle(myLocationStyle);
    }

    /**
     * 注册监听
     */
    private void registerListener() {
        aMap.setOnMapClickListener(this);
        aMap.setOnMarkerClickListener(this);
        aMap.setOnInfoWindowClickListener(this);
        aMap.setInfoWindowAdapter(this);
        aMap.setOnMyLocationChangeListener(this);
    }
    /**
     * Returning null here and from getInfoWindow supplies no custom view for any marker.
     */
    @Override
    public View getInfoContents(Marker marker) {
        return null;
    }

    @Override
    public View getInfoWindow(Marker marker) {
        return null;
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
    }

    /**
     * Returning false leaves the click unmarked as handled by this method.
     */
    @Override
    public boolean onMarkerClick(Marker marker) {
        return false;
    }

    @Override
    public void onMapClick(LatLng latLng) {
    }

    private void initClickListener() {
        ImageView locationBtn = (ImageView) findViewById(R.id.location);
        LinearLayout walkNavLinear = (LinearLayout) findViewById(R.id.walk_navi);
        LinearLayout moreNavLinear = (LinearLayout) findViewById(R.id.more_navi);
        // Recentres on the latest fix without changing the zoom, and does nothing while no fix
        // exists.
        locationBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Location location  = aMap.getMyLocation();
                if (location != null) {
                    aMap.moveCamera(CameraUpdateFactory.changeLatLng(
                            new LatLng(location.getLatitude(), location.getLongitude())));
                }
            }
        });

        // Final and created once, so each tap removes and re-adds this same instance.
        final RouteNavListener aMapNaviListener = new RouteNavListener() {
            @Override
            public void onCalculateRouteSuccess(int[] ids) {
                super.onCalculateRouteSuccess(ids);
                // Hides the toolbar and the map layout and shows the navigation view; onNaviCancel
                // in onCreate reverses this.
                mToolbarLayout.setVisibility(View.GONE);
                findViewById(R.id.relative).setVisibility(View.GONE);
                mAMapNaviView.setVisibility(View.VISIBLE);
                mAMapNavi.startNavi(1);
            }
        };
        walkNavLinear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removed first, so repeated taps leave the listener registered once.
                mAMapNavi.removeAMapNaviListener(aMapNaviListener);
                mAMapNavi.addAMapNaviListener(aMapNaviListener);
                if(mEndPoint != null){
                    NaviLatLng endLatLng = new NaviLatLng(mEndPoint.getLatitude(),mEndPoint.getLongitude());
                    // Only the destination is passed, and the outcome comes back through
                    // aMapNaviListener's callbacks.
                    mAMapNavi.calculateRideRoute(endLatLng);
                }
            }
        });
        moreNavLinear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showOtherMapsSheet();
            }
        });
    }

    private void showOtherMapsSheet(){
        // Each of the three items first checks with AppInstallUtil.isAvailable that its package is
        // installed, then opens that app with a route URI; if it is not installed, a toast is
        // shown instead.
        new ActionSheetDialog(this).builder()
                .setTitle("选择其他地图进行导航")
                .setCancelable(true)
                .setCanceledOnTouchOutside(true)
                .addSheetItem("百度地图", ActionSheetDialog.SheetItemColor.Blue,
                        new ActionSheetDialog.OnSheetItemClickListener() {
                            @Override
                            public void onClick(int which) {
                                boolean isInstall = AppInstallUtil.isAvailable(RideRouteActivity.this, "com.baidu.BaiduMap");
                                if (isInstall) {
                                    // This empty array is never read: it is replaced when a
                                    // location exists, and the branch without a location returns
                                    // first.
                                    double[] startLocation = new double[]{};
                                    Location local = aMap.getMyLocation();
                                    if(local!=null){
                                        // Both the current location and the destination go through
                                        // gcj02_To_Bd09 before being put into the URI, and the two
                                        // values are written in the order that method returns
                                        // them.
                                        startLocation = AMapUtil.gcj02_To_Bd09(local.getLatitude(), local.getLongitude());
                                    }else{
                                        Toast.makeText(RideRouteActivity.this, "请开启定位并打开定位权限", Toast.LENGTH_SHORT).show();
                                        return;
                                    }
                                    double[] endLocation = AMapUtil.gcj02_To_Bd09(mEndPoint.getLatitude(), mEndPoint.getLongitude());
                                    Intent intent = new Intent();
                                    intent.setData(Uri.parse("baidumap://map/direction?origin=name:我的位置|latlng:"
                                            + startLocation[0] + "," + startLocation[1] + "&destination="
                                            + endLocation[0] + "," + endLocation[1] + "&mode=riding&sy=0&index=0&target=1"));
                                    intent.setPackage("com.baidu.BaiduMap");
                                    startActivity(intent);
                                } else {
                                    Toast.makeText(RideRouteActivity.this, "没有安装百度地图客户端，请先下载该地图应用", Toast.LENGTH_SHORT).show();
                                }
                            }
                        })
                .addSheetItem("高德地图", ActionSheetDialog.SheetItemColor.Blue,
                        new ActionSheetDialog.OnSheetItemClickListener() {
                            @Override
                            public void onClick(int which) {
                                boolean isInstall = AppInstallUtil.isAvailable(RideRouteActivity.this, "com.autonavi.minimap");
                                if (isInstall) {
                                    // Only the destination is sent, as the dlat and dlon
                                    // parameters, with no coordinate conversion.
                                    Intent intent = new Intent(Intent.ACTION_VIEW,
                                            Uri.parse("androidamap://route?sourceApplication=骑缘GO" +
                                                    "&dlat=" +mEndPoint.getLatitude() +
                                                    "&dlon=" + mEndPoint.getLongitude() + "&dev=0&t=3"));
                                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                                    startActivity(intent);
                                } else {
                                    Toast.makeText(RideRouteActivity.this, "没有安装高德地图客户端，请先下载该地图应用", Toast.LENGTH_SHORT).show();
                                }
                            }
                        })
                .addSheetItem("腾讯地图", ActionSheetDialog.SheetItemColor.Blue,
                        new ActionSheetDialog.OnSheetItemClickListener() {
                            @Override
                            public void onClick(int which) {
                                boolean isInstall = AppInstallUtil.isAvailable(RideRouteActivity.this, "com.tencent.map");
                                if (isInstall) {
                                    Intent intent = new Intent();
                                    intent.setAction(Intent.ACTION_VIEW);
                                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                                    // The destination goes into tocoord as latitude,longitude,
                                    // unconverted; no origin is given.
                                    intent.setData(Uri.parse("qqmap://map/routeplan?type=ride&to=我的目的地&"
                                            + "tocoord=" + mEndPoint.getLatitude() + ","
                                            + mEndPoint.getLongitude()));
                                    startActivity(intent);
                                } else {
                                    Toast.makeText(RideRouteActivity.this, "没有安装腾讯地图客户端，请先下载该地图应用", Toast.LENGTH_SHORT).show();
                                }
                            }
                        }).show();
    }

    /**
     * 开始搜索路径规划方案
     */
    public void searchRouteResult(int routeType, int mode) {
        // The dialog is dismissed in onRideRouteSearched or onDestroy, so it stays up while
        // SearchRunnable is still waiting for a start point.
        showProgressDialog();
        // A missing end point only produces a toast, and the search is still posted.
        if (mEndPoint == null) {
            ToastUtil.show(mContext, "终点未设置");
        }
        if(mHandler != null){
            mHandler.post(new SearchRunnable());
        }

    }

    @Override
    public void onBusRouteSearched(BusRouteResult busRouteResult,
                                   int errorCode) {
    }

    @Override
    public void onDriveRouteSearched(DriveRouteResult result, int errorCode) {
    }

    @Override
    public void onWalkRouteSearched(WalkRouteResult result, int errorCode) {
    }

    @Override
    public void onMyLocationChange(Location location) {
        // Each fix replaces mStartPoint, so a query that has not yet run will use the newest
        // position.
        if (location != null) {
            mStartPoint = new LatLonPoint(location.getLatitude(), location.getLongitude());
        }

        // onRideRouteSearched clears the map but does not reset mStartMarker, so once set, this
        // block does not run again.
        if(mStartMarker == null) {
            mStartMarker = aMap.addMarker(new MarkerOptions()
                    .position(AMapUtil.convertToLatLng(mStartPoint))
                    .icon(BitmapDescriptorFactory.fromResource(R.mipmap.amap_start)));

        }
    }

    /**
     * 显示进度条对话框
     */
    private void showProgressDialog() {
        // One dialog is created and reused; later calls only reset its settings and show it again.
        if (progDialog == null)
            progDialog = new ProgressDialog(this);
        progDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progDialog.setIndeterminate(false);
        // Cancelable, so the user can close the spinner with back while the search keeps running.
        progDialog.setCancelable(true);
        progDialog.setMessage("正在搜索");
        progDialog.show();
    }
    /**
     * 隐藏进度条对话框
     */
    private void dismissProgressDialog() {
        if (progDialog != null) {
            progDialog.dismiss();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        mapView.onResume();
        mAMapNaviView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mapView.onPause();
        mAMapNaviView.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Runs before the views are destroyed so that a pending SearchRunnable cannot re-post
        // itself or query after the activity is gone.
        mHandler.removeCallbacksAndMessages(null);
        // Needed when no search result ever arrived, since onRideRouteSearched is the only other
        // place the dialog is dismissed.
        dismissProgressDialog();
        mapView.onDestroy();
        mAMapNaviView.onDestroy();
        // Stops any navigation in progress before releasing the navigator.
        if (null != mAMapNavi) {
            mAMapNavi.stopNavi();
            mAMapNavi.destroy();
        }
    }

    /**
     * 骑行路径规划算路回调
     */

    @Override
    public void onRideRouteSearched(RideRouteResult result, int errorCode) {
        // Dismissed before any checks, so every result, failed or empty, closes the spinner.
        dismissProgressDialog();
        // Removes every overlay, including the markers from setFromAndToMarker. The route overlay
        // then redraws the route.
        aMap.clear();// 清理地图上的所有覆盖物
        // Only errorCode 1000 proceeds. Any other code, or a null or empty path list, leaves the
        // map cleared with no markers and no route.
        if (errorCode == 1000) {
            if (result != null && result.getPaths() != null) {
                if (result.getPaths().size() > 0) {
                    mRideRouteResult = result;
                    // When several paths are returned, only the first is drawn.
                    RidePath ridePath = mRideRouteResult.getPaths().get(0);
                    RideRouteOverlay rideRouteOverlay = new RideRouteOverlay(
                            this, aMap, ridePath,
                            mRideRouteResult.getStartPos(),
                            mRideRouteResult.getTargetPos());
                    rideRouteOverlay.removeFromMap();
                    rideRouteOverlay.addToMap();
                    // The bounds cover every polyline point of every step. For example, points
                    // (39.99, 116.47) and (40.01, 116.49) give a south-west corner of (39.99,
                    // 116.47) and a north-east corner of (40.01, 116.49).
                    LatLngBounds.Builder b = LatLngBounds.builder();
                    List<RideStep> rideSteps = ridePath.getSteps();
                    for(RideStep step:rideSteps){
                        List<LatLonPoint> latLonPoints = step.getPolyline();
                        for(LatLonPoint point:latLonPoints){
                            LatLng latLng =new LatLng(point.getLatitude(), point.getLongitude());
                            b.include(latLng);
                        }
                    }
                    LatLngBounds bounds = b.build();
                    rideRouteOverlay.zoomToSpan(bounds);
                }
            }
        }
    }

    /**
     * Runs on the main thread through mHandler. It re-posts itself every 50 ms, with no limit,
     * until a start point exists, then issues a single asynchronous riding query. onDestroy removes it.
     */
    private class SearchRunnable implements Runnable
    {
        @Override
        public void run(){
            if(mStartPoint == null){
                mHandler.postDelayed(this, 50);
            }else{
                // Pairs the start point as it stands at this moment with the mEndPoint set in
                // onCreate.
                RouteSearch.FromAndTo fromAndTo = new RouteSearch.FromAndTo(mStartPoint, mEndPoint);
                RouteSearch.RideRouteQuery query = new RouteSearch.RideRouteQuery(fromAndTo, 0);
                mRouteSearch.calculateRideRouteAsyn(query);// 异步路径规划骑行模式查询
            }
        }
    }
}
