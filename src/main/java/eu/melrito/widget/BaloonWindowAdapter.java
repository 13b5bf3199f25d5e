/*
 * Serves one shared BaloonLayout as the info window for every marker on a map. For each marker it
 * fills the layout with that marker's title, snippet and position, and registers the marker with
 * the wrapper layout and the close-button listener.
 */
package eu.melrito.widget;

import android.view.View;

import com.google.android.m4b.maps.GoogleMap;
import com.google.android.m4b.maps.model.Marker;

import cz.solledor.nil.widget.MapWrapperLayout;

import eu.melrito.Listener.ButtonCloseTouchListener;

public class BaloonWindowAdapter implements GoogleMap.InfoWindowAdapter {
    public BaloonLayout baloonLayout;
    public MapWrapperLayout mapWrapperLayout;
    public ButtonCloseTouchListener buttonCloseTouchListener;

    public BaloonWindowAdapter(BaloonLayout baloonLayout, MapWrapperLayout wrapperLayout, ButtonCloseTouchListener listener)
    {
        this.baloonLayout = baloonLayout;
        this.mapWrapperLayout = wrapperLayout;
        this.buttonCloseTouchListener = listener;
    }
    /**
     * Returning a non-null view makes the map use it as the whole window, so getInfoContents is
     * not consulted. setTitle must come before setLatLng because the StreetView built there copies
     * the title.
     */
    @Override
    public View getInfoWindow(Marker marker) {
        // Setting up the infoWindow with current's marker info
        baloonLayout.setTitle(marker.getTitle());
        baloonLayout.setSnippet(marker.getSnippet());
        baloonLayout.setLatLng(marker.getPosition(), mapWrapperLayout.getMap().getMapType());
        // We must call this to set the current marker and infoWindow references
        // to the MapWrapperLayout
        mapWrapperLayout.setMarkerWithInfoWindow(marker, baloonLayout);
        buttonCloseTouchListener.setMarker(marker);

        return baloonLayout;
    }

    @Override
    public View getInfoContents(Marker marker) {
        return null;
    }

    /**
     * Replaces the wrapper that later getInfoWindow calls use for the map type lookup and marker
     * registration.
     */
    public void setMapWrapperLayout(MapWrapperLayout mapWrapperLayout) {
        this.mapWrapperLayout = mapWrapperLayout;
    }
}
