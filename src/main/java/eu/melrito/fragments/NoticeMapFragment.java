/*
 * Shows a set of notices as markers on a map, reading the notices and an optional unit from the
 * hosting activity's intent extras. When the map finishes loading, onMapLoad takes the
 * "notice.list" extra. drawMarkers then adds one blue marker per notice with an HTML snippet from
 * prepareSnippet, and centerMap moves the camera to fit them. The options menu offers a map-type
 * chooser, whose choice comes back through dialogOnBtnClickListener under request code 37. It also
 * offers a jump to the realtime map for the unit when the realtime preference allows it and a unit
 * was passed.
 */
package eu.melrito.fragments;

import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.DialogFragment;

import com.google.android.m4b.maps.CameraUpdate;
import com.google.android.m4b.maps.CameraUpdateFactory;
import com.google.android.m4b.maps.GoogleMap;
import com.google.android.m4b.maps.model.BitmapDescriptorFactory;
import com.google.android.m4b.maps.model.LatLng;
import com.google.android.m4b.maps.model.LatLngBounds;
import com.google.android.m4b.maps.model.Marker;
import com.google.android.m4b.maps.model.MarkerOptions;

import cz.solledor.nil.BaseMapFragment;
import cz.solledor.nil.util.Configuration;
import cz.solledor.nil.util.Formater;

import eu.melrito.BaseNotice;
import eu.melrito.activity.MapRealtimeActivity;
import eu.melrito.dialog.MenuDialog;
import eu.melrito.model.unit.Unit;
import eu.melrito.util.AppState;
import eu.melrito.util.MapUtil;
import eu.shared.Util.ScreenUtil;

import java.util.ArrayList;

import seven.solution.R;

/**
 * Fragment for showing notice map view.
 *
 */
public class NoticeMapFragment extends BaseMapFragment
{
    /**
     * Filled from the intent in onMapLoad; drawMarkers and centerMap both treat null as nothing to
     * show.
     */
    public ArrayList<BaseNotice> noticeList;
    /**
     * Read from the "unit" extra in onCreate; stays null when that extra is absent, which hides
     * the realtime menu item.
     */
    public Unit                  unit = null;

    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        setHasOptionsMenu( true );

