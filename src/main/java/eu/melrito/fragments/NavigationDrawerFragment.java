package eu.melrito.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import cz.solledor.nil.BaseFragmentActivity;

import eu.melrito.model.NavigationDrawerItem;
import eu.melrito.widget.NavigationDrawerAdapter;

import seven.solution.R;

/**
 * The navigation drawer's list. Items are addressed by their id (0 home, 1 realtime, 2 trips,
 * 3 calendar, 4 contracts, 5 notifications, 6 QR position logging, 7 settings, 8 logout,
 * 600 chat); a picked item's id goes to the activity's onNavigationDrawerItemSelected.
 */
public class NavigationDrawerFragment extends Fragment {

    /**
     * What an activity hosting the drawer provides. BaseFragmentActivity implements both methods.
     */
    public static interface NavigationDrawerCallbacks {
        /**
         * An item was picked; position is the item's id.
         */
        void onNavigationDrawerItemSelected(int position);

        void onNavigationDrawerClose();
    }

    /**
     * Item ids in list order.
     */
    public static final int[] ITEM_IDS = {0, 1, 2, 3, 4, 5, 600, 6, 7, 8};
    public static final int[] ITEM_TEXTS = {
            R.string.nav_drawer_home,
            R.string.nav_drawer_realtime,
            R.string.nav_drawer_trips,
            R.string.nav_drawer_calendar,
            R.string.nav_drawer_contracts,
            R.string.nav_drawer_notifications,
            R.string.nav_drawer_chat,
            R.string.nav_drawer_qr_position,
            R.string.nav_drawer_settings,
            R.string.nav_drawer_logout
    };
    /**
     * Shown only where a screen asks for it (QR position logging needs a user flag).
     */
    public static final int HIDDEN_BY_DEFAULT = 6;

    public NavigationDrawerAdapter adapter;
    public ListView listView;
    public DrawerLayout drawerLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adapter = new NavigationDrawerAdapter(getActivity());
        for (int i = 0; i < ITEM_IDS.length; i++) {
            NavigationDrawerItem item = new NavigationDrawerItem();
            item.setText(getString(ITEM_TEXTS[i]));
            item.setVisible(ITEM_IDS[i] != HIDDEN_BY_DEFAULT);
            adapter.addItem(item);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        listView = (ListView) inflater.inflate(R.layout.framework_navigation_drawer, container, false);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectItem(position);
            }
        });
        return listView;
    }

    /**
     * The drawer this list lives in; it is closed when an item is picked.
     */
    public void setUp(DrawerLayout drawerLayout) {
        this.drawerLayout = drawerLayout;
    }

    /**
     * Picking the current screen's item only closes the drawer.
     */
    public final void selectItem(int position) {
        NavigationDrawerItem item = (NavigationDrawerItem) adapter.getItem(position);
        if (!item.isVisible()) {
            return;
        }
        if (drawerLayout != null) {
            drawerLayout.closeDrawer(GravityCompat.START);
        }
        Activity activity = getActivity();
        if (!item.isActive() && activity instanceof BaseFragmentActivity) {
            ((BaseFragmentActivity) activity).onNavigationDrawerItemSelected(ITEM_IDS[position]);
        }
    }

    public static int indexOf(int itemId) {
        for (int i = 0; i < ITEM_IDS.length; i++) {
            if (ITEM_IDS[i] == itemId) {
                return i;
            }
        }
        return -1;
    }

    public void setItemVisible(int itemId, boolean visible) {
        int index = indexOf(itemId);
        if (index >= 0) {
            ((NavigationDrawerItem) adapter.getItem(index)).setVisible(visible);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Marks the item of the screen being shown; the others lose the mark.
     */
    public void setItemActive(int itemId) {
        for (int i = 0; i < ITEM_IDS.length; i++) {
            ((NavigationDrawerItem) adapter.getItem(i)).setActive(ITEM_IDS[i] == itemId);
        }
        adapter.notifyDataSetChanged();
    }
}
