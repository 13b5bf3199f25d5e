/*
 * Lists notifications for the active group in pages of up to 20, adding the next page when the
 * last row comes into view. A click hands the notification's object id to the chat screen.
 * onResume installs the scroll listener and fetches the first page only when nothing is held yet.
 * Replies go through onDownloadDataListener into notificationMessageList, which
 * NotificationAdapter reads directly. A click stores the object id under "current.chat.user", the
 * key NotificationChatFragment compares on resume, and then switches the activity's tab. offset
 * and noMoreData are shared by the scroll listener, the response handler and the adapter's loading
 * row.
 */
package eu.melrito.fragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import cz.solledor.nil.BaseListFragment;
import cz.solledor.nil.util.Configuration;
import cz.solledor.nil.util.Formater;

import eu.melrito.activity.ChatActivity;
import eu.melrito.model.MessageNotification;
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

public class NotificationMessageFragment extends BaseListFragment {

    /**
     * Mode-1 pages are appended at the end and mode-2 rows are inserted at the front.
     * NotificationAdapter holds this same list object.
     */
    public ArrayList<MessageNotification> notificationMessageList = new ArrayList<>();
    public View noDataFoundView;
    /**
     * Start position of the last request, sent as "u"; onScroll compares against it so the same
     * position is not requested twice.
     */
    public int offset = 0;
    public boolean noMoreData = false;
    public MessageNotification lastClickedMessage;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(false);
    }

    public void onResume() {
        super.onResume();

        getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (view.getId() == R.id.list) {
                    // Fires when the last item is visible and that end position differs from the
                    // last request. Example: with 20 rows held and rows 12–19 visible, 12 + 8 = 20
                    // = totalItemCount, so offset becomes 20 and the next page is requested.
                    // Further scroll events at the same end see offset == 20 and do nothing.
                    if ((firstVisibleItem + visibleItemCount) == totalItemCount && offset != (firstVisibleItem + visibleItemCount) && !noMoreData) {
                        offset = firstVisibleItem + visibleItemCount;
                        downloadNotificationList(false);
                    }
                }
            }
        });

        // Fetches only when nothing is held and the end has not been reached. An empty first reply
        // sets noMoreData (0 < 20), so later resumes do not ask again.
        if (notificationMessageList.isEmpty() && !noMoreData) {
            downloadNotificationList(true);
        }
    }

    /**
     * Requests a page starting at offset for group "c"; the reply comes to onDownloadDataListener.
     */
    public final void downloadNotificationList(boolean isPrimaryDownload) {
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("c", AppState.getActualGroup().getId().toString()));
        params.add(new BasicNameValuePair("u", String.valueOf(offset)));
        params.add(new BasicNameValuePair("v", String.valueOf(-1)));

        executeRequestAsyncJsonArray(RequestData.prepareUrl("/cnt/mobile/notificationMessageList", "https://"), params, 1, isPrimaryDownload, this);
    }

    @Override
    public void onDownloadDataListener(Object data, Response response, int mode) {
        super.onDownloadDataListener(data, response, mode);
        try {
            // Each element is an array describing one notification and is passed whole to
            // MessageNotification.
            JSONArray json = (JSONArray) data;
            int len = json.length();
            if (mode == 1) {
                // Fewer than 20 rows in a mode-1 reply marks the end; mode-2 replies leave
                // noMoreData unchanged.
                noMoreData = len < 20;
            }

            for (int i = 0; i < len; i++) {
                MessageNotification msg = new MessageNotification(json.getJSONArray(i));
                if (mode == 1) {
                    notificationMessageList.add(msg);
                } else if (mode == 2) {
                    // Mode 2 puts each row at the front, so rows r0, r1, r2 end up as r2, r1, r0
                    // ahead of the held list. Any other mode adds nothing.
                    notificationMessageList.add(0, msg);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The placeholder header is added once while the list is empty and dropped once rows
        // exist.
        if (notificationMessageList.size() == 0 && noDataFoundView == null) {
            noDataFoundView = LayoutInflater.from(getActivity()).inflate(R.layout.component_no_data_found, listView, false);
            // not selectable: it stands for no row of the adapter
            listView.addHeaderView(noDataFoundView, null, false);
        } else if (noDataFoundView != null && notificationMessageList.size() > 0) {
            listView.removeHeaderView(noDataFoundView);
        }

        // The first reply creates the adapter; later replies only notify it, because it wraps the
        // same list object.
        if (listAdapter == null) {
            setListAdapter(new NotificationAdapter(notificationMessageList));
        } else {
            ((NotificationAdapter) listAdapter).notifyDataSetChanged();
        }
        if (mode == 2) {
            // After inserts at the front, jumps to the first row below any header so the new rows
            // are in view.
            listView.setSelectionAfterHeaderView();
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // position is passed straight to the adapter. The placeholder header is only present while
        // there are no rows, so positions match list indexes when a row is clicked.
        lastClickedMessage = ((MessageNotification) listAdapter.getItem(position));
        // NotificationChatFragment reads this key in onResume and reloads its conversation when
        // the id differs from the one it shows.
        Configuration.set(getActivity(), "current.chat.user", lastClickedMessage.getObjectId());
        // switch to the chat tab
        if (getActivity() != null) {
            ((ChatActivity) getActivity()).changeTab(1);
        }
    }

    @Override
    public void dialogOnBtnClickListener(int action, DialogFragment dialog, int buttonId) {
        super.dialogOnBtnClickListener(action, dialog, buttonId);
        // Any button of any dialog routed here closes that dialog after the base class has handled
        // it.
        dialog.dismiss();
    }

    public class NotificationAdapter extends BaseAdapter {

        public ArrayList<MessageNotification> notificationList;

        public NotificationAdapter(ArrayList<MessageNotification> notificationList) {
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
            // While more pages may exist, the last position shows a loading row instead of its
            // notification. Being a fresh view without a holder tag, it is never recycled as a
            // notification row.
            if (position >= getCount() - 1 && !noMoreData) {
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
                if (convertView == null || convertView.getTag() == null) {
                    LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    convertView = inflater.inflate(R.layout.component_notification_message, parent, false);

                    NotifHolder notifHolder = new NotifHolder();
                    notifHolder.title = (TextView) convertView.findViewById(R.id.notice_title);
                    notifHolder.time = (TextView) convertView.findViewById(R.id.notice_time);
                    notifHolder.text = (TextView) convertView.findViewById(R.id.notice_description);
                    notifHolder.icon = (ImageView) convertView.findViewById(R.id.notice_icon);
                    convertView.setTag(notifHolder);
                }

                MessageNotification notification = (MessageNotification) getItem(position);
                // State 0 rows get a pale yellow background and all others white. Both branches
                // are needed because recycled rows keep their old color.
                if (notification.getState() == 0) {
                    convertView.setBackgroundColor(Color.argb(255, 255, 251, 211));
                } else {
                    convertView.setBackgroundColor(Color.WHITE);
                }
                NotifHolder holder = (NotifHolder) convertView.getTag();
                holder.title.setText(notification.getTitle());
                holder.time.setText(Formater.time(notification.getTime(), "dd.MM.yyyy HH:mm"));
                holder.text.setText(notification.getDescription());
                // The image is Base64 text decoded into a bitmap; BitmapFactory returns null for
                // bytes it cannot decode, which leaves the icon empty. Without an image the
                // placeholder avatar is set, which also clears a recycled row's old icon.
                if (notification.getImage() != null && !notification.getImage().isEmpty()) {
                    byte[] iconData = Base64.decode(notification.getImage(), Base64.DEFAULT);
                    Bitmap myBitmap = BitmapFactory.decodeByteArray(iconData, 0, iconData.length);
                    holder.icon.setImageBitmap(myBitmap);
                } else {
                    holder.icon.setImageResource(R.drawable.place_holder_avatar);
                }
                view = convertView;
            }
            return view;
        }
    }

    /**
     * Child views of a notification row, stored in the row tag so each inflated row is searched
     * only once.
     */
    public static class NotifHolder {
        public ImageView icon;
        public TextView title;
        public TextView time;
        public TextView text;
    }
}
