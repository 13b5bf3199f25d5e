package cz.solledor.nil;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import cz.solledor.nil.dialog.BaseDialog;
import cz.solledor.nil.dialog.TryAgainDialog;

import eu.melrito.activity.AuthActivity;
import eu.melrito.activity.CalendarActivity;
import eu.melrito.activity.ChatActivity;
import eu.melrito.activity.ContractsActivity;
import eu.melrito.activity.HomeActivity;
import eu.melrito.activity.MapRealtimeActivity;
import eu.melrito.activity.NotificationActivity;
import eu.melrito.activity.SettingActivity;
import eu.melrito.activity.TripActivity;
import eu.melrito.dialog.ConfirmDialog;
import eu.melrito.fragments.NavigationDrawerFragment;
import eu.melrito.model.unit.Unit;
import eu.melrito.util.AppState;
import eu.melrito.util.LogIn;
import eu.melrito.util.WearUtil;
import eu.shared.Util.ScreenUtil;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Response;

import org.apache.http.NameValuePair;

import seven.solution.R;

/**
 * Base of the app's activities: action bar, navigation drawer, server requests with their
 * progress and retry dialogs, and the dialog listener.
 * <p>
 * Every layout set with setContentView is placed in a DrawerLayout. The drawer is offered on
 * screens that declare NavigationDrawerCallbacks or set drawer items (setNavigationDrawerItem…);
 * elsewhere it stays closed and locked, and a screen shown as a dialog (setIsDialog) has none.
 */
