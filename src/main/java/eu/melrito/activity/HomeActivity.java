/*
 * Acts as the phone home screen. It routes navigation drawer choices to other screens based on the
 * units selected in HomeFragment, and keeps a Wearable client connected between onStart and
 * onStop. On each resume it schedules the periodic notification refresh and pushes the current
 * user's notified unit ids to a paired watch. A scanned QR code starts a one-shot location fix,
 * whose coordinates are posted with the code under request id 1; onDownloadDataListener turns the
 * reply into an error dialog or a success toast. If posting cannot start, qrCode and location stay
 * in fields and onResume sends them again.
 */
package eu.melrito.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import cz.solledor.nil.BaseFragmentActivity;
import cz.solledor.nil.dialog.BaseDialog;
import cz.solledor.nil.util.Configuration;
import cz.solledor.nil.util.Permission;
import cz.solledor.nil.util.PermissionCallback;

import eu.melrito.dialog.ConfirmDialog;
import eu.melrito.dialog.InfoDialog;
import eu.melrito.dialog.ProgressStatusDialog;
import eu.melrito.fragments.HomeFragment;
import eu.melrito.model.unit.Unit;
import eu.melrito.service.RefreshNotificationService;
import eu.melrito.util.AppState;
import eu.melrito.util.RequestData;
import eu.melrito.util.WearUtil;
import eu.melrito.widget.UnitItemAdapter;

import io.nlopez.smartlocation.OnLocationUpdatedListener;
import io.nlopez.smartlocation.SmartLocation;
import io.nlopez.smartlocation.location.config.LocationParams;
import io.nlopez.smartlocation.location.providers.LocationGooglePlayServicesWithFallbackProvider;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import libs.org.json.JSONArray;
import libs.org.json.JSONException;

import okhttp3.Response;

import org.apache.http.message.BasicNameValuePair;

import seven.solution.R;

