/*
 * Shows the users of the active group in a list sorted by name, with a search box that narrows the
 * list as the user types. The list is downloaded once, when onResume finds userList still null.
 * The response handler then builds userList, sorts it and hands it to UserAdapter. Typing runs the
 * adapter's ArrayFilter, which matches against the full list and swaps in the matching subset for
 * display, leaving the full list unchanged.
 */
package eu.melrito.fragments;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ListView;
import android.widget.TextView;

import cz.solledor.nil.BaseListFragment;

import eu.melrito.model.User;
import eu.melrito.util.AppState;
import eu.melrito.util.RequestData;
import eu.shared.Util.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import libs.org.json.JSONArray;
import libs.org.json.JSONException;

import okhttp3.Response;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import seven.solution.R;

public class NotificationUserFragment extends BaseListFragment {

    /**
     * null until the first reply, which is what makes onResume request it; each reply replaces it
     * with a new list.
     */
    public ArrayList<User> userList;
    public View noDataFoundView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(false);
        // Set in onCreate, so the layout id is in place before onCreateView asks the base class
        // for its view. That layout must contain the searchbox view, or the next method fails on a
        // null view.
        setLayoutId(R.layout.fragment_user_list);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);

        EditText search = (EditText) v.findViewById(R.id.searchbox);
        search.addTextChangedListener(filterTextWatcher);

        return v;
    }

    public void onResume() {
        super.onResume();

        if (userList == null) {
            downloadUserList();
        }
    }

    public final void downloadUserList() {
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("c", AppState.getActualGroup().getId().toString()));

        // Unlike the notification lists, no offset is sent; the whole reply becomes the user list.
        executeRequestAsyncJsonArray(RequestData.prepareUrl("/cnt/mobile/userList", "https://"), params, 0, true, this);
    }

    @Override
    public void onDownloadDataListener(Object data, Response response, int mode) {
        super.onDownloadDataListener(data, response, mode);
        try {
            // A new list is built for each reply. If parsing fails part way, the users read before
            // the failing row are kept.
            userList = new ArrayList<>();
            JSONArray json = (JSONArray) data;
            int len = json.length();

            for (int i = 0; i < len; i++) {
                User user = new User(json.getJSONArray(i));
                userList.add(user);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Same placeholder-header handling as the other lists: added once when empty, removed once
        // users exist.
        if (userList.size() == 0 && noDataFoundView == null) {
            noDataFoundView = LayoutInflater.from(getActivity()).inflate(R.layout.component_no_data_found, listView, false);
            listView.addHeaderView(noDataFoundView);
        } else if (noDataFoundView != null && userList.size() > 0) {
            listView.removeHeaderView(noDataFoundView);
        }

        if (listAdapter == null) {
            // Sorts only when the adapter is created. compareTo on the trimmed names is
            // case-sensitive and compares character codes, so " Zoe" sorts as "Zoe" and "Zoe"
            // comes before "adam".
            Collections.sort(userList, new Comparator<User>() {
                @Override
                public int compare(User lhs, User rhs) {
                    return lhs.getName().trim().compareTo(rhs.getName().trim());
                }
            });
            setListAdapter(new UserAdapter(userList));
        } else {
            ((UserAdapter) listAdapter).notifyDataSetChanged();
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
    }

    public TextWatcher filterTextWatcher = new TextWatcher() {

        public void afterTextChanged(Editable s) {
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Text typed before the first reply has no adapter to filter, and it is not applied
            // later unless the text changes again.
            if (listAdapter != null) {
                ((UserAdapter) listAdapter).getFilter().filter(s);
            }
        }

    };

    public class UserAdapter extends BaseAdapter implements Filterable {

        public ArrayList<User> userList;
        /**
         * The rows actually shown: the full list at first, then each filter result.
         */
        public ArrayList<User> showUserList;
        public ArrayFilter filter;

        public UserAdapter(ArrayList<User> userList) {
            this.userList = userList;
            showUserList = userList;
        }

        public int getCount() {
            return showUserList.size();
        }

        public Object getItem(int position) {
            return showUserList.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null || convertView.getTag() == null) {
                LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.component_user, parent, false);

                NotifHolder notifHolder = new NotifHolder();
                notifHolder.userName = (TextView) convertView.findViewById(R.id.user_name);
                convertView.setTag(notifHolder);
            }

            User user = (User) getItem(position);
            NotifHolder holder = (NotifHolder) convertView.getTag();
            holder.userName.setText(user.getName());

            return convertView;
        }

        @Override
        public Filter getFilter() {
            // Created on first use and reused for every later search.
            if (filter == null) {
                filter = new ArrayFilter();
            }
            return filter;
        }

        public class ArrayFilter extends Filter {

            private ArrayFilter() {
            }

            @Override
            public FilterResults performFiltering(CharSequence filterText) {
                FilterResults results = new FilterResults();
                ArrayList<User> list = new ArrayList<>();
                String filterString = StringUtil.normalize(filterText.toString().toLowerCase());
                User user;
                for (int i = 0; i < userList.size(); i++) {
                    user = userList.get(i);
                    String userName = StringUtil.normalize(user.getName().toLowerCase());
                    if (userName.contains(filterString)) {
                        list.add(user);
                    }
                }
                results.values = list;
                results.count = list.size();
                return results;
            }

            @Override
            public void publishResults(CharSequence constraint, FilterResults results) {
                // Runs on the UI thread. Only the shown list is replaced; userList stays complete
                // for the next search.
                showUserList = (ArrayList<User>) results.values;
                notifyDataSetChanged();
            }
        }
    }

    /**
     * Holds the name view in the row tag so it is looked up once per inflated row.
     */
    public static class NotifHolder {
        public TextView userName;
    }
}
