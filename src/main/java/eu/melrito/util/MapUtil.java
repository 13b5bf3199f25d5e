/*
 * Builds the map-layer choice menu and holds two coordinate helpers that return their input.
 */
package eu.melrito.util;

import android.content.Context;

import com.google.android.m4b.maps.model.LatLng;

import cz.solledor.nil.App;

import eu.melrito.model.MenuItem;
import eu.melrito.model.MenuItemGroup;

import java.util.ArrayList;

import seven.solution.R;

public class MapUtil {

    public static ArrayList<MenuItemGroup> getMapTypeMenuList() {
        Context c = App.getContext();
        ArrayList<MenuItemGroup> list = new ArrayList<>();
        MenuItemGroup group = new MenuItemGroup();
        // One group holds standard, satellite and hybrid layers with ids 1, 2 and 4, each with its
        // final flag set to true and labeled from string resources.
        group.addItem(new MenuItem(R.drawable.menu_map_standard, c.getString(R.string.layer_map), 1, true));
        group.addItem(new MenuItem(R.drawable.menu_map_satellite, c.getString(R.string.layer_satelite), 2, true));
        group.addItem(new MenuItem(R.drawable.menu_map_hybrid, c.getString(R.string.layer_hybrid), 4, true));
        list.add(group);
        return list;
    }

    /**
     * Both helpers return the same LatLng object they receive, without any conversion.
     */
    public static LatLng getNormalLatLng(LatLng latLng){
        return latLng;
    }

    public static LatLng getChinesLatLng(LatLng latLng){
        return latLng;
    }
}
