/*
 * Builds a settings screen whose controls are filled from Configuration in onCreate and written
 * back to Configuration by save(), which runs on every onPause. Display checkboxes, the
 * hidden-units switch and the Wear minimum distance are plain stored values. The home-screen extra
 * value and distance type are picked in list dialogs whose answers arrive in
 * dialogOnBtnClickListener and are stored at once. Dormancy is edited in DormancyActivity and its
 * label is refreshed on resume. The refresh interval comes from a seek bar mapped to minutes in
 * two linear pieces; when it changes, save() reschedules the repeating alarm that starts
 * RefreshNotificationService.
 */
package eu.melrito.activity;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.DialogFragment;

import cz.solledor.nil.BaseFragmentActivity;
import cz.solledor.nil.util.Configuration;

import eu.melrito.dialog.ListDialog;
import eu.melrito.dialog.MenuDialog;
import eu.melrito.model.MenuItem;
import eu.melrito.model.MenuItemGroup;
import eu.melrito.service.RefreshNotificationService;
import eu.melrito.util.AppState;
import eu.melrito.util.AppUtil;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayList;

import seven.solution.R;

public class SettingActivity extends BaseFragmentActivity {
    /**
     * Request code checked in onActivityResult; a RESULT_OK result with it refreshes the dormancy
     * label.
     */
    private final static int DORMANCY_REQUEST_CODE = 1;
    /**
     * Label under the seek bar; it is assigned in initNotificationCategory, and that must happen
     * before setRefreshIntervalValue writes to it.
     */
    public TextView seekValue;
    /**
     * Pattern "0" prints whole hours with no fraction, used for intervals above 30 minutes.
     */
    public DecimalFormat df;

    /**
     * Interval in minutes that save() stores. Every value set here comes from
     * setRefreshIntervalValue: either the minute value itself when it is 30 or less, or a whole
     * number of hours times 60.
     */
    public int refreshValue;

    /**
     * Interval loaded at creation; save() compares refreshValue against it to decide whether the
     * alarm must be rescheduled.
     */
    public int prevRefreshValue;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        setTitle(R.string.setting);
        setShowUnitTitle(false);

