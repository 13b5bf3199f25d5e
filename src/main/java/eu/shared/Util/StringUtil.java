package eu.shared.Util;

import java.text.Normalizer;

public class StringUtil {

    /**
     * The text without diacritics ("Žluťoučký" gives "Zlutoucky"), for accent-insensitive search.
     */
    public static String normalize(String text) {
        return Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
    }
}
