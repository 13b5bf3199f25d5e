// Stand-in for com.franmontiel.persistentcookiejar.cache.SetCookieCache of the PersistentCookieJar
// library (not served here): the in-memory cookie set the jar serves requests from.
package com.franmontiel.persistentcookiejar.cache;

import java.util.Collection;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.Cookie;

/**
 * Cookies held in memory, at most one per name, domain and path. A newer cookie replaces
 * the one it matches. Safe to iterate while requests on other threads add cookies.
 */
public class SetCookieCache implements Iterable<Cookie> {

    private final ConcurrentHashMap<String, Cookie> cookies = new ConcurrentHashMap<>();

    public void addAll(Collection<Cookie> newCookies) {
        for (Cookie cookie : newCookies) {
            cookies.put(key(cookie), cookie);
        }
    }

    public void clear() {
        cookies.clear();
    }

    /** Iterates the cookies; {@code remove()} drops a cookie from the cache. */
    @Override
    public Iterator<Cookie> iterator() {
        return cookies.values().iterator();
    }

    private static String key(Cookie cookie) {
        return cookie.domain() + cookie.path() + "|" + cookie.name();
    }
}
