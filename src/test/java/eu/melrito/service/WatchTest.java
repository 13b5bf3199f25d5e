/*
 * Robolectric tests of the watch feature, run against the FleetServer fixture. Each test works
 * through the app's real screens and services: it toggles a unit's watch flag from the Home unit
 * menu, reads the data item the watch uses, fires the 20-minute alarm into
 * RefreshNotificationService and inspects the cards it posts. It also checks dormancy hours, the
 * distance or time rule for a new card, and the battery icon bands. The three shadows send every
 * data item into the shared static map that watchList() decodes, and they build map images
 * locally, so setUp must empty that map before each test.
 */
package eu.melrito.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;

import androidx.core.app.NotificationCompat;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.data.DataHolder;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataItemAsset;
import com.google.android.gms.wearable.DataItemBuffer;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.PutDataRequest;

import cz.solledor.nil.util.Configuration;

import eu.melrito.AppRunner;
import eu.melrito.activity.SplashScreenActivity;
import eu.melrito.dialog.MenuDialog;
import eu.melrito.fragments.HomeFragment;
import eu.melrito.model.Coordinate;
import eu.melrito.model.MenuItem;
import eu.melrito.model.MenuItemGroup;
import eu.melrito.util.Battery;

import fleetserver.FleetServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.apache.http.HttpVersion;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.message.BasicHttpResponse;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import seven.solution.R;

