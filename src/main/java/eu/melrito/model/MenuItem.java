/*
 * One entry of a menu, either a section header or an item with an icon, a title and an int tag,
 * carried between components as a Parcelable. The three constructors set the header and
 * double-size flags. A title alone makes a header that is also double size. The icon constructors
 * make regular items, which are single size unless the four-argument one asks otherwise.
 * MenuItemGroup reads isDubleSize to lay items out in rows.
 */
package eu.melrito.model;

import android.os.Parcel;
import android.os.Parcelable;

public class MenuItem implements Parcelable {
    public final boolean isDoubleSize;
    public boolean isHeader;
    public int iconResId;
    public final String title;
    public final int tag;

    /**
     * Header form: tag is 0 and iconResId stays 0.
     */
    public MenuItem(String title) {
        this.title = title;
        isDoubleSize = isHeader = true;
        tag = 0;
    }

    public MenuItem(int iconResId, String title, int tag) {
        this.iconResId = iconResId;
        this.title = title;
        isDoubleSize = isHeader = false;
        this.tag = tag;
    }

    public MenuItem(int iconResId, String title, int tag, boolean isDoubleSize) {
        this.iconResId = iconResId;
        this.title = title;
        this.isDoubleSize = isDoubleSize;
        isHeader = false;
        this.tag = tag;
    }

    /**
     * Must read in writeToParcel's order: icon, title, double-size, header, tag; both flags travel
     * as 1 or 0.
     */
    public MenuItem(Parcel in) {
        iconResId = in.readInt();
        title = in.readString();
        isDoubleSize = in.readInt() == 1;
        isHeader = in.readInt() == 1;
        tag = in.readInt();
    }

    public boolean isDubleSize() {
        return isDoubleSize;
    }

    public int getIconResId() {
        return iconResId;
    }

    public String getTitle() {
        return title;
    }

    public boolean isHeader() {
        return isHeader;
    }

    public int getTag() {
        return tag;
    }

    @Override
    public String toString() {
        return "MenuItem{" +
                "title='" + title + '\'' +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(iconResId);
        dest.writeString(title);
        dest.writeInt(isDoubleSize ? 1 : 0);
        dest.writeInt(isHeader ? 1 : 0);
        dest.writeInt(tag);
    }

    public static final Parcelable.Creator<MenuItem> CREATOR =
            new Parcelable.Creator<MenuItem>() {
                public MenuItem createFromParcel(Parcel in) {
                    return new MenuItem(in);
                }

                public MenuItem[] newArray(int size) {
                    return new MenuItem[size];
                }
            };
}
