/*
 * Hosts an AMap map view as a Weex component and lets script code drive it. Script code can move
 * the camera, place markers and a circle, draw a route, show the device location, switch the map
 * type and turn coordinates into addresses. initComponentHostView builds the view, fetches the
 * map, configures it and registers this component as its listener. Nearly every later script call
 * checks mAmap first and does nothing when it is null. Map callbacks are sent back to script as
 * the events mapload, onMarkerClick, cameraChanged and myLocationChange. Shared state links the
 * methods: the single annotation marker, the circle (dropped when a route clears the map) and the
 * table that pairs each pending reverse-geocode query with its callback.
 */
package com.dratalia.inspections.weex.Component;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.location.Location;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdate;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.UiSettings;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.Circle;
import com.amap.api.maps.model.CircleOptions;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;
import com.amap.api.maps.model.PolylineOptions;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeAddress;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.dom.WXDomObject;
import com.taobao.weex.ui.component.WXComponentProp;
import com.taobao.weex.ui.component.WXVContainer;
import com.taobao.weex.utils.WXViewUtils;
import com.dratalia.inspections.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;

public class WXMapViewComponent extends WXVContainer<MapView> implements GeocodeSearch.OnGeocodeSearchListener, AMap.OnMarkerClickListener, AMap.OnMyLocationChangeListener, AMap.OnCameraChangeListener {
    /**
     * Result code that onRegeocodeSearched treats as success; any other code takes its failure
     * branch.
     */
    public static final int GEO_SEARCH_SUCCESS = 1000;
    /**
     * Toast text shown when the location permission is denied or a rationale is requested.
     */
    public static final String LOCATION_PERMISSION_TIP = "请前往设置打开定位权限";
    /**
     * Search radius in metres passed with every reverse-geocode query.
     */
    public static final int RANGE_METERS = 200;
    /**
     * These two keys name the coordinates both in incoming JSON points and in maps returned to
     * script.
     */
    private static final String KEY_LAT = "lat";
    private static final String KEY_LNG = "lng";
    private AMap mAmap;
    /**
     * Keyed by object identity, so two queries for the same coordinates stay separate entries, and
     * a result finds its callback only when it returns the very query object that was stored.
     */
    private IdentityHashMap<RegeocodeQuery, JSCallback> mQueryMap;
    private MapView mMapView;
    /**
     * The one annotation marker set by setPointAnnotationWithLatAndLng; each call replaces it, and
     * addMarkerToMap and removeMarker remove it.
     */
    private Marker marker;
    /**
     * Null until the first setCircleWithLatAndLng, and set back to null after disPlayTrace clears
     * the map.
     */
    private Circle circle;
    /**
     * Rewritten by every addMarkerToMap call and read by onMarkerClick to decide whether a click
     * is reported to script.
     */
    private boolean mCustomWindow = false;

    /**
     * Near-car overlay from the last custom-window addMarkerToMap call; it is taken off the map
     * before the next set is added.
     */
    private ViewInfoOverlay infoOverlay;

    //缩放等级
    private int mZoomLevel = 17;
    /**
     * Remembers the type mapViewTypeSwitch applied last, so the next call can flip between normal
     * and satellite.
     */
    private int mCurrentMapStyle = AMap.MAP_TYPE_NORMAL;

    /**
     * Recreated on every initMap call, so reInit replaces it with a new searcher bound to this
     * listener.
     */
    private GeocodeSearch geocoderSearch;

    /**
     * Info-window components keyed by marker id. InfoWindowAdapter.render reads it, and
     * getCachedInfoWindow hands it out.
     */
    private HashMap<String, WXMapInfoWindowComponent> mInfoWindowHashMap = new HashMap<>();

    public WXMapViewComponent(WXSDKInstance instance, WXDomObject dom, WXVContainer parent) {
        super(instance, dom, parent);
    }

