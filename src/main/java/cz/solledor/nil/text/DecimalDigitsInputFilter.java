package cz.solledor.nil.text;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Refuses an edit that would leave more than the given number of digits after the decimal
 * separator ('.' or ',').
 */
public class DecimalDigitsInputFilter implements InputFilter {

    public final int digitsAfterDecimal;

    public DecimalDigitsInputFilter(int digitsAfterDecimal) {
        this.digitsAfterDecimal = digitsAfterDecimal;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        String result = dest.subSequence(0, dstart).toString()
                + source.subSequence(start, end)
                + dest.subSequence(dend, dest.length());

        int separator = result.indexOf('.');
        if (separator < 0) {
            separator = result.indexOf(',');
        }
        if (separator >= 0 && result.length() - separator - 1 > digitsAfterDecimal) {
            // Keep the text as it was.
            return dest.subSequence(dstart, dend);
        }
        return null;
    }
}