/**
 * The watch: notification on/off for a unit (unit menu 1037) and the position cards of
 * RefreshNotificationService. The Play services app with its data layer and the static-map host, which
 * this machine lacks, are played by the shadows at the end; the Play services libraries are the real ones.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"com.google.android.gms.common.api.internal.zaar", "com.google.android.gms.wearable.internal.zzcj",
        "org.apache.http.impl.client.CloseableHttpClient"},
        shadows = {WatchTest.ShadowConnectedClient.class, WatchTest.ShadowDataLayer.class, WatchTest.ShadowStaticMaps.class})
public class WatchTest {

    // Fixture server; its requests list records each request's name, which the card test uses to
    // count whereIs calls.
    private FleetServer server;
    private Context context;

    @Before
    public void setUp() throws Exception {
        server = AppRunner.server();
        context = RuntimeEnvironment.getApplication();
        // items is static and outlives a test, so it is emptied here; watchList() then answers
        // null until the app puts a list again.
        ShadowDataLayer.items.clear();
        // the Wear OS app is installed on the phone
        PackageInfo wearOs = new PackageInfo();
        wearOs.packageName = "com.google.android.wearable.app";
        // Registered with the shadow package manager, so a lookup of this package name finds it
        // during the test.
        shadowOf(context.getPackageManager()).installPackage(wearOs);
    }

    @Test
    public void watchNotificationOnAndOffForAUnit() {
        HomeFragment home = home();
        // unitMenu reads the item's title before choosing it, so this shows the state before the
        // tap: no flag is stored yet, hence "add". Choosing it stores the flag and puts [101].
        assertEquals(context.getString(R.string.add_notification), unitMenu(home, 101, 1037));
        // The toast appears asynchronously after the choice, so the test polls for it instead of
        // asserting at once.
        AppRunner.waitUntil(() -> context.getString(R.string.notification_added).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(Configuration.getBoolean(context, "driverunit.has.notification101", false));
        assertEquals(List.of(101), watchList());

        // The same menu code now carries the remove title because the flag is set. Choosing it
        // clears the flag and rewrites the item to an empty list rather than deleting it, so
        // watchList() gives [] and not null.
        assertEquals(context.getString(R.string.remove_notification), unitMenu(home, 101, 1037));
        AppRunner.waitUntil(() -> context.getString(R.string.notification_removed).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(Configuration.getBoolean(context, "driverunit.has.notification101", false));
        assertEquals(List.of(), watchList());
    }

    @Test
    public void positionCardsOfTheWatchedUnits() {
        // Flags are stored before Home starts, so Home finds units 101 and 103 already watched
        // when it loads.
        Configuration.set(context, "driverunit.has.notification101", true);
        Configuration.set(context, "driverunit.has.notification103", true);
        // from and to of -1 turn dormancy off, as the dormancy test shows, so the service posts
        // cards instead of returning early.
        Configuration.set(context, "dormancy.time.from", -1);
        Configuration.set(context, "dormancy.time.to", -1);
        home();
        // Home hands the watched units to the data layer and has the alarm start the service every 20 min
        AppRunner.waitUntil(() -> watchList() != null);
        // Compared as sets because the order of the ids in the item is not fixed by the test.
        assertEquals(Set.of(101, 103), Set.copyOf(watchList()));
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE))
                .getNextScheduledAlarm();
        // 20 * 60 * 1000 = 1,200,000 ms between alarm repeats.
        assertEquals(20 * 60 * 1000, alarm.interval);

        // The service is built from the intent saved in the alarm's PendingIntent, which is what
        // the system would deliver when the alarm fires.
        Robolectric.buildService(RefreshNotificationService.class, shadowOf(alarm.operation).getSavedIntent())
                .create().startCommand(0, 1);
        ShadowNotificationManager cards = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
        // One card per watched unit, posted after the position requests return, hence the wait for
        // 2.
        AppRunner.waitUntil(() -> cards.size() == 2);
        // One whereIs request per watched unit.
        assertEquals(2, server.requests.stream().filter("whereIs"::equals).count());
        // Cards are posted under the unit id, so unit 103's card is notification 103.
        Notification card = cards.getNotification(103);
        assertEquals("North fleet - Trailer tracker", card.extras.getString(Notification.EXTRA_TITLE));
        NotificationCompat.WearableExtender watch = new NotificationCompat.WearableExtender(card);
        // ShadowStaticMaps returns an image exactly the size the request asked for, so a width of
        // 640 shows the service requested a map 640 pixels wide.
        assertEquals(640, watch.getBackground().getWidth());
        // Unit 103's fixture battery level falls in the 65 to 89 band, which gives the 75 icon
        // (see batteryIconByLevel); unit 101's card gets no content icon, read as 0.
        assertEquals(R.drawable.ic_battery_level_75, watch.getContentIcon());
        assertEquals(0, new NotificationCompat.WearableExtender(cards.getNotification(101)).getContentIcon());
        assertEquals(SplashScreenActivity.class.getName(), shadowOf(card.contentIntent).getSavedIntent().getComponent().getClassName());

        // "start app" opens the app; "remove card" takes the card and the unit off the watch
        assertEquals(context.getString(R.string.action_button_start_app), watch.getActions().get(1).title);
        // Action 1 is "start app"; its service starts SplashScreenActivity.
        startService(watch.getActions().get(1).actionIntent);
        assertEquals(SplashScreenActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        assertEquals(context.getString(R.string.action_button_remove_card), watch.getActions().get(0).title);
        // Action 0 is "remove card". Its service clears the unit's flag, rewrites the watch list
        // without 103 and cancels card 103; the three asserts below check each effect.
        startService(watch.getActions().get(0).actionIntent);
        AppRunner.waitUntil(() -> !Configuration.getBoolean(context, "driverunit.has.notification103", false));
        assertEquals(List.of(101), watchList());
        assertNull(cards.getNotification(103));
    }

    @Test
    public void noCardsInDormancyHours() {
        // The service is created but not started, so the test can call its methods directly.
        RefreshNotificationService service = Robolectric.buildService(RefreshNotificationService.class).create().get();
        assertFalse(dormancy(service, -1, -1));
        // from and to in minutes from now, each pair both ways round: spans within the day and through midnight
        assertTrue(dormancy(service, now(-30), now(30)));
        assertFalse(dormancy(service, now(30), now(-30)));
        assertFalse(dormancy(service, now(-60), now(-30)));
        assertTrue(dormancy(service, now(-30), now(-60)));

        // The last dormancy setting, which is true, is still stored, so the start returns before a
        // GoogleApiClient is made.
        service.onStartCommand(new Intent(context, RefreshNotificationService.class), 0, 1);
        assertNull(service.googleApiClient);
    }

    @Test
    public void aCardOnlyForANewOrMovedPosition() {
        // A stored login and group are needed before createNotificationForUnit can request the
        // position.
        AppRunner.storeLogin("driver", "secret");
        Configuration.set(context, "set.groupId", "10");
        RefreshNotificationService service = Robolectric.buildService(RefreshNotificationService.class).create().get();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The first call has no stored position to compare with, so it posts card 101 and stores
        // the position and time.
        service.createNotificationForUnit(101, 14);
        assertNotNull(shadowOf(manager).getNotification(101));
        manager.cancelAll();
        // Same position, moved 0 m, and less than 4 hours since the last card, so nothing is
        // posted after cancelAll.
        service.createNotificationForUnit(101, 14);
        assertNull(shadowOf(manager).getNotification(101));

        // The coordinate the first call stored for the unit.
        Coordinate here = eu.melrito.util.Configuration.getLastCoordinateByUnitId(context, 101);
        // 0.0008 degrees of latitude are about 89 m, 0.001 about 111 m; at least 100 m by default
        assertFalse(service.isNewPositionValid(new Coordinate(here.lat + 0.0008, here.lng), 101));
        assertTrue(service.isNewPositionValid(new Coordinate(here.lat + 0.001, here.lng), 101));
        // Lowering wear.min.distance to 50 m lets the 89 m step pass.
        Configuration.set(context, "wear.min.distance", 50);
        assertTrue(service.isNewPositionValid(new Coordinate(here.lat + 0.0008, here.lng), 101));
        // after 4 hours a card comes whatever the distance
        int now = (int) (System.currentTimeMillis() / 1000L);
        // Last card 4 h minus 60 s ago: still inside 4 hours and not moved, so no card.
        eu.melrito.util.Configuration.setLastNotifTimeForUnit(context, 101, now - 4 * 3600 + 60);
        assertFalse(service.isNewPositionValid(here, 101));
        // Last card 4 h plus 60 s ago: past 4 hours, so a card comes even at the same position.
        eu.melrito.util.Configuration.setLastNotifTimeForUnit(context, 101, now - 4 * 3600 - 60);
        assertTrue(service.isNewPositionValid(here, 101));
    }

    @Test
    public void batteryIconByLevel() {
        // Each band is tested at both ends, so a shift of any border (10, 35, 65 or 90) fails one
        // pair.
        int[][] icons = {{0, R.drawable.ic_battery_level_0}, {9, R.drawable.ic_battery_level_0},
                {10, R.drawable.ic_battery_level_25}, {34, R.drawable.ic_battery_level_25},
                {35, R.drawable.ic_battery_level_50}, {64, R.drawable.ic_battery_level_50},
                {65, R.drawable.ic_battery_level_75}, {89, R.drawable.ic_battery_level_75},
                {90, R.drawable.ic_battery_level_100}, {100, R.drawable.ic_battery_level_100}};
        for (int[] icon : icons) {
            // The message names the level, so a failure shows which entry broke.
            assertEquals("level " + icon[0], icon[1], Battery.getBatteryResourceId(icon[0]));
        }
    }

    /** The minute of the day `minutes` from now. */
    private static int now(int minutes) {
        Calendar now = Calendar.getInstance();
        // Adding 1440 keeps the sum non-negative for negative offsets; at 00:10, now(-30) = (10 -
        // 30 + 1440) % 1440 = 1420, which is 23:40.
        return (now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE) + minutes + 1440) % 1440;
    }

    // Stores both bounds, which stay set after the call, then asks the service.
    private boolean dormancy(RefreshNotificationService service, int from, int to) {
        Configuration.set(context, "dormancy.time.from", from);
        Configuration.set(context, "dormancy.time.to", to);
        return service.isDormancy();
    }

    /** Starts the service of a card's action as the system does when it is tapped. */
    private static void startService(PendingIntent action) {
        // The component of the saved intent names the service class, so each action runs its own
        // service as a tap would.
        Intent intent = shadowOf(action).getSavedIntent();
        try {
            Robolectric.buildService(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class), intent)
                    .create().startCommand(0, 1);
        } catch (ClassNotFoundException e) {
            // A class that cannot be found becomes a test failure instead of a checked exception.
            throw new AssertionError(e);
        }
    }

    /** Home after the stored login, its unit list loaded. */
    private static HomeFragment home() {
        // With the login stored, the splash screen goes on to Home, which AppRunner.next returns
        // as the next started activity.
        AppRunner.storeLogin("driver", "secret");
        FragmentActivity home = (FragmentActivity) AppRunner.next(AppRunner.start(SplashScreenActivity.class, new Intent()));
        HomeFragment fragment = AppRunner.fragment(home, HomeFragment.class.getName());
        // The unit list loads asynchronously; both conditions must hold before a unit row can be
        // tapped.
        AppRunner.waitUntil(() -> fragment.unitAdapter != null && !fragment.unitList.isEmpty());
        return fragment;
    }

    /** Taps the unit's row on Home and the item `code` of the unit menu; answers the item's title. */
    private static String unitMenu(HomeFragment home, int unitId, int code) {
        AppRunner.unitRow(home, unitId).performClick();
        MenuDialog menu = AppRunner.fragment(home.getActivity(), "24");
        // If no item carries the code, the title stays null; when several match, the last one
        // wins.
        String title = null;
        for (MenuItemGroup group : menu.items) {
            for (MenuItem item : group.items) {
                if (item.tag == code) {
                    title = item.title;
                }
            }
        }
        // The menu is found under the fragment tag "24" both when reading and when choosing.
        AppRunner.choose(home.getActivity(), "24", code);
        return title;
    }

    /** The unit ids of the data item the watch reads its cards from. */
    private static List<Integer> watchList() {
        // Keyed by path alone, which is what putDataItem stores.
        byte[] data = ShadowDataLayer.items.get("/rtUnitNotificationList");
        // null means the item was never put, and an empty list means it was put with no units,
        // which lets the tests wait for and tell apart the two cases.
        return data == null ? null : DataMap.fromByteArray(data).getIntegerArrayList("unitIdList");
    }

    /**
     * Stands in for the Play services app on the test device (the class behind GoogleApiClient in
     * play-services-base 17.5.0): blockingConnect succeeds at once; connect() starts nothing, so
     * connection callbacks are not called.
     */
    @Implements(className = "com.google.android.gms.common.api.internal.zaar")
    public static class ShadowConnectedClient {
        /**
         * Starts nothing, so connection callbacks never arrive; code that waits for them would
         * hang.
         */
        @Implementation
        protected void connect() {
        }

        @Implementation
        protected ConnectionResult blockingConnect(long timeout, TimeUnit unit) {
            // Succeeds at once, so code that blocks to connect goes straight on.
            return new ConnectionResult(ConnectionResult.SUCCESS);
        }

        @Implementation
        protected boolean isConnected() {
            // Reports connected whatever came before.
            return true;
        }
    }

    /**
     * Stands in for the Play services app's Wearable data layer (the class behind Wearable.DataApi in
     * play-services-wearable 17.1.0): keeps the data items put, by path, and hands them out.
     */
    @Implements(className = "com.google.android.gms.wearable.internal.zzcj")
    public static class ShadowDataLayer {
        /**
         * Concurrent because the app may put items while the test thread polls through watchList.
         */
        static final Map<String, byte[]> items = new ConcurrentHashMap<>();

        @Implementation
        protected PendingResult<DataItemBuffer> getDataItems(GoogleApiClient client) {
            // A snapshot per call; later puts do not show in a buffer already handed out.
            List<DataItem> list = new ArrayList<>();
            for (Map.Entry<String, byte[]> item : items.entrySet()) {
                list.add(new Item(item.getKey(), item.getValue()));
            }
            // The buffer wraps an empty DataHolder; only getCount and iterator are overridden to
            // show the snapshot.
            return PendingResults.immediatePendingResult(new DataItemBuffer(DataHolder.empty(0)) {
                @Override
                public int getCount() {
                    return list.size();
                }

                @Override
                public Iterator<DataItem> iterator() {
                    return list.iterator();
                }
            });
        }

        @Implementation
        protected PendingResult<DataApi.DataItemResult> putDataItem(GoogleApiClient client, PutDataRequest request) {
            // A later put for the same path replaces the earlier bytes. The bytes are the
            // serialized DataMap that watchList decodes.
            items.put(request.getUri().getPath(), request.getData());
            // Always succeeds and returns no DataItem, so callers must not rely on getDataItem.
            return PendingResults.immediatePendingResult(new DataApi.DataItemResult() {
                public Status getStatus() {
                    return Status.RESULT_SUCCESS;
                }

                public DataItem getDataItem() {
                    return null;
                }
            });
        }

        /** A data item as the data layer hands it out. */
        static class Item implements DataItem {
            private final Uri uri;
            private byte[] data;

            Item(String path, byte[] data) {
                // Built with a fixed scheme and authority so getUri().getPath() gives back the
                // stored path.
                this.uri = new Uri.Builder().scheme("wear").authority("phone").path(path).build();
                this.data = data;
            }

            public Uri getUri() {
                return uri;
            }

            public byte[] getData() {
                return data;
            }

            /**
             * Replaces the bytes in place and returns this same item.
             */
            public DataItem setData(byte[] data) {
                this.data = data;
                return this;
            }

            /**
             * Items carry no assets; a new empty map is returned each time.
             */
            public Map<String, DataItemAsset> getAssets() {
                return new HashMap<>();
            }

            /**
             * Returns this same object, not a copy.
             */
            public DataItem freeze() {
                return this;
            }

            public boolean isDataValid() {
                return true;
            }
        }
    }

    /** Stands in for the static-map host, which is not reachable here: a PNG of the size asked; no other host answers. */
    @Implements(CloseableHttpClient.class)
    public static class ShadowStaticMaps {
        @Implementation
        protected CloseableHttpResponse execute(HttpUriRequest request) throws IOException {
            Uri uri = Uri.parse(request.getURI().toString());
            // Any other host fails as if its name lookup failed, so the app's error path runs for
            // it.
            if (!"maps.google.com".equals(uri.getHost())) {
                throw new UnknownHostException(uri.getHost());
            }
            // The size parameter reads as WIDTHxHEIGHT; for example, 640x320 gives an image 640
            // wide and 320 high.
            String[] size = uri.getQueryParameter("size").split("x");
            BufferedImage image = new BufferedImage(Integer.parseInt(size[0]), Integer.parseInt(size[1]), BufferedImage.TYPE_INT_RGB);
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            // Encoded as PNG so the app decodes real image bytes.
            ImageIO.write(image, "png", png);
            Answer answer = new Answer();
            // The PNG becomes the body of a 200 OK response.
            answer.setEntity(new ByteArrayEntity(png.toByteArray()));
            return answer;
        }

        /**
         * A plain response that also satisfies CloseableHttpResponse; close has nothing to
         * release.
         */
        static class Answer extends BasicHttpResponse implements CloseableHttpResponse {
            Answer() {
                super(HttpVersion.HTTP_1_1, 200, "OK");
            }

            public void close() {
            }
        }
    }
}
