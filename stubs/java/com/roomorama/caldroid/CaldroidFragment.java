// Stand-in for com.roomorama.caldroid.CaldroidFragment of the Caldroid calendar library, in the
// modified form this project calls (androidx, week numbers, month totals, week and month
// selection); the stock library is built on the old support library and lacks these members.
package com.roomorama.caldroid;

import android.graphics.Color;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.caldroid.R;

import hirondelle.date4j.DateTime;

import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

/**
 * A month calendar: a header with the month and previous / next buttons, the week-day names, a grid
 * of six weeks with a week-number column (DateWithWeekNumberGridFragment with a
 * CaldroidGridWithWeekNumberAdapter), and below it a month total text and a ratio bar that the
 * host fills.
 *
 * Arguments: "month" (1-based), "year", "startDayOfWeek" (1 = Sunday … 7 = Saturday), "isTracker"
 * (tracker cells instead of car cells). Week numbers are always shown, which is what
 * "showWeekNumber" asks for.
 */
public class CaldroidFragment extends Fragment {

    public static int disabledTextColor = Color.GRAY;
    /** Drawable resource for disabled cells; -1 uses R.drawable.disable_cell. */
    public static int disabledBackgroundDrawable = -1;
    /** Drawable resource for selected cells; -1 uses the colour R.color.caldroid_sky_blue. */
    public static int selectedBackgroundDrawable = -1;
    public static int selectedTextColor = Color.BLACK;

    private int month;
    private int year;
    private int startDayOfWeek;
    private boolean isTracker;

    private CaldroidListener caldroidListener;
    private CaldroidGridWithWeekNumberAdapter gridAdapter;

    private TextView monthTitleTextView;
    private TextView totalMonth;
    private LinearLayout ratioProgress;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        month = args.getInt("month");
        year = args.getInt("year");
        startDayOfWeek = args.getInt("startDayOfWeek", Calendar.SUNDAY);
        isTracker = args.getBoolean("isTracker");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.caldroid_fragment, container, false);

        monthTitleTextView = view.findViewById(R.id.caldroid_month_year_textview);
        totalMonth = view.findViewById(R.id.caldroid_total_month);
        ratioProgress = view.findViewById(R.id.caldroid_ratio_progress);

        view.findViewById(R.id.caldroid_left_arrow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeMonth(-1);
            }
        });
        view.findViewById(R.id.caldroid_right_arrow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeMonth(1);
            }
        });
        monthTitleTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (caldroidListener != null) {
                    caldroidListener.onSelectMonth(toDate(DateTime.forDateOnly(year, month, 1)), v);
                }
            }
        });

        fillWeekdayRow(view.findViewById(R.id.caldroid_weekday_row));

        HashMap<String, Object> caldroidData = new HashMap<>();
        caldroidData.put(CaldroidGridAdapter.START_DAY_OF_WEEK, startDayOfWeek);
        gridAdapter = new CaldroidGridWithWeekNumberAdapter(getActivity(), month, year,
                caldroidData, new HashMap<String, Object>(), isTracker);

        refreshMonthTitle();
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        DateWithWeekNumberGridFragment gridFragment = new DateWithWeekNumberGridFragment();
        gridFragment.gridAdapter = gridAdapter;
        gridFragment.onItemClickListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View cell, int position, long id) {
                onCellClick(cell, position);
            }
        };
        getChildFragmentManager().beginTransaction()
                .replace(R.id.caldroid_grid_container, gridFragment)
                .commit();

        // The first month is announced once everything the host reads back is in place.
        if (caldroidListener != null) {
            caldroidListener.onChangeMonth(month, year);
        }
    }

    public void setCaldroidListener(CaldroidListener caldroidListener) {
        this.caldroidListener = caldroidListener;
    }

    /** (sic) The adapter of the month shown. */
    public CaldroidGridAdapter getCurrentAdpater() {
        return gridAdapter;
    }

    /** Bar below the grid for the month's ratio of journey types. */
    public LinearLayout getRatioProgress() {
        return ratioProgress;
    }

    /** Text below the grid for the month's total. */
    public TextView getTotalMonth() {
        return totalMonth;
    }

    /**
     * Grid positions run eight to a row: the week number first, then seven dates.
     */
    private void onCellClick(View cell, int position) {
        if (caldroidListener == null) {
            return;
        }
        if (position % 8 == 0) {
            caldroidListener.onSelectWeek(toDate(gridAdapter.datetimeList.get(position * 7 / 8)), cell);
        } else {
            caldroidListener.onSelectDate(toDate(gridAdapter.datetimeList.get(position - position / 8 - 1)), cell);
        }
    }

    /**
     * Pages to the previous (-1) or next (+1) month. The month's totals are cleared until the host
     * fills them for the new month.
     */
    private void changeMonth(int step) {
        month += step;
        if (month < 1) {
            month = 12;
            year--;
        } else if (month > 12) {
            month = 1;
            year++;
        }

        gridAdapter.setAdapterDateTime(DateTime.forDateOnly(year, month, 1));
        gridAdapter.notifyDataSetChanged();
        totalMonth.setText("");
        ratioProgress.removeAllViews();
        refreshMonthTitle();

        if (caldroidListener != null) {
            caldroidListener.onChangeMonth(month, year);
        }
    }

    private void refreshMonthTitle() {
        long millis = toDate(DateTime.forDateOnly(year, month, 1)).getTime();
        monthTitleTextView.setText(DateUtils.formatDateTime(getActivity(), millis,
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_MONTH_DAY
                        | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_UTC));
    }

    /** Short day names from startDayOfWeek, after an empty cell above the week numbers. */
    private void fillWeekdayRow(LinearLayout row) {
        String[] names = new DateFormatSymbols().getShortWeekdays();
        for (int i = 0; i < 8; i++) {
            TextView name = new TextView(getActivity());
            name.setLayoutParams(new LinearLayout.LayoutParams(0,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            name.setGravity(Gravity.CENTER);
            if (i > 0) {
                name.setText(names[(startDayOfWeek - 1 + i - 1) % 7 + 1]);
            }
            row.addView(name);
        }
    }

    /** Midnight GMT of the date's day. */
    private static Date toDate(DateTime dateTime) {
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        cal.clear();
        cal.set(dateTime.getYear(), dateTime.getMonth() - 1, dateTime.getDay());
        return cal.getTime();
    }
}
