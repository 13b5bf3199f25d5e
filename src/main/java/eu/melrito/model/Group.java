/*
 * Represents a group with a searchable name, its journey-type manager and a list of currencies,
 * and can be parcelled. setName keeps a lowercase normalized copy of the name, which
 * getNormalizedText serves for searching. Currencies live in two parallel lists filled by
 * setCurrencyList, where the same index pairs a code with its symbol, and getCurrencySymbol relies
 * on that pairing.
 */
package eu.melrito.model;

import android.os.Parcel;
import android.os.Parcelable;

import eu.melrito.manager.JourneyTypeManager;
import eu.shared.Util.StringUtil;

import java.util.ArrayList;

import libs.org.json.JSONArray;
import libs.org.json.JSONException;

public class Group implements Parcelable, Searchable {
    public Integer id;
    public String name;
    public String normalizedName;
    public JourneyTypeManager journeyTypeManager;
    /**
     * Parallel to currencySymbolList: entry i of each list belongs to the same currency.
     */
    public ArrayList<String> currencyCodeList = new ArrayList<String>();
    public ArrayList<String> currencySymbolList = new ArrayList<String>();

    /**
     * Only this constructor creates a new JourneyTypeManager; the Parcel constructor restores the
     * one that was written.
     */
    public Group() {
        journeyTypeManager = new JourneyTypeManager();
    }

    public Group(Parcel in) {
        id = in.readInt();
        name = in.readString();
        normalizedName = in.readString();
        journeyTypeManager = in.readParcelable(JourneyTypeManager.class.getClassLoader());
        // readStringList fills the lists created by the field initializers, which run before this
        // body.
        in.readStringList(currencyCodeList);
        in.readStringList(currencySymbolList);
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public Integer getId() {
        return id;
    }

    public void setName(String name) {
        // Set the name through this method so normalizedName stays in step; assigning the public
        // field directly leaves the search text unchanged.
        this.name = name;
        normalizedName = StringUtil.normalize(name).toLowerCase();
    }

    public String getName() {
        return name;
    }

    @Override
    public String getText() {
        return getName();
    }

    @Override
    public String getNormalizedText() {
        return normalizedName;
    }

    /**
     * Each element is a two-item array of code then symbol. Pairs are appended, not replaced, and
     * on a JSONException the loop stops with the pairs read so far kept.
     */
    public void setCurrencyList(JSONArray currencyArray) {
        try {
            for (int i = 0, length = currencyArray.length(); i < length; i++) {
                JSONArray currencyArrayElement = currencyArray.getJSONArray(i);
                currencyCodeList.add(currencyArrayElement.getString(0));
                currencySymbolList.add(currencyArrayElement.getString(1));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public ArrayList<String> getCurrencyCodeList() {
        return currencyCodeList;
    }

    public String getCurrencySymbol(String currencyCode) {
        // With codes [EUR, USD] and symbols [€, $], USD has index 1 and gives $. An unknown code
        // gives index -1, and get then throws IndexOutOfBoundsException.
        return currencySymbolList.get(currencyCodeList.indexOf(currencyCode));
    }

    @Override
    public String toString() {
        return name;
    }

    public JourneyTypeManager getJourneyTypeManager() {
        return journeyTypeManager;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeString(normalizedName);
        dest.writeParcelable(journeyTypeManager, 0);
        dest.writeStringList(currencyCodeList);
        dest.writeStringList(currencySymbolList);
    }

    public static final Parcelable.Creator<Group> CREATOR =
            new Parcelable.Creator<Group>() {
                public Group createFromParcel(Parcel in) {
                    return new Group(in);
                }

                public Group[] newArray(int size) {
                    return new Group[size];
                }
            };
}
