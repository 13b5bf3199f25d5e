/*
 * Static helpers for screen metrics and window state: dp and pixel conversion through the display
 * density, display size, orientation and the keep-screen-on flag.
 */
package eu.shared.Util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.view.WindowManager;

public class ScreenUtil {

    public static double dpToPx(Context context, double dp) {
        // For example, 16 dp at density 2.0 gives 32.0 px.
        return dp * context.getResources().getDisplayMetrics().density;
    }

    public static float pxToDp(Context context, int px) {
        // Dividing the int by the float density gives a float, so 48 px at density 3.0 gives 16.0
        // dp.
        return px / context.getResources().getDisplayMetrics().density;
    }

    /**
     * Size of the display in pixels, in the current orientation.
     */
    public static Point getDisplaySize(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Point size = new Point();
        windowManager.getDefaultDisplay().getSize(size);
        return size;
    }

    public static boolean isLandScape(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * The flag belongs to the activity's window: while it is set, the display stays on as long as
     * that window is visible.
     */
    public static void setKeepScreenOn(Activity activity, boolean keepOn) {
        if (keepOn) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }
}
