/*
 * Shows one chat conversation, with the other user's id taken from the "current.chat.user"
 * setting, and pages older messages in as the user scrolls to the top. onResume reloads from
 * offset zero whenever that setting differs from currentUserId, and the scroll listener asks for
 * another page once the first row is visible. Each response is parsed in onDownloadDataListener,
 * put at the front of notificationMessageList and shown through ChatAdapter, which reads that same
 * list. offset, noMoreData and canLoadNextMessage are shared between the listener and the response
 * handler, and they decide when another request may go out.
 */
package eu.melrito.fragments;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cz.solledor.nil.BaseFragment;
import cz.solledor.nil.util.Configuration;
import cz.solledor.nil.util.Formater;

import eu.melrito.model.MessageChat;
import eu.melrito.util.AppState;
import eu.melrito.util.RequestData;

import java.util.ArrayList;
import java.util.List;

import libs.org.json.JSONArray;
import libs.org.json.JSONException;

import okhttp3.Response;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import seven.solution.R;

public class NotificationChatFragment extends BaseFragment {

    /**
     * Pages requested later sit at lower indexes, since each row is inserted at the front.
     * ChatAdapter holds this same list object, so it must be changed in place and followed by
     * notifyDataSetChanged.
     */
    public ArrayList<MessageChat> notificationMessageList = new ArrayList<>();
    public ListView listView;
    public ChatAdapter adapter;
    public View noDataFoundView;
    /**
     * Number of messages held when the last page was requested; it is sent as "u" and also sets
     * the scroll position kept after a load.
     */
    public int offset = 0;
    public int currentUserId;
    /**
     * Set from the size of a mode-1 reply: fewer than 20 rows stops further page requests and
     * hides the loading row.
     */
    public boolean noMoreData = false;
    /**
     * Guards against overlapping page requests: cleared when a request starts, and set again only
     * after the reply has been shown and scrolled.
     */
    public boolean canLoadNextMessage = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_chat, container, false);
        listView = (ListView) v.findViewById(R.id.list);
        // A view made anew for this same fragment (back from the back stack) shows the list it
        // holds; the no-data header belonged to the old list.
        noDataFoundView = null;
        // Before the first reply there is no adapter; onDownloadDataListener creates and binds it
        // then.
        if (adapter != null) {
            listView.setAdapter(adapter);
        }
        return v;
    }

    public void onResume() {
        super.onResume();
        // Set on every resume because the view, and so the ListView, can be new each time.
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (view.getId() == R.id.list) {
                    // Loads only when the top row is visible, no load is in flight, the held count
                    // has changed since the last request and the server may still have more.
                    // Example: with 20 messages and offset 0, a scroll to the top sets offset to
                    // 20; another top scroll before rows arrive is blocked by the flag and by
                    // offset equalling the size.
                    if (firstVisibleItem == 0 && canLoadNextMessage && (offset != notificationMessageList.size()) && !noMoreData) {
                        canLoadNextMessage = false;
                        offset = notificationMessageList.size();
                        downloadConversationList(false);
                    }
                }
            }
        });

        boolean shouldLoadData = false;
        // -1 when the setting is missing; currentUserId starts at 0, so a new fragment loads on
        // its first resume unless the stored id is 0.
        int actualUserId = Configuration.getInt(getActivity(), "current.chat.user", -1);
        if (currentUserId != actualUserId) {
            currentUserId = actualUserId;
            // Switching user drops the old conversation and restarts paging; resuming on the same
            // user keeps what is held and sends nothing.
            notificationMessageList.clear();
            offset = 0;
            shouldLoadData = true;
        }

        if (shouldLoadData) {
            // true marks the first download for the base class; page requests from scrolling pass
            // false.
            downloadConversationList(true);
        }
    }

    /**
     * Requests one page of the conversation: "w" is the other user, "c" the active group and "u"
     * how many messages are already held. The reply arrives in onDownloadDataListener.
     */
    public final void downloadConversationList(boolean isPrimaryDownload) {
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("w", String.valueOf(currentUserId)));
        params.add(new BasicNameValuePair("c", AppState.getActualGroup().getId().toString()));
        params.add(new BasicNameValuePair("u", String.valueOf(offset)));
        params.add(new BasicNameValuePair("v", String.valueOf(-1)));

        executeRequestAsyncJsonArray(RequestData.prepareUrl("/cnt/mobile/chatConversationList", "https://"), params, 1, isPrimaryDownload, this);
    }

    @Override
    public void onDownloadDataListener(Object data, Response response, int mode) {
        super.onDownloadDataListener(data, response, mode);
        try {
            JSONArray otherParty;

            // Reply shape: element 0 describes the other party, and its first value is the name
            // shown on incoming messages; element 1 holds rows of [incoming flag, time, text],
            // where a flag of 1 means incoming.
            otherParty = ((JSONArray) data).getJSONArray(0);
            JSONArray itemsAray = ((JSONArray) data).getJSONArray(1);
            int len = itemsAray.length();
            if (mode == 1) {
                // A page with fewer than 20 rows is taken as the last one.
                noMoreData = len < 20;
            }
            for (int i = 0; i < len; i++) {
                JSONArray row = itemsAray.getJSONArray(i);
                boolean isIncoming = row.getInt(0) == 1;
                int time = row.getInt(1);
                String text = row.getString(2);
                String from = isIncoming ? otherParty.getString(0) : getString(R.string.me);
                MessageChat msg = new MessageChat(from, time, text, isIncoming);
                if (mode == 1) {
                    // Each row goes to the front, so a page of rows r0..r19 ends up as r19..r0
                    // above the messages already held.
                    notificationMessageList.add(0, msg);
                } else if (mode == 2) {
                    notificationMessageList.add(0, msg);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The placeholder header is added once while nothing is held and removed once messages
        // exist.
        if (notificationMessageList.size() == 0 && noDataFoundView == null) {
            noDataFoundView = LayoutInflater.from(getActivity()).inflate(R.layout.component_no_data_found, listView, false);
            listView.addHeaderView(noDataFoundView);
        } else if (noDataFoundView != null && notificationMessageList.size() > 0) {
            listView.removeHeaderView(noDataFoundView);
        }

        if (adapter == null) {
            adapter = new ChatAdapter(notificationMessageList);
            listView.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }
        listView.post(new Runnable() {
            public void run() {
                // Keeps the reader's place after a page is prepended. Example: first load with
                // offset 0 and 20 messages gives selection 19, the last row. After scrolling up,
                // offset is 20 and 20 more arrive, so the count is 40 and the selection is 40 − 20
                // − 1 = 19, the last row of the new page, just above the messages seen before.
                listView.setSelection(adapter.getCount() - offset - 1);
                listView.post(new Runnable() {
                    @Override
                    public void run() {
                        // Re-enabled in a second post, queued only once the selection runnable has
                        // run, so paging stays blocked until the jump has been issued.
                        canLoadNextMessage = true;
                    }
                });
            }
        });
    }

    /**
     * Binds notificationMessageList to rows; item ids are simply positions.
     */
    public class ChatAdapter extends BaseAdapter {

        public ArrayList<MessageChat> notificationList;

        public ChatAdapter(ArrayList<MessageChat> notificationList) {
            this.notificationList = notificationList;
        }

        public int getCount() {
            return notificationList.size();
        }

        public Object getItem(int position) {
            return notificationList.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            final View view;
            // While more pages may exist, position 0 shows a loading row in place of its message.
            // This row gets no holder tag, so it is never reused as a message row.
            if (position == 0 && !noMoreData) {
                LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.component_loading_list_progress, parent, false);
                final ImageView imageView = (ImageView) view.findViewById(R.id.image);
                final AnimationDrawable imageAnim = (AnimationDrawable) imageView.getDrawable();
                imageAnim.setCallback(imageView);
                imageAnim.setVisible(true, true);
                listView.post(new Runnable() {
                    public void run() {
                        // Started on a later turn of the UI thread, after the row has been
                        // returned to the list.
                        imageAnim.start();
                    }
                });
            } else {
                // A recycled view is reused only if it carries a holder; loading rows have none
                // and get a fresh message layout.
                if (convertView == null || convertView.getTag() == null) {
                    LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    convertView = inflater.inflate(R.layout.component_chat_message, parent, false);

                    NotifHolder notifHolder = new NotifHolder();
                    notifHolder.title = (TextView) convertView.findViewById(R.id.user_name);
                    notifHolder.time = (TextView) convertView.findViewById(R.id.time);
                    notifHolder.text = (TextView) convertView.findViewById(R.id.text);
                    notifHolder.spaceLeft = convertView.findViewById(R.id.spaceLeft);
                    notifHolder.spaceRight = convertView.findViewById(R.id.spaceRight);
                    convertView.setTag(notifHolder);
                }

                MessageChat notification = (MessageChat) getItem(position);
                NotifHolder holder = (NotifHolder) convertView.getTag();
                // Incoming and outgoing messages show opposite spacer views, so they sit against
                // opposite sides. Both views are set each time because a recycled row may have
                // held the other kind.
                if (notification.isIncoming()) {
                    holder.spaceRight.setVisibility(View.GONE);
                    holder.spaceLeft.setVisibility(View.VISIBLE);
                } else {
                    holder.spaceRight.setVisibility(View.VISIBLE);
                    holder.spaceLeft.setVisibility(View.GONE);
                }
                holder.title.setText(notification.getUserName());
                holder.time.setText(Formater.time(notification.getTime(), "dd.MM.yyyy HH:mm"));
                holder.text.setText(notification.getText());
                view = convertView;
            }
            return view;
        }
    }

    /**
     * Child views of a message row, kept in the row's tag so each inflated row is searched only
     * once.
     */
    public static class NotifHolder {
        public TextView title;
        public TextView time;
        public TextView text;

        public View spaceLeft;
        public View spaceRight;
    }
}