    @Override
    protected MapView initComponentHostView(@NonNull Context context) {
        // A view already created by onActivityCreate is reused below; onCreate(null) starts the
        // view's lifecycle with no saved state.
        super.initComponentHostView(context);

        if (mMapView == null) {
            mMapView = new MapView(context);
            mMapView.onCreate(null);
        }

        // initMap must run before bindListener, because bindListener only attaches listeners when
        // mAmap is already set.
        initMap();

        bindListener(context);

        // A fresh table here drops any reverse-geocode callbacks that were still waiting.
        mQueryMap = new IdentityHashMap<>();

        return mMapView;
    }

    /**
     * If the context or the map is null, no listener is attached, and marker, location and camera
     * callbacks never arrive.
     */
    private void bindListener(Context context) {
        if (null != context) {
            if (mAmap != null) {
                mAmap.setOnMarkerClickListener(this);
                mAmap.setOnMyLocationChangeListener(this);
                mAmap.setOnCameraChangeListener(this);
            }
        }
    }

    private void initMap() {
        // The map is fetched and configured only once. The geocoder below is rebuilt on every
        // call.
        if (mAmap == null) {
            mAmap = mMapView.getMap();
            if (mAmap != null) {
                mAmap.setInfoWindowAdapter(new InfoWindowAdapter(this));

                UiSettings uiSettings = mAmap.getUiSettings();
                uiSettings.setZoomControlsEnabled(false);
                uiSettings.setRotateGesturesEnabled(false);
                uiSettings.setScaleControlsEnabled(true);


                // Once the map loads, mapload fires with no data and mZoomLevel is applied, so a
                // level set before loading still takes effect.
                mAmap.setOnMapLoadedListener(new AMap.OnMapLoadedListener() {
                    @Override
                    public void onMapLoaded() {
                        fireEvent("mapload", null);
                        mAmap.moveCamera(CameraUpdateFactory.zoomTo(mZoomLevel));
                    }
                });
            }
        }
        geocoderSearch = new GeocodeSearch(getContext());
        geocoderSearch.setOnGeocodeSearchListener(this);
    }

    /**
     * Used by showMyLocation to rebuild the map and its listeners when mAmap is missing.
     */
    private void reInit() {
        initMap();
        bindListener(getContext());
    }

