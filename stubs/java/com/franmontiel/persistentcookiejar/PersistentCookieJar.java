// Stand-in for com.franmontiel.persistentcookiejar.PersistentCookieJar of the PersistentCookieJar
// library (not served here): an okhttp3 CookieJar over a SetCookieCache and a
// SharedPrefsCookiePersistor, with clear().
package com.franmontiel.persistentcookiejar;

import com.franmontiel.persistentcookiejar.cache.SetCookieCache;
import com.franmontiel.persistentcookiejar.persistence.SharedPrefsCookiePersistor;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;

/**
 * All cookies live in the cache for as long as the process does; cookies with an expiry date are
 * also written to the persistor and come back into the cache when the jar is created again. Session
 * cookies (no expiry) are not stored, so they end with the process.
 */
public class PersistentCookieJar implements CookieJar {

    private final SetCookieCache cache;
    private final SharedPrefsCookiePersistor persistor;

    public PersistentCookieJar(SetCookieCache cache, SharedPrefsCookiePersistor persistor) {
        this.cache = cache;
        this.persistor = persistor;
        this.cache.addAll(persistor.loadAll());
    }

    @Override
    public synchronized void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
        cache.addAll(cookies);

        // A session cookie or an already expired one (a deletion) replaces any stored cookie of
        // the same name, domain and path, so that one is removed.
        List<Cookie> toStore = new ArrayList<>();
        List<Cookie> toRemove = new ArrayList<>();
        for (Cookie cookie : cookies) {
            if (cookie.persistent() && !isExpired(cookie)) {
                toStore.add(cookie);
            } else {
                toRemove.add(cookie);
            }
        }
        persistor.removeAll(toRemove);
        persistor.saveAll(toStore);
    }

    @Override
    public synchronized List<Cookie> loadForRequest(HttpUrl url) {
        List<Cookie> expired = new ArrayList<>();
        List<Cookie> valid = new ArrayList<>();

        for (Iterator<Cookie> it = cache.iterator(); it.hasNext(); ) {
            Cookie cookie = it.next();
            if (isExpired(cookie)) {
                expired.add(cookie);
                it.remove();
            } else if (cookie.matches(url)) {
                valid.add(cookie);
            }
        }

        persistor.removeAll(expired);
        return valid;
    }

    /** Drops every cookie, in memory and stored. */
    public synchronized void clear() {
        cache.clear();
        persistor.clear();
    }

    private static boolean isExpired(Cookie cookie) {
        return cookie.expiresAt() < System.currentTimeMillis();
    }
}
