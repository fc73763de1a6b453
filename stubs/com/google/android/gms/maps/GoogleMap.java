/*
 * Stand-in for Google Maps SDK's GoogleMap: a map that draws nothing but keeps what is put on it
 * (markers, circles, lines), its camera and its listeners.
 *
 * The camera moves at once on moveCamera; as on the platform, the camera listeners are called
 * afterwards on the main thread (move started with REASON_DEVELOPER_ANIMATION, move, idle).
 * The visible rectangle is worked out from the camera's target and zoom on a notional
 * 1080x1920 px view of 256 px Web-Mercator tiles.
 *
 * The user's part (a tap on a marker or on the map, a drag or pinch) is played by the host through
 * performMarkerClick, performMapClick and performCameraGesture; getMarkers, getCircles and
 * getPolylines show what is on the map. These host methods are not in the SDK.
 */
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.VisibleRegion;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

    static final int VIEW_WIDTH = 1080;
    static final int VIEW_HEIGHT = 1920;
    static final int TILE_SIZE = 256;
    static final float MIN_ZOOM = 2;
    static final float MAX_ZOOM = 21;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();

    private final List<Marker> markers = new ArrayList<>();
    private final List<Circle> circles = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();

    private LatLng target = new LatLng(0, 0);
    private float zoom = MIN_ZOOM;

    private boolean trafficEnabled = false;
    private boolean buildingsEnabled = true;

    private OnMarkerClickListener onMarkerClickListener;
    private OnMapClickListener onMapClickListener;
    private OnCameraMoveStartedListener onCameraMoveStartedListener;
    private OnCameraMoveListener onCameraMoveListener;
    private OnCameraIdleListener onCameraIdleListener;

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnCameraMoveStartedListener {
        int REASON_GESTURE = 1;
        int REASON_API_ANIMATION = 2;
        int REASON_DEVELOPER_ANIMATION = 3;

        void onCameraMoveStarted(int reason);
    }

    public interface OnCameraMoveListener {
        void onCameraMove();
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, markers);
        markers.add(marker);
        return marker;
    }

    public Circle addCircle(CircleOptions options) {
        Circle circle = new Circle(options, circles);
        circles.add(circle);
        return circle;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options, polylines);
        polylines.add(polyline);
        return polyline;
    }

    public void moveCamera(CameraUpdate update) {
        applyCamera(update);
        postCameraMoved(OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION);
    }

    /** No camera move here is animated, so there is nothing to stop. */
    public void stopAnimation() {
    }

    public CameraPosition getCameraPosition() {
        return new CameraPosition(target, zoom);
    }

    public Projection getProjection() {
        return new Projection(new VisibleRegion(visibleBounds()));
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setTrafficEnabled(boolean enabled) {
        trafficEnabled = enabled;
    }

    public boolean isTrafficEnabled() {
        return trafficEnabled;
    }

    public void setBuildingsEnabled(boolean enabled) {
        buildingsEnabled = enabled;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        onMapClickListener = listener;
    }

    public void setOnCameraMoveStartedListener(OnCameraMoveStartedListener listener) {
        onCameraMoveStartedListener = listener;
    }

    public void setOnCameraMoveListener(OnCameraMoveListener listener) {
        onCameraMoveListener = listener;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        onCameraIdleListener = listener;
    }

    // ---- host side: what is on the map, and the user's taps and gestures ----

    /** The markers on the map (visible or not), in the order they were added. */
    public List<Marker> getMarkers() {
        return new ArrayList<>(markers);
    }

    public List<Circle> getCircles() {
        return new ArrayList<>(circles);
    }

    public List<Polyline> getPolylines() {
        return new ArrayList<>(polylines);
    }

    /**
     * The user taps a marker. Only a visible marker on this map can be tapped. When no listener
     * takes the tap (none is set, or it returns false), the map does what the SDK does by default:
     * it centres the camera on the marker and shows the marker's info window.
     */
    public void performMarkerClick(Marker marker) {
        if (!markers.contains(marker) || !marker.isVisible()) return;
        boolean handled = onMarkerClickListener != null && onMarkerClickListener.onMarkerClick(marker);
        if (!handled && markers.contains(marker)) {
            applyCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
            marker.showInfoWindow();
            postCameraMoved(OnCameraMoveStartedListener.REASON_API_ANIMATION);
        }
    }

    /** The user taps the map away from any marker: an open info window closes. */
    public void performMapClick(LatLng point) {
        for (Marker marker : markers) {
            marker.hideInfoWindow();
        }
        if (onMapClickListener != null) onMapClickListener.onMapClick(point);
    }

    /**
     * The user drags or pinches the map to the given camera. As on the platform, move started
     * (REASON_GESTURE) comes while the camera is still where it was, then the camera moves and
     * move and idle follow.
     */
    public void performCameraGesture(CameraUpdate update) {
        if (onCameraMoveStartedListener != null) {
            onCameraMoveStartedListener.onCameraMoveStarted(OnCameraMoveStartedListener.REASON_GESTURE);
        }
        applyCamera(update);
        if (onCameraMoveListener != null) onCameraMoveListener.onCameraMove();
        if (onCameraIdleListener != null) onCameraIdleListener.onCameraIdle();
    }

    // ---- camera ----

    private void postCameraMoved(final int reason) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (onCameraMoveStartedListener != null) onCameraMoveStartedListener.onCameraMoveStarted(reason);
                if (onCameraMoveListener != null) onCameraMoveListener.onCameraMove();
                if (onCameraIdleListener != null) onCameraIdleListener.onCameraIdle();
            }
        });
    }

    private void applyCamera(CameraUpdate update) {
        if (update.bounds != null) {
            fitBounds(update.bounds, update.padding);
            return;
        }
        if (update.target != null) target = update.target;
        if (!Float.isNaN(update.zoom)) zoom = clampZoom(update.zoom);
    }

    // Centres the rectangle and takes the largest zoom at which it fits inside the padding.
    private void fitBounds(LatLngBounds bounds, int padding) {
        double lngSpan = ((bounds.northeast.longitude - bounds.southwest.longitude) % 360 + 360) % 360;
        double ySouth = mercatorY(bounds.southwest.latitude);
        double yNorth = mercatorY(bounds.northeast.latitude);
        double zoomX = log2((VIEW_WIDTH - 2.0 * padding) * 360 / (TILE_SIZE * lngSpan));
        double zoomY = log2((VIEW_HEIGHT - 2.0 * padding) / (TILE_SIZE * (ySouth - yNorth)));
        zoom = clampZoom((float) Math.min(zoomX, zoomY));
        double centerLng = bounds.southwest.longitude + lngSpan / 2;
        target = new LatLng(latitudeOf((ySouth + yNorth) / 2), centerLng);
    }

    private LatLngBounds visibleBounds() {
        double world = TILE_SIZE * Math.pow(2, zoom);
        double lngSpan = VIEW_WIDTH * 360 / world;
        double west, east;
        if (lngSpan >= 360) {
            // the whole world is in view; 180 itself would wrap round to -180
            west = -180;
            east = Math.nextDown(180.0);
        } else {
            west = target.longitude - lngSpan / 2;
            east = target.longitude + lngSpan / 2;
        }
        double y = mercatorY(target.latitude);
        double halfHeight = VIEW_HEIGHT / 2.0 / world;
        double north = latitudeOf(Math.max(0, y - halfHeight));
        double south = latitudeOf(Math.min(1, y + halfHeight));
        return new LatLngBounds(new LatLng(south, west), new LatLng(north, east));
    }

    private static float clampZoom(float zoom) {
        return Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
    }

    private static double log2(double x) {
        return Math.log(x) / Math.log(2);
    }

    // Web-Mercator y of a latitude as a share of the world's height: 0 at the top, 1 at the bottom.
    private static double mercatorY(double latitude) {
        double sin = Math.sin(Math.toRadians(latitude));
        sin = Math.max(-0.9999, Math.min(0.9999, sin));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    private static double latitudeOf(double mercatorY) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * mercatorY))));
    }
}
