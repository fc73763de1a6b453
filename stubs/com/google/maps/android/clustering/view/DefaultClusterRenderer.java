/*
 * Stand-in for maps-utils' DefaultClusterRenderer: draws a ClusterManager's items as markers. Each
 * item gets one marker of its own (nothing is grouped): a new item's marker is made through
 * onBeforeClusterItemRendered and onClusterItemRendered, so a subclass's hooks run as with the
 * library; an item that is gone loses its marker; an item still there keeps its marker.
 */
package com.google.maps.android.clustering.view;

import android.content.Context;
import android.graphics.Color;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class DefaultClusterRenderer<T extends ClusterItem> {

    private final GoogleMap map;
    private final Map<T, Marker> markers = new LinkedHashMap<>();

    public DefaultClusterRenderer(Context context, GoogleMap map, ClusterManager<T> clusterManager) {
        this.map = map;
    }

    /** The colour of a cluster's circle; no clusters are drawn here. */
    protected int getColor(int clusterSize) {
        float size = Math.min(clusterSize, 300f);
        float hue = (300f - size) * (300f - size) / (300f * 300f) * 220f;
        return Color.HSVToColor(new float[]{hue, 1f, .6f});
    }

    /** Called before an item's marker is added: the library sets title and snippet from the item. */
    protected void onBeforeClusterItemRendered(T item, MarkerOptions markerOptions) {
        if (item.getTitle() != null && item.getSnippet() != null) {
            markerOptions.title(item.getTitle());
            markerOptions.snippet(item.getSnippet());
        } else if (item.getTitle() != null) {
            markerOptions.title(item.getTitle());
        } else if (item.getSnippet() != null) {
            markerOptions.title(item.getSnippet());
        }
    }

    /** Called after an item's marker was added to the map. */
    protected void onClusterItemRendered(T clusterItem, Marker marker) {
    }

    public Marker getMarker(T item) {
        return markers.get(item);
    }

    public T getClusterItem(Marker marker) {
        for (Map.Entry<T, Marker> entry : markers.entrySet()) {
            if (entry.getValue() == marker) return entry.getKey();
        }
        return null;
    }

    /** Called by ClusterManager.cluster() on the main thread with the manager's items. */
    public void render(Collection<T> items) {
        Set<T> wanted = new HashSet<>(items);
        for (T item : new ArrayList<>(markers.keySet())) {
            if (!wanted.contains(item)) markers.remove(item).remove();
        }
        for (T item : items) {
            if (markers.containsKey(item)) continue;
            MarkerOptions markerOptions = new MarkerOptions().position(item.getPosition());
            onBeforeClusterItemRendered(item, markerOptions);
            Marker marker = map.addMarker(markerOptions);
            markers.put(item, marker);
            onClusterItemRendered(item, marker);
        }
    }
}