    //监听标志点击事件
    @Override
    public boolean onMarkerClick(Marker marker) {
        if(mCustomWindow && marker.getObject() != null) {
            marker.hideInfoWindow();
            // A near-car marker carries its Integer index as its object; markers without one
            // (location, centre, trace ends) are left to the map as without custom windows.
            // Returning true marks the click as handled. Returning false leaves it to the map's
            // default handling.
            int index = (int) marker.getObject();

            // Example payload for the third near-car marker: {"index": 2}.
            HashMap<String, Object> data = new HashMap<>(1);
            data.put("index", index);
            fireEvent("onMarkerClick", data);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Only the end of a camera move is reported to script; moves in progress are ignored.
     */
    @Override
    public void onCameraChange(CameraPosition cameraPosition) {

    }

    @Override
    public void onCameraChangeFinish(CameraPosition cameraPosition) {
        HashMap<String, Object> data = new HashMap<>();
        // The zoom comes from the map's current camera rather than from the passed position.
        data.put("zoomLevel", mAmap.getCameraPosition().zoom);
        // Metres per pixel times half the screen width gives the ground distance from the centre
        // to the screen edge; for 2.5 m/px on a 1080 px screen this is 2.5 * 1080 / 2 = 1350.
        data.put("distance", mAmap.getScalePerPixel() * WXViewUtils.getScreenWidth() / 2f);
        fireEvent("cameraChanged", data);
    }


    /**
     * 获取当前地图位置经纬度信息
     * @param callback
     */
    @JSMethod
    public void getScreenLocation(JSCallback callback) {
        // Without a map the callback still fires, with null, so script is not left waiting.
        if (mAmap == null) {
            if (null != callback) {
                callback.invoke(null);
            }
        } else {
            // The centre of the component's layout box, truncated to whole pixels; a 1080 by 1920
            // layout gives (540, 960).
            Point point = new Point((int) (getLayoutWidth() / 2f), (int) (getLayoutHeight() / 2f));
            LatLng latLng = mAmap.getProjection().fromScreenLocation(point);

            if (null != callback) {
                HashMap<String, Double> result = new HashMap<>(2);
                result.put(KEY_LAT, latLng.latitude);
                result.put(KEY_LNG, latLng.longitude);
                callback.invoke(result);
            }
        }
    }

    /**
     * 地图中心添加标志
     */
    @JSMethod
    public void addMarkerToScreenCenter(double lat, double lng) {
        // Coordinates outside ±90 latitude or ±180 longitude are ignored silently.
        if (mAmap == null || Math.abs(lat) > 90 || Math.abs(lng) > 180) {
            return;
        }

        // The camera moves only when latitude or longitude differs from the current centre by 1
        // degree or more. A centre of (30.2, 120.1) with target (30.5, 120.4) stays put, while
        // target (31.5, 120.1) moves. A NaN difference also moves, because the negated comparison
        // is then true.
        LatLng centerPoint = mAmap.getCameraPosition().target;
        //地图中心差距大于阈值才移动
        if (!(Math.abs(centerPoint.latitude - lat) < 1)
                || !(Math.abs(centerPoint.longitude - lng) < 1)){
            CameraUpdate change = CameraUpdateFactory.changeLatLng(new LatLng(lat, lng));
            mAmap.moveCamera(change);
        }

        //添加图标
        Point point = mAmap.getProjection().toScreenLocation(mAmap.getCameraPosition().target);
        // The marker goes to the screen pixel of the camera target, which is the current centre
        // and not the given coordinates when no move happened. Each call adds one more marker that
        // no field keeps.
        Marker centerMarker = mAmap.addMarker(new MarkerOptions()
                .anchor(0.5f, 0.5f).icon(BitmapDescriptorFactory
                        .fromResource(R.mipmap.img_map_location_center)));
        centerMarker.setPositionByPixels(point.x, point.y);
    }

    /**
     * 外部调用使地图定位到坐标位置
     */
    @JSMethod
    public void setPointAnnotationWithLatAndLng(float lat, float lng) {
        if (mAmap == null || Math.abs(lat) > 90 || Math.abs(lng) > 180) {
            return;
        }

        // The earlier annotation is removed and destroyed first, so only one exists at a time.
        if (null != marker) {
            marker.remove();
            marker.destroy();
        }
        LatLng latLng = new LatLng(lat, lng);
        BitmapDescriptor defaultMarker =
                BitmapDescriptorFactory
                        .fromBitmap(BitmapFactory.decodeResource(getContext().getResources(), R.mipmap.img_map_location));
        MarkerOptions options = new MarkerOptions();
        options.position(latLng);
        options.icon(defaultMarker);
        //标志位于水平面
        options.setFlat(true);
        //是否可拖拽
        options.draggable(false);
        //添加标志物
        if (null != mAmap) {
            // The camera recentres on the point and keeps the current zoom.
            marker = mAmap.addMarker(options);
            //将地图传送至对应标志物坐标
            mAmap.moveCamera(CameraUpdateFactory.newLatLng(latLng));
        }
    }

    /**
     * 设置地图缩放等级
     */
    @WXComponentProp(name = "level")
    @JSMethod
    public void setMapZoomLevel(int level) {
        // The level is stored before the null check, so onMapLoaded can apply it after a call made
        // before the map exists.
        mZoomLevel = level;
        if (mMapView == null || mAmap == null) {
            return;
        }
        mAmap.moveCamera(CameraUpdateFactory.zoomTo(level));
    }

    @JSMethod
    public void setCircleWithLatAndLng(float lat, float lng) {
        if (mAmap == null) {
            return;
        }
        // The circle is created with radius 80, again after disPlayTrace clears the map. Later
        // calls only move its center.
        if (circle == null) {
            CircleOptions options = new CircleOptions();

            options.center(new LatLng(lat, lng));
            // Radius in metres, with a light yellow fill and no outline. These coordinates are not
            // range-checked.
            options.radius(80);
            options.fillColor(getContext().getResources().getColor(R.color.lightyellow));
            options.strokeWidth(0);

            circle = mAmap.addCircle(options);
        } else {
            circle.setCenter(new LatLng(lat, lng));
        }
    }

    /**
     * 地图路线显示
     * @param tag
     */
    @JSMethod
    public void disPlayTrace(Object tag) {
        // Input that is not a JSON array, or an array with fewer than two points, leaves the map
        // unchanged.
        if ((tag instanceof JSONArray)) {
            JSONArray data = (JSONArray) tag;
            if (null == mAmap || data.size() < 2) {
                return;
            }

            // The first and last entries become the start and end markers. Every entry needs both
            // lat and lng.
            JSONObject startData = data.getJSONObject(0);
            JSONObject endData = data.getJSONObject(data.size() - 1);
            //起始位置
            MarkerOptions startOptions = new MarkerOptions();
            LatLng startPoint = new LatLng(startData.getDouble(KEY_LAT), startData.getDouble(KEY_LNG));
            startOptions.position(startPoint);
            BitmapDescriptor startMarker =
                    BitmapDescriptorFactory
                            .fromBitmap(BitmapFactory.decodeResource(getContext().getResources(), R.mipmap.line_start));
            startOptions.icon(startMarker);

            //结束位置
            MarkerOptions endOptions = new MarkerOptions();
            LatLng endPoint = new LatLng(endData.getDouble(KEY_LAT), endData.getDouble(KEY_LNG));
            endOptions.position(endPoint);
            BitmapDescriptor endMarker =
                    BitmapDescriptorFactory
                            .fromBitmap(BitmapFactory.decodeResource(getContext().getResources(), R.mipmap.line_end));
            endOptions.icon(endMarker);

            LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();

            List<LatLng> tracePoints = new ArrayList<>(data.size());
            // Every point is read before the map is cleared, so an exception while reading leaves
            // the current overlays in place.
            for (int i = 0; i < data.size(); i++) {
                JSONObject locationData = data.getJSONObject(i);
                double lat = locationData.getDouble(KEY_LAT);
                double lng = locationData.getDouble(KEY_LNG);
                LatLng gPoint = new LatLng(lat, lng);
                boundsBuilder.include(gPoint);
                tracePoints.add(gPoint);
            }

            // Clearing removes every overlay, including the annotation, centre and near-car
            // markers and the circle. The circle field is reset so that the next
            // setCircleWithLatAndLng creates a new circle.
            mAmap.clear();
            circle = null;
            mAmap.addMarker(startOptions);
            mAmap.addMarker(endOptions);
            //自动缩放比例显示轨迹
            LatLngBounds bounds = boundsBuilder.build();
            //移动地图，所有marker自适应显示。LatLngBounds与地图边缘30像素的填充区域
            CameraUpdate update = CameraUpdateFactory.newLatLngBounds(bounds, 30);
            //动画移动
            mAmap.animateCamera(update);
            // The blue line is drawn through all points in order while the camera animates to the
            // route bounds with 30 px padding.
            PolylineOptions polylineOptions = new PolylineOptions();
            polylineOptions.addAll(tracePoints).color(Color.BLUE)
                    .width(18);
            mAmap.addPolyline(polylineOptions);
        }
    }


    /**
     * 显示我的位置
     */
    @JSMethod
    public void showMyLocation(final JSCallback jsCallback) {
        // The context is cast to Activity for the Dexter permission request. Only a granted
        // coarse-location permission leads on to enabling location.
        Dexter.withActivity((Activity) getContext())
                .withPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                .withListener(new PermissionListener() {
                    @Override public void onPermissionGranted(PermissionGrantedResponse response) {
                        Log.e("showMyLocation", "step 0");
                        // When the map is missing, a view is created if needed and reInit
                        // refetches the map. Both branches post the work to the view's message
                        // queue, so the location style is applied on the UI thread after the
                        // current work.
                        if (mAmap == null) {
                            Log.e("showMyLocation", "err 0");
                            if(mMapView == null) {
                                mMapView = new MapView(getContext());
                                mMapView.onCreate(null);
                                Log.e("showMyLocation", "err 1");
                            }
                            reInit();
                            Log.e("showMyLocation", "step reinit suc : " + (mAmap != null));
                            mMapView.post(new ShowLocationRunnable(jsCallback));
                        } else {
                            mMapView.post(new ShowLocationRunnable(jsCallback));
                        }
                    }
                    // On denial only a toast appears, and the script callback is never invoked.
                    @Override public void onPermissionDenied(PermissionDeniedResponse response) {
                        Toast.makeText(getContext(), LOCATION_PERMISSION_TIP, Toast.LENGTH_SHORT).show();
                    }

                    // The rationale case shows the same toast and also gives no callback.
                    @Override public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
                        Toast.makeText(getContext(), LOCATION_PERMISSION_TIP, Toast.LENGTH_SHORT).show();

                    }
                }).check();

    }


    /**
     * If mAmap is still null when this runs, nothing happens and the callback is never invoked.
     */
    private class ShowLocationRunnable implements Runnable {
        private JSCallback jsCallback;

        public ShowLocationRunnable(final JSCallback jsCallback) {
            this.jsCallback = jsCallback;
        }
        @Override
        public void run() {
            if (mAmap != null) {
                Log.e("showMyLocation", "step 1");
                MyLocationStyle myLocationStyle = new MyLocationStyle();
                myLocationStyle.myLocationType(MyLocationStyle.LOCATION_TYPE_LOCATE);
                //设置是否显示定位小蓝点，用于满足只想使用定位，不想使用定位小蓝点的场景
                myLocationStyle.showMyLocation(true);
                //设置连续定位模式下的定位间隔，只在连续定位模式下生效，单次定位模式下不会生效。单位为毫秒
                myLocationStyle.interval(5000);
                //设置整个圆的填充颜色
                myLocationStyle.radiusFillColor(Color.TRANSPARENT);
                //设置圆形的边框粗细
                myLocationStyle.strokeWidth(0);
                Log.e("showMyLocation", "step 2");
                mAmap.setMyLocationStyle(myLocationStyle);

                Log.e("showMyLocation", "step 3");
                // Once location is on, the map reports positions through onMyLocationChange, which
                // sends them to script.
                mAmap.setMyLocationEnabled(true);
                Log.e("showMyLocation", "step 4");
                if (jsCallback != null) {
                    HashMap<String, Boolean> ret = new HashMap<>(1);
                    // Script receives {"suc": true} once the style is applied and location display
                    // is on.
                    ret.put("suc", true);
                    jsCallback.invoke(ret);
                    Log.e("showMyLocation", "step 5");
                }
            }
        }
    }

    @JSMethod
    public void mapViewTypeSwitch() {
        // The map is fetched here if the view exists but no map was obtained yet; with no view the
        // call does nothing.
        if (mAmap == null) {
            if (mMapView == null) {
                return;
            }
            mAmap = mMapView.getMap();
        }
        if (mAmap != null) {
            // Each call flips the type: normal becomes satellite, and the next call goes back to
            // normal.
            if (mCurrentMapStyle == AMap.MAP_TYPE_NORMAL) {
                mAmap.setMapType(AMap.MAP_TYPE_SATELLITE);
                mCurrentMapStyle = AMap.MAP_TYPE_SATELLITE;
            } else {
                mAmap.setMapType(AMap.MAP_TYPE_NORMAL);
                mCurrentMapStyle = AMap.MAP_TYPE_NORMAL;
            }
        }
    }


    /**
     * 获取定位地址位置
     * @param lat
     * @param lng
     * @param jsCallback
     */
    @JSMethod
    public void reGeocode(float lat, float lng, JSCallback jsCallback) {
        // A missing geocoder or out-of-range coordinates returns without ever calling the
        // callback.
        if (null == geocoderSearch || Math.abs(lat) > 90 || Math.abs(lng) > 180) {
            return;
        }
        //地图逆地址查询 返回形式为RegeocodeAddress：
        //latLonPoint -- 逆地理编码查询条件：逆地理编码查询的地理坐标点 radius -- 查询范围：查询范围；
        //latLonType -- 坐标类型：地理坐标类型；目前支持GPS坐标和高德坐标。
        RegeocodeQuery query = new RegeocodeQuery(new LatLonPoint(lat, lng), RANGE_METERS, GeocodeSearch.AMAP);
        //根据坐标异步获取其文字描述
        geocoderSearch.getFromLocationAsyn(query);
        // The query object itself is the key, and onRegeocodeSearched looks up the callback by it.
        mQueryMap.put(query, jsCallback);
    }

    @Override
    public void onRegeocodeSearched(RegeocodeResult regeocodeResult, int rCode) {
        // A successful result looks up and removes its own entry. A failed search carries no
        // query, so it is matched only while a single query waits: that callback receives null.
        if (rCode == GEO_SEARCH_SUCCESS) {
            if (null != regeocodeResult) {
                // Null when the returned query is not the stored instance; the address is then
                // parsed but nobody is told.
                JSCallback jcb = mQueryMap.get(regeocodeResult.getRegeocodeQuery());
                RegeocodeAddress regeocodeAddress = regeocodeResult.getRegeocodeAddress();
                String formatAddress = regeocodeAddress.getFormatAddress();

                String ret = null;
                try {
                    // Splits the full address on the city name and keeps the text after it.
                    // Example: "ProvinceCityDistrictRoad" with city "City" gives "DistrictRoad".
                    // If the city name appears twice, only the text between the first two
                    // occurrences is returned. The city name is used as a regex pattern. If it is
                    // not found, index 1 throws, and the callback receives null. An empty city
                    // name gives the full address.
                    ret = regeocodeAddress.getCity().isEmpty() ? formatAddress : formatAddress.split(regeocodeAddress.getCity())[1];
                } catch (IndexOutOfBoundsException e) {
                    e.printStackTrace();
                }

                if(jcb != null) {
                    jcb.invoke(ret);
                }
                // The entry is removed after the callback runs, so each successful query is
                // answered at most once.
                try {
                    mQueryMap.remove(regeocodeResult.getRegeocodeQuery());
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }
        } else if (mQueryMap.size() == 1) {
            JSCallback jcb = mQueryMap.values().iterator().next();
            mQueryMap.clear();
            if(jcb != null) {
                jcb.invoke(null);
            }
        }
    }

    /**
     * Only reverse geocoding is used; forward geocoding results are ignored.
     */
    @Override
    public void onGeocodeSearched(GeocodeResult geocodeResult, int i) {
    }

    @JSMethod
    public void addMarkerToMap(Object tag, boolean canMove, boolean customWindow) {
        // The flag is stored even when the input is rejected below, so onMarkerClick follows the
        // latest call.
        mCustomWindow = customWindow;
        if ((tag instanceof JSONArray)) {
            JSONArray data = (JSONArray) tag;
            if (null == mAmap || data.size() < 1) {
                return;
            }
            // The previous near-car overlay and the annotation marker go away. Plain markers added
            // by an earlier non-custom call are not tracked, so they stay on the map.
            if (infoOverlay != null) {
                infoOverlay.removeFromMap();
            }

            if (marker != null) {
                marker.remove();
            }

            if(customWindow) {
                // Each array entry becomes a NearCarInfo through a JSON round trip. Each marker's
                // list index is what onMarkerClick later reports.
                List<NearCarInfo> list = JSON.parseArray(data.toJSONString(), NearCarInfo.class);
                infoOverlay = new ViewInfoOverlay(getContext(), mAmap, list);
                infoOverlay.removeFromMap();
                infoOverlay.addToMap();
            } else {
                List<MarkerOptions> optionsList = new ArrayList<>();
                for (int i = 0; i < data.size(); i++) {
                    JSONObject locationData = data.getJSONObject(i);
                    optionsList.add(new MarkerOptions()
                            .icon(BitmapDescriptorFactory
                                    .fromBitmap(BitmapFactory.decodeResource(getContext().getResources(), R.mipmap.img_map_location)))
                            .position(new LatLng(locationData.getDouble(KEY_LAT), locationData.getDouble(KEY_LNG)))
                            .draggable(canMove));
                }
                // Every marker uses the location icon and can be dragged only if canMove is true.
                // The true flag asks the map to fit the camera to the new markers.
                mAmap.addMarkers(new ArrayList<>(optionsList), true);
            }
        }
    }


    /**
     * Inner class, so it can reach the component's context. Each marker icon is built from the
     * custom_view layout, with the overlay's title for that index.
     */
    public class ViewInfoOverlay extends InfoOverlay {

        public ViewInfoOverlay(Context context, AMap amap, List<NearCarInfo> nearCarInfos) {
            super(context, amap, nearCarInfos);
        }

        @Override
        protected BitmapDescriptor getBitmapDescriptor(int index) {
            View view = View.inflate(WXMapViewComponent.this.getContext(), R.layout.custom_view, null);
            TextView textView = view.findViewById(R.id.title);
            textView.setText(this.getTitle(index));
            return BitmapDescriptorFactory.fromView(view);
        }
    }

    @Override
    public void onMyLocationChange(Location location) {
        // Fires myLocationChange with the same lat and lng keys used elsewhere, and only while the
        // map exists.
        if (mAmap != null) {
            HashMap<String, Object> data = new HashMap<>();
            data.put(KEY_LAT, location.getLatitude());
            data.put(KEY_LNG, location.getLongitude());
            fireEvent("myLocationChange", data);
        }

    }

    /**
     * Holds the component explicitly, since a static class has no outer instance. getInfoWindow
     * and getInfoContents both return the same rendered view.
     */
    private static class InfoWindowAdapter implements AMap.InfoWindowAdapter {

        private WXMapViewComponent mWXMapViewComponent;

        InfoWindowAdapter(WXMapViewComponent component) {
            this.mWXMapViewComponent = component;
        }

        @Override
        public View getInfoWindow(Marker marker) {
            return render(marker);
        }

        @Override
        public View getInfoContents(Marker marker) {
            return render(marker);
        }

        /**
         * Looks up the component cached under the marker id and moves its host view into a fresh
         * container. The view is first detached from any old parent, because an Android view can
         * have only one parent. With no cached component the result is null.
         */
        private View render(Marker marker) {
            View content = LayoutInflater.from(mWXMapViewComponent.getContext()).inflate(R.layout.info_window_container, null);
            WXMapInfoWindowComponent component = mWXMapViewComponent.mInfoWindowHashMap.get(marker.getId());
            boolean ok = false;
            if(component != null) {
                if(component.getHostView().getParent() != null) {
                    ((ViewGroup) component.getHostView().getParent()).removeView(component.getHostView());
                }
                ((ViewGroup) content).addView(component.getHostView());
                ok = true;
            } else {
                // A key that maps to null clears the marker's title, so the marker shows no text.
                if(mWXMapViewComponent.mInfoWindowHashMap.containsKey(marker.getId())) {
                    MarkerOptions options = marker.getOptions();
                    options.title("");
                    marker.setMarkerOptions(options);
                }
            }
            return ok ? content : null;
        }
    }

    @Override
    public void onActivityCreate() {
        super.onActivityCreate();
        // Creating the view here lets initComponentHostView reuse it instead of building a second
        // one.
        if (mMapView == null) {
            mMapView = new MapView(getContext());
            mMapView.onCreate(null);
        }
    }

    @Override
    public void onActivityDestroy() {
        super.onActivityDestroy();
        // The activity callbacks below forward destroy, resume and pause to the map view whenever
        // it exists.
        if (mMapView != null) {
            mMapView.onDestroy();
        }
    }

    @Override
    public void onActivityResume() {
        super.onActivityResume();
        if (mMapView != null) {
            mMapView.onResume();
        }
    }

    @Override
    public void onActivityPause() {
        super.onActivityPause();
        if (mMapView != null) {
            mMapView.onPause();
        }
    }

    /**
     * Removes the annotation placed by setPointAnnotationWithLatAndLng, if there is one.
     */
    public void removeMarker() {
        if(marker != null) {
            marker.remove();
            marker.destroy();
        }
    }

    /**
     * Returns the live map and not a copy, so entries that callers add are exactly what render
     * reads.
     */
    public HashMap<String, WXMapInfoWindowComponent> getCachedInfoWindow() {
        return mInfoWindowHashMap;
    }
}
