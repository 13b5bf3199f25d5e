/*
 * Shows contracts in an expandable list with two fixed groups: assigned at index 0 and unassigned
 * at index 1. A text query narrows both groups. The adapter keeps the full lists and a pair of
 * visible lists. Every getGroup, getChild and count call reads the visible pair, which the
 * constructor points at the full lists and the nested filter later replaces. The filter scans the
 * full lists in performFiltering and returns a map keyed by group index, and publishResults swaps
 * those lists in before refreshing the view.
 */
package eu.melrito.widget;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import eu.melrito.fragments.ContractsFragment;
import eu.melrito.model.Contract;
import eu.shared.Util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;

import seven.solution.R;

public class ContractsAdapter extends BaseExpandableListAdapter implements Filterable {

    /**
     * Built once in the constructor from the fragment's activity and reused for every group and
     * child view.
     */
    public LayoutInflater inflater;

    /**
     * Created on the first getFilter call and returned again on every later call.
     */
    public ArrayFilter filter;

    /**
     * The full lists; the filter always searches these and never the visible ones, so a wider
     * query can bring back rows that a narrower one hid.
     */
    public ArrayList<Contract> assigmendContracts;
    public ArrayList<Contract> unAssigmendContracts;

    /**
     * These are the lists the group methods read; they are the very same objects as the full lists
     * at construction and after an empty query, and new filtered lists after any other query.
     */
    public ArrayList<Contract> assigmendContractsVisible;
    public ArrayList<Contract> unAssigmendContractsVisible;

    public ContractsFragment fragment;

    /**
     * The fragment must be attached to an activity here, since the inflater is taken from
     * getActivity().
     */
    public ContractsAdapter(ContractsFragment fragment, ArrayList<Contract> assigmendContracts, ArrayList<Contract> unAssigmendContracts) {
        this.fragment = fragment;
        this.inflater = LayoutInflater.from(fragment.getActivity());
        this.assigmendContracts = assigmendContracts;
        this.unAssigmendContracts = unAssigmendContracts;
        this.assigmendContractsVisible = assigmendContracts;
        this.unAssigmendContractsVisible = unAssigmendContracts;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Reads from the group's visible list, so childPosition indexes filtered rows; the cast
        // holds because getGroup only ever returns one of the two ArrayList fields.
        return ((ArrayList<?>) this.getGroup(groupPosition)).get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, final int childPosition,
            boolean isLastChild, View view, ViewGroup parent) {

        ContractViewHolder holder;

        // Rows are recycled: a view is inflated and its five text views cached in a holder only
        // when no old view is passed, otherwise the holder comes back from the tag, so every field
        // below is set on each call to overwrite the previous contract's values.
        if (view == null) {
            view = this.inflater.inflate(R.layout.component_contract_child, parent, false);

            holder = new ContractViewHolder();
            holder.title = (TextView) view.findViewById(R.id.textViewTitle);
            holder.description = (TextView) view.findViewById(R.id.textViewDescription);
            holder.firmFrom = (TextView) view.findViewById(R.id.textViewFirmFrom);
            holder.firmTo = (TextView) view.findViewById(R.id.textViewFirmTo);
            holder.historyTag = (TextView) view.findViewById(R.id.textViewTagHistory);

            view.setTag(holder);
        } else {
            holder = (ContractViewHolder) view.getTag();
        }

        Contract row = (Contract) this.getChild(groupPosition, childPosition);

        // A contract named Alpha with label X gets the title "Alpha (X)"; a null name or label
        // appears as the text null through string concatenation.
        String title = row.getName() + " ("+row.getLabel()+")";

        holder.title.setText(title);

        // Null and empty values both show a dash, so a recycled row never keeps the previous
        // contract's text; the same rule is applied to both firm fields.
        if (row.getDescription() != null && !row.getDescription().equals("")) {
            holder.description.setText(row.getDescription());
        } else {
            holder.description.setText("-");
        }

        if (row.getFirmFrom() != null && !row.getFirmFrom().equals("")) {
            holder.firmFrom.setText(row.getFirmFrom());
        } else {
            holder.firmFrom.setText("-");
        }

        if (row.getFirmTo() != null && !row.getFirmTo().equals("")) {
            holder.firmTo.setText(row.getFirmTo());
        } else {
            holder.firmTo.setText("-");
        }

        // The history tag is visible only for assigned contracts and set to GONE otherwise, since
        // a recycled view may come from an assigned row.
        if (row.isAssigned()) {
            holder.historyTag.setVisibility(View.VISIBLE);
            if (row.getHistoryTag() != null && !row.getHistoryTag().equals("")) {
                holder.historyTag.setText(row.getHistoryTag());
            } else {
                holder.historyTag.setText("-");
            }
        } else {
            holder.historyTag.setVisibility(View.GONE);
        }

        return view;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return ((ArrayList<?>) this.getGroup(groupPosition)).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        // Any position other than 0 yields the unassigned list; getGroupCount fixes the number of
        // groups at 2.
        if (groupPosition == 0) {
            return this.assigmendContractsVisible;
        } else {
            return this.unAssigmendContractsVisible;
        }
    }

