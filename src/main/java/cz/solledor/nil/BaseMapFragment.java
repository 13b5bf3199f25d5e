package cz.solledor.nil;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.m4b.maps.GoogleMap;
import com.google.android.m4b.maps.model.TileOverlayOptions;

import cz.solledor.nil.widget.MapWrapperLayout;

import eu.melrito.framework.MyGoogleMapFragment;
import eu.melrito.util.AppState;

/**
 * Base of the map screens' fragments. The map itself (MyGoogleMapFragment inside the
 * map_wrapper) is part of the activity's layout: this fragment finds it (gMapFrag) and calls
 * onMapLoad once that map is ready, also after the activity has been recreated. The fragment
 * draws on the map and has no view of its own.
 */
public class BaseMapFragment extends BaseFragment implements MyGoogleMapFragment.MapLoadLister {

    protected MyGoogleMapFragment gMapFrag;

    /**
     * An empty view: a fragment declared in a layout must create one.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new View(inflater.getContext());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        gMapFrag = findMapFragment(getFragmentManager());
        if (gMapFrag == null) {
            gMapFrag = findMapFragment(getChildFragmentManager());
        }
        if (gMapFrag != null) {
            gMapFrag.setMapLoadLister(this);
            // A map that is ready already (the map fragment is retained across recreation) does
            // not report again by itself: ask once more, which also binds it to this activity's
            // map wrapper.
            if (gMapFrag.getMap() != null) {
                gMapFrag.getMapAsync(gMapFrag);
            }
        }
    }

    public static MyGoogleMapFragment findMapFragment(FragmentManager fm) {
        if (fm == null) {
            return null;
        }
        for (Fragment f : fm.getFragments()) {
            if (f instanceof MyGoogleMapFragment) {
                return (MyGoogleMapFragment) f;
            }
        }
        return null;
    }

    /**
     * The map is ready; gMapFrag.getMap() is set.
     */
    @Override
    public void onMapLoad() {
    }

    /**
     * Removes every marker, line and area from the map. The OpenStreetMap base layer that
     * MyGoogleMapFragment lays over the map for its server (map.clear() removes it too) is laid
     * again.
     */
    public void clearMap(GoogleMap map) {
        if (map != null) {
            map.clear();
            if (AppState.getServerAddress().equals("mobile.fleetcloud.example")) {
                map.addTileOverlay(new TileOverlayOptions().tileProvider(MyGoogleMapFragment.getOpenstreetMapTileProvider()));
            }
        }
        if (gMapFrag != null) {
            MapWrapperLayout wrapper = gMapFrag.getMapWrapperLayout();
            if (wrapper != null) {
                wrapper.clearMarkerList();
            }
        }
    }
}
