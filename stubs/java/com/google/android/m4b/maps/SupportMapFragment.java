// Stand-in for com.google.android.m4b.maps.SupportMapFragment (Google Maps SDK for Business, not
// served here). Its view is a plain empty layout; the GoogleMap it hands out draws nothing and only
// keeps what the app puts on it.
package com.google.android.m4b.maps;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment {
    private GoogleMap map;
    private View mapView;
    private final List<OnMapReadyCallback> waiting = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mapView = new FrameLayout(inflater.getContext());
        // Light grey where the map would be drawn.
        mapView.setBackgroundColor(0xFFE8E6E1);
        // One map per fragment: a retained fragment keeps its map and what is on it, and the map
        // measures itself on the new view.
        if (map == null) {
            map = new GoogleMap(mapView);
        } else {
            map.setView(mapView);
        }
        for (OnMapReadyCallback callback : waiting) {
            deliver(callback);
        }
        waiting.clear();
        return mapView;
    }

    /**
     * The callback runs on the main thread once the map's view is attached and laid out, never
     * inside this call.
     */
    public void getMapAsync(OnMapReadyCallback callback) {
        if (mapView == null) {
            waiting.add(callback);
        } else {
            deliver(callback);
        }
    }

    private void deliver(final OnMapReadyCallback callback) {
        // A view runs posted work after its first layout once attached.
        mapView.post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(map);
            }
        });
    }
}
