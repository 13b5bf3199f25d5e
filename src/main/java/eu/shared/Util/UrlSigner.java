package eu.shared.Util;

import android.util.Base64;

import java.net.MalformedURLException;
import java.net.URL;
import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Signs static-map URLs: HMAC-SHA1 of path and query with the URL-safe base64 key, appended as
 * the "signature" parameter in URL-safe base64.
 */
public class UrlSigner {
    /**
     * URL signing secret of the maps account (URL-safe base64). This build has no account, so the
     * value is a placeholder to be replaced with the real secret.
     */
    public static final String KEY = "cGxhY2Vob2xkZXItc2lnbmluZy1rZXk=";

    public static String getSignedUrl(String url) throws MalformedURLException {
        URL parsed = new URL(url);
        String resource = parsed.getPath() + '?' + parsed.getQuery();
        try {
            byte[] key = Base64.decode(KEY, Base64.URL_SAFE);
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key, "HmacSHA1"));
            byte[] signature = mac.doFinal(resource.getBytes("UTF-8"));
            return parsed.getProtocol() + "://" + parsed.getHost() + resource + "&signature="
                    + Base64.encodeToString(signature, Base64.URL_SAFE | Base64.NO_WRAP);
        } catch (GeneralSecurityException | java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
