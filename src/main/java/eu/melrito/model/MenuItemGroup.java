/*
 * Groups menu items under a title and lays them out in rows for display, each row a list of one or
 * two items. getRows builds the rows on first use through initRows and then caches them. initRows
 * compares each title's measured width with getMaxTextWidth to decide whether it can share a row
 * with another item. Only the title and items are parcelled, so after unparcelling the rows are
 * rebuilt on the next getRows call.
 */
package eu.melrito.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.widget.TextView;

import eu.melrito.util.MenuUtil;
import eu.shared.Util.ScreenUtil;

import java.util.ArrayList;
import java.util.Arrays;

public class MenuItemGroup implements Parcelable {
    /**
     * Cache filled by initRows, null until it is first built.
     */
    public ArrayList<ArrayList<MenuItem>> rows;
    public final String title;
    public final ArrayList<MenuItem> items;

    public MenuItemGroup() {
        title = "";
        items = new ArrayList<>();
    }

    public MenuItemGroup(String title) {
        this.title = title;
        items = new ArrayList<>();
    }

    public MenuItemGroup(Parcel in) {
        title = in.readString();
        items = in.readArrayList(MenuItem.class.getClassLoader());
    }

    public void addItem(MenuItem item) {
        items.add(item);
    }

    /**
     * Items added after the first call do not show up until initRows runs again.
     */
    public ArrayList<ArrayList<MenuItem>> getRows(Context context) {
        if (rows == null) {
            initRows(context);
        }
        return rows;
    }

    public int size() {
        return items.size();
    }

    @Override
    public String toString() {
        return "MenuItemGroup{" +
                "title='" + title + '\'' +
                ", items=" + items +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeList(items);
    }

    public final void initRows(Context context) {
        rows = new ArrayList<>();
        // A 14 sp TextView is passed with each title to MenuUtil.getTextWidth.
        TextView textView = new TextView(context);
        textView.setTextSize(14);
        ArrayList<MenuItem> singleRows = new ArrayList<>();
        ArrayList<MenuItem> doubleRows = new ArrayList<>();
        MenuItem lastItem = null;
        for (MenuItem item : items) {
            if (item.isDubleSize()) {
                doubleRows.add(item);
            } else if (MenuUtil.getTextWidth(item.getTitle(), textView) > getMaxTextWidth(context)) {
                doubleRows.add(item);
            } else {
                singleRows.add(item);
            }
        }
        // With an odd count the last single item is set aside so the rest pair up evenly; it later
        // gets a row of its own.
        if (singleRows.size() % 2 != 0) {
            lastItem = singleRows.remove(singleRows.size() - 1);
        }
        // The first row always holds a header item built from the group's title.
        rows.add(new ArrayList<>(Arrays.asList(new MenuItem(title))));
        ArrayList<MenuItem> temps = new ArrayList<>();
        int i = 0, size = singleRows.size();
        // E.g. five single items A to E: E was set aside and size is 4, so the rows become [A, B],
        // [C, D], then [E], followed by one row per double item.
        for (MenuItem item : singleRows) {
            temps.add(item);
            // close the row after every second item or at the end
            if (i++ % 2 != 0 || size == i) {
                rows.add(temps);
                temps = new ArrayList<>();
            }
        }
        if (lastItem != null) {
            temps = new ArrayList<>();
            temps.add(lastItem);
            rows.add(temps);
        }
        for (MenuItem item : doubleRows) {
            temps = new ArrayList<>();
            temps.add(item);
            rows.add(temps);
        }
    }

    /**
     * Half of the display's width, or of its height in landscape, with the width capped to 450 dp
     * in pixels when it exceeds that, minus 68 dp in pixels. E.g. 400 px that is at most 450 dp
     * gives 200 px minus 68 dp.
     */
    public final int getMaxTextWidth(Context context) {
        int x = ScreenUtil.isLandScape(context) ? ScreenUtil.getDisplaySize(context).y : ScreenUtil.getDisplaySize(context).x;
        return (ScreenUtil.pxToDp(context, x) > 450 ? (int) ScreenUtil.dpToPx(context, 450) : x) / 2 - (int) ScreenUtil.dpToPx(context, 68);
    }

    public static final Parcelable.Creator<MenuItemGroup> CREATOR =
            new Parcelable.Creator<MenuItemGroup>() {
                public MenuItemGroup createFromParcel(Parcel in) {
                    return new MenuItemGroup(in);
                }

                public MenuItemGroup[] newArray(int size) {
                    return new MenuItemGroup[size];
                }
            };
}
