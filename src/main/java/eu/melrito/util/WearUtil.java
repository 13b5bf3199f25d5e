/*
 * Publishes unit data to the Wearable Data Layer and downloads signed static map images.
 * updateUnitList and clearUnitAndUnitNotificationList each build a client and store it in the
 * static googleApiClient. They then write their data items from that client's onConnected
 * callback. toogleUnitNotification instead uses its own client on a background thread. It reads
 * the current "/rtUnitNotificationList" item through getPutDataMapRequest and then flips one unit
 * id in it. The two getGoogleMapThumbnail overloads fetch an image over HTTP, and
 * createAssetFromBitmap turns a bitmap into PNG bytes for a data item.
 */
package eu.melrito.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.Toast;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.data.FreezableUtils;
import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataItemBuffer;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;

import eu.melrito.model.unit.Unit;
import eu.shared.Util.UrlSigner;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

import seven.solution.R;

public class WearUtil {
    /**
     * Holds the client most recently built by updateUnitList or clearUnitAndUnitNotificationList;
     * their onConnected callbacks post through this field, not through a local copy.
     */
    public static GoogleApiClient googleApiClient;

    /**
     * Writes the whole unit list as one "/unitList" item, but only once the client connects, so
     * the method returns before anything is sent; a null list does nothing at all.
     */
    public static void updateUnitList(final CopyOnWriteArrayList<Unit> data, Context context) {
        if (data != null) {
            try {
                GoogleApiClient.Builder b = new GoogleApiClient.Builder(context);
                b.addApi(Wearable.API);
                b.addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                    @Override
                    public void onConnected(Bundle connectionHint) {
                        PutDataMapRequest putDataMapRequest = PutDataMapRequest.create("/unitList");
                        DataMap map = putDataMapRequest.getDataMap();

                        // Each unit becomes one map entry keyed by its id string, with the value
                        // {title, settings}; two units with the same id leave only the later one.
                        for (Unit unit : data) {
                            ArrayList<Integer> settingArray = unit.getOption().getSetting();
                            // Settings are joined with ';' and no trailing separator, e.g. [3, 7,
                            // 12] gives "3;7;12"; a null or empty list leaves the empty string.
                            String settingStr = "";
                            if (settingArray != null) {
                                for (int value : settingArray) {
                                    if (!settingStr.isEmpty()) {
                                        settingStr = settingStr + ";";
                                    }
                                    settingStr = settingStr + String.valueOf(value);
                                }
                            }
                            String[] unitProp = new String[2];
                            unitProp[0] = unit.getTitle();
                            unitProp[1] = settingStr;
                            map.putStringArray(unit.getId().toString(), unitProp);
                        }
                        // The item is sent without waiting on the returned PendingResult.
                        PutDataRequest request = putDataMapRequest.asPutDataRequest();
                        Wearable.DataApi
                                .putDataItem(googleApiClient, request);
                    }

                    @Override
                    public void onConnectionSuspended(int cause) {

                    }
                });
                googleApiClient = b.build();
                googleApiClient.connect();
            } catch (NullPointerException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Puts empty data maps at both "/unitList" and "/rtUnitNotificationList", replacing whatever
     * entries those paths held before.
     */
    public static void clearUnitAndUnitNotificationList(Context context) {
        GoogleApiClient.Builder b = new GoogleApiClient.Builder(context);
        b.addApi(Wearable.API);
        b.addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
            @Override
            public void onConnected(Bundle connectionHint) {
                PutDataMapRequest putDataMapRequest = PutDataMapRequest.create("/unitList");
                PutDataRequest request = putDataMapRequest.asPutDataRequest();
                Wearable.DataApi
                        .putDataItem(googleApiClient, request);

                putDataMapRequest = PutDataMapRequest.create("/rtUnitNotificationList");
                request = putDataMapRequest.asPutDataRequest();
                Wearable.DataApi
                        .putDataItem(googleApiClient, request);
            }

            @Override
            public void onConnectionSuspended(int cause) {
            }
        });
        googleApiClient = b.build();
        googleApiClient.connect();
    }

    /**
     * Adds the unit's id to "unitIdList" in "/rtUnitNotificationList" if it is absent, or removes
     * it if present, then records the new state through Configuration and shows a toast. The work
     * runs on a new thread because getPutDataMapRequest blocks on await(). The toasts are posted
     * back with runOnUiThread because they must be shown on the UI thread.
     */
    public static void toogleUnitNotification(final Activity context, final Unit unit) {
        GoogleApiClient.Builder b = new GoogleApiClient.Builder(context);
        b.addApi(Wearable.API);
        // This client is local and is never stored in the static field, so the two
        // connect-callback methods do not touch it.
        final GoogleApiClient googleApiClient = b.build();
        googleApiClient.connect();
        final Integer unitId = unit.getId();
        Thread thread = new Thread() {
            public void run() {
                PutDataMapRequest putDataMapRequest = getPutDataMapRequest("/rtUnitNotificationList", googleApiClient, true);
                DataMap map = putDataMapRequest.getDataMap();
                ArrayList<Integer> idArray = new ArrayList<Integer>();
                if (map.containsKey("unitIdList")) {
                    // The list read from the existing item replaces the empty default; if the key
                    // is absent the toggle starts from an empty list, so the first call adds the
                    // id.
                    idArray = map.getIntegerArrayList("unitIdList");
                }
                if (idArray.contains(unitId)) {
                    // Because unitId is an Integer, remove(Object) is chosen, so the value is
                    // removed and not the element at that index; e.g. [5, 9] with id 9 becomes
                    // [5].
                    idArray.remove(unitId);
                    map.putIntegerArrayList("unitIdList", idArray);

                    PutDataRequest request = putDataMapRequest.asPutDataRequest();
                    Wearable.DataApi
                            .putDataItem(googleApiClient, request);

                    // The key is the same concatenation used by the set call in the other branch:
                    // AppState.getUserNick(), the literal text, then the unit id.
                    cz.solledor.nil.util.Configuration.remove(context, AppState.getUserNick() + "unit.has.notification" + unit.getId());

                    context.runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(context, context.getString(R.string.notification_removed), Toast.LENGTH_SHORT).show();
                        }
                    });
                } else {
                    idArray.add(unitId);
                    map.putIntegerArrayList("unitIdList", idArray);

                    PutDataRequest request = putDataMapRequest.asPutDataRequest();
                    Wearable.DataApi
                            .putDataItem(googleApiClient, request);

                    cz.solledor.nil.util.Configuration.set(context, AppState.getUserNick() + "unit.has.notification" + unit.getId(), true);

                    context.runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(context, context.getString(R.string.notification_added), Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        };
        thread.start();
    }

    /**
     * Blocks on await() until the items are fetched, so it must not run on the main thread. It
     * returns a request pre-filled from the first item whose URI path equals path ignoring case,
     * so edits keep that item's other keys. With no match it returns a new empty request when
     * createNew is true, and null otherwise.
     */
    public static PutDataMapRequest getPutDataMapRequest(String path, GoogleApiClient googleApiClient, boolean createNew) {
        PutDataMapRequest data = null;
        DataItemBuffer auxData = Wearable.DataApi.getDataItems(googleApiClient).await();
        for (DataItem item : FreezableUtils.freezeIterable(auxData)) {
            if (item.getUri().getPath().equalsIgnoreCase(path)) {
                data = PutDataMapRequest.createFromDataMapItem(DataMapItem.fromDataItem(item));
                break;
            }
        }
        if (data == null && createNew) {
            data = PutDataMapRequest.create(path);
        }
        return data;
    }

    /**
     * Returns the decoded bitmap with one marker at (lati, longi), coloured green or red by
     * isGreen. It returns null if the request throws IllegalStateException or IOException, or if
     * the response cannot be decoded as an image.
     */
    public static Bitmap getGoogleMapThumbnail(double lati, double longi, int zoom, int witdt, int height, boolean isGreen) {
        InputStream inputStream = null;
        Bitmap bmp = null;
        HttpClient httpclient = new DefaultHttpClient();
        try {
            // E.g. size 200x100, green, point 50.1,14.4 and zoom 15 give
            // "...staticmap?size=200x100&markers=color:green%7C50.1,14.4&zoom=15"; %7C is the
            // URL-encoded '|' between the marker style and its location.
            String URL = "http://maps.google.com/maps/api/staticmap?size="
                    + witdt + "x" + height + "&markers=color:" + (isGreen ? "green" : "red") + "%7C" + lati + "," + longi + "&zoom=" + zoom;
            // The URL is passed through UrlSigner.getSignedUrl, and only the string it returns is
            // requested.
            URL = UrlSigner.getSignedUrl(URL);
            HttpResponse response = httpclient.execute(new HttpGet(URL));
            inputStream = response.getEntity().getContent();

            bmp = BitmapFactory.decodeStream(inputStream);
            inputStream.close();
            return bmp;
        } catch (IllegalStateException | IOException e) {
            e.printStackTrace();
        }
        return bmp;
    }

    /**
     * Same request as the other overload plus an explicit center parameter, so the marker at
     * (lati, longi) need not sit in the middle of the image.
     */
    public static Bitmap getGoogleMapThumbnail(double centerLat, double centerLong, double lati, double longi, int zoom, int witdt, int height, boolean isGreen) {
        InputStream inputStream = null;
        Bitmap bmp = null;
        HttpClient httpclient = new DefaultHttpClient();
        try {
            String URL = "http://maps.google.com/maps/api/staticmap?size="
                    + witdt + "x" + height + "&center=" + centerLat+","+centerLong + "&markers=color:" + (isGreen ? "green" : "red") + "%7C" + lati + "," + longi + "&zoom=" + zoom;
            URL = UrlSigner.getSignedUrl(URL);
            HttpResponse response = httpclient.execute(new HttpGet(URL));
            inputStream = response.getEntity().getContent();

            bmp = BitmapFactory.decodeStream(inputStream);
            inputStream.close();
            return bmp;
        } catch (IllegalStateException | IOException e) {
            e.printStackTrace();
        }
        return bmp;
    }

    /**
     * PNG is lossless, so the quality value 100 has no effect; the whole encoded image is held in
     * memory as a byte array before Asset.createFromBytes wraps it.
     */
    public static Asset createAssetFromBitmap(Bitmap bitmap) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        byte[] byteArray = stream.toByteArray();
        return Asset.createFromBytes(byteArray);
    }
}
