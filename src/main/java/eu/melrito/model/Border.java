/*
 * Describes a border crossing with a type, a Position, coordinates and from and to labels, carries
 * it as a Parcelable, and draws crossings as rows of a trip table. writeToParcel and the Parcel
 * constructor handle the fields in the same order. For each row, addBorder sets an icon for types
 * 1 and 2, formats the position time in the unit's timezone and shows the position name followed
 * by from → to.
 */
package eu.melrito.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.google.android.m4b.maps.model.LatLng;

import eu.melrito.model.unit.Unit;
import eu.melrito.util.Formater;

import java.util.ArrayList;

import seven.solution.R;

public class Border implements Parcelable {
	public static class BorderViewHolder {
		public ImageView icon;
		public TextView time;
		public TextView position;
	}
	public Integer type;
	/**
	 * Set at construction so the Parcel constructor can take its class loader from this instance
	 * before replacing it.
	 */
	public Position position = new Position();
	public Double lat;
	public Double lng;
	public String from, to;
	public static final Parcelable.Creator<Border> CREATOR = new Parcelable.Creator<Border>() {
		 @Override
		 public Border createFromParcel(Parcel source) {
		     return new Border(source);
		 }
		 
		 @Override
		 public Border[] newArray(int size) {
		     return new Border[size];
		 }
	};

	public Border (Parcel in) {
		type = in.readInt();
		position = in.readParcelable(position.getClass().getClassLoader());
		lat      = in.readDouble();
		lng      = in.readDouble();
		from     = in.readString();
		to       = in.readString();
	}
	
	public Border() {
		super();
	}
	
	/**
	 * Inflates one row per border and inserts it into R.id.triptable at startIndex +
	 * firstDataRow + index. Indexes rise with the list, so rows keep list order. An empty
	 * list adds nothing.
	 */
	public static void addBorder(ArrayList<Border> borderList,
			int startIndex, Context context, Unit unit,View mainView,int firstDataRow) {
		if (borderList.size() > 0) {
			TableRow tableRow;
			BorderViewHolder borderViewHolder;
			LinearLayout tripTable = mainView.findViewById(R.id.triptable);
			LayoutInflater inflater = LayoutInflater.from(context);
			Border border;
			
			for (int index = 0; index < borderList.size(); index++) {
				tableRow = (TableRow) inflater.inflate(R.layout.trip_border, null);
				borderViewHolder = new BorderViewHolder();
				borderViewHolder.icon = tableRow.findViewById(R.id.icon);
				borderViewHolder.time = tableRow.findViewById(R.id.time);
				borderViewHolder.position = tableRow.findViewById(R.id.position);
				tableRow.setTag("dynamic");
				border = borderList.get(index);
				// Types other than 1 and 2 leave the icon as the layout defines it; type is
				// unboxed here, so it must not be null.
				switch (border.type) {
				case 1:
					borderViewHolder.icon.setVisibility(View.VISIBLE);
					borderViewHolder.icon.setImageResource(R.drawable.ico_clo_1);
					break;
				case 2:
					borderViewHolder.icon.setVisibility(View.VISIBLE);
					borderViewHolder.icon.setImageResource(R.drawable.ico_clo_2);
					break;
				}
				// The pattern is looked up for Formater.TIME and the time is rendered in the
				// timezone from the unit's settings.
				borderViewHolder.time .setText(
					cz.solledor.nil.util.Formater.time(border.position.time,
						cz.solledor.nil.util.Formater.getFormat(context, 
							Formater.TIME),unit.getSetting().timezone
					)
				);
				// Html.fromHtml turns the entity into a right-arrow character, giving text such as
				// "Name (A → B)".
				borderViewHolder.position.setText(
					border.position.name + " (" + border.from + " "
						+ Html.fromHtml("&rarr;").toString() + " " + border.to + ")"
				);
	
				tripTable.addView(tableRow, startIndex + (index+firstDataRow));
			}
		}
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// type, lat and lng are unboxed when written, so all three must be non-null before
		// parcelling.
		dest.writeInt      (type);
		dest.writeParcelable(position, 0);
		dest.writeDouble   (lat);
		dest.writeDouble   (lng);
		dest.writeString   (from);
		dest.writeString   (to);
	}
	
	/**
	 * Builds a new LatLng on each call; lat and lng are unboxed, so both must be set.
	 */
	public LatLng getLatLng() {
		return new LatLng(lat, lng);
	}

	@Override
	public int describeContents() {
		return 0;
	}
}
