/*
 * Exercises the map component through a real Weex page: setUp creates it under its tag, and each
 * test calls its methods as a page script would. The tests then read back the AMap's camera,
 * overlays and map type, the events the page listener recorded and the callbacks' answers.
 * Overlays are read in the order the map holds them, so several checks depend on that order. The
 * main looper is idled by hand, so camera moves and the map load take effect only at those idle
 * calls.
 */
package com.dratalia.inspections.weex.Component;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.model.Circle;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.Polyline;
import com.dratalia.inspections.TestCallback;
import com.dratalia.inspections.weex.Utils.Pages;
import com.karumi.dexter.DexterActivity;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.dom.WXDomObject;
import com.taobao.weex.utils.WXViewUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WXMapViewComponentTest {
    /**
     * Every event type the page fires, in order, repeats included.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * Only the latest parameters per event type; a later event of the same type overwrites the
     * earlier one.
     */
    private final Map<String, Map<String, Object>> data = new HashMap<>();
    private WXSDKInstance page;
    private WXMapViewComponent component;
    private AMap map;

    @Before
    public void open() throws Exception {
        page = Pages.instance(Pages.open("index", Pages.FIRST_PAGE, null));
        // Set before the component is created, so events fired while it is built are recorded too.
        page.setPageListener(new WXSDKInstance.PageListener() {
            @Override
            public void onEvent(String type, Map<String, Object> params) {
                events.add(type);
                data.put(type, params);
            }
        });
        component = (WXMapViewComponent) page.createComponent("weex-amap");
        // The component's host view carries the AMap whose state every test inspects.
        map = component.getHostView().getMap();
    }

    private void idle() {
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Filters the map's overlays by class, keeping their order.
     */
    private List<Object> overlays(Class<?> type) {
        List<Object> found = new ArrayList<>();
        for (Object overlay : map.getOverlays()) {
            if (type.isInstance(overlay)) {
                found.add(overlay);
            }
        }
        return found;
    }

    @Test
    public void levelCameraEventsScreenLocationAndType() {
        TestCallback location = new TestCallback();
        // Built from a fresh DOM object with no parent and never laid out: its location request is
        // answered once with null, and drawing a circle on it must not answer that callback again.
        WXMapViewComponent bare = new WXMapViewComponent(page, new WXDomObject(), null);
        page.callComponent(bare, "getScreenLocation", location);
        page.callComponent(bare, "setCircleWithLatAndLng", 30.6, 120.6);
        assertEquals(1, location.results.size());
        assertNull(location.last());

        // The level is set before the map has loaded, and then the camera is zoomed to 5 directly.
        page.setComponentProp(component, "level", 15);
        map.moveCamera(CameraUpdateFactory.zoomTo(5));
        idle(); // laid out: the map loads and takes the level set before
        assertEquals(Arrays.asList("cameraChanged", "cameraChanged", "mapload", "cameraChanged"), events);
        // The final camera change leaves the zoom at 15, so the level set before load wins over
        // the direct zoom to 5.
        assertEquals(15f, map.getCameraPosition().zoom, 0);

        page.callComponent(component, "setMapZoomLevel", 12);
        assertEquals(12f, map.getCameraPosition().zoom, 0);
        assertEquals(12f, data.get("cameraChanged").get("zoomLevel"));
        // The event's distance is half the screen width in pixels times the map's scale per pixel,
        // and the zoom comes through as a float.
        assertEquals(map.getScalePerPixel() * WXViewUtils.getScreenWidth() / 2f, data.get("cameraChanged").get("distance"));

        page.callComponent(component, "getScreenLocation", location);
        Map<?, ?> centre = (Map<?, ?>) location.last();
        // The centre is answered as a map of lat and lng, which matches the camera target to
        // within 0.001 degrees.
        assertEquals(map.getCameraPosition().target.latitude, (Double) centre.get("lat"), 1e-3);
        assertEquals(map.getCameraPosition().target.longitude, (Double) centre.get("lng"), 1e-3);

        // Each switch toggles between satellite and normal, starting from normal.
        page.callComponent(component, "mapViewTypeSwitch");
        assertEquals(AMap.MAP_TYPE_SATELLITE, map.getMapType());
        page.callComponent(component, "mapViewTypeSwitch");
        assertEquals(AMap.MAP_TYPE_NORMAL, map.getMapType());
    }

    @Test
    public void centreMarkerLocationMarkerAndCircle() {
        idle();
        // A latitude of 91, beyond the 90-degree limit, adds nothing to the map.
        page.callComponent(component, "addMarkerToScreenCenter", 91, 120);
        assertTrue(map.getOverlays().isEmpty());
        // Far from the centre: the camera moves there and the marker marks the new centre.
        page.callComponent(component, "addMarkerToScreenCenter", 30.3, 120.4);
        // The centre marker is the first overlay; it sits at the requested point to within 1e-4,
        // and the camera target matches to 1e-9.
        Marker centre = (Marker) map.getOverlays().get(0);
        assertEquals(30.3, map.getCameraPosition().target.latitude, 1e-9);
        assertEquals(30.3, centre.getPosition().latitude, 1e-4);
        assertEquals(120.4, centre.getPosition().longitude, 1e-4);

        page.callComponent(component, "setPointAnnotationWithLatAndLng", 30.5, 120.5);
        page.callComponent(component, "setPointAnnotationWithLatAndLng", 30.6, 120.7);
        // The second annotation replaces the first: together with the centre marker there are two
        // markers, and the one at index 1 is the latest, with the camera following it to 120.7.
        assertEquals(2, overlays(Marker.class).size());
        Marker point = (Marker) map.getOverlays().get(1);
        assertEquals(30.6, point.getPosition().latitude, 1e-5);
        assertEquals(120.7, map.getCameraPosition().target.longitude, 1e-5);

        page.callComponent(component, "setCircleWithLatAndLng", 30.6, 120.7);
        page.callComponent(component, "setCircleWithLatAndLng", 30.8, 120.9);
        // Likewise only the latest circle stays, centred on the last point with a radius of 80.
        List<Object> circles = overlays(Circle.class);
        assertEquals(1, circles.size());
        assertEquals(30.8, ((Circle) circles.get(0)).getCenter().latitude, 1e-5);
        assertEquals(80, ((Circle) circles.get(0)).getRadius(), 0);
    }

    @Test
    public void disPlayTraceDrawsAndFitsOrDoesNothing() {
        idle();
        // This circle is expected to be gone once the trace is drawn.
        page.callComponent(component, "setCircleWithLatAndLng", 30.6, 120.6);
        JSONArray trace = JSON.parseArray("[{lat:30.30,lng:120.30},{lat:30.32,lng:120.36},{lat:30.35,lng:120.33}]");
        page.callComponent(component, "disPlayTrace", trace);
        List<Object> drawn = new ArrayList<>(map.getOverlays());
        // Three points give exactly three overlays: a marker at the first point, a marker at the
        // last point (30.35, not the middle 30.32), then a polyline through all three.
        assertEquals(3, drawn.size());
        assertEquals(30.30, ((Marker) drawn.get(0)).getPosition().latitude, 1e-9);
        assertEquals(30.35, ((Marker) drawn.get(1)).getPosition().latitude, 1e-9);
        assertEquals(3, ((Polyline) drawn.get(2)).getPoints().size());
        int width = component.getHostView().getWidth(), height = component.getHostView().getHeight();
        // Every trace point must project at least 29 pixels inside each edge of the host view, so
        // the camera is expected to fit the whole trace with a margin.
        for (LatLng p : ((Polyline) drawn.get(2)).getPoints()) {
            Point pixel = map.getProjection().toScreenLocation(p);
            assertTrue(pixel.x >= 29 && pixel.x <= width - 29 && pixel.y >= 29 && pixel.y <= height - 29);
        }

        // A one-point array and a plain object both leave the overlays exactly as they were.
        page.callComponent(component, "disPlayTrace", JSON.parseArray("[{lat:31,lng:121}]"));
        page.callComponent(component, "disPlayTrace", JSON.parseObject("{lat:31,lng:121}"));
        assertEquals(drawn, map.getOverlays());
        // A circle can still be drawn after the ignored traces, and only one exists.
        page.callComponent(component, "setCircleWithLatAndLng", 30.6, 120.6);
        assertEquals(1, overlays(Circle.class).size());
    }

    @Test
    public void showMyLocationWithAndWithoutPermission() {
        Application app = RuntimeEnvironment.getApplication();
        // Coarse location is granted up front, so after idling showMyLocation answers suc true.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        TestCallback shown = new TestCallback();
        page.callComponent(component, "showMyLocation", shown);
        idle();
        assertEquals(Collections.singletonMap("suc", true), shown.last());
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(30.1);
        fix.setLongitude(120.2);
        // A GPS fix from the shadow location manager reaches the page as a myLocationChange event
        // carrying that fix's coordinates.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        idle();
        assertEquals(30.1, data.get("myLocationChange").get("lat"));
        assertEquals(120.2, data.get("myLocationChange").get("lng"));

        // Once the permission is revoked, the component asks through Dexter's activity, which the
        // test builds from the started intent and answers with a denial.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        page.callComponent(component, "showMyLocation", shown);
        ActivityController<DexterActivity> dexter =
                Robolectric.buildActivity(DexterActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        ShadowActivity.PermissionsRequest request = shadowOf(dexter.get()).getLastRequestedPermission();
        dexter.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        idle();
        dexter.destroy();
        // A denial shows the tip toast and leaves the callback with only its one earlier answer.
        assertEquals(WXMapViewComponent.LOCATION_PERMISSION_TIP, ShadowToast.getTextOfLatestToast());
        assertEquals(1, shown.results.size());
    }

    @Test
    public void reGeocodeAnswersTheAddressAfterTheCity() {
        TestCallback near = new TestCallback(), far = new TestCallback();
        // All three requests are made before any idle, and the answers arrive only when the main
        // looper runs.
        page.callComponent(component, "reGeocode", 30.3175, 120.3623, near);
        page.callComponent(component, "reGeocode", 30.4, 120.5, far);
        page.callComponent(component, "reGeocode", 95, 120.3623, far);
        assertTrue(near.results.isEmpty());
        idle();
        assertEquals(Collections.singletonList("钱塘区白杨街道2号大街"), near.results);
        // The two far requests, one at an invalid latitude of 95, produce a single null answer
        // between them.
        assertEquals(Collections.singletonList(null), far.results);
    }

    @Test
    public void infoWindowNearCarsAndMarkerTaps() throws Exception {
        idle();
        // The info window is created as a child of the map component.
        WXMapInfoWindowComponent window = (WXMapInfoWindowComponent) page.createComponent("weex-amap-info-window", component);
        page.setComponentProp(window, "position", JSON.parseObject("{lat:30.2,lng:120.2}"));
        // Tapping the first overlay, a marker that exists once the position is set, puts the
        // window's view inside the map's host view, two parents up.
        map.tapMarker((Marker) map.getOverlays().get(0));
        assertSame(component.getHostView(), window.getHostView().getParent().getParent());

        map.clear();
        // Plain points with both flags false give one marker per point.
        page.callComponent(component, "addMarkerToMap", JSON.parseArray("[{lat:30.1,lng:120.1},{lat:30.2,lng:120.2}]"), false, false);
        assertEquals(2, overlays(Marker.class).size());
        map.clear();
        page.callComponent(component, "addMarkerToMap",
                JSON.parseArray("[{carId:'a',lat:30.3,lng:120.3,voltage:85},{carId:'b',lat:30.4,lng:120.4,voltage:42.5}]"), false, true);
        Marker first = (Marker) map.getOverlays().get(0), second = (Marker) map.getOverlays().get(1);
        assertEquals(Arrays.asList("85.0%", "42.5%", 0, 1), Arrays.asList(first.getTitle(), second.getTitle(), first.getObject(), second.getObject()));
        // Tapping the second car reports index 1; tapping the annotation added afterwards, the
        // third overlay, leaves that reported index unchanged.
        map.tapMarker(second);
        page.callComponent(component, "setPointAnnotationWithLatAndLng", 30.5, 120.5);
        map.tapMarker((Marker) map.getOverlays().get(2));
        assertEquals(1, data.get("onMarkerClick").get("index"));
    }
}
