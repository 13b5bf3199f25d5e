/*
 * Builds the date grid from the week-number grid layout, then attaches the adapter and the click
 * and long-click listeners, each only if already set; any still null at this point is not attached
 * here.
 */
package com.roomorama.caldroid;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.caldroid.R;

public class DateWithWeekNumberGridFragment extends DateGridFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		gridView = (GridView) inflater.inflate(
				R.layout.date_with_week_number_grid_fragment, container, false);

		// Set adapter if adapter is not null
		if (gridAdapter != null) {
			gridView.setAdapter(gridAdapter);
		}

		if (onItemClickListener != null) {
			gridView.setOnItemClickListener(onItemClickListener);
		}
		if (onItemLongClickListener != null) {
			gridView.setOnItemLongClickListener(onItemLongClickListener);
		}
		return gridView;
	}
	

}
