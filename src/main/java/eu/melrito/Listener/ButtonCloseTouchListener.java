package eu.melrito.Listener;

import android.view.MotionEvent;
import android.view.View;

import com.google.android.m4b.maps.model.Marker;

/**
 * Close button of the map balloon: hides the info window of the marker it was shown for. The
 * balloon is drawn as an image, so its buttons only get the tap MapWrapperLayout forwards.
 */
public class ButtonCloseTouchListener implements View.OnTouchListener {
    public Marker marker;

    public ButtonCloseTouchListener() {
    }

    public void setMarker(Marker marker) {
        this.marker = marker;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN && marker != null) {
            marker.hideInfoWindow();
        }
        return true;
    }
}
