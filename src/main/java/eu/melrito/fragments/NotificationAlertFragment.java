/*
 * Lists alert notifications for the current group in pages, loading more as the user scrolls to
 * the end, and lets the user open alerts on a map. onCreate starts the first download. Each
 * response arrives in onDownloadDataListener, which builds AlertNotification objects, appends them
 * or prepends unseen ones, and refreshes the shared notificationAlertList through
 * NotificationAdapter. The offset and noMoreData fields link the scroll listener to the download
 * handler to drive paging. Tapping an eligible row opens a one-item menu that returns under
 * request code 43 and launches the notice map for that alert; the show_map action does the same
 * for all checked rows.
 */
package eu.melrito.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.DialogFragment;

import cz.solledor.nil.BaseListFragment;
import cz.solledor.nil.util.Configuration;
import cz.solledor.nil.util.GooglePlayService;
import cz.solledor.nil.widget.CheckBox;

import eu.melrito.activity.NoticeMapActivity;
import eu.melrito.dialog.InfoDialog;
import eu.melrito.dialog.MenuDialog;
import eu.melrito.model.AlertNotification;
import eu.melrito.model.MenuItem;
import eu.melrito.model.MenuItemGroup;
import eu.melrito.model.NotificationAssocObject;
import eu.melrito.util.AppState;
import eu.melrito.util.Formater;
import eu.melrito.util.RequestData;
import eu.shared.Util.ScreenUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import libs.org.json.JSONArray;
import libs.org.json.JSONException;

import okhttp3.Response;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import seven.solution.R;

/**
 * Fragment to show alert notification list.
 */
