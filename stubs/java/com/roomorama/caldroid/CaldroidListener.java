// Stand-in for com.roomorama.caldroid.CaldroidListener of the Caldroid calendar library, in the
// modified form this project calls (with week and month selection): the callbacks of
// CaldroidFragment.
package com.roomorama.caldroid;

import android.view.View;

import java.util.Date;

/**
 * Dates handed to the callbacks are midnight GMT of the chosen day, the form the app sends as
 * "go_to_date". Months are 1-based (1 = January).
 */
public abstract class CaldroidListener {

    /** A day cell was tapped. */
    public abstract void onSelectDate(Date date, View view);

    /** A week-number cell was tapped; date is the first day of that row. */
    public abstract void onSelectWeek(Date date, View view);

    /** The month title was tapped; date is the 1st of the month shown. */
    public abstract void onSelectMonth(Date date, View view);

    /** The calendar shows a month: once when it first appears, then after every page change. */
    public abstract void onChangeMonth(int month, int year);
}
