/*
 * Tablet home screen. It shows the unit list beside an embedded RealtimeFragment map instead of
 * opening a separate map when a unit's quick realtime button is tapped. A tap toggles that map
 * between holding only that unit and being empty, and setLogoVisibility swaps a logo for the map
 * and changes the map's layout weight. A fullscreen button flips isFullscreen, which survives
 * recreation through the saved state and is applied by setFullscreenOnOf to the width in landscape
 * or the height in portrait. Drawer choices, the exit dialog and the no-selection dialog mirror
 * HomeActivity.
 */
package eu.melrito.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.DialogFragment;

import cz.solledor.nil.BaseFragmentActivity;

import eu.melrito.dialog.ConfirmDialog;
import eu.melrito.dialog.InfoDialog;
import eu.melrito.fragments.HomeFragment;
import eu.melrito.fragments.RealtimeFragment;
import eu.melrito.model.LastPosition;
import eu.melrito.model.unit.Unit;
import eu.melrito.util.AppState;
import eu.melrito.widget.UnitItemAdapter;
import eu.shared.Util.ScreenUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import seven.solution.R;

public class HomeActivityTablet extends BaseFragmentActivity implements RealtimeFragment.RealtimeFragmentListener, HomeFragment.HomeFragmentListener{


    /**
     * Flipped by the fullscreen icon and saved under isFullscreen in onSaveInstanceState, so a
     * recreated activity restores it.
     */
    public boolean isFullscreen = false;
    public ImageView fullscreenView;

