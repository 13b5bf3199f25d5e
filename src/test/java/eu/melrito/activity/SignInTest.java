/*
 * Walks sign-in to Home, from the splash screen and from the sign-in form, against the FleetServer
 * that setUp takes from AppRunner.server(). Tests fill the form through signIn(), find dialogs by
 * fragment tag through AppRunner.fragment and press them through click(). Outcomes are read from
 * the next screen started, the login values kept by Configuration, AppState and what the server
 * recorded. exit() is the shared ending: back on Home asks first, and confirming must leave
 * AppRunner.screens() empty.
 */
package eu.melrito.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import cz.solledor.nil.dialog.TryAgainDialog;
import cz.solledor.nil.util.Configuration;

import eu.melrito.AppRunner;
import eu.melrito.fragments.AuthFragment;
import eu.melrito.fragments.NavigationDrawerFragment;
import eu.melrito.util.AppState;
import eu.melrito.util.RequestData;

import fleetserver.FleetServer;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import seven.solution.R;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    private FleetServer server;

    @Before
    public void setUp() throws Exception {
        server = AppRunner.server();
    }

    @Test
    public void storedLoginSignsInAndOpensHome() {
        AppRunner.storeLogin("driver", "secret");
        Activity splash = AppRunner.start(SplashScreenActivity.class, new Intent());
        Activity home = AppRunner.next(splash);
        assertTrue(home instanceof HomeActivity);
    }

    @Test
    public void withoutStoredLoginTheSignInScreenShows() {
        Activity splash = AppRunner.start(SplashScreenActivity.class, new Intent());
        Activity auth = AppRunner.next(splash);
        assertTrue(auth instanceof AuthActivity);
        // With no stored login the user field is empty, both the server choice and the demo button
        // are offered, and no login request is made.
        assertEquals("", ((TextView) auth.findViewById(R.id.user)).getText().toString());
        assertEquals(View.VISIBLE, auth.findViewById(R.id.serverSpinner).getVisibility());
        assertEquals(View.VISIBLE, auth.findViewById(R.id.demo).getVisibility());
        assertFalse(server.requests.contains("login"));
    }

    @Test
    public void signInByHandOnTheChosenServerOpensHomeAndKeepsTheLogin() {
        AuthActivity auth = AppRunner.start(AuthActivity.class, new Intent());
        AuthFragment form = AppRunner.fragment(auth, AuthFragment.class.getName());
        // Spinner position 1 selects the server whose address AppState reports after sign-in.
        form.serverSpinner.setSelection(1);
        signIn(auth, "driver", "secret");

        assertTrue(AppRunner.next(auth) instanceof HomeActivity);
        assertEquals("mobile.altserver.example", AppState.getServerAddress());
        // Reading with a default of false makes the check fail if nothing was stored; a successful
        // sign-in keeps the flag, the nick and the password.
        assertTrue(Configuration.getBoolean(auth, "login.userislogged", false));
        assertEquals("driver", Configuration.getString(auth, "login.usernick", ""));
        assertEquals("secret", Configuration.getString(auth, "login.userpass", ""));
    }

    @Test
    public void demoButtonOpensHomeAndKeepsNoLogin() {
        AuthActivity auth = AppRunner.start(AuthActivity.class, new Intent());
        auth.findViewById(R.id.demo).performClick();

        assertTrue(AppRunner.next(auth) instanceof HomeActivity);
        // Demo signs in as the nick demo but stores nothing: the flag reads false and the nick
        // reads empty.
        assertEquals("demo", AppState.getUserNick());
        assertFalse(Configuration.getBoolean(auth, "login.userislogged", false));
        assertEquals("", Configuration.getString(auth, "login.usernick", ""));
    }

    @Test
    public void failedSignInShowsItsDialog() {
        AuthActivity auth = AppRunner.start(AuthActivity.class, new Intent());
        // Each credential pair brings up a different dialog, looked up by tag: 5, 6 (with the 500
        // status in its title), 47 and 46. assertDialog waits for each one to close before the
        // next attempt, so a later lookup cannot find an earlier dialog.
        signIn(auth, "driver", "wrong");
        assertDialog(auth, 5, auth.getString(R.string.status_sign_in_title));
        signIn(auth, "orphan", "nogroup");
        assertDialog(auth, 6, auth.getString(R.string.status_server_error_title) + " 500");
        signIn(auth, "debtor", "unpaid");
        assertDialog(auth, 47, auth.getString(R.string.status_dodger_title));
        signIn(auth, "locked", "closed");
        assertDialog(auth, 46, auth.getString(R.string.status_maintenance_title));

        // None of the attempts started another screen or stored the login.
        assertNull(shadowOf(auth).getNextStartedActivity());
        assertFalse(Configuration.getBoolean(auth, "login.userislogged", false));
    }

    @Test
    public void unreachableServerShowsTheConnectionDialog() {
        AppRunner.storeLogin("driver", "secret");
        // The stored server is a host the test server does not answer, so the splash moves on to a
        // screen showing dialog 7 and no login request reaches the server.
        Configuration.set(RuntimeEnvironment.getApplication(), "login.server", "mobile.retired.example");
        Activity splash = AppRunner.start(SplashScreenActivity.class, new Intent());
        FragmentActivity auth = (FragmentActivity) AppRunner.next(splash);

        assertDialog(auth, 7, auth.getString(R.string.status_connection_error_title));
        assertFalse(server.requests.contains("login"));
    }

    @Test
    public void settingsMenuOpensTheSignInPreferences() {
        AuthActivity auth = AppRunner.start(AuthActivity.class, new Intent());
        // clickMenuItem returns true only when the menu handled the item, which opens the sign-in
        // preferences.
        assertTrue(shadowOf(auth).clickMenuItem(R.id.setting));
        PreferencesAuthActivity preferences = (PreferencesAuthActivity) AppRunner.next(auth);
        assertEquals(preferences.getString(R.string.activity_preference), preferences.getActionBar().getTitle().toString());
    }

    @Test
    public void conditionsDisagreeClosesAgreeOpensHome() {
        Activity auth = AppRunner.next(AppRunner.start(SplashScreenActivity.class, new Intent()));
        // The newcomer account is sent to the conditions screen, whose web view was loaded with
        // the terms text.
        signIn(auth, "newcomer", "welcome");
        ConditionActivity conditions = (ConditionActivity) AppRunner.next(auth);
        WebView text = conditions.findViewById(R.id.webView1);
        assertTrue(shadowOf(text).getLastLoadDataWithBaseURL().data.contains("Terms of use"));
        button(conditions, "Disagree").performClick();
        // Disagree cancels and closes every screen of the app.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(conditions).getResultCode());
        assertEquals(new ArrayList<Activity>(), AppRunner.screens());

        // the stored login shows the sign-in screen again
        auth = AppRunner.next(AppRunner.start(SplashScreenActivity.class, new Intent()));
        signIn(auth, "newcomer", "welcome");
        conditions = (ConditionActivity) AppRunner.next(auth);
        // the connection drops: the agreement is offered again, and Home waits
        String host = AppState.getServerAddress();
        // Pointing AppState at an unreachable host makes the agreement request fail and brings up
        // the retry dialog. The host is restored before Retry, so the second try reaches the
        // server and Home follows.
        AppState.serverAddress = "mobile.retired.example";
        button(conditions, "Agree").performClick();
        DialogFragment retry = AppRunner.fragment(conditions, TryAgainDialog.getTag(1));
        AppState.serverAddress = host;
        click(retry, DialogInterface.BUTTON_POSITIVE);
        exit(AppRunner.next(conditions));
        assertTrue(server.data.agreed.contains("newcomer"));
    }

    @Test
    public void logoutFromTheDrawerClearsTheLoginAndShowsSignIn() {
        AppRunner.storeLogin("driver", "secret");
        HomeActivity home = (HomeActivity) AppRunner.next(AppRunner.start(SplashScreenActivity.class, new Intent()));
        NavigationDrawerFragment drawer = home.getNavigationDrawerFragment();
        // Drawer item 8 is clicked on the list itself, with the position from indexOf and the id
        // 8, and then confirmed in dialog 33.
        drawer.listView.performItemClick(null, NavigationDrawerFragment.indexOf(8), 8);
        click(AppRunner.fragment(home, "33"), DialogInterface.BUTTON_POSITIVE);

        assertTrue(AppRunner.next(home) instanceof AuthActivity);
        // Waits for both the logout request and the cleared session id; after that the server
        // keeps no session.
        AppRunner.waitUntil(() -> server.requests.contains("logout") && RequestData.getSessionId().isEmpty());
        assertTrue(server.sessions.isEmpty());
        // A default of true means a missing key would fail, so the flag must be stored as false;
        // the password is emptied.
        assertFalse(Configuration.getBoolean(home, "login.userislogged", true));
        assertEquals("", Configuration.getString(home, "login.userpass", ""));
    }

    /** Back on Home asks; OK leaves no screen of the app, whichever way Home was reached. */
    @Test
    public void backOnHomeAsksAndExits() {
        Activity auth = AppRunner.next(AppRunner.start(SplashScreenActivity.class, new Intent()));
        auth.findViewById(R.id.demo).performClick();
        exit(AppRunner.next(auth));

        // The login stored here is still there after exit, which is why the next splash start also
        // goes to Home.
        AppRunner.storeLogin("driver", "secret");
        HomeActivity home = (HomeActivity) AppRunner.next(AppRunner.start(SplashScreenActivity.class, new Intent()));
        exit(home);

        // logout, and a new sign-in
        home = (HomeActivity) AppRunner.next(AppRunner.start(SplashScreenActivity.class, new Intent()));
        home.getNavigationDrawerFragment().listView.performItemClick(null, NavigationDrawerFragment.indexOf(8), 8);
        click(AppRunner.fragment(home, "33"), DialogInterface.BUTTON_POSITIVE);
        auth = AppRunner.next(home);
        signIn(auth, "driver", "secret");
        exit(AppRunner.next(auth));
    }

    /** Back on Home, then OK: no screen of the app is left. */
    private static void exit(Activity home) {
        // Back alone does not finish Home; it shows the dialog tagged 11, and its OK must close
        // every screen.
        home.onBackPressed();
        assertFalse(home.isFinishing());
        click(AppRunner.fragment((FragmentActivity) home, "11"), DialogInterface.BUTTON_POSITIVE);
        assertEquals(new ArrayList<Activity>(), AppRunner.screens());
    }

    /** Fills in the sign-in form and taps Log in. */
    private static void signIn(Activity auth, String nick, String pass) {
        ((TextView) auth.findViewById(R.id.user)).setText(nick);
        ((TextView) auth.findViewById(R.id.pass)).setText(pass);
        auth.findViewById(R.id.btnlogin).performClick();
    }

    /** The button with exactly that text. */
    private static View button(Activity activity, String text) {
        // findViewsWithText matches, case-insensitively, any text containing the string, so
        // "Agree" also finds "Disagree"; the exact comparison picks the right view. Throws
        // AssertionError if none matches.
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        for (View view : found) {
            if (((TextView) view).getText().toString().equals(text)) {
                return view;
            }
        }
        throw new AssertionError("no button " + text);
    }

    /** The dialog shown under the id has that title; OK closes it. */
    private static void assertDialog(FragmentActivity activity, int id, String title) {
        DialogFragment dialog = AppRunner.fragment(activity, String.valueOf(id));
        // The title is trimmed before comparing. After OK, the wait ends only once the fragment
        // with that tag is gone.
        assertEquals(title, shadowOf((AlertDialog) dialog.getDialog()).getTitle().toString().trim());
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        AppRunner.waitUntil(() -> activity.getSupportFragmentManager().findFragmentByTag(String.valueOf(id)) == null);
    }

    private static void click(DialogFragment dialog, int button) {
        ((AlertDialog) dialog.getDialog()).getButton(button).performClick();
        // Idling the main looper runs the work the click posted, such as the dialog's dismissal
        // and any screen it starts.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
