package eu.melrito.util;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import cz.solledor.nil.App;

import eu.melrito.BuildConfig;
import eu.melrito.activity.ActionButtonActivity;
import eu.melrito.activity.ActionButtonActivityTablet;
import eu.melrito.activity.ContractsActivity;
import eu.melrito.activity.ContractsActivityTablet;
import eu.melrito.activity.DriverListActivity;
import eu.melrito.activity.DriverListActivityTablet;
import eu.melrito.activity.ExpenseActivity;
import eu.melrito.activity.ExpenseActivityTablet;
import eu.melrito.activity.FuelingActivity;
import eu.melrito.activity.FuelingActivityTablet;
import eu.melrito.activity.HomeActivity;
import eu.melrito.activity.HomeActivityTablet;
import eu.melrito.activity.OdometerActivity;
import eu.melrito.activity.OdometerActivityTablet;
import eu.melrito.activity.ServiceActivity;
import eu.melrito.activity.ServiceActivityTablet;
import eu.melrito.model.Group;
import eu.melrito.model.unit.Unit;

/**
 * Process-wide state: the current group, unit, server and user. Activities are started through
 * here so that each one receives the current unit as the "unit" extra and a tablet gets the
 * tablet variant of a screen.
 */
public class AppState {

    /**
     * Phone activities and, at the same index, their tablet variants.
     */
    public static final Class<?>[] PHONE_ACTIVITIES = {
            HomeActivity.class, ContractsActivity.class, ServiceActivity.class,
            FuelingActivity.class, ExpenseActivity.class, DriverListActivity.class,
            OdometerActivity.class, ActionButtonActivity.class
    };
    public static final Class<?>[] TABLET_ACTIVITIES = {
            HomeActivityTablet.class, ContractsActivityTablet.class, ServiceActivityTablet.class,
            FuelingActivityTablet.class, ExpenseActivityTablet.class, DriverListActivityTablet.class,
            OdometerActivityTablet.class, ActionButtonActivityTablet.class
    };

    /**
     * Filled by the login response (LogIn.parseGroup), so it is never null.
     */
    public static Group actualGroup = new Group();
    public static Unit actualUnit;
    public static String serverAddress;

    /**
     * In a new process before any login (a screen opened from a push notice, say) the group is
     * the one stored at the last login as "set.groupId".
     */
    public static Group getActualGroup() {
        if (actualGroup.getId() == null) {
            String stored = cz.solledor.nil.util.Configuration.getString(App.getContext(), "set.groupId", "");
            if (!stored.isEmpty()) {
                actualGroup.setId(Integer.valueOf(stored));
            }
        }
        return actualGroup;
    }

    /**
     * With save, the group id is also stored as "set.groupId", which later requests and the
     * next login send as the group.
     */
    public static void setActualGroup(Group group, boolean save) {
        actualGroup = group;
        if (save) {
            cz.solledor.nil.util.Configuration.set(App.getContext(), "set.groupId", group.getId().toString());
        }
    }

    public static Unit getActualUnit() {
        return actualUnit;
    }

    public static void setActualUnit(Unit unit) {
        actualUnit = unit;
    }

    /**
     * The chosen server is kept in the preferences, so an automatic login after a restart goes to
     * the same server. Before any choice it is the first of BuildConfig.SERVERS.
     */
    public static String getServerAddress() {
        if (serverAddress == null) {
            String defaultHost = BuildConfig.SERVERS[0].split(";")[1];
            serverAddress = cz.solledor.nil.util.Configuration.getString(App.getContext(), "login.server", defaultHost);
        }
        return serverAddress;
    }

    public static void setServerAddresse(String host) {
        serverAddress = host;
        cz.solledor.nil.util.Configuration.set(App.getContext(), "login.server", host);
    }

    /**
     * Nick of the signed-in user; the demo account's nick while signed in as demo (its
     * credentials are never stored as the user's).
     */
    public static String getUserNick() {
        Context context = App.getContext();
        if (cz.solledor.nil.util.Configuration.getBoolean(context, "login.is_demo", false)) {
            return Configuration.getDemoNick(context);
        }
        return cz.solledor.nil.util.Configuration.getString(context, "login.usernick", "");
    }

    public static void startActivity(Activity from, Intent intent) {
        prepareIntent(from, intent);
        from.startActivity(intent);
    }

    public static void startActivity(Fragment from, Intent intent) {
        prepareIntent(from.getActivity(), intent);
        from.startActivity(intent);
    }

    /**
     * The result is delivered to the fragment's onActivityResult.
     */
    public static void startActivityForResult(Fragment from, Intent intent, int requestCode) {
        prepareIntent(from.getActivity(), intent);
        from.startActivityForResult(intent, requestCode);
    }

    /**
     * Copies the current unit into the "unit" extra and, on a tablet, swaps the target for its
     * tablet variant.
     */
    public static void prepareIntent(Context context, Intent intent) {
        intent.putExtra("unit", actualUnit);

        ComponentName component = intent.getComponent();
        if (component != null && isTablet(context)) {
            for (int i = 0; i < PHONE_ACTIVITIES.length; i++) {
                if (PHONE_ACTIVITIES[i].getName().equals(component.getClassName())) {
                    intent.setClass(context, TABLET_ACTIVITIES[i]);
                    break;
                }
            }
        }
    }

    /**
     * A tablet is a large or extra-large screen.
     */
    public static boolean isTablet(Context context) {
        int size = context.getResources().getConfiguration().screenLayout
                & android.content.res.Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= android.content.res.Configuration.SCREENLAYOUT_SIZE_LARGE;
    }
}