public class NotificationAlertFragment extends BaseListFragment
{
    /**
     * Backing list shared with NotificationAdapter, which wraps this same instance, so rows added
     * here appear after notifyDataSetChanged.
     */
    public ArrayList<AlertNotification> notificationAlertList = new ArrayList<>();
    /**
     * Number of rows already requested, sent as the "u" parameter so the next page starts after
     * them.
     */
    public int                          offset                = 0;
    /**
     * Set when a paged response brings fewer than 20 rows; it stops further paging and drops the
     * loading row.
     */
    public boolean                      noMoreData            = false;
    /**
     * Kept between the row tap and the menu dialog callback, which otherwise has no reference to
     * the tapped row.
     */
    public AlertNotification            lastClickedAlert;
    /**
     * Empty-state header, created at most once and kept after being removed.
     */
    public View                         noDataFoundView;

    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        // The first page is requested with progress shown while offset is still 0.
        downloadNotificationList( true );
        setHasOptionsMenu( true );
    }

    @Override
    public void onResume()
    {
        super.onResume();

        this.getListView().setOnScrollListener( new AbsListView.OnScrollListener()
        {
            @Override
            public void onScrollStateChanged( AbsListView view, int scrollState )
            {

            }

            @Override
            public void onScroll( AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount )
            {
                if ( view.getId() == R.id.list )
                {
                    // Example: first visible 10, 10 visible and 20 total give loadedItem 20, equal
                    // to the total; with offset at 0, offset becomes 20 and the next page is
                    // requested from 20. Further scroll callbacks at the same end see offset equal
                    // to loadedItem and send nothing more.
                    int loadedItem = firstVisibleItem + visibleItemCount;
                    if ( ( loadedItem == totalItemCount ) && ( offset != loadedItem ) && !noMoreData )
                    {
                        offset = loadedItem;
                        downloadNotificationList( false );
                    }
                }
            }
        } );
    }

    /**
     * Download notification list.
     *
     * @param showProgress Whether show progress in request.
     */
    public final void downloadNotificationList( boolean showProgress )
    {
        // Flag matched in onDownloadDataListener to append results and update noMoreData.
        final int LOAD_MORE_DATA_LIST = 1;

        List<NameValuePair> params = new ArrayList<>();
        params.add( new BasicNameValuePair( "c", AppState.getActualGroup().getId().toString() ) );
        params.add( new BasicNameValuePair( "u", String.valueOf( offset ) ) );
        // "v" is -1 here and 0 in loadUnSeenNotification; the handler tells the two loads apart
        // only by request flag.
        params.add( new BasicNameValuePair( "v", String.valueOf( -1 ) ) );

        executeRequestAsyncJsonArray( RequestData.prepareUrl( "/cnt/mobile/notificationNoticeList", "https://" ),
                params,
                LOAD_MORE_DATA_LIST,
                showProgress,
                this );
    }

    /**
     * Load unseen notification.
     */
    public final void loadUnSeenNotification()
    {
        // Flag 2 makes the handler insert results at the top and return the list to its first row.
        final int LOAD_UNSEEN_NOT = 2;
        final int UNSEEN_NOTICE = 0;

        List<NameValuePair> params = new ArrayList<>();
        // No offset is sent, unlike the paged loads.
        params.add( new BasicNameValuePair( "c", AppState.getActualGroup().getId().toString() ) );
        params.add( new BasicNameValuePair( "v", String.valueOf( UNSEEN_NOTICE ) ) );

        executeRequestAsyncJsonArray( RequestData.prepareUrl( "/cnt/mobile/notificationNoticeList", "https://" ),
                params,
                LOAD_UNSEEN_NOT,
                true,
                this );
    }

    @Override
    public void onDownloadDataListener( Object data, Response response, int requestFlag )
    {
        // The response is a JSON array whose element 0 holds the notification rows and element 1
        // the associated objects they refer to.
        super.onDownloadDataListener( data, response, requestFlag );

        final int ASSOC_OBJECT_JSON_INDEX = 1;
        final int ALERT_NOTIF_JSON_INDEX = 0;
        final int NUM_OF_ITEMS_FOR_LOAD = 20;
        final int LOAD_MORE_DATA_LIST = 1;
        final int LOAD_UNSEEN_NOT = 2;

        try
        {
            // Associated objects are indexed by id so each AlertNotification can find its own
            // while being built.
            HashMap<Integer, NotificationAssocObject> assocObject = new HashMap<>();
            JSONArray notificationsJson = ( (JSONArray) data ).getJSONArray( ALERT_NOTIF_JSON_INDEX );
            JSONArray assocObjectJson = ( (JSONArray) data ).getJSONArray( ASSOC_OBJECT_JSON_INDEX );

            for ( int index = 0, indexLength = assocObjectJson.length(); index < indexLength; index++ )
            {
                NotificationAssocObject item = new NotificationAssocObject( assocObjectJson.getJSONArray( index ) );
                assocObject.put( item.getId(), item );
            }

            int notificationsJsonLength = notificationsJson.length();
            if ( requestFlag == LOAD_MORE_DATA_LIST )
            {
                // Only paged loads decide whether more pages exist: a full page of 20 keeps paging
                // on, while 7 rows, for example, mark the end.
                noMoreData = notificationsJsonLength < NUM_OF_ITEMS_FOR_LOAD;
            }

            for ( int index = 0; index < notificationsJsonLength; index++ )
            {
                AlertNotification alertNotification = new AlertNotification( notificationsJson.getJSONArray( index ), assocObject );
                if ( requestFlag == LOAD_MORE_DATA_LIST )
                {
                    notificationAlertList.add( alertNotification );
                }
                else if ( requestFlag == LOAD_UNSEEN_NOT )
                {
                    // Each unseen row is inserted at index 0 in turn, so rows a, b, c end up as c,
                    // b, a above the older items.
                    notificationAlertList.add( 0, alertNotification );
                }
            }

        }
        catch ( JSONException e )
        {
            // A parse failure keeps the rows added before it, and the empty-state and adapter
            // updates below still run.
            e.printStackTrace();
        }

        // The reference survives removal, so this header is never inflated or added a second time.
        if ( notificationAlertList.size() == 0 && noDataFoundView == null )
        {
            noDataFoundView = LayoutInflater.from( getActivity() ).inflate( R.layout.component_no_data_found, listView, false );
            listView.addHeaderView( noDataFoundView );
        }
        else if ( noDataFoundView != null && notificationAlertList.size() > 0 )
        {
            listView.removeHeaderView( noDataFoundView );
        }

        // The adapter is created on the first response; later responses only notify it, since it
        // already holds the same list.
        if ( listAdapter == null )
        {
            setListAdapter( new NotificationAdapter( notificationAlertList ) );
        }
        else
        {
            ( (NotificationAdapter) listAdapter ).notifyDataSetChanged();
        }

        if ( requestFlag == LOAD_UNSEEN_NOT )
        {
            // After unseen rows are prepended the list jumps to its top so they are visible.
            listView.setSelectionAfterHeaderView();
        }
    }

    @Override
    public void onListItemClick( ListView l, View v, int position, long id )
    {
        super.onListItemClick( l, v, position, id );

        if ( listAdapter.getCount() > 0 )
        {
            // The position is used directly as an index into the adapter's list.
            lastClickedAlert = (AlertNotification) listAdapter.getItem( position );

            // Only alerts with a valid position and permission 1 on their associated object get
            // the menu, the same condition under which the adapter shows a checkbox.
            if ( lastClickedAlert.hasValidPosition() && lastClickedAlert.getAssocObject().hasPermission( 1 ) )
            {
                ArrayList<MenuItemGroup> contextMenuData = new ArrayList<>();
                MenuItemGroup group = new MenuItemGroup();
                // The single item has id 0, which dialogOnBtnClickListener checks as
                // optionSelected.
                group.addItem( new MenuItem( R.drawable.menu_show_on_map, getString( R.string.show_notice_on_map ), 0 ) );
                contextMenuData.add( group );

                MenuDialog.newInstance( 43, contextMenuData, this )
                          .show( getFragmentManager(), String.valueOf( 43 ) );
            }
        }
    }

    @Override
    public void dialogOnBtnClickListener( int requestFlag, DialogFragment dialog, int optionSelected )
    {
        super.dialogOnBtnClickListener( requestFlag, dialog, optionSelected );

        if ( requestFlag == 43 && optionSelected == 0 )
        {
            if ( GooglePlayService.isAvailable( getActivity() ) )
            {
                ArrayList<AlertNotification> alertNotifList = new ArrayList<>();
                alertNotifList.add( lastClickedAlert );
                // Opening an alert on the map sets its state to 1, which the adapter draws white
                // instead of with the tint used for state 0.
                lastClickedAlert.setState( 1 );

                Bundle bundle = new Bundle();
                // NoticeMapFragment reads this same "notice.list" key when its map loads.
                bundle.putParcelableArrayList( "notice.list", alertNotifList );
                Intent intent = new Intent( this.getActivity(), NoticeMapActivity.class );
                intent.putExtras( bundle );
                AppState.startActivity( this, intent );
            }
        }

        // Dismissed for every request code and option, including when no map is opened.
        dialog.dismiss();
    }

    @Override
    public void onPrepareOptionsMenu( Menu menu )
    {
        super.onPrepareOptionsMenu( menu );

        android.view.MenuItem item = menu.findItem( R.id.show_map );
        if ( Configuration.getBoolean( getActivity(), "pref_fullscreen", false ) )
        {
            // In fullscreen mode the map action goes to the overflow menu.
            MenuItemCompat.setShowAsAction( item, android.view.MenuItem.SHOW_AS_ACTION_NEVER );
        }
    }

    @Override
    public void onCreateOptionsMenu( Menu menu, MenuInflater inflater )
    {
        inflater.inflate( R.menu.alert_notif_menu, menu );
    }

    @Override
    public boolean onOptionsItemSelected( android.view.MenuItem item )
    {
        switch ( item.getItemId() )
        {
            case R.id.show_map:
                if ( GooglePlayService.isAvailable( getActivity() ) )
                {
                    // Checked rows are marked as seen before the map opens.
                    ArrayList<AlertNotification> alertNotifList = getSelectedItem( true );
                    if ( alertNotifList.size() > 0 )
                    {
                        Bundle bundle = new Bundle();
                        bundle.putParcelableArrayList( "notice.list", alertNotifList );
                        Intent intent = new Intent( this.getActivity(), NoticeMapActivity.class );
                        intent.putExtras( bundle );
                        AppState.startActivity( this, intent );
                    }
                    else
                    {
                        // With nothing checked, an info dialog asks the user to select at least
                        // one.
                        InfoDialog.newInstance( 13, getString( R.string.trip_select_at_least_one ), this )
                                  .show( getFragmentManager(), String.valueOf( 13 ) );
                    }
                }
                break;
        }

        // Also reached for show_map after its break, so the base handler sees that item too.
        return super.onOptionsItemSelected( item );
    }

    /**
     * Get user selected notices.
     *
     * @param setAlreadySeen Whether to mark selected notices as seen.
     * @return List of selected notices, possibly empty
     */
    public ArrayList<AlertNotification> getSelectedItem( boolean setAlreadySeen )
    {
        // Collects checked alerts in list order, setting state 1 on each when setAlreadySeen is
        // true.
        ArrayList<AlertNotification> selectedList = new ArrayList<>();
        for ( AlertNotification item : notificationAlertList )
        {
            if ( item.isSelected() )
            {
                selectedList.add( item );
                if ( setAlreadySeen )
                {
                    item.setState( 1 );
                }

            }
        }

        return selectedList;
    }

    /**
     * Load new unseen notification into list.
     */
    public void onActivityNewIntent()
    {
        // Fetches unseen alerts when the activity receives a new intent and puts them at the top
        // of the list.
        loadUnSeenNotification();
    }

    /**
     * Row views cached on the row's tag so recycled rows skip findViewById.
     */
    public static class NotifHolder
    {
        public TextView  destination;
        public TextView  time;
        public TextView  description;
        public TextView  unitTitle;
        public ImageView icon;
        public CheckBox  checkBox;
    }

    /**
     * List adapter.
     */
    public class NotificationAdapter extends BaseAdapter
    {
        public ArrayList<AlertNotification> notificationList;

        public NotificationAdapter( ArrayList<AlertNotification> notificationList )
        {
            this.notificationList = notificationList;
        }

        @Override
        public int getCount()
        {
            return notificationList.size();
        }

        @Override
        public Object getItem( int position )
        {
            return notificationList.get( position );
        }

        @Override
        public long getItemId( int position )
        {
            return position;
        }

        @Override
        public View getView( int position, View convertView, ViewGroup parent )
        {
            View row = convertView;

            // While more data may exist, the last position is drawn as a loading row instead of
            // its notification. That row carries no tag, so the null-tag check below keeps it from
            // being reused as a notification row.
            if ( position >= getCount() - 1 && !noMoreData )
            {
                LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService( Context.LAYOUT_INFLATER_SERVICE );
                return inflater.inflate( R.layout.component_loading_list_progress, parent, false );
            }
            else
            {
                if ( row == null || row.getTag() == null )
                {
                    LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService( Context.LAYOUT_INFLATER_SERVICE );
                    row = inflater.inflate( R.layout.component_notification_notice, parent, false );
                    NotifHolder holder = new NotifHolder();
                    holder.destination = (TextView) row.findViewById( R.id.notice_destination );
                    holder.time = (TextView) row.findViewById( R.id.notice_time );
                    holder.description = (TextView) row.findViewById( R.id.notice_description );
                    holder.unitTitle = (TextView) row.findViewById( R.id.unit_title );
                    holder.icon = (ImageView) row.findViewById( R.id.notice_icon );
                    holder.checkBox = (CheckBox) row.findViewById( R.id.noticeid );
                    row.setTag( holder );
                }

                final AlertNotification notification = (AlertNotification) getItem( position );

                //Change background according to notification state.
                if ( notification.getState() == 0 )
                {
                    row.setBackgroundColor( Color.argb( 255, 255, 251, 211 ) );
                }
                else
                {
                    row.setBackgroundColor( Color.WHITE );
                }

                NotifHolder holder = (NotifHolder) row.getTag();
                holder.icon.setImageResource( notification.getIcon() );

                if ( notification.hasValidPosition() && notification.getAssocObject().hasPermission( 1 ) )
                {
                    // The checkbox flips the alert's selection flag directly, and its checked
                    // state is restored from that flag each time a recycled row is bound.
                    final CheckBox checkBox = holder.checkBox;
                    checkBox.setVisibility( View.VISIBLE );
                    checkBox.setValue( Integer.toString( notification.getObjectId() ) );
                    checkBox.setChecked( notification.isSelected() );
                    checkBox.setOnClickListener( new View.OnClickListener()
                    {
                        @Override
                        public void onClick( View v )
                        {
                            notification.setIsSelected( !notification.isSelected() );
                        }
                    } );
                    // Increase user touch area on checkbox
                    final View checkBoxParent = (View) checkBox.getParent();
                    checkBoxParent.post( new Runnable()
                    {
                        // Post in the parent's message queue to make sure the parent lays out its children before we call getHitRect()
                        public void run()
                        {
                            Rect rect = new Rect();
                            checkBox.getHitRect( rect );
                            // Widens the checkbox's touch area by 35 dp to the left.
                            rect.left -= ScreenUtil.dpToPx( getActivity(), 35 );
                            checkBoxParent.setTouchDelegate( new TouchDelegate( rect, checkBox ) );
                        }
                    } );
                }
                else
                {
                    holder.checkBox.setVisibility( View.GONE );
                }

                holder.destination.setText( notification.getPosition() );
                // Defined positions use the associated object's defined-point color; others use
                // its regular point color.
                holder.destination.setTextColor(
                        notification.isDefined() ? notification.getAssocObject().getPointDefColor() : notification.getAssocObject().getPointColor() );
                String format = cz.solledor.nil.util.Formater.getFormat( getActivity(), Formater.DATE_TIME );
                // The time is shown in the associated object's time zone, using the app's
                // date-time format.
                holder.time.setText( cz.solledor.nil.util.Formater.time( notification.getTime(), format, notification.getAssocObject().getTimezone() ) );
                holder.description.setText( notification.getDescription() );
                holder.unitTitle.setText( notification.getAssocObject().getTitle() );
            }

            return row;
        }
    }
}
