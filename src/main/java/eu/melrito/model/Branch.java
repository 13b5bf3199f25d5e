/*
 * Groups units under a branch id and name and keeps a selectAll flag. Only id and name go through
 * the Parcel, written and read in that order. unitList and selectAll are set by the two-argument
 * constructor and are not part of the parcel.
 */
package eu.melrito.model;

import android.os.Parcel;
import android.os.Parcelable;

import eu.melrito.model.unit.Unit;

import java.util.ArrayList;

public class Branch implements Parcelable {
	public Integer id;
	public String name;
	public ArrayList<Unit> unitList;
	public boolean selectAll;

	public static final Parcelable.Creator<Branch> CREATOR = new Parcelable.Creator<Branch>() {
		 @Override
		 public Branch createFromParcel(Parcel source) {
		     return new Branch(source);
		 }
		 
		 @Override
		 public Branch[] newArray(int size) {
		     return new Branch[size];
		 }
	};
	public Branch (Parcel source) {
		id   = source.readInt();
		name = source.readString();
	}

	public Branch(Integer id, String name) {
		this.selectAll = false;
		this.id = id;
		this.name = name;
		unitList = new ArrayList<Unit>();
	}

	public Integer getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public void addUnit(Unit unit) {
		unitList.add(unit);
	}

	public ArrayList<Unit> getUnitList() {
		return unitList;
	}

	public void clearUnitList() {
		unitList.clear();
	}
	
	@Override
	public String toString(){
		return name;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// id is unboxed for writeInt, so a Branch with a null id cannot be written.
		dest.writeInt(id);
		dest.writeString(name);
	}

	public boolean isSelectAll() {
		return selectAll;
	}

	public void setSelectAll(boolean selectAll) {
		this.selectAll = selectAll;
	}
}
