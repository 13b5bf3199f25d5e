/*
 * Lays out a month grid with eight cells per row: the first shows a week number and that week's
 * totals, and the other seven show one date each. Per-date data arrives through setters as arrays
 * and a list indexed like datetimeList, and setAdapterDateTime clears it when the dates change.
 * getView picks a cell layout by isTracker: a car cell with a distance and coloured ratio bars, or
 * a tracker cell with valid and invalid counts. customizeTextView colours date cells by month,
 * disabled, selected and today state.
 */
package com.roomorama.caldroid;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.caldroid.R;

import hirondelle.date4j.DateTime;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class CaldroidGridWithWeekNumberAdapter extends CaldroidGridAdapter {

	/**
	 * Cached in the cell's tag; a car cell fills textView, progress and distance, a tracker cell
	 * fills textView, valid and invalid, and the others stay null.
	 */
	public static class ViewHolder {
		public TextView textView;
		public LinearLayout progress;
		public TextView distance;
		public TextView valid;
		public TextView invalid;

		private ViewHolder() {}
	}
	
	/**
	 * Per-date distance, indexed like datetimeList; wherever it is non-null, ratioList is read
	 * alongside it and must be set too.
	 */
	public float totalDistance[];
	
	public boolean hasMotoHours = false;
	
	/**
	 * For each date, a map from a colour int to the layout weight of that colour's bar segment.
	 */
	public ArrayList<HashMap<Integer, Float>> ratioList;

	/**
	 * Per-date valid counts; wherever this is non-null, invalidPoints is read at the same indexes.
	 */
	public int validPoints[];
	
	public int invalidPoints[];

	public boolean isTracker = false;
	
	public CaldroidGridWithWeekNumberAdapter(Context context, int month,
			int year, HashMap<String, Object> caldroidData,
			HashMap<String, Object> extraData, boolean isTracker) {
		super(context, month, year, caldroidData, extraData);
		this.isTracker = isTracker;
	}


	@Override
	public void setAdapterDateTime(DateTime dateTime) {
		super.setAdapterDateTime(dateTime);

		// Stale data from the previous dates would be drawn on the new ones, so it is dropped and
		// must be set again before any shows.
		validPoints = null;
		invalidPoints = null;
		totalDistance = null;
		ratioList = null;
	}
	
	public void setTotalDistance(float totalDistance[]) {
		this.totalDistance = totalDistance;
	}

	public void setRatioList(ArrayList<HashMap<Integer, Float>> ratioList) {
		this.ratioList = ratioList;
	}

	@Override
	public int getCount() {
		// Adds one week cell per row; with six rows of seven dates, 42 + 6 = 48 cells, eight per
		// row.
		return datetimeList.size() + 6;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		if(isTracker) {
			return initTrackerView(position, convertView);
		}
		else {
			return initCarView(position, convertView);
		}
	}

	public final View initCarView(int position, View convertView) {
		View cellView = convertView;
		ViewHolder viewHolder = null;

		// A recycled view without a holder tag is inflated afresh rather than reused.
		if (convertView == null || convertView.getTag() == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			cellView = inflater.inflate(R.layout.date_cell_car, null);
			viewHolder = new ViewHolder();
			viewHolder.textView = (TextView) cellView.findViewById(R.id.day_textview);
			viewHolder.progress = (LinearLayout) cellView.findViewById(R.id.progress_linear);
			viewHolder.distance = (TextView) cellView.findViewById(R.id.distance);
			cellView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) cellView.getTag();
		}
		
		// Recycled cells still hold bars from their last use, so these are removed before new ones
		// are added.
		viewHolder.progress.removeAllViews();

		// First cell of each row shows the week number and the week's totals
		if (position % 8 == 0) {
			
			// Row start p covers date indexes p*7/8 to p*7/8+6; e.g. p = 16 covers 14 to 20, and
			// the week index comes from date 20, counted against January 1 of year.
			viewHolder.textView.setText(String
							.valueOf(datetimeList.get(position  * 7 / 8 + 6)
									.getWeekIndex(
											new DateTime(year, 1, 1, 0, 0, 0, 0))));
			viewHolder.textView.setTextColor(Color.BLACK);
			cellView.setBackgroundResource(R.drawable.cell_week_bg);
			
			if(totalDistance != null) {
				float weekDistance = 0;
				for(int i=0; i<7; i++) {
					weekDistance += totalDistance[i + position  * 7 / 8];
				}
				
				if(weekDistance != 0) {
					viewHolder.distance.setText(formatDistance(weekDistance));
				}
				else {
					viewHolder.distance.setText("");
				}
				
				// Sums each colour's weight over the seven days, so the week bar shows every
				// colour in proportion to its weekly total.
				HashMap<Integer, Float> weekRatios = new HashMap<Integer, Float>();
				for(int i=0; i<7; i++) {
					for(Map.Entry<Integer, Float> entry : ratioList.get(i + position  * 7 / 8).entrySet()) {
						if(weekRatios.containsKey(entry.getKey())) {
							float aux = weekRatios.get(entry.getKey());
							weekRatios.remove(entry.getKey());
							weekRatios.put(entry.getKey(), aux + entry.getValue());
						}
						else {
							weekRatios.put(entry.getKey(), entry.getValue());
						}
					}
				}
				
				for(Map.Entry<Integer, Float> entry : weekRatios.entrySet()) {
					View aux = new View(context);
					// Zero width plus the weight as layout weight gives each segment its share of
					// the row; weights 3 and 1 give 75% and 25%.
					aux.setLayoutParams(new LinearLayout.LayoutParams(0,
						    LinearLayout.LayoutParams.MATCH_PARENT, entry.getValue()));
					aux.setBackgroundColor(entry.getKey());
					viewHolder.progress.addView(aux);
				}
			} else {
				viewHolder.distance.setText("");
			}
		} else {
			
			// Subtracts the week cells of earlier rows and of this row; e.g. p = 17 gives 17 - 2 -
			// 1 = 14, the first date of the third row.
			position = position - (position / 8);
			position = position - 1;
			
			// Customize date cell
			customizeTextView(position, viewHolder.textView, cellView);
			
			// A zero distance leaves the cell blank and draws no bars.
			if(totalDistance == null || totalDistance[position] == 0) {
				viewHolder.distance.setText("");
			}
			else {
				viewHolder.distance.setText(formatDistance(totalDistance[position]));
				for(Map.Entry<Integer, Float> entry : ratioList.get(position).entrySet()) {
					View aux = new View(context);
					aux.setLayoutParams(new LinearLayout.LayoutParams(0,
						    LinearLayout.LayoutParams.MATCH_PARENT, entry.getValue()));
					aux.setBackgroundColor(entry.getKey());
					viewHolder.progress.addView(aux);
				}
			}
		}

		return cellView;
	}

	public final View initTrackerView(int position, View convertView) {
		View cellView = convertView;
		ViewHolder viewHolder = null;

		if (convertView == null || convertView.getTag() == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			cellView = inflater.inflate(R.layout.date_cell_tracker, null);
			viewHolder = new ViewHolder();
			viewHolder.textView = (TextView) cellView.findViewById(R.id.day_textview);
			viewHolder.valid = (TextView) cellView.findViewById(R.id.valid);
			viewHolder.invalid = (TextView) cellView.findViewById(R.id.invalid);
			cellView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) cellView.getTag();
		}

		// First cell of each row shows the week number and the week's totals
		if (position % 8 == 0) {
			
			// Same row mapping as the car cell; valid and invalid counts are summed over the row's
			// seven dates.
			viewHolder.textView.setText(String
							.valueOf(datetimeList.get(position  * 7 / 8 + 6)
									.getWeekIndex(
											new DateTime(year, 1, 1, 0, 0, 0, 0))));
			viewHolder.textView.setTextColor(Color.BLACK);
			cellView.setBackgroundResource(R.drawable.cell_week_bg);
			
			if(validPoints != null) {
				int valid = 0, invalid = 0;
				for(int i=0; i<7; i++) {
					valid += validPoints[i + position  * 7 / 8];
					invalid += invalidPoints[i + position  * 7 / 8];
				}
				
				// Both totals are hidden only when both are zero; if one is non-zero, both show,
				// including a 0.
				if(valid == 0 && invalid == 0) {
					viewHolder.valid.setText("");
					viewHolder.invalid.setText("");
				}
				else {
					viewHolder.valid.setText(String.valueOf(valid));
					viewHolder.invalid.setText(String.valueOf(invalid));
				}
			} else {
				viewHolder.valid.setText("");
				viewHolder.invalid.setText("");
			}
		} else {
			
			// Same date index mapping as in initCarView.
			position = position - (position / 8);
			position = position - 1;
			
			// Customize date cell
			customizeTextView(position, viewHolder.textView, cellView);
			
			if(validPoints == null || (validPoints[position] == 0 &&  invalidPoints[position] == 0)) {
				viewHolder.valid.setText("");
				viewHolder.invalid.setText("");
			}
			else {
				viewHolder.valid.setText(String.valueOf(validPoints[position]));
				viewHolder.invalid.setText(String.valueOf(invalidPoints[position]));
			}
		}

		return cellView;
	}
	
	/**
	 * With hasMotoHours the value is divided by 3600 and shown with two decimals in the default
	 * locale, e.g. 5400 gives 1.50; otherwise it is rounded, e.g. 12.6 gives 13.
	 */
	public final String formatDistance(Float distance) {
		if(hasMotoHours) {
			return String.format("%.2f", (distance / 3600));
		}
		else {
			return String.valueOf(Math.round(distance));
		}
	}
	
	public void customizeTextView(int position, TextView textView, View cellView) {
		
		// Set color of the dates in previous / next month
		textView.setTextColor(Color.BLACK);
		DateTime dateTime = this.datetimeList.get(position);
		if (dateTime.getMonth() != month) {
			textView.setTextColor(resources
					.getColor(R.color.caldroid_darker_gray));
		}

		// These flags stop the today step below from overwriting a disabled or selected
		// background.
		boolean shouldResetDiabledView = false;
		boolean shouldResetSelectedView = false;

		// Customize for disabled dates and date outside min/max dates
		if ((minDateTime != null && dateTime.lt(minDateTime))
				|| (maxDateTime != null && dateTime.gt(maxDateTime))
				|| (disableDates != null && disableDatesMap
						.containsKey(dateTime))) {

			shouldResetDiabledView = true;

			textView.setTextColor(CaldroidFragment.disabledTextColor);
			// -1 means no custom drawable, so the built-in disabled background is used.
			if (CaldroidFragment.disabledBackgroundDrawable == -1) {
				cellView.setBackgroundResource(R.drawable.disable_cell);
			} else {
				cellView.setBackgroundResource(CaldroidFragment.disabledBackgroundDrawable);
			}

			if (dateTime.equals(getToday())) {
				cellView.setBackgroundResource(R.drawable.cell_red_gray_bg);
			}

		}

		// Customize for selected dates
		if (selectedDates != null && selectedDatesMap.containsKey(dateTime)) {
			// Checked after the disabled step, so a date both disabled and selected ends with the
			// selected background and text colour.
			shouldResetSelectedView = true;

			if (CaldroidFragment.selectedBackgroundDrawable != -1) {
				cellView.setBackgroundResource(CaldroidFragment.selectedBackgroundDrawable);
			} else {
				cellView.setBackgroundColor(resources
						.getColor(R.color.caldroid_sky_blue));
			}

			textView.setTextColor(CaldroidFragment.selectedTextColor);
			
		}

		// Customize for today
		if (!shouldResetDiabledView && !shouldResetSelectedView) {
			// Every path sets a background, so a recycled cell never keeps its earlier look.
			if (dateTime.equals(getToday())) {
				cellView.setBackgroundResource(R.drawable.cell_red_bg);
			} else {
				cellView.setBackgroundResource(R.drawable.cell_bg);
			}
		}

		textView.setText("" + dateTime.getDay());
		
	}
	
	public void setHasMotoHours(boolean hasMotoHours) {
		this.hasMotoHours = hasMotoHours;
	}

	public void setValidPoints(int[] validPoints) {
		this.validPoints = validPoints;
	}

	public void setInvalidPoints(int[] invalidPoints) {
		this.invalidPoints = invalidPoints;
	}

}
