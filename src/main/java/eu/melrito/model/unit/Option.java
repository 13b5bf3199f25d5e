/*
 * Builds and holds the ordered list of integer menu codes for one unit, then turns that list into
 * grouped main-menu items. The permission constructor fills the list once from the unit's license,
 * permission bits and the target SDK. getMenuList reads the list, may add or drop code 1039, and
 * maps each code to an icon and a string in one of five groups. The same list is what travels
 * through a Parcel, so its order and any change made by getMenuList carry over to copies.
 */
package eu.melrito.model.unit;

import android.content.Context;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;

import cz.solledor.nil.util.Configuration;

import eu.melrito.model.MenuItem;
import eu.melrito.model.MenuItemGroup;
import eu.melrito.util.AppState;

import java.io.Serializable;
import java.util.ArrayList;

import seven.solution.R;

/**
 * Třída obsahující veškerá nastavení. Podle toho se zobrazují položky v hlavním menu mobilní aplikace.
 *
 */
public class Option implements Parcelable, Serializable {

    public static final long serialVersionUID = 1201174243897054611L;

    /**
     * Menu codes in insertion order. getMenuList walks them in this order, so the items inside
     * each group follow it. The reference is final, but getMenuList changes the contents.
     */
    public final ArrayList<Integer> setting = new ArrayList<>();

    public static final Parcelable.Creator<Option> CREATOR = new Parcelable.Creator<Option>() {
        public Option createFromParcel(Parcel in) {
            return new Option(in);
        }

        public Option[] newArray(int size) {
            return new Option[size];
        }
    };

    public Option(Parcel in){
        // Fills the field list directly, so the Parcel must hold a list written by writeToParcel.
        in.readList(setting, Integer.class.getClassLoader());
    }

