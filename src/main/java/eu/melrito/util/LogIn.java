/*
 * Signs the user in against the server's mobile login endpoint and turns the HTTP status and JSON
 * array reply into a numeric result code. login builds the form pairs from its arguments and
 * stored settings, sends them through the shared RequestData client, and on a 200 reply stores the
 * group, VAT setting, role and permission in configuration and keeps the condition text for
 * getCondition. parseGroup is also called by RequestData.relogin, so both paths update the same
 * shared actual group and stored group id. logout runs on its own thread and clears login history
 * and cookies.
 */
package eu.melrito.util;

import android.content.Context;

import cz.solledor.nil.App;

import eu.melrito.model.Group;
import eu.melrito.service.MyFirebaseMessagingService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import libs.org.json.JSONArray;
import libs.org.json.JSONException;

import okhttp3.Response;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Login user
 */
public class LogIn {
    /**
     * Used for every configuration read and write and for the push token lookup in login.
     */
    public final Context context;
    /**
     * Stays null until a successful login reads index 5 of the reply; non-empty text there makes
     * login return 8.
     */
    public String condition;

    public LogIn(Context c)  {
        this.context = c;
    }

    /**
     * Create login instance
     *
     * @param c context
     * @return LoginObject
     */
    public static LogIn create(Context c){
        return new LogIn(c);
    }

    /**
     * Login
     *
     * @param nick userNick
     * @param pass userPass
     * @return first value is result of the login and second value is a http response status of the login request
     *          state values:
     *          1 = login succeeded;
     *          2 = empty nick or pass, or login rejected;
     *          3 = login failed;
     *          4 = connection problem;
     *          5 = trial expired;
     *          6 = last login expired;
     *          8 = agreed conditions expired;
     *          9 = unsupported version;
     *          10 = permission denied
     */
    public int[] login(String nick, String pass) {
        // Each path through the block below assigns result, so a returned result is never 0;
        // loginHttpStatus stays 0 when the request was never sent or failed before a response
        // arrived.
        int result = 0;
        int loginHttpStatus = 0;

        // The do/while(false) runs once and lets the empty-input check break straight to the
        // return.
        do {
            // Both arguments must be non-null; an empty nick or password returns 2 without any
            // network call.
            if (nick.length() == 0 || pass.length() == 0) {
                result = 2;
                break;
            }

            // -----------------------------------------------------------------
            // start login
            // -----------------------------------------------------------------
            String groupId;
            // An empty group id is sent when none has been stored yet; parseGroup stores a new one
            // after success.
            groupId = cz.solledor.nil.util.Configuration.getString(context, "set.groupId", "");

            List<NameValuePair> pairs = new ArrayList<>();
            // Keys a, b and c carry nick, password and stored group id; the remaining constant
            // fields are sent with the same values on every login and relogin.
            pairs.add(new BasicNameValuePair("a", nick)); //login and password
            pairs.add(new BasicNameValuePair("b", pass));
            pairs.add(new BasicNameValuePair("c", groupId));
            pairs.add(new BasicNameValuePair("y", String.valueOf(1)));
            pairs.add(new BasicNameValuePair("a_f", String.valueOf(42)));
            pairs.add(new BasicNameValuePair("z", String.valueOf(11)));

            // Demo logins send no push token; all others include it under t.
            if (!cz.solledor.nil.util.Configuration.getBoolean(context, "login.is_demo", false)) {
                String token = MyFirebaseMessagingService.getActualRegistrationToken(context);
                pairs.add(new BasicNameValuePair("t", token));
            }
            RequestData data = RequestData.getInstance();
            Response response;
            try {
                // RequestData.login appends the common language and j fields and clears stored
                // cookies before sending, so the reply starts a fresh session.
                response = data.login(RequestData.prepareUrl("/cnt/mobile/login", "https://"), pairs);
                loginHttpStatus = response.code();
                switch (loginHttpStatus) {
                    case 200:
                        int accountStatus = 1;
                        // The body can be read only once; the positions used are 0 and 1 for
                        // expiry values, 2 error text, 3 and 4 group id and name, 5 condition, and
                        // 6, 8 and 10 stored settings.
                        JSONArray jsonArr = new JSONArray(response.body().string());
                        int last_login_expired_time = jsonArr.getInt(0);
                        int trail_expired_time = jsonArr.getInt(1);

                        // Nick change -> clear history
                        if(!nick.equals(cz.solledor.nil.util.Configuration.getString(context, "login.usernick", ""))) {
                            // Runs whenever the nick differs from the stored one, including when
                            // none is stored yet, so history kept for another account is dropped.
                            Configuration.clearLast10Group(context);
                        }

                        // Index 0 is checked first: for example 7 and 0 give 6, 3 and 50 give 5,
                        // and 3 and 10 leave 1; the trial value is never looked at once index 0
                        // exceeds 6.
                        if (6 < last_login_expired_time) accountStatus = 6;
                        else if (42 < trail_expired_time) accountStatus = 5;

                        // Status 6 is returned with no group, condition or settings stored;
                        // statuses 5 and 1 continue to the full parse.
                        if (accountStatus != 6) { // last login

                            // Any non-empty text at index 2 turns an HTTP 200 into result 2 and
                            // skips every store below.
                            if(jsonArr.getString(2).length() > 0){
                                // ERROR PART
                                result = 2;
                            } else {
                                // OK
                                parseGroup(jsonArr);

                                // Remember the actual group when there is no history yet
                                LinkedHashMap<Integer, String> last10Group = Configuration.getLast10Groups(context);
                                // parseGroup has just filled the actual group, so an empty history
                                // is seeded with it and saved.
                                if(last10Group.size() == 0) {
                                    Group group = AppState.getActualGroup();
                                    last10Group.put(group.getId(), group.getName());
                                    Configuration.saveLast10Groups(context, last10Group);
                                }

                                this.condition = jsonArr.getString(5);
                                // Whitespace-only condition text is ignored; otherwise 8 replaces
                                // 5 or 1, while the settings below are still stored.
                                if (this.condition.trim().length() > 0) {
                                    result = 8;
                                } else {
                                    result = accountStatus;
                                }

                                // Index 6 is stored as text and indices 8 and 10 as Integer
                                // values; a missing index throws and yields result 3 after the
                                // group has already been updated.
                                cz.solledor.nil.util.Configuration.set(context, "expense.activity.vat", String.valueOf(jsonArr.getInt(6)));
                                cz.solledor.nil.util.Configuration.set(context, "user.role", Integer.valueOf(jsonArr.getInt(8)));
                                cz.solledor.nil.util.Configuration.set(context, "user.permision", Integer.valueOf(jsonArr.getInt(10)));
                            }
                        } else {
                            result = accountStatus;
                        }
                        break;
                    // A redirect or unauthorized status counts as rejected credentials, the same
                    // code as empty input.
                    case 302:
                    case 401:
                        result = 2;
                        break;
                    // 402 maps to the unsupported-version code and 403 to permission denied, as
                    // listed in the method's documentation.
                    case 402:
                        result = 9;
                        break;
                    case 403:
                        result = 10;
                        break;
                    // Any other status, including server errors, maps to 3.
                    default:
                        result = 3;
                        break;
                }
                response.close();
            } catch (IOException e) {
                // Network failures map to 4 and also go to the debug log; malformed or too-short
                // JSON maps to 3.
                result = 4;
                Debug.log(e);
                e.printStackTrace();
            } catch (JSONException e) {
                result = 3;
                e.printStackTrace();
            }
            // -----------------------------------------------------------------
            // end http connect -> request login
            // -----------------------------------------------------------------
        } while (false);

        // Index 0 is the result code and index 1 the raw HTTP status.
        return new int[]{result, loginHttpStatus};
    }

