/*
 * Posts location cards for a paired wearable, one for each unit listed in the Wearable data layer,
 * except during a configured quiet period of the day. onStartCommand checks isDormancy and then
 * works on a background thread. There it connects a GoogleApiClient with the Wearable API, reads
 * the unit id list and the per-unit zoom values, and calls createNotificationForUnit for each
 * unit. That method fetches the unit's latest position, uses isNewPositionValid with the time and
 * coordinate stored per unit in Configuration to limit repeats, and builds a notification with map
 * thumbnails offset by calcEndPoint. After the work, or when it is skipped, the service calls
 * stopSelf.
 */
package eu.melrito.service;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.Wearable;

import eu.melrito.activity.SplashScreenActivity;
import eu.melrito.model.Coordinate;
import eu.melrito.util.AppState;
import eu.melrito.util.Battery;
import eu.melrito.util.Configuration;
import eu.melrito.util.RequestData;
import eu.melrito.util.WearUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

import libs.org.json.JSONArray;
import libs.org.json.JSONException;

import okhttp3.ResponseBody;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import seven.solution.R;

public class RefreshNotificationService extends Service {


    /**
     * A new client is built on every start command and read by that start's worker thread.
     */
    public GoogleApiClient googleApiClient;


    public RefreshNotificationService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // During the quiet period nothing is fetched, and the service stops at once.
        if (!isDormancy()) {
            GoogleApiClient.Builder builder = new GoogleApiClient.Builder(this);
            builder.addApi(Wearable.API);

            googleApiClient = builder.build();

            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    // blockingConnect waits for up to 30 seconds, so it runs on its own thread
                    // rather than on the thread that delivers onStartCommand.
                    googleApiClient.blockingConnect(30, TimeUnit.SECONDS);

                    // If the connection fails within 30 seconds, this stops without notifying.
                    if (!googleApiClient.isConnected()) {
                        stopSelf();
                        return;
                    }
                    PutDataMapRequest request = WearUtil.getPutDataMapRequest("/rtUnitNotificationList", googleApiClient, false);
                    if (request != null) {
                        DataMap dataMap = request.getDataMap();
                        if (dataMap.containsKey("unitIdList")) {
                            // zoom starts at 14 and is declared outside the loop. A unit with no
                            // "batteryLevel_" entry of its own in /unitZoomList therefore reuses
                            // the value of the last unit that had one.
                            int zoom = 14;
                            PutDataMapRequest reqZoomList = WearUtil.getPutDataMapRequest("/unitZoomList", googleApiClient, false);
                            for (Integer i : dataMap.getIntegerArrayList("unitIdList")) {
                                if (reqZoomList != null && reqZoomList.getDataMap().containsKey("batteryLevel_" + i)) {
                                    zoom = reqZoomList.getDataMap().getInt("batteryLevel_" + i);
                                }
                                createNotificationForUnit(i, zoom);
                            }
                        }
                    }
                    stopSelf();
                }
            };
            new Thread(runnable).start();
        } else {
            stopSelf();
        }

        // Returns the superclass's start mode; the work continues on the thread started above.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Expects the whereIs response as a JSON array: [[lat, lng], ago text, label, flag where 1
     * means actual position, battery text, group name]. An empty array does nothing. IOException
     * and JSONException are printed and swallowed, so one failing unit does not stop the loop in
     * onStartCommand.
     */
    public void createNotificationForUnit(int unitId, int zoom) {
        try {
            String url = RequestData.prepareUrl("/cnt/mobile/whereIs", "https://");
            List<NameValuePair> params = new ArrayList<>();
            params.add(new BasicNameValuePair("d", String.valueOf(unitId)));
            params.add(new BasicNameValuePair("c", AppState.getActualGroup().getId().toString()));

            ResponseBody responseBody = RequestData.getInstance().post(url, params).body();
            JSONArray jsonArray = new JSONArray(responseBody.string());

            if (jsonArray.length() > 0) {
                JSONArray arrayC = jsonArray.getJSONArray(0);
                String ago = jsonArray.getString(1);
                double lat = arrayC.getDouble(0);
                double lng = arrayC.getDouble(1);
                String label = jsonArray.getString(2);
                boolean actualPos = jsonArray.getInt(3) == 1;
                String battery = jsonArray.getString(4);
                String unitGroup = jsonArray.getString(5);
                // The offset in metres halves with each zoom step: zoom 14 gives 6 × 2^6 = 384 m,
                // and zoom 16 gives 6 × 2^4 = 96 m.
                int radius = (int) (6 * Math.pow(2, 20 - zoom));
                Coordinate coordinate = new Coordinate(lat, lng);
                if (isNewPositionValid(coordinate, unitId)) {
                    // The time and coordinate are saved as soon as the check passes, before any
                    // thumbnail is loaded. So even if the bitmap comes back null and no card is
                    // shown, the next check compares against this position.
                    Configuration.setLastNotifTimeForUnit(this, unitId, (int) (System.currentTimeMillis() / 1000L));
                    Configuration.setLastCoordinateForUnit(this, unitId, coordinate);

                    // The position is moved radius metres on a bearing of 115°. With zoom 14 that
                    // is 384 m, and this moved point is the first coordinate pair given to the
                    // large thumbnail.
                    Coordinate newCoordinate = calcEndPoint(coordinate, radius, 115);


                    Bitmap bitmap = WearUtil.getGoogleMapThumbnail(newCoordinate.lat, newCoordinate.lng, lat, lng, zoom, 640, 400, actualPos);
                    Bitmap iconBitmap = WearUtil.getGoogleMapThumbnail(lat, lng, lat, lng, 10, 300, 300, actualPos);

                    Intent intentDel = new Intent(this, WearNotificationDeleteService.class);
                    intentDel.putExtra("unit", unitId);
                    // Using unitId as the request code keeps each unit's delete intent separate.
                    // With a shared code, FLAG_UPDATE_CURRENT would overwrite the "unit" extra of
                    // intents held by earlier cards.
                    PendingIntent pendingIntentDel = PendingIntent.getService(this, unitId, intentDel, PendingIntent.FLAG_UPDATE_CURRENT);
                    NotificationCompat.Action actionRemove = new NotificationCompat.Action.Builder(
                            R.drawable.ic_cancel, getString(R.string.action_button_remove_card), pendingIntentDel)
                            .build();

                    Intent intentWOpen = new Intent(this, WearOpenWHomeActivityService.class);
                    PendingIntent pendingIntentWOpen = PendingIntent.getService(this, 0, intentWOpen, PendingIntent.FLAG_UPDATE_CURRENT);
                    PendingIntent intentOpen = PendingIntent.getActivity(this, 0, new Intent(this, SplashScreenActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
                    NotificationCompat.Action actionStart = new NotificationCompat.Action.Builder(
                            R.drawable.ic_play, getString(R.string.action_button_start_app), pendingIntentWOpen)
                            .build();

                    NotificationCompat.Builder page1 = new NotificationCompat.Builder(this);
                    page1.setContentText(ago);

                    // Without the large map thumbnail no card is posted for this unit, even though
                    // its time and position were already saved.
                    if (bitmap != null) {
                        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);

                        NotificationCompat.WearableExtender wearableExtender =
                                new NotificationCompat.WearableExtender();
                        wearableExtender.setBackground(bitmap);
                        wearableExtender.setHintHideIcon(false);
                        wearableExtender.addAction(actionRemove);
                        wearableExtender.addAction(actionStart);

                        wearableExtender.addPage(page1.build());

                        // An empty battery string means no content icon is set. Any other value
                        // must parse as an integer for Battery.getBatteryResourceId.
                        if (!battery.isEmpty()) {
                            wearableExtender.setContentIcon(Battery.getBatteryResourceId(Integer.valueOf(battery)));
                        }

                        builder.setLargeIcon(iconBitmap);
                        builder.setSmallIcon(R.drawable.launcher);
                        builder.setContentTitle(unitGroup + " - " + label);
                        builder.setContentIntent(intentOpen);
                        builder.setContentInfo(ago);
                        builder.extend(wearableExtender);

                        NotificationManagerCompat notificationManager =
                                NotificationManagerCompat.from(this);
                        // Using unitId as the notification id gives one card per unit, and a newer
                        // position replaces that unit's card.
                        notificationManager.notify(unitId, builder.build());
                    }
                }
            }
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Computes the destination point on a sphere of radius 6,371 km, given a start point, a
     * distance in metres and a bearing in degrees. The constants are π/180 and 180/π. For example,
     * 384 m becomes an angular distance of 384 / 6.371E06 ≈ 6.03E-5 radians.
     */
    public Coordinate calcEndPoint(Coordinate coordinate, int dist, double bearing) {
        double radiusEarth = 6.371E06;

        // degrees to radians
        double lat = coordinate.lat * 0.017453292519444445;
        double lng = coordinate.lng * 0.017453292519444445;

        double brng = bearing * 0.017453292519444445;

        double endLat = Math.asin(Math.sin(lat) * Math.cos(dist / radiusEarth) +
                Math.cos(lat) * Math.sin(dist / radiusEarth) * Math.cos(brng));
        double endLng = lng + Math.atan2(Math.sin(brng) *
                        Math.sin(dist / radiusEarth) * Math.cos(lat),
                Math.cos(dist / radiusEarth) - Math.sin(lat) * Math.sin(endLat));

        // radians to degrees
        return new Coordinate(endLat * 57.29577951471995, endLng * 57.29577951471995);
    }

    /**
     * Works in minutes since midnight, from 0 to 1439. The defaults 0 and 360 mean 00:00 to 06:00
     * inclusive, and -1 for either bound turns the quiet period off. With a wrapped setting such
     * as from 1320 and to 360, 23:30 (1410) is quiet and 12:00 (720) is not.
     */
    public final boolean isDormancy() {
        Calendar calendar = Calendar.getInstance();

        int minuts = calendar.get(Calendar.MINUTE) + 60 * calendar.get(Calendar.HOUR_OF_DAY);
        int from = cz.solledor.nil.util.Configuration.getInt(this, "dormancy.time.from", 0);
        int to = cz.solledor.nil.util.Configuration.getInt(this, "dormancy.time.to", 360);

        if (from == -1 || to == -1) {
            return false;
        }

        boolean dormancy = false;
        if (from < to) {
            if (minuts >= from && minuts <= to) {
                dormancy = true;
            }
        } else {
            // interval wraps around midnight
            if ((minuts >= from && minuts <= 1440) || (minuts >= 0 && minuts <= to)) {
                dormancy = true;
            }
        }

        return dormancy;
    }

    /**
     * A position passes if more than 14,400 seconds have gone by since this unit's last card, if
     * no coordinate is stored, or if the unit has moved at least "wear.min.distance" metres
     * (default 100). For example, a move of 80 m 10 minutes after the last card fails; results[0]
     * holds the distance in metres.
     */
    public final boolean isNewPositionValid(Coordinate coordinate, int unitId) {
        //4 hours
        int time = Configuration.getLastNotifTimeByUnitId(this, unitId);
        int odTime = (int) (System.currentTimeMillis() / 1000L) - time;
        int refTime = 3600 * 4;
        if (odTime > refTime) {
            return true;
        }

        Coordinate oldCoordinate = Configuration.getLastCoordinateByUnitId(this, unitId);
        if (oldCoordinate == null) {
            return true;
        }

        float[] results = new float[5];
        Location.distanceBetween(oldCoordinate.lat, oldCoordinate.lng, coordinate.lat, coordinate.lng, results);
        int refDist = cz.solledor.nil.util.Configuration.getInt(this, "wear.min.distance", 100);

        if (results[0] >= refDist) {
            return true;
        }

        return false;
    }
}