    @Override
    public int getGroupCount() {
        return 2;
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded,
                             View convertView, ViewGroup parent) {

        // convertView is not reused, so a header is inflated on every call; the layout's
        // select-all button is hidden for both groups.
        View v = this.inflater.inflate(R.layout.component_list_group, parent, false);

        String headerTitle = null;

        if (groupPosition == 0) {
            headerTitle = this.fragment.getString(R.string.contracts_assigned);
        } else {
            headerTitle = this.fragment.getString(R.string.contracts_unassigned);
        }

        TextView lblListHeader = (TextView) v.findViewById(R.id.lblListHeader);
        lblListHeader.setText(headerTitle);
        v.findViewById(R.id.selectAllButton).setVisibility(View.GONE);

        return v;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public Filter getFilter() {
        if(this.filter == null){
            this.filter = new ArrayFilter();
        }
        return this.filter;
    }

    /**
     * Caches the five text views of one child row and is stored as that row view's tag.
     */
    public static class ContractViewHolder {
        public TextView title;
        public TextView description;
        public TextView firmFrom;
        public TextView firmTo;
        public TextView historyTag;
    }

    public class ArrayFilter extends Filter {

        private ArrayFilter() {}

        @Override
        public FilterResults performFiltering(CharSequence query) {
            // Reads only the full lists and puts both results into one map keyed by group index.
            FilterResults result = new FilterResults();
            HashMap<Integer, ArrayList<Contract>> hMap = new HashMap<Integer, ArrayList<Contract>>();
            ArrayList<Contract> groupFilterListAssigned = new ArrayList<Contract>();
            ArrayList<Contract> groupFilterListUnAssigned = new ArrayList<Contract>();
            // The map keys must match the indices 0 and 1 read in publishResults.
            Integer unassignedKey = 1;
            Integer assignedKey = 0;

            // A null or empty query publishes the full lists themselves, so the visible fields
            // become the same objects as the full ones again.
            if(query != null && query.toString().length()>0){
                // The query and each contract's toString() go through the same
                // lowercase-then-normalize steps, so matching is a plain substring test: the query
                // "ab" keeps any contract whose processed text contains "ab" anywhere.
                String queryStr = query.toString().toLowerCase();
                queryStr = StringUtil.normalize(queryStr);

                for (Contract contract : assigmendContracts)
                {
                    String content = StringUtil.normalize(contract.toString().toLowerCase());
                    if(content.contains(queryStr)) {
                        groupFilterListAssigned.add(contract);
                    }
                }

                for (Contract unAssigmendContract : unAssigmendContracts)
                {
                    String content = StringUtil.normalize(unAssigmendContract.toString().toLowerCase());
                    if(content.contains(queryStr)) {
                        groupFilterListUnAssigned.add(unAssigmendContract);
                    }
                }

                // group 0 holds assigned contracts, group 1 unassigned ones
                hMap.put(assignedKey, groupFilterListAssigned);
                hMap.put(unassignedKey, groupFilterListUnAssigned);

                result.values = hMap;
                // count is the number of map entries, so it is 2 on both branches and not the
                // number of matching contracts.
                result.count = hMap.size();
            } else {
                hMap.put(assignedKey, assigmendContracts);
                hMap.put(unassignedKey, unAssigmendContracts);

                result.values = hMap;
                result.count = hMap.size();
            }
            return result;
        }

        @SuppressWarnings("unchecked")
        @Override
        public void publishResults(CharSequence constraint, FilterResults results) {
            // get(0) and get(1) must match the keys put in performFiltering; a missing key would
            // leave a visible list null and break the count and child lookups.
            ContractsAdapter.this.assigmendContractsVisible = ((HashMap<Integer, ArrayList<Contract>>) results.values).get(0);
            ContractsAdapter.this.unAssigmendContractsVisible = ((HashMap<Integer, ArrayList<Contract>>) results.values).get(1);

            notifyDataSetChanged();
        }
    }
}
