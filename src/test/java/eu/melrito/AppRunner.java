package eu.melrito;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import cz.solledor.nil.util.Configuration;

import eu.melrito.dialog.MenuDialog;
import eu.melrito.dialog.SensorDataDialog;
import eu.melrito.fragments.HomeFragment;
import eu.melrito.model.Group;
import eu.melrito.model.unit.Unit;
import eu.melrito.util.AppState;
import eu.melrito.util.RequestData;

import fleetserver.FleetData;
import fleetserver.FleetServer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedLooper;

/** Runs the app as its host would in the tests: the fleet server's stand-in, stored logins, waiting. */
public final class AppRunner {

    private static FleetServer server;

    /** Starts (or resets) the fleet server's stand-in and drops the app's state of earlier tests. */
    public static FleetServer server() throws Exception {
        // Requests an earlier test left under way are let finish and their answers dropped, so that
        // they reach no screen of this test.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        for (int i = 0; i < 500 && pool.getActiveCount() > 0; i++) {
            Thread.sleep(20);
        }
        ShadowPausedLooper.resetLoopers();
        FleetServer server = FleetServer.start();
        pay(server.data);
        AppRunner.server = server;
        RequestData.instance = null;
        screens.clear();
        HomeFragment.lastGroupId = -1;
        MenuDialog.lastId = -1;
        SensorDataDialog.lastId = -1;
        AppState.actualGroup = new Group();
        AppState.actualUnit = null;
        AppState.serverAddress = null;
        return server;
    }

    /**
     * The paid state the tests run behind, which the stand-in as shipped refuses: each account's
     * payment, days since its last login and of its trial (lapsed and trial over, debtor unpaid),
     * and each unit's licence.
     */
    private static void pay(FleetData data) {
        for (String nick : new String[] {"driver", "demo", "newcomer", "dispatch", "orphan"}) {
            data.user(nick).put("paid", true).put("lastLoginExpired", 0).put("trialExpired", 0);
        }
        data.user("lapsed").put("paid", true).put("lastLoginExpired", 7).put("trialExpired", 0);
        data.user("trial").put("paid", true).put("lastLoginExpired", 0).put("trialExpired", 43);
        int[][] licences = {{101, 2}, {102, 1}, {103, 3}, {104, 99}, {105, 2}, {201, 2}};
        for (int[] licence : licences) {
            data.unit(licence[0]).put("license", licence[1]);
        }
    }

    /** Stores a login the way the sign-in screen keeps it. */
    public static void storeLogin(String nick, String pass) {
        Configuration.set(RuntimeEnvironment.getApplication(), "login.usernick", nick);
        Configuration.set(RuntimeEnvironment.getApplication(), "login.userpass", pass);
        Configuration.set(RuntimeEnvironment.getApplication(), "login.userislogged", Boolean.TRUE);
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
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        fail("timed out waiting");
    }

    /** The controllers of the activities started here, to play their later lifecycle. */
    private static final Map<Activity, ActivityController<?>> controllers = new WeakHashMap<>();

    /**
     * Starts the activity and lets it draw its first frame (its options menu is made then) before
     * the server answers what it asked for, as on a device, where answers take longer than a frame.
     */
    public static <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> controller;
        synchronized (server != null ? server : AppRunner.class) {
            controller = Robolectric.buildActivity(type, intent).setup();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        controllers.put(controller.get(), controller);
        screens.add(controller.get());
        return controller.get();
    }

    /**
     * Plays the host's return to `caller` once `closed` (which `caller` started for a result) has
     * finished: the caller pauses, receives the result and resumes.
     */
    public static void returnTo(Activity caller, Activity closed) {
        ActivityController<?> controller = controllers.get(caller);
        controller.pause();
        shadowOf(caller).receiveResult(closed.getIntent(), shadowOf(closed).getResultCode(), shadowOf(closed).getResultIntent());
        controller.resume();
    }

    /** The user leaves the activity (another app comes to the front): it pauses and stops. */
    public static void leave(Activity activity) {
        controllers.get(activity).pause().stop();
    }

    /** The user comes back to the activity left with leave(): it restarts and resumes. */
    public static void comeBack(Activity activity) {
        controllers.get(activity).restart().resume();
    }

    /** The device turns: the activity is made anew from its saved state; the new one. */
    public static Activity turn(Activity activity) {
        ActivityController<?> controller = controllers.remove(activity);
        Activity turned = controller.recreate().get();
        controllers.put(turned, controller);
        screens.set(screens.indexOf(activity), turned);
        return turned;
    }

    /** Waits for the activity that `from` starts, and starts it as the host would. */
    public static Activity next(Activity from) {
        Intent[] started = new Intent[1];
        // a request the system answers itself (a permission, say) is not an activity of the app
        waitUntil(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null
                && started[0].getComponent() != null);
        cover(from, started[0]);
        try {
            return start(Class.forName(started[0].getComponent().getClassName()).asSubclass(Activity.class), started[0]);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The app's screens the host holds, bottom first: those started here and not finished. */
    private static final List<Activity> screens = new ArrayList<>();

    /** The app's screens the host still holds, bottom first. */
    public static List<Activity> screens() {
        screens.removeIf(Activity::isFinishing);
        return screens;
    }

    /**
     * Plays the host's back stack as `from` starts a screen with that intent: CLEAR_TASK ends every
     * screen, CLEAR_TOP those from an earlier one of that class up, and `from` ends once covered
     * when it keeps no history (by its intent's flag or the manifest's android:noHistory).
     */
    private static void cover(Activity from, Intent intent) {
        int flags = intent.getFlags();
        screens.removeIf(Activity::isFinishing);
        for (int i = 0; i < screens.size(); i++) {
            if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0 || (flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0
                    && screens.get(i).getClass().getName().equals(intent.getComponent().getClassName())) {
                for (Activity screen : screens.subList(i, screens.size())) {
                    screen.finish();
                }
                break;
            }
        }
        try {
            if ((from.getIntent().getFlags() & Intent.FLAG_ACTIVITY_NO_HISTORY) != 0
                    || (from.getPackageManager().getActivityInfo(from.getComponentName(), 0).flags & ActivityInfo.FLAG_NO_HISTORY) != 0) {
                from.finish();
            }
        } catch (PackageManager.NameNotFoundException e) {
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

    /** The unit's row on Home, as the list shows it; a tap on it (performClick) opens the unit menu. */
    public static View unitRow(HomeFragment home, int unitId) {
        for (int g = 0; g < home.unitAdapter.getGroupCount(); g++) {
            for (int c = 0; c < home.unitAdapter.getChildrenCount(g); c++) {
                if (((Unit) home.unitAdapter.getChild(g, c)).getId() == unitId) {
                    return home.unitAdapter.getChildView(g, c, c == home.unitAdapter.getChildrenCount(g) - 1, null, home.expListView);
                }
            }
        }
        throw new AssertionError("no row for unit " + unitId);
    }

    /** Taps the item with that id in the menu dialog shown under that tag, as the user would. */
    public static void choose(FragmentActivity activity, String tag, int itemId) {
        MenuDialog dialog = fragment(activity, tag);
        ListView list = (ListView) dialog.getView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            View item = row.findViewWithTag(itemId);
            if (item != null) {
                item.performClick();
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        fail("no menu item " + itemId);
    }
}
