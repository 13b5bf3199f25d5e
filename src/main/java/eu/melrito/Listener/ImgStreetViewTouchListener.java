package eu.melrito.Listener;

import android.view.MotionEvent;
import android.view.View;

import eu.melrito.widget.BaloonLayout;

/**
 * Street view button of the map balloon: opens street view at the balloon's position.
 */
public class ImgStreetViewTouchListener implements View.OnTouchListener {
    public final BaloonLayout baloonLayout;

    public ImgStreetViewTouchListener(BaloonLayout baloonLayout) {
        this.baloonLayout = baloonLayout;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            baloonLayout.showStreetView();
        }
        return true;
    }
}