    /**
     * Found by its class-name tag in onResume and, if still null, again on a quick realtime click.
     */
    public RealtimeFragment realtimeFragment;
    public ArrayList<Unit> selectedUnitList;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home_tablet);
        setTitle(R.string.activity_home);


        fullscreenView  = (ImageView)findViewById(R.id.fullscreen);
        // The click flips the field before applying it, so the field and the layout stay in step.
        fullscreenView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { isFullscreen = !isFullscreen; setFullscreenOnOf(isFullscreen); }
        });

        // Only a recreated activity reapplies fullscreen here; a fresh start leaves isFullscreen
        // false and does not touch the layout.
        if (savedInstanceState!=null){
            isFullscreen  = savedInstanceState.getBoolean("isFullscreen");
            setFullscreenOnOf(isFullscreen);
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        setNavigationDrawerItemActive(0);

        //disable/enable nav items
        setNavigationDrawerItemVisible(2,false);
        setNavigationDrawerItemVisible(3,false);
        setNavigationDrawerItemVisible(4,false);

        // The logo shows unless the map fragment exists and already holds units, for example when
        // returning with one unit still on the map.
        realtimeFragment = (RealtimeFragment) getSupportFragmentManager().findFragmentByTag(RealtimeFragment.class.getName());
        if (realtimeFragment!=null && !realtimeFragment.getUnitList().isEmpty())  setLogoVisibility(false);
        else setLogoVisibility(true);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("isFullscreen", isFullscreen);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onNavigationDrawerItemSelected(int position) {

            // Same selection snapshot as HomeActivity: exactly one selected unit becomes
            // AppState's actual unit, anything else clears it, and a missing fragment leaves both
            // untouched.
            HomeFragment homeFragment = (HomeFragment) getSupportFragmentManager().findFragmentByTag(HomeFragment.class.getName());
            if (homeFragment != null) {
                selectedUnitList = homeFragment.getSelectedUnitList();
                if (selectedUnitList!=null && selectedUnitList.size()==1){
                    AppState.setActualUnit(selectedUnitList.get(0));
                }
                else AppState.setActualUnit(null);
            }

            // Positions are handled as in HomeActivity, but there is no case 6, so the QR scan
            // entry does nothing here.
            switch (position) {
                case 1: //realtime
                    if (homeFragment != null) {
                        if (selectedUnitList !=null && selectedUnitList.size()>0) {
                            Bundle bundle = new Bundle();
                            bundle.putParcelableArrayList("unit_list", getSelectedUnitList());
                            Intent intent = new Intent(this, MapRealtimeActivity.class);
                            intent.putExtras(bundle);
                            AppState.startActivity(this,intent);
                        } else showDialogSelectAtLeastOneUnit();
                    }
                    break;

                case 5: //notifications
                    AppState.startActivity(this, new Intent(this, NotificationActivity.class));
                    break;

                case 600: //chat
                AppState.startActivity(this,new Intent(this,ChatActivity.class));
                break;

                case 8: //logout
                    ConfirmDialog.newInstance(DIALOG_LOGOUT, getString(R.string.logout_title), getString(R.string.logout_confirm),  this)
                            .show(getSupportFragmentManager(), String.valueOf(DIALOG_LOGOUT));
                    break;

            // Trips open with interval 86400 and no unit list, and only after the selection check
            // passes.
            case 2: //trips
                if (homeFragment!=null) {
                    if (selectedUnitList !=null && selectedUnitList.size()>0) {
                        Bundle bundle = new Bundle();
                        bundle.putInt("interval", 86400);
                        Intent intent = new Intent(HomeActivityTablet.this, TripActivity.class);
                        intent.putExtras(bundle);
                        AppState.startActivity(this,intent);
                    } else showDialogSelectAtLeastOneUnit();
                }
                break;

            case 3: //calendar
                if (homeFragment!=null) {
                    if (selectedUnitList !=null && selectedUnitList.size()>0) {
                        AppState.startActivity(this, new Intent(this, CalendarActivity.class));
                    } else showDialogSelectAtLeastOneUnit();
                }
                break;
            case 7: //settings
                AppState.startActivity(this, new Intent(getApplicationContext(), SettingActivity.class));
                break;
       }
    }

    /**
     * Landscape resizes the map by width and portrait by height. Fullscreen sets that dimension to
     * MATCH_PARENT and hides the space view; otherwise it returns to 0 so the LinearLayout weight
     * decides the size, and the space view is shown again.
     */
    public final void setFullscreenOnOf(boolean isFullscreen) {
        if (ScreenUtil.isLandScape(this)) {
            if (isFullscreen) {
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) findViewById(R.id.map).getLayoutParams();
                layoutParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
                findViewById(R.id.map).setLayoutParams(layoutParams);
                findViewById(R.id.space).setVisibility(View.GONE);
                fullscreenView.setImageResource(R.drawable.fullscren_off);
            }
            else {
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) findViewById(R.id.map).getLayoutParams();
                layoutParams.width = 0;
                findViewById(R.id.map).setLayoutParams(layoutParams);
                findViewById(R.id.space).setVisibility(View.VISIBLE);
                fullscreenView.setImageResource(R.drawable.fullscren_on);
            }
        }
        else{
            if (isFullscreen) {
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) findViewById(R.id.map).getLayoutParams();
                layoutParams.height = LinearLayout.LayoutParams.MATCH_PARENT;
                findViewById(R.id.map).setLayoutParams(layoutParams);
                findViewById(R.id.space).setVisibility(View.GONE);
                fullscreenView.setImageResource(R.drawable.fullscren_off);
            }
            else {
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) findViewById(R.id.map).getLayoutParams();
                layoutParams.height = 0;
                findViewById(R.id.map).setLayoutParams(layoutParams);
                findViewById(R.id.space).setVisibility(View.VISIBLE);
                fullscreenView.setImageResource(R.drawable.fullscren_on);
            }
        }
    }

    public final void showDialogExit() {
        ConfirmDialog.newInstance(11, getString(R.string.exit_title), getString(R.string.exit_confirm),  this)
                .show(getSupportFragmentManager(), String.valueOf(11));
    }

    public final void showDialogSelectAtLeastOneUnit() {
        InfoDialog.newInstance(12, getString(R.string.realtime_select_at_least_one), null).show(getSupportFragmentManager(), String.valueOf(12));
    }

    @Override
    public void dialogOnBtnClickListener(int dialogId, DialogFragment dialogFragment, int which) {
        // Ids 11 and 12 are handled here; others, including DIALOG_LOGOUT, go to the superclass.
        switch (dialogId) {
            case (11): //exit app
                dialogFragment.dismissAllowingStateLoss();
                if (which==Dialog.BUTTON_POSITIVE)finish();
                break;
            case (12): //at least one unit
                dialogFragment.dismissAllowingStateLoss();
                break;
            default: super.dialogOnBtnClickListener(dialogId, dialogFragment, which);
        }
    }


    @Override
    public void onNavigationDrawerClose() {
        //nothing
    }

    @Override
    public void onBackPressed() {
        // Back asks through exit dialog 11 instead of closing at once.
        showDialogExit();
    }


    public ArrayList<Unit> getSelectedUnitList() {
        return selectedUnitList;
    }

    /**
     * Toggles the embedded map: tapping the unit already shown empties the map, and tapping
     * another replaces everything with it. For example, with unit 7 on the map, tapping 7 leaves
     * it empty with the logo back, and tapping 9 leaves only 9, centred.
     */
    @Override
    public void onQuickRealtimeClick(View v, Unit unit, UnitItemAdapter unitItemAdapter) {

        // The fragment may not have been found in onResume, so it is looked up again; without it
        // the tap does nothing.
        if (realtimeFragment == null)
            realtimeFragment = (RealtimeFragment) getSupportFragmentManager().findFragmentByTag(RealtimeFragment.class.getName());

        if (realtimeFragment != null) {
            LinkedHashMap<Integer, Unit> unitList = realtimeFragment.getUnitList();
            if (unitList.containsKey(unit.getId())){
                //remove only unit
                for (Map.Entry<Integer, Unit> unitEntry : unitList.entrySet()) {
                    realtimeFragment.removeUnit(unitEntry.getValue());
                }
                realtimeFragment.setCenterUnitId(-1);
                setLogoVisibility(true);
            }
            else {
                //remove all unit on map, add only this one
                for (Map.Entry<Integer, Unit> unitEntry : unitList.entrySet()) {
                    realtimeFragment.removeUnit(unitEntry.getValue());
                }
                realtimeFragment.addUnit(unit);
                realtimeFragment.setCenterUnitId(unit.getId());
                setLogoVisibility(false);
            }

            // Runs after either branch so the map redraws with the new list and centre.
            realtimeFragment.refresh();
        }
    }

    /**
     * Logo mode hides the map wrapper and cover and shrinks the map's weight to 0.20 in landscape
     * or 0.12 in portrait; map mode shows them and gives the map weight 0.4.
     */
    public final void setLogoVisibility(boolean visible){
        if (visible) {
            findViewById(R.id.logo).setVisibility(View.VISIBLE);
            findViewById(R.id.fullscreenCover).setVisibility(View.GONE);
            findViewById(R.id.map_wrapper).setVisibility(View.GONE);

            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) findViewById(R.id.map).getLayoutParams();
            if (ScreenUtil.isLandScape(getApplicationContext()))  layoutParams.weight =0.20f;
            else  layoutParams.weight =0.12f;
            findViewById(R.id.map).setLayoutParams(layoutParams);

        }
        else {
            findViewById(R.id.logo).setVisibility(View.GONE);
            findViewById(R.id.fullscreenCover).setVisibility(View.VISIBLE);
            findViewById(R.id.map_wrapper).setVisibility(View.VISIBLE);

            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) findViewById(R.id.map).getLayoutParams();
            layoutParams.weight =0.4f;
            findViewById(R.id.map).setLayoutParams(layoutParams);
        }
    }

    /**
     * Position updates from the map fragment are not used on this screen.
     */
    @Override
    public void positionsChange(HashMap<Integer, LastPosition> positionList) {
        //nothing
    }
}
