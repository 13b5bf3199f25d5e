package eu.melrito;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import eu.melrito.model.Group;
import eu.melrito.util.AppState;
import eu.melrito.util.RequestData;

import fleetserver.FleetServer;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Runs the app as its host would in the tests: the fleet server's stand-in, stored logins, waiting. */
public final class AppRunner {

    /** Starts (or resets) the fleet server's stand-in and drops the app's state of earlier tests. */
    public static FleetServer server() throws Exception {
        FleetServer server = FleetServer.start();
        RequestData.instance = null;
        AppState.actualGroup = new Group();
        AppState.actualUnit = null;
        AppState.serverAddress = null;
        return server;
    }

    /** Stores a login the way the sign-in screen keeps it. */
    public static void storeLogin(String nick, String pass) {
        cz.solledor.nil.util.Configuration.set(RuntimeEnvironment.getApplication(), "login.usernick", nick);
        cz.solledor.nil.util.Configuration.set(RuntimeEnvironment.getApplication(), "login.userpass", pass);
        cz.solledor.nil.util.Configuration.set(RuntimeEnvironment.getApplication(), "login.userislogged", Boolean.TRUE);
    }

    /** Runs the main looper while background work goes on, until the condition holds (10 s at most). */
    public static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        }
        fail("timed out waiting");
    }

    public static <T extends Activity> T start(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Waits for the activity that `from` starts, and starts it as the host would. */
    public static Activity next(Activity from) {
        Intent[] started = new Intent[1];
        waitUntil(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
        try {
            return start(Class.forName(started[0].getComponent().getClassName()).asSubclass(Activity.class), started[0]);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The fragment (a dialog, say) shown under that tag, once it is there. */
    public static <T extends Fragment> T fragment(FragmentActivity activity, String tag) {
        waitUntil(() -> activity.getSupportFragmentManager().findFragmentByTag(tag) != null);
        @SuppressWarnings("unchecked")
        T fragment = (T) activity.getSupportFragmentManager().findFragmentByTag(tag);
        assertNotNull(fragment);
        return fragment;
    }
}
