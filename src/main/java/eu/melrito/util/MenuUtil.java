/*
 * Measures the tight pixel bounds of a string drawn with the text view's current paint and returns
 * their width.
 */
package eu.melrito.util;

import android.graphics.Rect;
import android.text.TextPaint;
import android.widget.TextView;

public class MenuUtil {

    public static int getTextWidth(String labelText, TextView textView) {
        Rect bounds = new Rect();
        TextPaint textPaint = textView.getPaint();
        textPaint.getTextBounds(labelText, 0, labelText.length(), bounds);
        return bounds.width();
    }
}