        unit = getActivity().getIntent().getExtras().getParcelable( "unit" );
    }

    /**
     * Override callback from BaseMapFragment for adding initialize method
     * (called in onMapLoad)
     */
    @Override
    public void onMapLoad()
    {
        // The list is read again on every map load, under the same "notice.list" key that
        // NotificationAlertFragment puts its alerts under.
        noticeList = getActivity().getIntent().getExtras().getParcelableArrayList( "notice.list" );
        if ( _onCreate )
        {
            // Markers are drawn before the camera moves; both read noticeList, so it has to be
            // assigned first.
            drawMarkers();
            centerMap();
        }

    }

    @Override
    public void onCreateOptionsMenu( Menu menu, MenuInflater inflater )
    {
        inflater.inflate( R.menu.map_sms, menu );

        // Shown only when the realtime permission preference is on and a unit came with the
        // intent, since the realtime action sends that unit on.
        MenuItem showOnRealtime = menu.findItem( R.id.realtime )
                                      .setVisible( Configuration.getBoolean( getActivity(), "pref_permission_realtime", false ) && unit != null );
        if ( Configuration.getBoolean( getActivity(), "pref_fullscreen", false ) )
        {
            // In fullscreen mode the item goes to the overflow menu instead of the action bar.
            MenuItemCompat.setShowAsAction( showOnRealtime, MenuItem.SHOW_AS_ACTION_NEVER );
        }

        super.onCreateOptionsMenu( menu, inflater );
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item )
    {
        MenuDialog dialog = null;
        switch ( item.getItemId() )
        {
            case R.id.layer:
                // Request code 37 also serves as the fragment tag and is matched again in
                // dialogOnBtnClickListener to apply the chosen map type.
                dialog = MenuDialog.newInstance( 37, MapUtil.getMapTypeMenuList(), this );
                dialog.show( getFragmentManager(), String.valueOf( 37 ) );
                break;

            case R.id.realtime:
                // The realtime screen reads a list under "unit_list", so the single unit is
                // wrapped in a one-element list.
                ArrayList<Unit> u = new ArrayList<>();
                u.add( unit );
                Bundle bundle = new Bundle();
                bundle.putParcelableArrayList( "unit_list", u );

                Intent intent = new Intent( getActivity(), MapRealtimeActivity.class );
                intent.putExtras( bundle );
                AppState.startActivity( this, intent );
                break;

            default:
                return super.onOptionsItemSelected( item );
        }

        return true;
    }

    @Override
    public void dialogOnBtnClickListener( int requestCode, DialogFragment dialog, int which )
    {
        dialog.dismiss();
        switch ( requestCode )
        {
            case 37:
                // The selected index is stored and passed unchanged to setMapType, so the menu's
                // positions must match the map's type values.
                Configuration.set( getActivity(), "map.type.new", which );
                gMapFrag.getMap().setMapType( which );
                break;
        }
    }

    /**
     * Position and zoom map marker point to centre of display.
     */
    public final void centerMap()
    {
        Double minLatitude = Double.MAX_VALUE;
        Double maxLatitude = -Double.MAX_VALUE;
        Double minLongitude = Double.MAX_VALUE;
        Double maxLongitude = -Double.MAX_VALUE;
        if ( noticeList != null )
        {
            // With two or more notices the camera fits all of them. With one it zooms to level 15
            // on it; with none the camera stays.
            if ( noticeList.size() > 1 )
            {
                for ( BaseNotice n : noticeList )
                {
                    minLatitude = Math.min( minLatitude, n.getLat() );
                    maxLatitude = Math.max( maxLatitude, n.getLat() );
                    minLongitude = Math.min( minLongitude, n.getLng() );
                    maxLongitude = Math.max( maxLongitude, n.getLng() );
                }

                // Giving newLatLngBounds the display size lets the camera be fitted without
                // waiting for the map view's layout. Example: notices at (50.0, 14.0) and (50.1,
                // 14.5) give southwest (50.0, 14.0) and northeast (50.1, 14.5), fitted with an 80
                // dp margin converted to pixels.
                Point displaySize = ScreenUtil.getDisplaySize( getActivity() );

                int width = displaySize.x;
                int height = displaySize.y;

                LatLng northeast = new LatLng( maxLatitude, maxLongitude );
                LatLng southwest = new LatLng( minLatitude, minLongitude );

                LatLngBounds bounds = new LatLngBounds( southwest, northeast );

                int padding = (int) ScreenUtil.dpToPx( getActivity(), 80 );

                CameraUpdate cu = CameraUpdateFactory.newLatLngBounds( bounds, width, height, padding );
                gMapFrag.getMap().moveCamera( cu );
            }
            else if ( !noticeList.isEmpty() )
            {
                CameraUpdate cu = CameraUpdateFactory.newLatLngZoom( new LatLng( noticeList.get( 0 ).getLat(), noticeList.get( 0 ).getLng() ), 15 );
                gMapFrag.getMap().moveCamera( cu );
            }
        }
    }

    /**
     * Draw marker points on map.
     */
    public final void drawMarkers()
    {
        if ( noticeList != null )
        {
            for ( BaseNotice notice : noticeList )
            {
                // Each marker is also registered with the wrapper layout, which keeps its own
                // marker list beside the map.
                GoogleMap map = gMapFrag.getMap();
                MarkerOptions markerOption = new MarkerOptions();
                Marker m;

                markerOption.position( new LatLng( notice.getLat(), notice.getLng() ) );
                // The title is left empty; the balloon content comes from the HTML snippet.
                markerOption.title( "" );
                markerOption.snippet( prepareSnippet( notice ) );
                markerOption.icon( BitmapDescriptorFactory.fromResource( R.drawable.marker_ball_blue ) );
                m = map.addMarker( markerOption );
                gMapFrag.getMapWrapperLayout().addMarkerToMarkelList( m );
            }
        }
    }

    /**
     * Prepare notice snippet
     *
     * @param notice - notice to describe.
     * @return HTML snippet for the marker balloon.
     */
    public final String prepareSnippet( BaseNotice notice )
    {
        // Yields three lines joined by br tags: the notice icon and type name, a clock icon with
        // the time as HH:mm, and a location icon with the position text.
        String text = "<img src='" + notice.getIconNameForBaloonLayout() + "'> ";
        text += notice.getTypeName( getActivity().getApplicationContext() );
        text += "<br>";
        text += "<img src='ic_time'>" + Formater.time( notice.getTime(), "HH:mm" );
        text += "<br>";
        text += "<img src='ic_location'>" + notice.getPosition();

        return text;
    }

    @Override
    public void onTryAgain( int requestCode )
    {

    }
}
