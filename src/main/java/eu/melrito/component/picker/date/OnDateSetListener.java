package eu.melrito.component.picker.date;

/**
 * Called by DatePickerDialog when the user confirms a date; month is 0-based, as Calendar.MONTH.
 */
public interface OnDateSetListener {
    void onDateSet(int year, int month, int day);
}
