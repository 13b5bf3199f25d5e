package eu.melrito.model.record;

import android.os.Parcelable;

/**
 * A record of the trip book (a trip, fueling, expense, notice, …), kept in a DayRecord.
 */
public interface RecordAdapter extends Parcelable {
}