    /**
     * Returns at once; the request runs on a new thread, and RequestData.post may relogin and
     * resend once on 401 before the reply is checked. History is cleared only when a reply
     * arrives, and cookies are cleared whenever no IOException is thrown.
     */
    public static void logout(final Context c){
        Thread logoutThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    List<NameValuePair> pairs = new ArrayList<>();
                    String token = MyFirebaseMessagingService.getActualRegistrationToken(c);
                    pairs.add(new BasicNameValuePair("t", token));
                    String logoutUrl = RequestData.prepareUrl("/cnt/mobile/logout", "https://");
                    Response response = RequestData.getInstance().post(logoutUrl, pairs);
                    if(response != null) {
                        Configuration.clearLast10Group(c);
                        response.close();
                    }
                    RequestData.clearCookies();
                } catch (IOException e) { /* Networks errors – Nothing to do */ }
            }
        });
        logoutThread.start();
    }

    /**
     * Parse group from the login response
     *
     * @param jsonArr login response
     * @throws JSONException json exception
     */
    public static void parseGroup(JSONArray jsonArr) throws JSONException {
        //parse group
        Group actualGroup = AppState.getActualGroup();
        // Mutates the shared actual group in place and persists its id under set.groupId, which
        // later login and relogin calls send back as c; index 3 must be an int and index 4 a
        // string.
        actualGroup.setId(jsonArr.getInt(3));
        actualGroup.setName(jsonArr.getString(4));
        cz.solledor.nil.util.Configuration.set(App.getContext(), "set.groupId", actualGroup.getId().toString());
    }

    public String getCondition() {
        return condition;
    }
}
