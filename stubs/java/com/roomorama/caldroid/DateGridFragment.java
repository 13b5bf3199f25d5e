// Stand-in for com.roomorama.caldroid.DateGridFragment of the Caldroid calendar library, in the
// modified form this project calls (androidx): the base of DateWithWeekNumberGridFragment, which
// inflates the grid and attaches what CaldroidFragment puts in these fields.
package com.roomorama.caldroid;

import android.widget.AdapterView;
import android.widget.GridView;

import androidx.fragment.app.Fragment;

/**
 * One month page: CaldroidFragment sets the adapter and the listeners before the page's view is
 * created.
 */
public class DateGridFragment extends Fragment {

    protected GridView gridView;
    protected CaldroidGridAdapter gridAdapter;
    protected AdapterView.OnItemClickListener onItemClickListener;
    protected AdapterView.OnItemLongClickListener onItemLongClickListener;
}
