/*
 * Lists a unit's tracker events for one day record, both read in onCreate as Parcelables from the
 * starting intent's extras under "unit" and "day_record". onResume builds a new adapter from the
 * record's events each time the screen returns to the foreground.
 */
package eu.melrito.activity;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ListView;

import cz.solledor.nil.BaseFragmentActivity;

import eu.melrito.model.record.RecordTrackerEvents;
import eu.melrito.model.unit.Unit;
import eu.melrito.widget.TrackerEventAdapter;

import seven.solution.R;

public class TrackerEventActivity extends BaseFragmentActivity {
    public RecordTrackerEvents record;
    public Unit unit;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tracker_event);

        setTitle(R.string.activity_tracker_event);
        Bundle bundle = getIntent().getExtras();
        this.unit = bundle.getParcelable("unit");
        this.record = bundle.getParcelable("day_record");
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Any options item, including the up arrow, closes the screen with RESULT_CANCELED before
        // the default handling runs.
        setResult(RESULT_CANCELED);
        finish();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();

        TrackerEventAdapter adapter = new TrackerEventAdapter(this, this.unit, this.record.getEvents());
        ListView list = (ListView) findViewById(R.id.list);
        list.setAdapter(adapter);
    }
}