        findViewById(R.id.ok_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setResult(RESULT_OK);
                finish();
                overridePendingTransition(R.anim.animation_enter_out, R.anim.animation_leave_out);
            }
        });

        // Hidden-unit rows stay visible only for a user.role of 30 or more; with no stored role,
        // the default of 10 hides them.
        if (Configuration.getInt(this, "user.role", 10) < 30) {
            findViewById(R.id.show_hidden_units_part).setVisibility(View.GONE);
            findViewById(R.id.show_hidden_units_separator).setVisibility(View.GONE);
        }
        initDisplayCategory();
        initExtraCategory();
        initNotificationCategory();
        // The watch section is shown only when AppUtil reports that package as installed.
        if (AppUtil.isAppInstalled("com.google.android.wearable.app", this)) {
            findViewById(R.id.watching_part).setVisibility(View.VISIBLE);
        } else findViewById(R.id.watching_part).setVisibility(View.GONE);


    }

    @Override
    public void onResume() {
        super.onResume();
        refreshDormancyValue();
    }

    public final void initDisplayCategory() {
        CheckBox checkBoxScreenOn = (CheckBox) findViewById(R.id.checkBoxScreenOn);
        checkBoxScreenOn.setChecked(Configuration.getBoolean(this, "pref_keep_screen_on", false));

        CheckBox checkBoxFullscreen = (CheckBox) findViewById(R.id.checkBoxFullscreen);
        checkBoxFullscreen.setChecked(Configuration.getBoolean(this, "pref_fullscreen", false));
    }

    public final void initExtraCategory() {
        initExtraCategoryValue();

        findViewById(R.id.extraDinstanceBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Stored "total" maps to index 0 and any other value to 1, matching the order of
                // pref_extra_distance and the request 41 branch of dialogOnBtnClickListener.
                int index = (Configuration.getString(SettingActivity.this, "pref_home_extra_distance", "total").equals("total"))?0:1;
                // Request code 41 also serves as the fragment tag; the chosen index comes back
                // through dialogOnBtnClickListener.
                ListDialog.newInstance(41, getResources().getStringArray(R.array.pref_extra_distance), index, SettingActivity.this).show(getSupportFragmentManager(), String.valueOf(41));
            }
        });

        findViewById(R.id.extrValueBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String extraValue = Configuration.getString(SettingActivity.this, "pref_home_extra", "nothing");

                // Index 0 ("nothing") is also the fallback for any unrecognised stored key. These
                // indexes must stay in the order of pref_extra and of the request 40 cases in
                // dialogOnBtnClickListener.
                int index = 0;

                if (!extraValue.equals("nothing")) {
                    if (extraValue.equals("altitude")) {
                        index = 1;
                    } else if (extraValue.equals("temperature") || extraValue.equals("calories")) {
                        index = 2;
                    } else if (extraValue.equals("temperaturePt100")) {
                        index = 3;
                    } else if (extraValue.equals("pressure")) {
                        index = 4;
                    } else if (extraValue.equals("light")) {
                        index = 5;
                    } else if (extraValue.equals("humidity")) {
                        index = 6;
                    } else if (extraValue.equals("license plate")) {
                        index = 7;
                    }
                }

                ListDialog.newInstance(40, getResources().getStringArray(R.array.pref_extra), index, SettingActivity.this).show(getSupportFragmentManager(), String.valueOf(40));
            }
        });

        SwitchCompat showHiddenUnits = (SwitchCompat) findViewById(R.id.show_hidden_gps_units);
        // Only the initial state is set here; save() reads the switch back.
        showHiddenUnits.setChecked(Configuration.getBoolean(this, "show_hidden_gps_unit", false));
    }

    public final void initNotificationCategory() {
        SeekBar seekBar = (SeekBar) findViewById(R.id.seekBar);


        seekValue = (TextView) findViewById(R.id.refreshTime);

        findViewById(R.id.dormacyBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Menu items carry ids 1 (set), 2 (edit) and 3 (delete), and these ids return as
                // the button value for request 39.
                ArrayList<MenuItemGroup> menuList = new ArrayList<MenuItemGroup>();
                MenuItemGroup menuGroup = new MenuItemGroup();

                // When a dormancy interval is stored, only edit and delete are offered; otherwise
                // only set is offered.
                if (hasSetDormancy()) {
                    menuGroup.addItem(new MenuItem(R.drawable.menu_edit, getString(R.string.option_edit), 2, true));
                    menuGroup.addItem(new MenuItem(R.drawable.menu_delete, getString(R.string.option_del), 3, true));
                } else {
                    menuGroup.addItem(new MenuItem(R.drawable.menu_add, getString(R.string.option_set_dormancy), 1, true));
                }

                menuList.add(menuGroup);
                MenuDialog menudialog = MenuDialog.newInstance(39, menuList, SettingActivity.this);
                menudialog.show(getSupportFragmentManager(), String.valueOf(39));
            }
        });

        EditText distanceValue = ((EditText) findViewById(R.id.distanceValue));
        // The minimum distance defaults to 100 when none is stored.
        distanceValue.setText(String.valueOf(Configuration.getInt(this, "wear.min.distance", 100)));

        // A fixed '.' separator keeps the hour text independent of the locale's decimal symbol.
        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols();
        otherSymbols.setDecimalSeparator('.');
        df = new DecimalFormat("0");
        df.setDecimalFormatSymbols(otherSymbols);


        // The interval defaults to 20 minutes when none is stored.
        prevRefreshValue = Configuration.getInt(this, "unitRefreshTime", 20);
        refreshValue = prevRefreshValue;

        // Progress is set before the listener is attached, so no callback fires here and the label
        // is filled by the explicit call below. That call rounds a stored value above 30 that is
        // not whole hours (45 becomes 60), which also makes save() see a change.
        seekBar.setProgress(minuteToProgressValue(refreshValue));
        setRefreshIntervalValue(refreshValue);

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Each move converts progress to minutes, then updates both the label and
                // refreshValue; progress 0 gives 5 min.
                int minuteVal = progressValueToMinute(progress);
                setRefreshIntervalValue(minuteVal);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    /**
     * Shows the stored distance type and extra value using labels from the same string arrays the
     * dialogs use.
     */
    public final void initExtraCategoryValue(){
        String distanceType = Configuration.getString(this, "pref_home_extra_distance", "total");
        String extraValue = Configuration.getString(this, "pref_home_extra", "nothing");

        String[] listDistance = getResources().getStringArray(R.array.pref_extra_distance);
        // Any value other than "total" shows the second label.
        String distanceValue = (distanceType.equals("total")) ? listDistance[0] : listDistance[1];

        String[] listExtra = getResources().getStringArray(R.array.pref_extra);
        // A key not listed below keeps its raw stored text as the label.
        if(extraValue.equals("nothing")){
            extraValue = listExtra[0];
        } else if (extraValue.equals("altitude")) {
            extraValue = listExtra[1];
        } else if (extraValue.equals("temperature")) {
            extraValue = listExtra[2];
        } else if (extraValue.equals("temperaturePt100")) {
            extraValue = listExtra[3];
        } else if (extraValue.equals("pressure")) {
            extraValue = listExtra[4];
        } else if (extraValue.equals("light")) {
            extraValue = listExtra[5];
        } else if (extraValue.equals("humidity")) {
            extraValue = listExtra[6];
        } else if (extraValue.equals("license plate")) {
            extraValue = listExtra[7];
        } else if (extraValue.equals("calories")) {
            extraValue = listExtra[2];
        }

        TextView txtDistance = (TextView) findViewById(R.id.textviewExtraDinstanceValue);
        txtDistance.setText(distanceValue);

        TextView txtExtra = (TextView) findViewById(R.id.textviewExtraValue);
        txtExtra.setText(extraValue);

    }

    /**
     * Handles answers from the three dialogs opened here, keyed by request code, and dismisses the
     * dialog afterwards for any request code, including unknown ones.
     */
    @Override
    public void dialogOnBtnClickListener(int requestCode, DialogFragment dialog, int button) {
        super.dialogOnBtnClickListener(requestCode, dialog, button);
        // For request 39 the button is the menu item id. Add and edit both open DormancyActivity,
        // and the new value shows when onResume runs on return.
        if (requestCode == 39) {
            switch (button) {
                case 1: // add new dormancy
                case 2: // edit dormacy
                    AppState.startActivity(this, new Intent(this, DormancyActivity.class));
                    break;
                case 3: // delete dormancy
                    clearDormancyInterval();
                    break;
            }
        } else if (requestCode == 41) {
            // For request 41 the button is the list index: 0 stores "total" and 1 stores "month".
            // The labels are redrawn after either choice.
            switch (button) {
                case 0: {
                    Configuration.set(this, "pref_home_extra_distance", "total");
                }
                break;
                case 1: {
                    Configuration.set(this, "pref_home_extra_distance", "month");
                }
                break;
            }
            initExtraCategoryValue();
        } else if (requestCode == 40) {
            // List index to stored key, the reverse of the mapping used to preselect the dialog.
            // An index outside 0 to 7 leaves the setting as it was, but the labels are still
            // redrawn.
            switch (button) {
                case 0: {
                    Configuration.set(this, "pref_home_extra", "nothing");
                }
                break;
                case 1: {
                    Configuration.set(this, "pref_home_extra", "altitude");
                }
                break;
                case 2: {
                    Configuration.set(this, "pref_home_extra", "temperature");
                }
                break;
                case 3: {
                    Configuration.set(this, "pref_home_extra", "temperaturePt100");
                }
                break;
                case 4: {
                    Configuration.set(this, "pref_home_extra", "pressure");
                }
                break;
                case 5: {
                    Configuration.set(this, "pref_home_extra", "light");
                }
                break;
                case 6: {
                    Configuration.set(this, "pref_home_extra", "humidity");
                }
                break;
                case 7: {
                    Configuration.set(this, "pref_home_extra", "license plate");
                }
                break;
            }
            initExtraCategoryValue();
        }

        dialog.dismiss();
    }

    /**
     * The value -1 in both keys marks dormancy as unset for hasSetDormancy, and the label is
     * refreshed right away.
     */
    public final void clearDormancyInterval() {
        Configuration.set(this, "dormancy.time.from", -1);
        Configuration.set(this, "dormancy.time.to", -1);
        refreshDormancyValue();
    }

    /**
     * Stored times are minutes after midnight, shown as hours and minutes: from 1350 and to 390
     * gives "22:30 - 06:30".
     */
    public final void refreshDormancyValue() {
        String dormantText = getString(R.string.wear_setting_dormancy_no_set);
        if (hasSetDormancy()) {
            int dormantFromTime = Configuration.getInt(this, "dormancy.time.from", 0);
            // The defaults 0 and 360 apply only to keys that were never stored; hasSetDormancy
            // then reports true and the label reads "00:00 - 06:00".
            int dormantToTime = Configuration.getInt(this, "dormancy.time.to", 360);

            // "##00" pads to at least two digits, so 6 prints as "06".
            NumberFormat twoFormat = new DecimalFormat("##00");

            //View beginTime
            String hourTxt = twoFormat.format(dormantFromTime / 60);
            String minTxt = twoFormat.format(dormantFromTime % 60);

            dormantText = hourTxt + ":" + minTxt;

            //To Time
            hourTxt = twoFormat.format(dormantToTime / 60);
            minTxt = twoFormat.format(dormantToTime % 60);

            dormantText += " - " + hourTxt + ":" + minTxt;
        }

        TextView dormancy = (TextView) findViewById(R.id.dormancyValue);
        dormancy.setText(dormantText);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only DORMANCY_REQUEST_CODE together with RESULT_OK refreshes the label; other results
        // only reach the superclass.
        switch (requestCode) {
            case DORMANCY_REQUEST_CODE: {
                if (resultCode == RESULT_OK) {
                    refreshDormancyValue();
                }
            }
            break;
        }
    }

    /**
     * Values up to 30 are kept and shown with "min". Above 30 the value is rounded to the nearest
     * whole hour: 100 gives round(1.67) = 2, shown as "2" plus the hour string, with refreshValue
     * 120; 89 gives round(1.48) = 1, so 60.
     */
    public final void setRefreshIntervalValue(int minuteVal) {
        if (minuteVal <= 30) {
            String timeText = String.valueOf(minuteVal) + "min";
            seekValue.setText(timeText);
            refreshValue = minuteVal;
        } else {
            double hourVal = Math.round((double) minuteVal / 60);
            String timeText = df.format(hourVal) + getString(R.string.distace_hour);
            seekValue.setText(timeText);
            refreshValue = (int) (hourVal * 60);
        }
    }

    /**
     * Two linear pieces that meet near 30 minutes, applied after adding 10 to the progress. Up to
     * 420, each step adds 0.0625 min: progress 0 gives 10*0.0625+4.375 = 5, and progress 410 gives
     * 30.625, so 30. Beyond that, each step adds 2.35 min: progress 411 gives 421*2.35-933.5 =
     * 55.85, so 55. The cast truncates the fraction.
     */
    public final int progressValueToMinute(int progressValue) {
        int newProgressVal = progressValue + 10;
        double minuteVal = 0;
        if (newProgressVal <= 420) {
            minuteVal = newProgressVal * 0.0625 + 4.375;
        } else {
            minuteVal = newProgressVal * 2.35 + (-933.5);
        }
        return (int) minuteVal;
    }

    /**
     * Places the thumb for a stored interval. 20 minutes gives (20-4.375)/0.0625 = 250, which
     * progressValueToMinute maps back to 20. 60 minutes gives 993.5/2.35, about 422.8, so 422;
     * that maps to 81 minutes, which setRefreshIntervalValue rounds back to 1 hour.
     */
    public final int minuteToProgressValue(int minuteValue) {
        double progressValue = 0;
        if (minuteValue <= 30) {
            progressValue = (minuteValue - 4.375) / 0.0625;
        } else {
            progressValue = (minuteValue - (-933.5)) / 2.35;
        }
        return (int) progressValue;
    }

    /**
     * True unless either key holds -1, so keys that were never stored count as set.
     */
    public final boolean hasSetDormancy() {
        return Configuration.getInt(this, "dormancy.time.from", 0) != -1
                && Configuration.getInt(this, "dormancy.time.to", 360) != -1;
    }

    @Override
    public void onPause() {
        save();
        super.onPause();
    }

    public final void save() {
        // This flag is set on every save, whether or not anything changed.
        Configuration.set(this, "unit_list_need_refresh", true);
        Configuration.set(this, "unitRefreshTime", refreshValue);
        boolean screenOn = ((CheckBox) findViewById(R.id.checkBoxScreenOn)).isChecked();
        Configuration.set(this, "pref_keep_screen_on", screenOn);
        boolean fullscreen = ((CheckBox) findViewById(R.id.checkBoxFullscreen)).isChecked();
        Configuration.set(this, "pref_fullscreen", fullscreen);
        boolean showHiddenUnit = ((SwitchCompat) findViewById(R.id.show_hidden_gps_units)).isChecked();
        Configuration.set(this, "show_hidden_gps_unit", showHiddenUnit);
        String validDist = ((EditText) findViewById(R.id.distanceValue)).getText().toString();
        // Empty text is stored as 0.
        Configuration.set(this, "wear.min.distance", Integer.valueOf(validDist.isEmpty() ? "0" : validDist));


        // Only a changed interval reschedules. The earlier alarm is cancelled with a PendingIntent
        // built from the same service Intent and request code 0, because AlarmManager matches
        // alarms by equal PendingIntents.
        if (prevRefreshValue != refreshValue) {
            Intent intent = new Intent(this, RefreshNotificationService.class);

            AlarmManager alarm = (AlarmManager) getSystemService(ALARM_SERVICE);
            try {
                alarm.cancel(PendingIntent.getService(this, 0, intent, 0));
            } catch (Exception e) {
                // A failure to cancel is only printed; scheduling below still runs.
                e.printStackTrace();
            }
            PendingIntent pendingService = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            // Trigger time 0 is already past, so the alarm fires at once and then repeats every
            // refreshValue minutes in milliseconds (20 gives 1,200,000 ms); RTC_WAKEUP wakes the
            // device for each run.
            alarm.setRepeating(AlarmManager.RTC_WAKEUP, 0, 1000 * 60 * refreshValue, pendingService);
        }
    }
}
