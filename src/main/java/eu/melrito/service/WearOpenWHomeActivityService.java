package eu.melrito.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import eu.melrito.activity.SplashScreenActivity;

/**
 * Started by the "start app" action of a watch card. Opens the app on the phone through
 * SplashScreenActivity, which restores the session and goes on to the home screen, then stops
 * itself.
 */
public class WearOpenWHomeActivityService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Intent open = new Intent(this, SplashScreenActivity.class);
        // A service has no task of its own to start the activity in.
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(open);
        stopSelf(startId);
        return START_NOT_STICKY;
    }
}
