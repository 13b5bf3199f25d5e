package eu.melrito.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import androidx.core.app.NotificationManagerCompat;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.Wearable;

import eu.melrito.util.AppState;
import eu.melrito.util.WearUtil;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

/**
 * Started by the "remove card" action of a unit's watch card (extra "unit" = unit id). Removes the
 * card and takes the unit off the watch's notification list, so that RefreshNotificationService
 * posts no new card for it, then stops itself.
 */
public class WearNotificationDeleteService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        final int unitId = intent.getIntExtra("unit", 0);

        // The card was posted with the unit id as its notification id.
        NotificationManagerCompat.from(this).cancel(unitId);

        // blockingConnect and getPutDataMapRequest block, so they must not run on the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                GoogleApiClient googleApiClient = new GoogleApiClient.Builder(WearNotificationDeleteService.this)
                        .addApi(Wearable.API)
                        .build();
                googleApiClient.blockingConnect(30, TimeUnit.SECONDS);

                if (googleApiClient.isConnected()) {
                    PutDataMapRequest request = WearUtil.getPutDataMapRequest("/rtUnitNotificationList", googleApiClient, false);
                    if (request != null) {
                        DataMap map = request.getDataMap();
                        ArrayList<Integer> idArray = map.getIntegerArrayList("unitIdList");
                        // Integer.valueOf, so that the value is removed and not the index.
                        if (idArray != null && idArray.remove(Integer.valueOf(unitId))) {
                            map.putIntegerArrayList("unitIdList", idArray);
                            Wearable.DataApi.putDataItem(googleApiClient, request.asPutDataRequest()).await();
                        }
                    }
                    googleApiClient.disconnect();

                    // The local flag mirrors the watch list, as in WearUtil.toogleUnitNotification.
                    cz.solledor.nil.util.Configuration.remove(WearNotificationDeleteService.this, AppState.getUserNick() + "unit.has.notification" + unitId);
                }
                stopSelf(startId);
            }
        }).start();

        return START_NOT_STICKY;
    }
}
