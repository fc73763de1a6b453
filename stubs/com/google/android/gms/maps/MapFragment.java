/*
 * Stand-in for Google Maps SDK's MapFragment: the platform Fragment a layout's {@code <fragment>}
 * names for the map. It shows a plain light placeholder instead of map tiles, makes its GoogleMap
 * when its view is created, and hands that map to each getMapAsync callback on the main thread.
 */
package com.google.android.gms.maps;

import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class MapFragment extends Fragment {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<OnMapReadyCallback> waiting = new ArrayList<>();
    private GoogleMap map;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout view = new FrameLayout(inflater.getContext());
        view.setBackgroundColor(Color.rgb(232, 229, 220));
        if (map == null) map = new GoogleMap();
        handOver();
        return view;
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        waiting.add(callback);
        if (map != null) handOver();
    }

    private void handOver() {
        for (final OnMapReadyCallback callback : waiting) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onMapReady(map);
                }
            });
        }
        waiting.clear();
    }
}
