/*
 * Describes a header row in the trip list, either for one date or for a date range, and it can be
 * passed through a Parcel. The single-date constructor leaves the range at 0, and the range
 * constructor leaves time at -1. getView uses these defaults to choose among three label formats,
 * each in GMT.
 */
package eu.melrito.model.record;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import eu.melrito.model.unit.Unit;
import eu.melrito.util.Formater;

import seven.solution.R;

public class RecordDateTitle implements RecordAdapter, Parcelable {

	public Integer time = -1;	//date
	public Integer timeFrom;	//time_from
	/**
	 * The chained assignment sets both timeFrom and timeTo to 0 before any constructor body runs.
	 */
	public Integer timeTo = timeFrom = 0; //time_to
	
	public RecordDateTitle(long time) {
		// The cast keeps only the low 32 bits, so the time must fit in an int.
		this.time = (int) time;
	}
	
	public RecordDateTitle(long timeFrom, long timeTo) {
		this.timeFrom = (int) timeFrom;
		this.timeTo = (int) timeTo;
	}

	
	public static class RecordDateTitleViewHolder {
		public TextView date;
	} 

	@SuppressLint("InflateParams")
	public View getView(Context context, Unit unit, View rowView) {
		RecordDateTitleViewHolder holder;
		View titleView;

			holder = new RecordDateTitleViewHolder();
			titleView = LayoutInflater.from(context).inflate(R.layout.component_list_group, null);
			holder.date = titleView.findViewById(R.id.lblListHeader);
			titleView.setTag(holder);
			
			if (time != -1) {
				holder.date.setText(cz.solledor.nil.util.Formater.time(time,
						cz.solledor.nil.util.Formater.getFormat(context, Formater.DATE), "GMT")
				);
			} else if (timeFrom.equals(timeTo)) {
				titleView.findViewById(R.id.selectAllButton).setVisibility(View.GONE);
				holder.date.setText(cz.solledor.nil.util.Formater.time(timeFrom,
						cz.solledor.nil.util.Formater.getFormat(context, Formater.DATE), "GMT")
				);
			} else {
				titleView.findViewById(R.id.selectAllButton).setVisibility(View.GONE);
				// A range is shown as the two dates joined by "-", both formatted in GMT.
				String s = cz.solledor.nil.util.Formater.time(timeFrom,
						cz.solledor.nil.util.Formater.getFormat(context, Formater.DATE), "GMT")
				+ "-" + cz.solledor.nil.util.Formater.time(timeTo,
						cz.solledor.nil.util.Formater.getFormat(context, Formater.DATE), "GMT");
				holder.date.setText(s);
			}

		return titleView;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	public static final Parcelable.Creator<RecordDateTitle> CREATOR = new Parcelable.Creator<RecordDateTitle>() {
		@Override
		public RecordDateTitle createFromParcel(Parcel in) {
			return new RecordDateTitle(in);
		}

		@Override
		public RecordDateTitle[] newArray(int size) {
			return new RecordDateTitle[size];
		}
	};

	public RecordDateTitle(Parcel in) {
		this.time = in.readInt();
		this.timeFrom = in.readInt();
		this.timeTo = in.readInt();
	}
	
	@Override
	public void writeToParcel(Parcel out, int flags) {
		// The same three ints are read back in this order by the Parcel constructor.
		out.writeInt(time);
		out.writeInt(timeFrom);
		out.writeInt(timeTo);
	}
}
