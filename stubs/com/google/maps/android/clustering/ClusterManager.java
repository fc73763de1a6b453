/*
 * Stand-in for maps-utils' ClusterManager: keeps the items (an item added twice is kept once) and
 * on cluster() has its renderer put them on the map on the main thread. No items are grouped:
 * each gets its own marker.
 *
 * As a GoogleMap listener it does what the library does: on camera idle it clusters again when
 * the zoom has changed, and a click on one of its items' markers goes to the item-click listener.
 * It hears only the events the app has the map send to it.
 */
package com.google.maps.android.clustering;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

public class ClusterManager<T extends ClusterItem> implements GoogleMap.OnCameraIdleListener, GoogleMap.OnMarkerClickListener {

    private final GoogleMap map;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Set<T> items = new LinkedHashSet<>();
    private DefaultClusterRenderer<T> renderer;
    private OnClusterItemClickListener<T> onClusterItemClickListener;
    private float previousZoom = Float.NaN;

    public interface OnClusterItemClickListener<T extends ClusterItem> {
        boolean onClusterItemClick(T item);
    }

    public ClusterManager(Context context, GoogleMap map) {
        this.map = map;
        this.renderer = new DefaultClusterRenderer<>(context, map, this);
    }

    public void setRenderer(DefaultClusterRenderer<T> renderer) {
        this.renderer.render(new ArrayList<T>());
        this.renderer = renderer;
        cluster();
    }

    public void setOnClusterItemClickListener(OnClusterItemClickListener<T> listener) {
        onClusterItemClickListener = listener;
    }

    public void addItem(T item) {
        synchronized (items) {
            items.add(item);
        }
    }

    public void removeItem(T item) {
        synchronized (items) {
            items.remove(item);
        }
    }

    public void clearItems() {
        synchronized (items) {
            items.clear();
        }
    }

    /** Puts the current items on the map: now on the main thread, otherwise posted to it. */
    public void cluster() {
        final ArrayList<T> snapshot;
        synchronized (items) {
            snapshot = new ArrayList<>(items);
        }
        if (Looper.myLooper() == Looper.getMainLooper()) {
            renderer.render(snapshot);
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    renderer.render(snapshot);
                }
            });
        }
    }

    @Override
    public void onCameraIdle() {
        float zoom = map.getCameraPosition().zoom;
        if (zoom != previousZoom) {
            previousZoom = zoom;
            cluster();
        }
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        T item = renderer.getClusterItem(marker);
        return item != null && onClusterItemClickListener != null && onClusterItemClickListener.onClusterItemClick(item);
    }
}