public class BaseFragmentActivity extends AppCompatActivity implements BaseDialog.OnButtonClickListener,
        TryAgainDialog.OnTryAgainListener, RequestTask.Host {

    /**
     * Tag of the progress dialog shown while a request runs (the same tag as the screens' own).
     */
    public static final int PROGRESS_DIALOG = 1;
    /**
     * Logout confirmation (drawer item 8).
     */
    public static final int DIALOG_LOGOUT = 33;

    /**
     * The unit this screen works on: the "unit" extra, null when there is none.
     */
    protected Unit _unit;

    public DrawerLayout drawerLayout;
    public ActionBarDrawerToggle drawerToggle;
    public boolean navigationDrawerEnabled = false;
    public boolean isDialog = false;
    public boolean showUnitTitle = true;

    /*
     * life cycle
     */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            _unit = extras.getParcelable("unit");
        }
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(R.layout.framework_drawer_activity);
        drawerLayout = (DrawerLayout) findViewById(R.id.framework_drawer_layout);
        getLayoutInflater().inflate(layoutResID, (ViewGroup) findViewById(R.id.framework_content), true);

        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        drawerLayout.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerClosed(View drawerView) {
                onNavigationDrawerClose();
            }
        });

        FragmentManager fm = getSupportFragmentManager();
        NavigationDrawerFragment drawer = getNavigationDrawerFragment();
        if (drawer == null) {
            drawer = new NavigationDrawerFragment();
            fm.beginTransaction().replace(R.id.framework_navigation_drawer, drawer).commitNow();
        }
        drawer.setUp(drawerLayout);

        if (this instanceof NavigationDrawerFragment.NavigationDrawerCallbacks) {
            enableNavigationDrawer();
        }
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (drawerToggle != null) {
            drawerToggle.syncState();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        ScreenUtil.setKeepScreenOn(this, cz.solledor.nil.util.Configuration.getBoolean(this, "pref_keep_screen_on", false));
        if (cz.solledor.nil.util.Configuration.getBoolean(this, "pref_fullscreen", false)) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setSubtitle(showUnitTitle && _unit != null ? _unit.getTitle() : null);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (drawerToggle != null) {
            drawerToggle.onConfigurationChanged(newConfig);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (drawerToggle != null && drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        if (drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Called by the *ActivityTablet screens after setContentView: the screen is shown as a dialog
     * with its own title and close button, so it has no action bar and no drawer.
     */
    public void setIsDialog(boolean isDialog) {
        this.isDialog = isDialog;
        if (isDialog) {
            removeNavigationDrawer();
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.hide();
            }
        }
    }

    /**
     * Whether the action bar shows the unit's title as its subtitle (default true).
     */
    public void setShowUnitTitle(boolean show) {
        this.showUnitTitle = show;
        ActionBar actionBar = getSupportActionBar();
        if (!show && actionBar != null) {
            actionBar.setSubtitle(null);
        }
    }

    /*
     * navigation drawer
     */

    public NavigationDrawerFragment getNavigationDrawerFragment() {
        return (NavigationDrawerFragment) getSupportFragmentManager().findFragmentById(R.id.framework_navigation_drawer);
    }

    /**
     * Unlocks the drawer and shows its toggle in the action bar.
     */
    public final void enableNavigationDrawer() {
        if (navigationDrawerEnabled || isDialog || drawerLayout == null) {
            return;
        }
        navigationDrawerEnabled = true;
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.framework_drawer_open, R.string.framework_drawer_close);
            drawerLayout.addDrawerListener(drawerToggle);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            drawerToggle.syncState();
        }
    }

    /**
     * Takes the screen's layout out of the drawer layout and drops the drawer.
     */
    public final void removeNavigationDrawer() {
        if (drawerLayout == null) {
            return;
        }
        View content = findViewById(R.id.framework_content);
        drawerLayout.removeView(content);
        super.setContentView(content, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        NavigationDrawerFragment drawer = getNavigationDrawerFragment();
        if (drawer != null) {
            getSupportFragmentManager().beginTransaction().remove(drawer).commitNowAllowingStateLoss();
        }
        if (drawerToggle != null) {
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(false);
            }
        }
        drawerLayout = null;
        drawerToggle = null;
        navigationDrawerEnabled = false;
    }

    /**
     * Marks the drawer item (by id) of the screen being shown.
     */
    public void setNavigationDrawerItemActive(int position) {
        enableNavigationDrawer();
        NavigationDrawerFragment drawer = getNavigationDrawerFragment();
        if (drawer != null) {
            drawer.setItemActive(position);
        }
    }

    /**
     * Shows or hides a drawer item (by id).
     */
    public void setNavigationDrawerItemVisible(int position, boolean visible) {
        enableNavigationDrawer();
        NavigationDrawerFragment drawer = getNavigationDrawerFragment();
        if (drawer != null) {
            drawer.setItemVisible(position, visible);
        }
    }

    /**
     * A drawer item was picked (position = item id). Items 1-4 work on this screen's unit.
     */
    public void onNavigationDrawerItemSelected(int position) {
        Intent intent;
        switch (position) {
            case 0: //home
                intent = new Intent(this, HomeActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                AppState.startActivity(this, intent);
                break;

            case 1: //realtime
                if (_unit != null) {
                    ArrayList<Unit> unitList = new ArrayList<>();
                    unitList.add(_unit);
                    Bundle bundle = new Bundle();
                    bundle.putParcelableArrayList("unit_list", unitList);
                    intent = new Intent(this, MapRealtimeActivity.class);
                    intent.putExtras(bundle);
                    AppState.setActualUnit(_unit);
                    AppState.startActivity(this, intent);
                }
                break;

            case 2: //trips
                if (_unit != null) {
                    Bundle bundle = new Bundle();
                    // one day in seconds
                    bundle.putInt("interval", 86400);
                    intent = new Intent(this, TripActivity.class);
                    intent.putExtras(bundle);
                    AppState.setActualUnit(_unit);
                    AppState.startActivity(this, intent);
                }
                break;

            case 3: //calendar
                if (_unit != null) {
                    AppState.setActualUnit(_unit);
                    AppState.startActivity(this, new Intent(this, CalendarActivity.class));
                }
                break;

            case 4: //contracts
                if (_unit != null) {
                    AppState.setActualUnit(_unit);
                    AppState.startActivity(this, new Intent(this, ContractsActivity.class));
                }
                break;

            case 5: //notifications
                AppState.startActivity(this, new Intent(this, NotificationActivity.class));
                break;

            case 7: //settings
                AppState.startActivity(this, new Intent(this, SettingActivity.class));
                break;

            case 8: //logout
                ConfirmDialog.newInstance(DIALOG_LOGOUT, getString(R.string.logout_title), getString(R.string.logout_confirm), this)
                        .show(getSupportFragmentManager(), String.valueOf(DIALOG_LOGOUT));
                break;

            case 600: //chat
                AppState.startActivity(this, new Intent(this, ChatActivity.class));
                break;
        }
    }

    /**
     * The drawer has been closed.
     */
    public void onNavigationDrawerClose() {
    }

    /**
     * Signs out: tells the server, clears the watch's unit lists and the stored login, and opens
     * the sign-in screen as the only screen.
     */
    public final void logout() {
        LogIn.logout(getApplicationContext());
        WearUtil.clearUnitAndUnitNotificationList(getApplicationContext());

        cz.solledor.nil.util.Configuration.set(this, "login.userislogged", false);
        cz.solledor.nil.util.Configuration.remove(this, "login.userpass");
        cz.solledor.nil.util.Configuration.set(this, "login.is_demo", false);

        Intent intent = new Intent(this, AuthActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY);
        AppState.startActivity(this, intent);
        finish();
    }

    public void permissionCallback() {
    }

    /*
     * requests
     */

    public boolean executeRequestAsync(String url, List<? extends NameValuePair> params, int requestId) {
        return executeRequestAsync(url, params, requestId, true);
    }

    /**
     * Posts in the background; the parsed body goes to onDownloadDataListener. Returns false,
     * sending nothing, when the device has no network connection.
     */
    public boolean executeRequestAsync(String url, List<? extends NameValuePair> params, int requestId, boolean showProgressDialog) {
        if (!isOnline()) {
            return false;
        }
        RequestTask.send(url, params, false, requestId, showProgressDialog, this, () -> !isDestroyed());
        return true;
    }

    public final boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    /**
     * Receives the parsed body (a JSONArray) of an executeRequestAsync call.
     */
    public void onDownloadDataListener(Object result, Response response, int requestId) {
    }

    /**
     * A request failed. Return true when the failure is handled; false shows the retry dialog.
     */
    public boolean onFail(int requestId) {
        return false;
    }

    @Override
    public void onTryAgain(int requestId) {
    }

    /*
     * dialogs
     */

    public final void showProgressDialog() {
        RequestTask.showProgressDialog(getSupportFragmentManager(), this);
    }

    public final void showTryAgainDialog(int requestId) {
        RequestTask.showTryAgainDialog(getSupportFragmentManager(), requestId, this);
    }

    public void myDismissDialog(int tag) {
        myDismissDialog(String.valueOf(tag));
    }

    public void myDismissDialog(String tag) {
        BaseFragment.dismissDialogs(getSupportFragmentManager(), tag);
    }

    @Override
    public void dialogOnBtnClickListener(int dialogId, DialogFragment dialog, int button) {
        switch (dialogId) {
            case DIALOG_LOGOUT:
                if (button == Dialog.BUTTON_POSITIVE) {
                    logout();
                }
                break;
        }
    }

    @Override
    public void dialogOnDateSetListener(int dialogId, DialogFragment dialog, int year, int month, int dayOfMonth) {
    }
}