public class HomeActivity extends BaseFragmentActivity implements  HomeFragment.HomeFragmentListener,
        BaseDialog.OnButtonClickListener
 {

    /**
     * Snapshot of HomeFragment's selection, refreshed at the top of each drawer selection; it is
     * null until then, or whenever the fragment returns null.
     */
    public ArrayList<Unit> selectedUnitList;
    /**
     * Set from the location callback when sendPosition returns false; onResume then retries with
     * the stored qrCode and location and clears it, whatever the retry returns.
     */
    public boolean resendPositon = false; //if resend position too server, onResume

    /**
     * Last fix from logPosition, kept so a send that could not start can be repeated from
     * onResume.
     */
    public Location location;
    /**
     * Stored by logPosition before the fix is requested, because both the location callback and
     * the onResume retry read the code from here.
     */
    public String qrCode;

    /**
     * Captured in onQuickRealtimeClick so onPause can reset its quick realtime id; stays null
     * until the first such click.
     */
    public UnitItemAdapter adapter; ////need to refreshq quick realtime button
    /**
     * Built with only the Wearable API in onCreate, connected in onStart and disconnected in
     * onStop; the thread in synchronizeNotification also blocks on connecting it.
     */
    public GoogleApiClient googleApiClient;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        setTitle(R.string.activity_home);

        GoogleApiClient.Builder builder = new GoogleApiClient.Builder(this);
        builder.addApi(Wearable.API);
        googleApiClient = builder.build();
    }

    @Override
    public void onStart() {
        super.onStart();
        googleApiClient.connect();
    }



    @Override
    public void onResume() {
        super.onResume();

        setNavigationDrawerItemActive(0);

        //disable/enable nav items
        setNavigationDrawerItemVisible(2,false);
        setNavigationDrawerItemVisible(3,false);
        setNavigationDrawerItemVisible(4,false);

        //show item only with permission flag
        if (Configuration.isFlagSet(this, "user.permision", 2)) {
            setNavigationDrawerItemVisible(6,true);
        }

        // Runs on every resume: it re-pushes the watch notification list and registers the refresh
        // alarm if none exists yet.
        initNotification();

        // The return value is ignored and the flag is cleared anyway, so each failed send gets at
        // most one retry.
        if (resendPositon){
            sendPosition(qrCode,location);
            resendPositon = false;
        }
    }



    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }



    @Override
    public void onNavigationDrawerItemSelected(int position) {

        // Looked up by its class-name tag; when it is absent, selectedUnitList keeps its previous
        // value, AppState is left untouched and the unit-based cases below do nothing.
        HomeFragment homeFragment = (HomeFragment) getSupportFragmentManager().findFragmentByTag(HomeFragment.class.getName());
        if (homeFragment != null) {
            selectedUnitList = homeFragment.getSelectedUnitList();
            // AppState gets a current unit only when exactly one is selected; zero or several
            // selected units set it to null.
            if (selectedUnitList!=null && selectedUnitList.size()==1){
                AppState.setActualUnit(selectedUnitList.get(0));
            }
            else AppState.setActualUnit(null);
        }

        switch (position){
            // Opens the realtime map with the whole selection under unit_list; an empty or null
            // selection shows info dialog 12 instead.
            case 1: //realtime
                if (homeFragment != null) {
                    if (selectedUnitList !=null && selectedUnitList.size()>0) {
                        Bundle bundle = new Bundle();
                        bundle.putParcelableArrayList("unit_list", getSelectedUnitList());
                        Intent intent = new Intent(this, MapRealtimeActivity.class);
                        intent.putExtras(bundle);
                        AppState.startActivity(this,intent);
                    } else showDialogSelectAtLeastOneUnit();
                }
                break;

            case 5: //notifications
                AppState.startActivity(this, new Intent(this, NotificationActivity.class));
                break;

            case 6: //scan QR code and log position
                // The scanner is started only from the permission callback, after check() has
                // handled fine location; its result comes back through onActivityResult, which
                // starts logPosition.
                Permission permission = new Permission(new PermissionCallback() {

                    @Override
                    public void permissionCallback() {
                        IntentIntegrator integrator = new IntentIntegrator(HomeActivity.this);
                        integrator.setBeepEnabled(false);
                        integrator.setOrientationLocked(false);
                        integrator.initiateScan();
                    }

                    @Override
                    public Activity getActivity() {
                        return HomeActivity.this;
                    }
                });
                permission.setRequired(false);
                permission.addPermission(Manifest.permission.ACCESS_FINE_LOCATION, R.string.permission_location);
                permission.check();
                break;

            case 600: //chat
                AppState.startActivity(this,new Intent(this,ChatActivity.class));
                break;

            case 7: //settings
               AppState.startActivity(this, new Intent(getApplicationContext(), SettingActivity.class));
                break;

            case 8: //logout
                // DIALOG_LOGOUT is not handled in dialogOnBtnClickListener here, so its buttons go to
                // the superclass handler.
                ConfirmDialog.newInstance(DIALOG_LOGOUT, getString(R.string.logout_title), getString(R.string.logout_confirm),  this)
                    .show(getSupportFragmentManager(), String.valueOf(DIALOG_LOGOUT));
                break;

            // Trips open with interval 86400 in the extras and no unit list; the selection only
            // decides whether the screen opens.
            case 2: //trips
                if (homeFragment!=null) {
                    if (selectedUnitList !=null && selectedUnitList.size()>0) {
                        Bundle bundle = new Bundle();
                        bundle.putInt("interval", 86400);
                        Intent intent = new Intent(HomeActivity.this, TripActivity.class);
                        intent.putExtras(bundle);
                        AppState.startActivity(this,intent);
                    } else showDialogSelectAtLeastOneUnit();
                }
                break;

            // As with trips, the selection only gates the launch; no units are put into the
            // intent.
            case 3: //calendar
                if (homeFragment!=null) {
                    if (selectedUnitList !=null && selectedUnitList.size()>0) {
                        AppState.startActivity(this, new Intent(this, CalendarActivity.class));
                    } else showDialogSelectAtLeastOneUnit();
                }
                break;
        }
    }

    @Override
    public void permissionCallback() {
        super.permissionCallback();
    }

    /**
     * Id 11 is also used as the fragment tag, and dialogOnBtnClickListener matches on it.
     */
    public final void showDialogExit() {
        ConfirmDialog.newInstance(11, getString(R.string.exit_title), getString(R.string.exit_confirm),  this)
                .show(getSupportFragmentManager(), String.valueOf(11));
    }

    /**
     * Shown whenever a unit-based drawer action runs with nothing selected; id 12 is also its tag.
     */
    public final void showDialogSelectAtLeastOneUnit() {
        InfoDialog.newInstance(12, getString(R.string.realtime_select_at_least_one), null).show(getSupportFragmentManager(), String.valueOf(12));
    }

    @Override
    public void dialogOnBtnClickListener(int dialogId, DialogFragment dialogFragment, int which) {
        // Ids 11 and 12 are handled here; every other id, including DIALOG_LOGOUT and error dialog
        // 45, goes to the superclass.
        switch (dialogId) {
            case (11): //exit app
                     dialogFragment.dismissAllowingStateLoss();
                    // Any button dismisses the dialog, but only the positive button finishes the
                    // activity.
                    if (which==Dialog.BUTTON_POSITIVE)finish();
                break;
            case (12): //at least one unit
                dialogFragment.dismissAllowingStateLoss();
                break;
            default: super.dialogOnBtnClickListener(dialogId, dialogFragment, which);
        }
    }



    @Override
    public void onNavigationDrawerClose() {
        //nothing
    }


    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

     @Override
     public void onPause() {
         // Resets the quick realtime id to -1 and redraws the list so the button state does not
         // survive leaving the screen; skipped if no quick realtime click has happened.
         if (adapter!=null) {
             adapter.setQuickRtId(-1); ///to RefreshQuickRT button
             adapter.notifyDataSetChanged();
         }
         super.onPause();
     }

     @Override
    public void onStop() {
         // Disconnecting before super.onStop pairs with the connect made after super.onStart.
         googleApiClient.disconnect();
        super.onStop();
    }

    @Override
    public void onBackPressed() {
          // Back never closes the screen directly; it asks through exit dialog 11 first.
          showDialogExit();
    }


    public ArrayList<Unit> getSelectedUnitList() {
        return selectedUnitList;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        //search QR code
        IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if (scanResult != null){
            String contens = scanResult.getContents();
            if (contens!=null){
                logPosition(contens);
            }
        }
    }

    @Override
    public void onDownloadDataListener(Object result, Response response, int id) {
        super.onDownloadDataListener(result, response, id);

        switch (id) {
            // Id 1 is the request sent by sendPosition: an empty JSON array means success, and
            // each element of a non-empty one is an error message.
            case 1:
                // Closes progress dialog 44 opened by logPosition.
                myDismissDialog(44);
                JSONArray array = (JSONArray) result;
                if  (array.length() > 0) {
                    //fault
                    String msg = "";
                    // Messages are joined one per line, so elements a and b give a, newline, b,
                    // newline; an element that fails getString is skipped, and if none can be read
                    // no dialog appears.
                    for (int i = 0; i < array.length(); i++) {
                        try {
                            msg+=array.getString(i)+"\n";
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    if (msg.length()>0) {
                        InfoDialog.newInstance(45, getString(R.string.error_occured_title), msg, this).show(getSupportFragmentManager(), String.valueOf(45));
                    }
                } else {
                    //success
                    Toast.makeText(this, R.string.position_logged_successfully, Toast.LENGTH_LONG).show();

                }
                break;
        }

    }





     @Override
     public void onQuickRealtimeClick(View v, Unit unit, UnitItemAdapter adapter) {
         //open map in new activity
         this.adapter = adapter;
         // Opens the realtime map for just the tapped unit, wrapped in a one-element unit_list,
         // whatever the current selection is.
         ArrayList<Unit> arr = new ArrayList<>();
         arr.add(unit);
         Bundle bundle = new Bundle();
         bundle.putParcelableArrayList("unit_list", arr);
         Intent intent = new Intent(this, MapRealtimeActivity.class);
         intent.putExtras(bundle);
         AppState.startActivity(this, intent);
     }

     /**
      * FLAG_NO_CREATE returns null unless a matching service PendingIntent already exists, so the
      * repeating alarm is registered only once; the same intent and request code 0 are needed for
      * the check to match.
      */
     public final void initNotification(){
         synchronizeNotification(); //synchronize current notification for wear
         Intent intent = new Intent(this, RefreshNotificationService.class);
         PendingIntent pi = PendingIntent.getService(this, 0, intent,PendingIntent.FLAG_NO_CREATE);
         //start notification service only if doesnt work yet
         if (pi == null) {
             PendingIntent pendingIntent = PendingIntent.getService(this, 0, intent,PendingIntent.FLAG_UPDATE_CURRENT);
             // The repeat interval is unitRefreshTime in minutes, default 20, converted to
             // milliseconds: 20 * 60 * 1000 = 1200000.
             int actMin = Configuration.getInt(this, "unitRefreshTime", 20);
             AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
             alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, 5 *  1000, actMin * 60 * 1000, pendingIntent);
         }
    }

    /**
     * Collects the unit ids whose notification preference key belongs to the current user and, if
     * there are any, publishes them to the watch as an integer list at /rtUnitNotificationList.
     */
    public final void synchronizeNotification(){

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        Map<String,?> mapPrefs = prefs.getAll();
        final ArrayList<Integer> unitList = new ArrayList<>();
        Iterator it = mapPrefs.entrySet().iterator();


        //collect unit ids with notification flag of current user
        while (it.hasNext()){
            Map.Entry pair = (Map.Entry)it.next();
            try {
                String preferences_name = AppState.getUserNick();
                // Keys are the user nick, then unit.has.notification, then the unit id: with nick
                // u1, the key u1unit.has.notification42 yields 42. A suffix that is not a number
                // throws inside the try, and that key is skipped after the stack trace.
                if (((String) pair.getKey()).startsWith(preferences_name +"unit.has.notification") ){
                    unitList.add(Integer.valueOf(((String)pair.getKey()).replace(preferences_name +"unit.has.notification","")));
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }


        // With no matching keys no thread is started and nothing is sent.
        if (!unitList.isEmpty()) {

             // blockingConnect waits up to 30 seconds and must not run on the main thread, hence
             // the new thread; if the connection fails, the list is not sent.
             Runnable runnable = new Runnable() {
                 public void run() {                     // Do network action in this function
                    /*
                     Init connection to wearable device
                      */
                    googleApiClient.blockingConnect(30, TimeUnit.SECONDS);
                    if (!googleApiClient.isConnected()) return;

                     PutDataMapRequest dataMap = WearUtil.getPutDataMapRequest("/rtUnitNotificationList", googleApiClient, true);
                     dataMap.getDataMap().putIntegerArrayList("unitIdList", unitList);

                     PutDataRequest request = dataMap.asPutDataRequest();
                     Wearable.DataApi.putDataItem(googleApiClient, request);
                 }
             };
             Thread thread = new Thread(runnable);
             thread.start();
         }
     }


    /**
     * Shows progress dialog 44 and asks for one location fix. The listener closes the dialog,
     * keeps the fix and tries to send it, flagging a resend for onResume when sendPosition returns
     * false.
     */
    public final void logPosition(String code){
        qrCode = code; //need if resend position too server, onResume
        ProgressStatusDialog dialog = ProgressStatusDialog.newInstance(getString(R.string.please_wait), getString(R.string.obtaining_position), this);
        dialog.show(getSupportFragmentManager(), String.valueOf(44));


        SmartLocation.LocationControl control = SmartLocation.with(this).location(new LocationGooglePlayServicesWithFallbackProvider(this));

        control.config(LocationParams.BEST_EFFORT);
        // With oneFix, the listener below is expected to receive a single update, after which
        // tracking stops.
        control.oneFix();

        control.start(new OnLocationUpdatedListener() {
            @Override
            public void onLocationUpdated(Location result) {
                myDismissDialog(44);

                location = result;

                //keep to resend when will be online
                resendPositon = !sendPosition(qrCode,result);
            }
        });
    }

    /**
     * Builds the log request from the code and position and queues it under request id 1;
     * logPosition treats the boolean from executeRequestAsync as whether sending started.
     */
    public final boolean sendPosition(String qrCode, Location location ){
        String url = RequestData.prepareUrl("/cnt/mobile/logLocationByCode",  "https://");
        List reqParams = new ArrayList<>();
        reqParams.add(new BasicNameValuePair("ad",qrCode));
        reqParams.add(new BasicNameValuePair("ac","1"));
        reqParams.add(new BasicNameValuePair("ah", "0"));
        // Current epoch time in seconds: milliseconds divided by 1000, then narrowed to int.
        reqParams.add(new BasicNameValuePair("ag", String.valueOf((int) (System.currentTimeMillis() / 1000))));
        reqParams.add(new BasicNameValuePair("ae", String.valueOf(location.getLatitude())));
        reqParams.add(new BasicNameValuePair("af", String.valueOf(location.getLongitude())));
        return executeRequestAsync(url, reqParams, 1, true) ;
    }




}
