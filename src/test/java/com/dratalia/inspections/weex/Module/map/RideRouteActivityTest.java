/*
 * Drives RideRouteActivity under Robolectric, launched the way a Weex page launches it. The helper
 * open grants fine location, opens the index page, calls the walkerManager module's rideRoute with
 * a start point, a fixed end of 30.28,120.16 and a toolbar colour, and then builds the activity
 * from the intent that call started. Tests feed GPS fixes through the shadow LocationManager and
 * inspect the markers, polyline and camera on the AMap held by R.id.route_map. They click the
 * back, locate, navigation and more-apps controls. The controller is kept in a field so tearDown
 * can destroy whatever screen a test left alive.
 */
package com.dratalia.inspections.weex.Module.map;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;

import com.amap.api.maps.AMap;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.Polyline;
import com.amap.api.navi.AMapNavi;
import com.dratalia.inspections.R;
import com.dratalia.inspections.weex.Utils.Pages;
import com.dratalia.inspections.weex.Utils.WXBaseActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RideRouteActivityTest {
    /**
     * Set only by open; tearDown reads it without a null check, so each test here calls open.
     */
    private ActivityController<RideRouteActivity> route;

    @After
    public void tearDown() {
        // Skipped when a test has already destroyed the screen, as
        // closedBeforeAFixStopsSearchingAndDialog does by calling tearDown itself, so the
        // controller is not driven through pause, stop and destroy a second time.
        if (!route.get().isDestroyed()) route.pause().stop().destroy();
    }

    /** The page asks walkerManager for a ride to 30.28,120.16; the screen it starts is created. */
    private RideRouteActivity open(double startLat, double startLng) throws Exception {
        // Granted before the page opens, so the route screen is created with location permission
        // already in place.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        WXBaseActivity page = Pages.open("index", Pages.FIRST_PAGE, null);
        // The tests pass 0,0 as the start to make the screen wait for a GPS fix instead of routing
        // at once.
        Pages.instance(page).callModule("walkerManager", "rideRoute", startLat, startLng, 30.28, 120.16, "#FF8800");
        // The module call only records the intent on the page's shadow; the route screen is built
        // here from that same intent and its extras.
        Intent started = shadowOf(page).getNextStartedActivity();
        route = Robolectric.buildActivity(RideRouteActivity.class, started).setup();
        return route.get();
    }

    /**
     * Pushes one GPS fix to the shadow LocationManager's listeners, then idles the main looper so
     * callbacks posted from that fix run before the caller asserts.
     */
    private static void fix(double lat, double lng) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService("location"))
                .simulateLocation(location);
        shadowOf(getMainLooper()).idle();
    }

    private static AMap map(RideRouteActivity a) {
        return ((MapView) a.findViewById(R.id.route_map)).getMap();
    }

    /**
     * Keeps the iteration order of getOverlays, which assertRoute relies on to find the start
     * marker before the end marker.
     */
    private static <T> List<T> overlays(AMap map, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Object overlay : map.getOverlays()) {
            if (type.isInstance(overlay)) found.add(type.cast(overlay));
        }
        return found;
    }

    private static void assertAt(double lat, double lng, LatLng at) {
        assertEquals(lat, at.latitude, 1e-6);
        assertEquals(lng, at.longitude, 1e-6);
    }

    /** Start and end markers, the route from start to end, and the camera centred on the route. */
    private static void assertRoute(AMap map, double startLat, double startLng) {
        List<Marker> markers = overlays(map, Marker.class);
        assertEquals(2, markers.size());
        assertAt(startLat, startLng, markers.get(0).getPosition());
        assertAt(30.28, 120.16, markers.get(1).getPosition());
        List<LatLng> points = overlays(map, Polyline.class).get(0).getPoints();
        assertAt(startLat, startLng, points.get(0));
        assertAt(30.28, 120.16, points.get(points.size() - 1));
        // Longitude must be the exact midpoint; for example, start 120.10 gives (120.10 + 120.16)
        // / 2 = 120.13. Latitude only needs to be within 0.01, so for start 30.20 any centre from
        // 30.23 to 30.25 passes.
        assertEquals((startLng + 120.16) / 2, map.getCameraPosition().target.longitude, 1e-6);
        assertEquals((startLat + 30.28) / 2, map.getCameraPosition().target.latitude, 0.01);
    }

    @Test
    public void routesFromGivenStartThenBackFinishes() throws Exception {
        RideRouteActivity a = open(30.20, 120.10);
        // The colour passed to rideRoute must reach the toolbar as a ColorDrawable; the cast
        // throws if the background is another drawable type.
        assertEquals(Color.parseColor("#FF8800"), ((ColorDrawable) a.findViewById(R.id.toolBar).getBackground()).getColor());
        shadowOf(getMainLooper()).idle();
        // The progress dialog must appear among the dialogs shown, and after idling it must no
        // longer be showing.
        Dialog progress = ShadowDialog.getShownDialogs().get(0);
        assertTrue(progress instanceof ProgressDialog);
        assertFalse(progress.isShowing());
        assertRoute(map(a), 30.20, 120.10);

        // The back image must finish the activity, not just hide views.
        a.findViewById(R.id.img_back).performClick();
        assertTrue(a.isFinishing());
    }

    @Test
    public void withoutStartWaitsForFixAndLocateMovesThere() throws Exception {
        RideRouteActivity a = open(0, 0);
        // With no fix, 200 ms of looper time must still leave the map without any route line.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(overlays(map(a), Polyline.class).isEmpty());

        // The fix becomes the start, so assertRoute expects the markers and line to begin at
        // 30.10,120.00, with the camera at longitude (120.00 + 120.16) / 2 = 120.08.
        fix(30.10, 120.00);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
        assertRoute(map(a), 30.10, 120.00);

        // Locate must centre the camera exactly on the last fix, not on the route midpoint.
        a.findViewById(R.id.location).performClick();
        assertAt(30.10, 120.00, map(a).getCameraPosition().target);
    }

    @Test
    public void rideNavigatesInAppAndCloseReturnsToMap() throws Exception {
        RideRouteActivity a = open(30.20, 120.10);
        fix(30.20, 120.10);
        // The toolbar and the relative map container must hide during navigation and return when
        // it closes; navi_view does the reverse.
        View toolbar = a.findViewById(R.id.toolBar), map = a.findViewById(R.id.relative);
        ViewGroup navi = (ViewGroup) a.findViewById(R.id.navi_view);
        int[] starts = {0};
        // Only onStartNavi is overridden; the one-element array lets the anonymous listener change
        // the count.
        AMapNavi.getInstance(a).addAMapNaviListener(new RouteNavListener() {
            @Override
            public void onStartNavi(int type) {
                starts[0]++;
            }
        });

        a.findViewById(R.id.walk_navi).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(View.GONE, toolbar.getVisibility());
        assertEquals(View.GONE, map.getVisibility());
        assertEquals(View.VISIBLE, navi.getVisibility());

        // The first child of navi_view serves as its close control.
        navi.getChildAt(0).performClick();
        assertEquals(View.VISIBLE, toolbar.getVisibility());
        assertEquals(View.VISIBLE, map.getVisibility());
        assertEquals(View.GONE, navi.getVisibility());
        // Starting again after closing must start navigation a second time, so the count reaches
        // 2.
        a.findViewById(R.id.walk_navi).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(2, starts[0]);
    }

    @Test
    public void closedBeforeAFixStopsSearchingAndDialog() throws Exception {
        open(0, 0);
        // tearDown runs while the screen is still waiting for a fix. After 2 s of looper time the
        // dialog must be hidden and no task may remain scheduled, so nothing keeps polling after
        // destroy.
        tearDown();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(Duration.ZERO, shadowOf(getMainLooper()).getNextScheduledTaskTime());
    }

    /**
     * Opens the more sheet and clicks the first view in the latest dialog that findViewsWithText
     * matches for app; rows.get(0) throws when the sheet has no such entry.
     */
    private static void pick(RideRouteActivity a, String app) {
        a.findViewById(R.id.more_navi).performClick();
        ViewGroup sheet = (ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
        ArrayList<View> rows = new ArrayList<>();
        sheet.findViewsWithText(rows, app, View.FIND_VIEWS_WITH_TEXT);
        rows.get(0).performClick();
    }

    @Test
    public void moreHandsTheDestinationToAnInstalledMapApp() throws Exception {
        // Only two of the three offered apps are installed, so the third pick can show its
        // not-installed toast first.
        for (String name : new String[]{"com.baidu.BaiduMap", "com.autonavi.minimap"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = name;
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        }
        RideRouteActivity a = open(30.20, 120.10);
        fix(30.20, 120.10);

        pick(a, "百度地图");
        Intent baidu = shadowOf(a).getNextStartedActivity();
        // The expected destination comes from the same AMapUtil.gcj02_To_Bd09 conversion, not from
        // fixed numbers, and the intent must target that package.
        double[] end = AMapUtil.gcj02_To_Bd09(30.28, 120.16);
        assertEquals("com.baidu.BaiduMap", baidu.getPackage());
        assertTrue(baidu.getDataString().contains("destination=" + end[0] + "," + end[1]));

        pick(a, "高德地图");
        Intent amap = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, amap.getAction());
        // The second app gets the destination unconverted, as dlat and dlon, through a plain
        // ACTION_VIEW intent.
        assertTrue(amap.getDataString().contains("dlat=30.28&dlon=120.16"));

        pick(a, "腾讯地图");
        // With the package absent, no activity starts and the toast text is shown. Once the
        // package is installed, the same pick starts an activity with tocoord set to the
        // unconverted end.
        assertEquals(null, shadowOf(a).getNextStartedActivity());
        assertEquals("没有安装腾讯地图客户端，请先下载该地图应用", ShadowToast.getTextOfLatestToast());
        PackageInfo tencent = new PackageInfo();
        tencent.packageName = "com.tencent.map";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(tencent);
        pick(a, "腾讯地图");
        assertEquals("30.28,120.16", shadowOf(a).getNextStartedActivity().getData().getQueryParameter("tocoord"));
    }
}
