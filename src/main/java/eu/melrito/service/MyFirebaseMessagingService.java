/*
 * Receives Firebase Cloud Messaging callbacks: non-empty data messages become one system
 * notification that opens NotificationActivity, and new tokens are reported to the server.
 * onNewToken passes the token to sendRegistrationToServer, which posts the previously stored token
 * together with the new one. After the post succeeds it stores the new token under the
 * "registration_id" configuration key, which getActualRegistrationToken reads. Notification
 * payloads are only logged, and only the data map reaches sendNotification.
 */
package eu.melrito.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import cz.solledor.nil.util.Configuration;

import eu.melrito.BaseNotice;
import eu.melrito.activity.NotificationActivity;
import eu.melrito.util.RequestData;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import seven.solution.R;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    public static final String TAG = MyFirebaseMessagingService.class.getSimpleName();

    public MyFirebaseMessagingService() {
    }

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.e(TAG, "From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Log.e(TAG, "Message data payload: " + remoteMessage.getData());

            sendNotification(remoteMessage.getData());
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            Log.e(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }

    }

    @Override
    public void onNewToken(String token) {
        Log.e(TAG, "Refreshed token");

        sendRegistrationToServer(token);
    }

    /**
     * The stored token is sent as "to" and the new one as "t". The new token is saved only after
     * post returns without an IOException. After a failed post the old token stays stored, and the
     * next refresh sends that same old token again.
     */
    public final void sendRegistrationToServer(String token) {
        String oldToken = Configuration.getString(getApplicationContext(), "registration_id", "");
        String url = RequestData.prepareUrl("/cnt/mobile/pushNotification", "https://");
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("to", oldToken));
        params.add(new BasicNameValuePair("t", token));
        params.add(new BasicNameValuePair("y", String.valueOf(1)));
        params.add(new BasicNameValuePair("z", String.valueOf(11)));
        params.add(new BasicNameValuePair("a_f", String.valueOf(42)));

        try {
            RequestData.getInstance().post(url, params);
            Log.e("URL", url);

            Configuration.set(getApplicationContext(), "registration_id", token);
        } catch (IOException e) {
            e.printStackTrace();

        }
    }

    /**
     * Returns the token stored by the last successful sendRegistrationToServer call, or the given
     * default if none has been stored yet.
     */
    public static String getActualRegistrationToken(Context context) {
        return Configuration.getString(context, "registration_id", "");
    }


    /**
     * Create and show a simple notification containing the received FCM message.
     *
     * @param messageBody FCM message body received.
     */
    public final void sendNotification(Map<String, String> messageBody) {

        // __description and __msg may be absent: a null title is passed to the builder as is, and
        // a null description simply leaves the content text unset below.
        String msg = messageBody.get("__description");
        String title = messageBody.get("__msg");
        String count = messageBody.get("__count");
        // __count is optional and sets the badge number; if it is absent the count is 0, and if it
        // is non-numeric Integer.valueOf throws NumberFormatException.
        int countI = count == null ? 0 : Integer.valueOf(count);

        // lat, lng and event_type are required and must be numeric. A missing or malformed value
        // throws here, before anything is built, so that message produces no notification.
        Double latitude = Double.valueOf(messageBody.get("lat"));
        Double longitude = Double.valueOf(messageBody.get("lng"));
        int eventType = Integer.valueOf(messageBody.get("event_type"));

        Intent intent = new Intent(getApplicationContext(), NotificationActivity.class);
        // FLAG_CANCEL_CURRENT cancels any earlier pending intent with the same request code and
        // intent before creating this one, so only the newest message's intent stays valid.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, -1 /* Request code */, intent,
                PendingIntent.FLAG_CANCEL_CURRENT);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // Because the id is fixed, each new message replaces the notification currently shown
        // instead of adding another.
        int id = 1;
        String channelId = "";
        // setSmallIcon is called twice, and the later call wins. The icon shown is element 1 of
        // the array that BaseNotice.getTypeResource returns for eventType.
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, channelId)
                        .setSmallIcon(R.drawable.book_icon)
                        .setContentTitle(title)
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setSmallIcon(BaseNotice.getTypeResource(eventType)[1])
                        .setContentIntent(pendingIntent)
                        .setNumber(countI)
                        .setWhen(System.currentTimeMillis());

        if (msg != null)
            notificationBuilder.setContentText(msg);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Channels exist only from Android O, so older versions skip this block. Creating a
        // channel whose id already exists updates its name and description rather than adding a
        // second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.app_name_ekj) + " channel";
            String description = getString(R.string.channel_description);
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel channel = new NotificationChannel(channelId, name, importance);
            channel.setDescription(description);
            // Register the channel with the notification manager
            notificationManager.createNotificationChannel(channel);

        }


        notificationManager.notify(id /* ID of notification */, notificationBuilder.build());
    }
}
