// Stand-in for the AMap SDK (not served; its renderer is native). The map of a MapView: it keeps
// its overlays (markers, polylines, circles; getOverlays, a stand-in accessor), its camera (moves
// report onCameraChangeFinish), map type and listeners, projects with Web Mercator for the view's
// size, and reports my-location from the platform's LocationManager while enabled. A user's tap on
// a marker comes in through tapMarker (the stand-in's entry point): it reaches the
// OnMarkerClickListener, and unless that handles it, the marker's info window from the
// InfoWindowAdapter is shown in the view.
package com.amap.api.maps;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.Circle;
import com.amap.api.maps.model.CircleOptions;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class AMap {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    private static final double EARTH_RADIUS = 6378137;

    public interface OnMapLoadedListener {
        void onMapLoaded();
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);

        void onCameraChangeFinish(CameraPosition position);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface OnMyLocationChangeListener {
        void onMyLocationChange(Location location);
    }

    private final MapView view;
    private final List<Object> overlays = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private CameraPosition camera = new CameraPosition(new LatLng(39.90923, 116.397428), 10);
    private int mapType = MAP_TYPE_NORMAL;
    /**
     * Only the style's interval is read, when setMyLocationEnabled requests updates; this stub
     * draws no my-location mark, while the real map shows one as the style sets.
     */
    private MyLocationStyle myLocationStyle = new MyLocationStyle();
    private Location myLocation;
    private OnMapLoadedListener mapLoadedListener;
    private OnCameraChangeListener cameraChangeListener;
    private OnMarkerClickListener markerClickListener;
    private OnInfoWindowClickListener infoWindowClickListener;
    private InfoWindowAdapter infoWindowAdapter;
    private OnMyLocationChangeListener myLocationChangeListener;
    private Marker infoMarker;
    private View infoView;
    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            myLocation = location;
            if (myLocationChangeListener != null) {
                myLocationChangeListener.onMyLocationChange(location);
            }
        }
    };

    AMap(MapView view) {
        this.view = view;
    }

    void loaded() {
        if (mapLoadedListener != null) {
            mapLoadedListener.onMapLoaded();
        }
    }

    /** The overlays now on the map, live (stand-in accessor). */
    public List<Object> getOverlays() {
        return overlays;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void moveCamera(CameraUpdate update) {
        camera = update.apply(camera, view.getWidth(), view.getHeight());
        if (cameraChangeListener != null) {
            cameraChangeListener.onCameraChange(camera);
            cameraChangeListener.onCameraChangeFinish(camera);
        }
    }

    /**
     * This jumps at once through moveCamera, so listeners hear both callbacks before it returns;
     * the real map animates the move over time.
     */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public Projection getProjection() {
        return new Projection(camera, view.getWidth(), view.getHeight());
    }

    /** Metres per pixel at the camera's target. */
    public float getScalePerPixel() {
        return (float) (Math.cos(Math.toRadians(camera.target.latitude)) * 2 * Math.PI * EARTH_RADIUS
                / (Projection.TILE * Math.pow(2, camera.zoom)));
    }

    public int getMapType() {
        return mapType;
    }

    /**
     * The type is only stored and read back: this stub draws no map tiles, while the real map
     * switches to satellite imagery for MAP_TYPE_SATELLITE.
     */
    public void setMapType(int type) {
        mapType = type;
    }

    /**
     * The marker is only listed in overlays and nothing is drawn, whereas the real map renders its
     * icon at its anchor.
     */
    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, options);
        overlays.add(marker);
        return marker;
    }

    /** Adds a marker per options; moveToCenter then fits the camera to them. */
    public ArrayList<Marker> addMarkers(ArrayList<MarkerOptions> options, boolean moveToCenter) {
        ArrayList<Marker> markers = new ArrayList<>();
        LatLngBounds.Builder bounds = LatLngBounds.builder();
        for (MarkerOptions option : options) {
            markers.add(addMarker(option));
            bounds.include(option.getPosition());
        }
        if (moveToCenter && !markers.isEmpty()) {
            moveCamera(CameraUpdateFactory.newLatLngBounds(bounds.build(), 0));
        }
        return markers;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(overlays, options);
        overlays.add(polyline);
        return polyline;
    }

    public Circle addCircle(CircleOptions options) {
        Circle circle = new Circle(options);
        overlays.add(circle);
        return circle;
    }

    /** Removes every overlay. */
    public void clear() {
        if (infoMarker != null) {
            infoMarker.hideInfoWindow();
        }
        overlays.clear();
    }

    /** A user's tap on a marker (the stand-in's entry point). */
    public void tapMarker(Marker marker) {
        if (markerClickListener == null || !markerClickListener.onMarkerClick(marker)) {
            marker.showInfoWindow();
        }
    }

    /** Shows or hides a marker's info window in the view (called by Marker). */
    public void showInfoWindow(final Marker marker, boolean show) {
        if (infoView != null && (show || marker == infoMarker)) {
            view.removeView(infoView);
            infoView = null;
            infoMarker = null;
        }
        if (show && infoWindowAdapter != null) {
            View window = infoWindowAdapter.getInfoWindow(marker);
            if (window == null) {
                window = infoWindowAdapter.getInfoContents(marker);
            }
            if (window != null) {
                if (infoWindowClickListener != null) {
                    window.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            infoWindowClickListener.onInfoWindowClick(marker);
                        }
                    });
                }
                view.addView(window);
                infoView = window;
                infoMarker = marker;
            }
        }
    }

    public MyLocationStyle getMyLocationStyle() {
        return myLocationStyle;
    }

    public void setMyLocationStyle(MyLocationStyle style) {
        myLocationStyle = style;
    }

    /** Listens to the device's location providers while enabled; without permission no fix comes. */
    public void setMyLocationEnabled(boolean enabled) {
        LocationManager manager = (LocationManager) view.getContext().getSystemService(Context.LOCATION_SERVICE);
        manager.removeUpdates(locationListener);
        myLocation = null;
        if (enabled) {
            for (String provider : manager.getProviders(true)) {
                try {
                    if (!LocationManager.PASSIVE_PROVIDER.equals(provider)) {
                        manager.requestLocationUpdates(provider, myLocationStyle.getInterval(), 0,
                                locationListener, Looper.getMainLooper());
                    }
                } catch (SecurityException e) {
                    return;
                }
            }
        }
    }

    public Location getMyLocation() {
        return myLocation;
    }

    public void setOnMapLoadedListener(OnMapLoadedListener listener) {
        mapLoadedListener = listener;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraChangeListener = listener;
    }

    /** The stand-in takes no taps on the map itself, so this listener is never called. */
    public void setOnMapClickListener(OnMapClickListener listener) {
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        infoWindowClickListener = listener;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
        myLocationChangeListener = listener;
    }
}
