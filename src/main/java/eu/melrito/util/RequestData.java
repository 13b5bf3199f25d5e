/*
 * Holds one lazily created OkHttp client shared by every request, with a cookie jar that persists
 * the server session. post sends a form, and on a 401 reply logs in again from stored credentials
 * and resends the same form once; login clears cookies first so it always starts a new session.
 * The cookie cache is kept as a field so getSessionId can scan the current cookies, and prepareUrl
 * joins a scheme, the debug or configured host, and a path.
 */
package eu.melrito.util;

import android.content.Context;

import com.franmontiel.persistentcookiejar.PersistentCookieJar;
import com.franmontiel.persistentcookiejar.cache.SetCookieCache;
import com.franmontiel.persistentcookiejar.persistence.SharedPrefsCookiePersistor;

import cz.solledor.nil.App;

import eu.melrito.service.MyFirebaseMessagingService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import libs.org.json.JSONArray;
import libs.org.json.JSONException;

import okhttp3.Cookie;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class RequestData {

    /**
     * Created on the first getInstance call and reused afterwards; the constructor needs App's
     * context to be available.
     */
    public static RequestData instance;
    public OkHttpClient httpClient;
    public PersistentCookieJar cookieJar;
    public SetCookieCache cookieCache;

    public RequestData() {
        // The same cache backs the jar and the session-id lookup, and the shared-preferences
        // persistor keeps cookies across app restarts.
        cookieCache = new SetCookieCache();
        cookieJar = new PersistentCookieJar(cookieCache, new SharedPrefsCookiePersistor(App.getContext()));

        OkHttpClient.Builder builder = new OkHttpClient.Builder();

        // Redirects are followed here, so callers see the final status; connecting may take 10
        // seconds and each read or write up to 120.
        builder.followRedirects(true);

        builder.connectTimeout(10, TimeUnit.SECONDS);
        builder.readTimeout(120, TimeUnit.SECONDS);
        builder.writeTimeout(120, TimeUnit.SECONDS);
        builder.retryOnConnectionFailure(true);

        builder.cookieJar(cookieJar);

        httpClient = builder.build();
    }

    public static RequestData getInstance() {
        if (instance == null) {
            instance = new RequestData();
        }
        return instance;
    }

    public Response login(String url, List<NameValuePair> pairs) throws IOException {
        // addCommonParams appends to the caller's list, so the list passed in grows by two
        // entries; cookies are cleared after building the request but before executing it.
        addCommonParams(pairs);
        Request request = buildPostRequest(url, pairs);
        clearCookies();
        return httpClient.newCall(request).execute();
    }

    public final void relogin() throws IOException {
        Context c = App.getContext();
        // Builds the same form as LogIn.login from stored settings, using the demo credentials
        // when the demo flag is set, and always adds the push token.
        List<NameValuePair> pairs = new ArrayList<>();

        if (cz.solledor.nil.util.Configuration.getBoolean(c, "login.is_demo", false)) {
            pairs.add(new BasicNameValuePair("a", Configuration.getDemoNick(c))); //login and password
            pairs.add(new BasicNameValuePair("b", Configuration.getDemoPass(c)));
        } else {
            pairs.add(new BasicNameValuePair("a", cz.solledor.nil.util.Configuration.getString(c, "login.usernick", ""))); //login and password
            pairs.add(new BasicNameValuePair("b", cz.solledor.nil.util.Configuration.getString(c, "login.userpass", "")));
        }
        String groupId = cz.solledor.nil.util.Configuration.getString(c, "set.groupId", "");
        pairs.add(new BasicNameValuePair("c", groupId));
        pairs.add(new BasicNameValuePair("y", String.valueOf(1)));
        pairs.add(new BasicNameValuePair("z", String.valueOf(11)));
        pairs.add(new BasicNameValuePair("a_f", String.valueOf(42)));
        String token = MyFirebaseMessagingService.getActualRegistrationToken(c);
        pairs.add(new BasicNameValuePair("t", token));

        Response response = login(prepareUrl("/cnt/mobile/login", "https://"), pairs);

        // Only a 200 reply updates the group; any other status or bad JSON leaves the group as it
        // was, and the caller is not told.
        if(response.code() == 200) {
            try {
                JSONArray jsonArr = new JSONArray(response.body().string());
                LogIn.parseGroup(jsonArr);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        response.close();
    }

    /**
     * Each call appends the locale language and a fixed j value, so calling it twice on one list
     * sends duplicate keys.
     */
    public final void addCommonParams(List<NameValuePair> pairs){
        pairs.add(new BasicNameValuePair("android_lang", cz.solledor.nil.util.Configuration.getLocaleLanguage()));
        pairs.add(new BasicNameValuePair("j", "22.03.28"));
    }

    /**
     * Statuses other than 200 and 401 are returned as they are; the caller owns the returned
     * response and must close it.
     */
    public Response post(String url, List<NameValuePair> pairs) throws IOException {
        addCommonParams(pairs);
        Request request = buildPostRequest(url, pairs);
        Response response = httpClient.newCall(request).execute();

        switch (response.code())
        {
            case 200:
                break;
            case 401:
                // The first reply is closed before relogin, which runs on the calling thread and
                // replaces the session cookies.
                response.close();
                relogin();
                // The request is rebuilt from the same list, which already holds the common
                // fields, so none are added twice; only one retry is made, and a second 401 is
                // returned as is.
                Request request2 = buildPostRequest(url, pairs);
                response = httpClient.newCall(request2).execute();
                break;
        }
        return response;
    }

    public static String getServerHost(){
        // Debug builds always target the fixed debug host; other builds use the address from
        // AppState.
        return cz.solledor.nil.util.Configuration.isDebugBuild(App.getContext()) ? "debug.server.example" : AppState.getServerAddress();
    }

    public static String prepareUrl(String url, String prefix){
        return  prefix + getServerHost() + url;
    }

    public static String getSessionId() {
        // Scans cached cookies for the first one named PHPSESSID, ignoring case, and returns an
        // empty string when none exists.
        java.util.Iterator<Cookie> i = getInstance().cookieCache.iterator();
        while (i.hasNext()) {
            Cookie cookie = i.next();
            if(cookie.name().equalsIgnoreCase("PHPSESSID")) {
                return cookie.value();
            }
        }
        return "";
    }

    public static void clearCookies(){
        getInstance().cookieJar.clear();
    }

    public final Request buildPostRequest(String url, List<NameValuePair> pairs) {
        List<NameValuePair> params = pairs;
        // A null list becomes an empty form body; pairs are added in list order.
        if (params == null) {
            params = new ArrayList<>();
        }
        FormBody.Builder builder = new FormBody.Builder();
        for (NameValuePair entry : params) {
            builder.add(entry.getName(), entry.getValue());
        }
        FormBody requestBody = builder.build();
        Request.Builder requestBuilder = new Request.Builder()
                .url(url)
                .post(requestBody);

        return requestBuilder.build();
    }
}
