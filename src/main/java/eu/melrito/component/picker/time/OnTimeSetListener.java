package eu.melrito.component.picker.time;

/**
 * Called by TimePickerDialog when the user confirms a time.
 */
public interface OnTimeSetListener {
    void onTimeSet(int hourOfDay, int minute);
}
