/*
 * Lists groups as checked-text rows and narrows them by a text query. The full list is final and
 * only ever read. showGroupList is what the count, item and view methods use: it starts as the
 * same list and is replaced by the filter's result on each publish.
 */
package eu.melrito.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.Filter;
import android.widget.Filterable;

import eu.melrito.model.Group;
import eu.shared.Util.StringUtil;

import java.util.ArrayList;

import seven.solution.R;

public class GroupPreferenceAdapter extends BaseAdapter implements Filterable {

	public LayoutInflater inflater;
	public final ArrayList<Group> groupList;
    public ArrayList<Group> showGroupList;

    public ArrayFilter filter;

    public static class GroupPreferenceViewHolder {
		public CheckedTextView name;
	}

	public GroupPreferenceAdapter(Context context, ArrayList<Group> vehiclePreferenceGroupList) {
        this.groupList = vehiclePreferenceGroupList;
        this.showGroupList = vehiclePreferenceGroupList;
		this.inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return showGroupList.size();
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public Object getItem(int position) {
		return showGroupList.get(position);
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Only the name is bound; this method does not set the CheckedTextView's checked state.
		Group group = showGroupList.get(position);
		GroupPreferenceViewHolder holder;
		
		if (convertView == null) {
			// Inflated without a parent, hence the InflateParams suppression; a recycled view
			// reuses its cached holder from the tag.
			convertView = inflater.inflate(R.layout.my_checked_textview, null, false);
			holder = new GroupPreferenceViewHolder();
			holder.name = (CheckedTextView) convertView.findViewById(R.id.tv);
			convertView.setTag(holder);
		} else {
			holder = (GroupPreferenceViewHolder) convertView.getTag();
		}
		
		holder.name.setText(group.getName());
		
		return convertView;
	}

    @Override
    public Filter getFilter() {
        if(this.filter == null) {
            this.filter = new ArrayFilter();
        }

        return this.filter;
    }

    public class ArrayFilter extends Filter  {

        private ArrayFilter() {}

        @Override
        public FilterResults performFiltering(CharSequence query) {
            FilterResults result = new FilterResults();
            ArrayList<Group> groupFilterList = new ArrayList<>();

            // The query is lowercased and then normalized, while each group supplies its own
            // normalized text, which is then lowercased; a group is kept when that text contains
            // the query.
            if(query != null && query.length()>0) {
                String queryStr = query.toString().toLowerCase();
                queryStr = StringUtil.normalize(queryStr);

                for (Group group : groupList)
                {
                    String content = group.getNormalizedText().toLowerCase();
                    if(content.contains(queryStr))
                    {
                        groupFilterList.add(group);
                    }
                }

                result.values = groupFilterList;
                result.count = groupFilterList.size();
            } else {
                // A null or empty query publishes the full list object itself, so once the query
                // is cleared showGroupList is groupList again.
                synchronized (groupList) {
                    result.values = groupList;
                    result.count = groupList.size();
                }
            }
            return result;
        }

        @SuppressWarnings("unchecked")
        @Override
        public void publishResults(CharSequence constraint, FilterResults results) {
            // Swaps in the list from performFiltering; for a non-empty query that is a new list,
            // so changes to groupList show only after the next filter run.
            showGroupList = (ArrayList<Group>) results.values;
            notifyDataSetChanged();
        }
    }
}