    /**
     * Konstruktor třídy Option.
     *
     * @param unit            vozidlo podle kterého jsou nastavení vytvořena
     * @param permission      obsahuje veškerá oprávnění uživatele
     * @param smsMode         true - jedná se o zařízení řízené pomocí SMS, jinak false
     * @param hasNotification true - vozidlu je přiřazena notifikace, jinak false
     */
    public Option(Unit unit, Integer permission, boolean smsMode, boolean hasNotification, int targetSdkVersion) {
        // With a valid license, each feature code is added when its permission bit or the unit's
        // state allows it, and file upload (1038) is always added. Without a valid license, the
        // license number selects a reduced set.
        if (unit.isLicenseOk()) {

            if (unit.hasPermission(1)) {
                setting.add(1030); // realtime
            }
            if (!unit.getSensorData().isEmpty()) {
                setting.add(1041); // data senzorů
            }
            if (unit.hasPermission(4)) {
                setting.add(1025); // seznam jízd
                setting.add(1026);
                setting.add(1033); // kalendář
            }
            if(unit.hasPermission(67108864)){
                setting.add(1040); // požadavek na jízdu
            }
            if (!unit.isTracker() && unit.hasPermission(2)) {
                setting.add(1027); // tachometr
            }
            // This tests the user-level permission mask, not the unit's. Any of the bits 0x400,
            // 0x4 or 0x1 qualifies: for example, permission 5 gives 5 & 0x405 = 5, which is
            // greater than 0, so video is added.
            if ((permission & 0x405) > 0) {
                setting.add(1029); // video
            }
            if(unit.hasPermission(4194304)){
                setting.add(1036); // akční tlačítka
            }
            if (unit.hasPermission(524288) && unit.hasService()) {
                setting.add(1031); // servis
            }


            setting.add(1038); // přidání souboru

            if (unit.hasPermission(2097152)) {
                setting.add(1034); // smlouvy
            }

            if (unit.hasPermission(262144)) {
                setting.add(1028); // SMS lokalizace
            }

            // Depends on the target SDK passed in by the caller, not on the device's version.
            if (targetSdkVersion >= 30) {
                setting.add(1032); // nastavení
            }
            // Navigation needs a positive unit time. A time of 0 or less leaves it out.
            if (unit.getTime().intValue() > 0) {
                setting.add(1035); // navigace
            }
            // The notification item needs both a device on API 18 (JELLY_BEAN_MR2) or newer and a
            // notification assigned to the unit.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {

                if(hasNotification){
                    setting.add(1037); // notifikace
                }
            }
        } else { //chybí platná licence

            // Licenses 1 and 4 keep calendar, odometer and settings. License 99 keeps calendar and
            // settings. Any other value keeps only odometer. Each item is still gated by the same
            // checks as in the licensed branch.
            switch (unit.getLicense()) {
                case 1:
                case 4:
                    if (unit.hasPermission(4))
                        setting.add(1033);

                    if (!unit.isTracker() && unit.hasPermission(2)) {
                        setting.add(1027);
                    }
                    if (targetSdkVersion >= 30) {
                        setting.add(1032);
                    }
                    break;
                case 99:
                    if (unit.hasPermission(4)) {
                        setting.add(1033);
                    }
                    if (targetSdkVersion >= 30) {
                        setting.add(1032);
                    }
                    break;
                default:
                    if (!unit.isTracker() && unit.hasPermission(2)) {
                        setting.add(1027);
                    }
                    break;
            }
        }
    }

    /**
     * Returns the live list, so any change the caller makes alters this object and what it later
     * parcels.
     */
    public ArrayList<Integer> getSetting() {
        return setting;
    }

    public int size() {
        return setting.size();
    }

    /**
     * Metoda vytvoří pole položek hlavního menu podle nastavení.
     *
     * @param context           kontext aplikace
     * @param unit              vozidlo pro které se vytváří menu
     * @param hasSubcribeRtpack true - vozidlu je přiřazen plán RTPRO, jinak false
     * @return pole položek menu
     */
    public ArrayList<MenuItemGroup> getMenuList(Context context, Unit unit, boolean hasSubcribeRtpack) {
        // Unboxed in the comparisons below, so the unit must return a non-null license.
        Integer licence = unit.getLicense();
        ArrayList<MenuItemGroup> result = new ArrayList<>();

        // All five groups are created up front, and only non-empty ones reach the result.
        MenuItemGroup realtimeGroup = new MenuItemGroup(context.getString(R.string.group_realtime));
        MenuItemGroup tripGroup = new MenuItemGroup(context.getString(R.string.group_trips));
        MenuItemGroup addGroup = new MenuItemGroup(context.getString(R.string.group_add));
        MenuItemGroup navigationGroup = new MenuItemGroup(context.getString(R.string.group_navigation));
        MenuItemGroup otherGroup = new MenuItemGroup(context.getString(R.string.group_other));


        // Any non-zero license goes through the full code-to-item mapping. License 0 falls through
        // to the odometer-only branch.
        if(licence != 0){
            // plán trasy se zobrazí jen při existujících plánech a předplatném
            if (unit.getRoutePlanList().size() > 0 && hasSubcribeRtpack && setting.indexOf(Integer.valueOf(1039)) == -1){
                setting.add(Integer.valueOf(1039));
            }
            else if ((unit.getRoutePlanList().size() == 0 || !hasSubcribeRtpack) && setting.indexOf(Integer.valueOf(1039)) != -1) {
                setting.remove(Integer.valueOf(1039));
            }

            // Each code maps to one group. A code with no case here adds nothing.
            for (Integer type : setting) {
                switch (type) {
                    case 1030:{
                        // Realtime and video are rechecked against the current license when the
                        // menu is built, not only when the list was filled.
                        if(unit.isLicenseOk()){
                            String title = context.getString(R.string.option_realtime);
                            realtimeGroup.addItem(new MenuItem(R.drawable.menu_map, title, type));
                        }

                    }
                    break;
                    case 1025: {
                        String title = context.getString(R.string.option_trip_list);
                        tripGroup.addItem(new MenuItem(R.drawable.menu_last_trips, title, type));
                        break;
                    }
                    case 1039: {
                        String title = context.getString(R.string.route_plan);
                        navigationGroup.addItem(new MenuItem(R.drawable.menu_map_standard, title, type));
                        break;
                    }
                    case 1033: {
                        String title = context.getString(R.string.calendar);
                        tripGroup.addItem(new MenuItem(R.drawable.menu_calendar, title, type));
                        break;
                    }
                    case 1036: {
                        String title = context.getString(R.string.option_action_buttons);
                        otherGroup.addItem(new MenuItem(R.drawable.menu_buttons, title, type));
                        break;
                    }
                    case 1029: {
                        if(unit.isLicenseOk()){
                            String title = context.getString(R.string.option_rt_video);
                            realtimeGroup.addItem(new MenuItem(R.drawable.menu_video, title, type));
                        }
                        break;
                    }
                    case 1037: {
                        int icon;
                        String title;
                        // Reads a stored flag keyed by the user nick and the unit id. When the
                        // flag is true the item offers removal with the green icon; otherwise,
                        // including when nothing is stored, it offers adding.
                        if (Configuration.getBoolean(context, AppState.getUserNick() + "unit.has.notification" + unit.getId(), false)) {
                            title = context.getString(R.string.remove_notification);
                            icon = R.drawable.menu_notification_green;
                        } else {
                            title = context.getString(R.string.add_notification);
                            icon = R.drawable.menu_notification_black;
                        }
                        otherGroup.addItem(new MenuItem(icon, title, type));
                        break;
                    }
                    case 1027: {
                        String title = context.getString(R.string.option_odometer);
                        addGroup.addItem(new MenuItem(R.drawable.menu_odometer, title, type));
                        break;
                    }
                    case 1034: {
                        String title = context.getString(R.string.contracts);
                        otherGroup.addItem(new MenuItem(R.drawable.menu_contracts, title, type));
                        break;
                    }
                    case 1031: {
                        String title = context.getString(R.string.option_service);
                        otherGroup.addItem(new MenuItem(R.drawable.menu_service, title, type));
                        break;
                    }
                    case 1038: {
                        String title = context.getString(R.string.option_add_file);
                        addGroup.addItem(new MenuItem(R.drawable.menu_file, title, type));
                        break;
                    }
                    case 1035: {
                        String title = context.getString(R.string.navigation);
                        navigationGroup.addItem(new MenuItem(R.drawable.menu_navigate, title, type));
                        break;
                    }
                    case 1028: {
                        String title = context.getString(R.string.unit_option_sms_localization);
                        otherGroup.addItem(new MenuItem(R.drawable.menu_sms_localization, title, type));
                        break;
                    }
                    case 1032: {
                        String title = context.getString(R.string.unit_setting);
                        otherGroup.addItem(new MenuItem(R.drawable.menu_settings, title, type));
                        break;
                    }
                    case 1040: {
                        String title = context.getString(R.string.menu_trip_request);
                        addGroup.addItem(new MenuItem(R.drawable.menu_trip_request, title, type));
                        break;
                    }
                    case 1041: {
                        String title = context.getString(R.string.sensor_data_unit_menu_title);
                        otherGroup.addItem(new MenuItem(R.drawable.ic_sensor_es_thermometer, title, type));
                        break;
                    }
                }

            }

        }else if(licence != 1 && licence != 4){
            boolean hasOdometer = false;
            // Scans for odometer code 1027. When it is present, it is the only item this branch
            // can produce.
            for (Integer menuItemId : setting) {
                if(menuItemId.intValue() == 1027){
                    hasOdometer = true;
                }
            }

            if(hasOdometer){
                String title = context.getString(R.string.option_odometer);
                addGroup.addItem(new MenuItem(R.drawable.menu_odometer, title, 1027));
            }
        }

        // Groups are appended in the fixed order realtime, trips, add, navigation, other, whatever
        // order the codes had.
        if(realtimeGroup.size() > 0){
            result.add(realtimeGroup);
        }
        if(tripGroup.size() > 0){
            result.add(tripGroup);
        }
        if(addGroup.size() > 0){
            result.add(addGroup);
        }
        if(navigationGroup.size() > 0){
            result.add(navigationGroup);
        }
        if(otherGroup.size() > 0){
            result.add(otherGroup);
        }

        // Returns null rather than an empty list when no group has items, so callers must check
        // for null.
        if(result.size() > 0){
            return result;
        }

        return null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Writes the codes as a generic list. The Parcel constructor reads it back with the
        // Integer class loader.
        out.writeList(setting);
    }

}
