/*
 * Shows id-to-searchable entries as single-choice rows with a text filter. selectedId holds the
 * key of the chosen entry, with -1 meaning none. Clicking a row toggles that id, and each row's
 * checked state is recomputed from it on redraw. The filter searches the full itemList and
 * replaces showItemList, which every position-based method reads.
 */
package eu.melrito.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.Filter;
import android.widget.Filterable;

import eu.melrito.model.Searchable;
import eu.shared.Util.StringUtil;

import java.util.ArrayList;
import java.util.Map;

import seven.solution.R;

public class ListFragmentAdapter extends BaseAdapter implements Filterable {

	public Context context;
	public ArrayList<Map.Entry<Integer, Searchable>> showItemList;
	public ArrayList<Map.Entry<Integer, Searchable>> itemList;
	public ArrayFilter filter;
	public int selectedId = -1;
	
	public ListFragmentAdapter(Context context, ArrayList<Map.Entry<Integer, Searchable>> itemList, int selectedId) {
		this.context = context;
		this.itemList = itemList;
		this.showItemList = itemList;
		this.selectedId = selectedId;
	}
	
	@Override
	public int getCount() {
		return showItemList.size();
	}

	@Override
	public Map.Entry<Integer, Searchable> getItem(int position) {
		return showItemList.get(position);
	}

	public Map.Entry<Integer, Searchable> getSelectedItem() {
		// Searches only the visible entries, so it returns null both when nothing is selected and
		// when the selected entry is filtered out.
		if(this.selectedId == -1) {
			return null;
		}
		
		for (Map.Entry<Integer, Searchable> entry : this.showItemList) {
			// The Integer key is unboxed against the int id, so values are compared, not
			// references.
			if(entry.getKey() == this.selectedId) {
				return entry;
			}
		}
		return null;
	}
	
	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// A holder is created only for a fresh view, and on every call it is read back from the
		// tag, for new and recycled views alike.
		if (convertView == null) {
			Holder holder = new Holder();
			LayoutInflater inflater = LayoutInflater.from(this.context);
			convertView = inflater.inflate(R.layout.component_radio_list_row, parent, false);
			holder.checkedTextView = (CheckedTextView) convertView.findViewById(R.id.checkedTextView);
			convertView.setTag(holder);
		}

		Holder holder = (Holder) convertView.getTag();

		final Map.Entry<Integer, Searchable> item = this.getItem(position);

		holder.checkedTextView.setText(item.getValue().getText());
		// The key is stored on the row so the click handler reads the id of the entry the row
		// shows at click time.
		holder.checkedTextView.setTag(item.getKey());
		holder.checkedTextView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// clicking the selected row again clears the selection
				if(selectedId == (Integer) v.getTag()) {
					selectedId = -1;
				} else {
					selectedId = (Integer) v.getTag();
				}
				ListFragmentAdapter.this.notifyDataSetChanged();
			}
		});
		
		// Checked is set on both branches because a recycled row may carry the previous entry's
		// state.
		if (item.getKey() == this.selectedId) {
			holder.checkedTextView.setChecked(true);
		} else {
			holder.checkedTextView.setChecked(false);
		}

		return convertView;
	}

	@Override
	public Filter getFilter() {
		if (this.filter == null) {
			this.filter = new ArrayFilter();
		}
		return this.filter;
	}

	public class Holder {
		public CheckedTextView checkedTextView;
	}
	
	public class ArrayFilter extends Filter {

		private ArrayFilter() {}

		@Override
		public FilterResults performFiltering(CharSequence query) {
			FilterResults result = new FilterResults();
			ArrayList<Map.Entry<Integer, Searchable>> filteredList = new ArrayList<Map.Entry<Integer, Searchable>>();

			// The query is lowercased and normalized, then tested as a substring of each entry's
			// normalized text.
			String queryStr = query.toString().toLowerCase();
			queryStr = StringUtil.normalize(queryStr);

			for (Map.Entry<Integer, Searchable> item : ListFragmentAdapter.this.itemList) {
				String content = item.getValue().getNormalizedText();
				if (content.contains(queryStr)) {
					filteredList.add(item);
				}
			}

			result.values = filteredList;
			result.count = filteredList.size();

			return result;
		}

		@SuppressWarnings("unchecked")
		@Override
		public void publishResults(CharSequence constraint, FilterResults filterResults) {
			// Only the visible list is replaced and selectedId is kept, so a selected entry that
			// is filtered out shows as checked again when it reappears.
			ListFragmentAdapter.this.showItemList = (ArrayList<Map.Entry<Integer, Searchable>>) filterResults.values;
			ListFragmentAdapter.this.notifyDataSetChanged();
		}
	}
}
