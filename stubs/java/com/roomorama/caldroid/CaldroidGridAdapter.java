// Stand-in for com.roomorama.caldroid.CaldroidGridAdapter of the Caldroid calendar library, in the
// modified form this project calls: the base of CaldroidGridWithWeekNumberAdapter, holding the
// dates of one month grid.
package com.roomorama.caldroid;

import android.content.Context;
import android.content.res.Resources;
import android.widget.BaseAdapter;

import hirondelle.date4j.DateTime;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

/**
 * The grid shows six weeks (42 dates) from the first day of the week on or before the 1st of the
 * month, so it starts on the 1st itself when that is the first day of the week. Subclasses draw the
 * cells.
 */
public abstract class CaldroidGridAdapter extends BaseAdapter {

    /** Key of caldroidData: first day of the week, 1 = Sunday … 7 = Saturday as in Calendar. */
    public static final String START_DAY_OF_WEEK = "startDayOfWeek";

    protected ArrayList<DateTime> datetimeList;
    protected int month;
    protected int year;
    protected Context context;
    protected Resources resources;
    protected int startDayOfWeek;

    // Date limits and disabled / selected dates: nothing in this project sets them, so they stay
    // null and every date is enabled and unselected.
    protected DateTime minDateTime;
    protected DateTime maxDateTime;
    protected ArrayList<DateTime> disableDates;
    protected Map<DateTime, Object> disableDatesMap;
    protected ArrayList<DateTime> selectedDates;
    protected Map<DateTime, Object> selectedDatesMap;

    /**
     * @param month 1-based month
     * @param caldroidData holds START_DAY_OF_WEEK
     * @param extraData not read here
     */
    public CaldroidGridAdapter(Context context, int month, int year,
            HashMap<String, Object> caldroidData, HashMap<String, Object> extraData) {
        this.context = context;
        this.resources = context.getResources();
        this.startDayOfWeek = (Integer) caldroidData.get(START_DAY_OF_WEEK);
        this.month = month;
        this.year = year;
        datetimeList = buildMonthGrid();
    }

    /**
     * Switches the adapter to the month of dateTime.
     */
    public void setAdapterDateTime(DateTime dateTime) {
        month = dateTime.getMonth();
        year = dateTime.getYear();
        datetimeList = buildMonthGrid();
    }

    private ArrayList<DateTime> buildMonthGrid() {
        DateTime firstOfMonth = DateTime.forDateOnly(year, month, 1);
        // getWeekDay uses Calendar's numbering (1 = Sunday), as startDayOfWeek does.
        int leadingDays = (firstOfMonth.getWeekDay() - startDayOfWeek + 7) % 7;
        DateTime start = firstOfMonth.minusDays(leadingDays);

        ArrayList<DateTime> dates = new ArrayList<>();
        for (int i = 0; i < 42; i++) {
            dates.add(start.plusDays(i));
        }
        return dates;
    }

    protected DateTime getToday() {
        return DateTime.today(TimeZone.getDefault());
    }

    @Override
    public int getCount() {
        return datetimeList.size();
    }

    /** Cells are looked up through datetimeList; the grid does not use this. */
    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
