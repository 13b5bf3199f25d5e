/*
 * Runs the notification screens under Robolectric against the fake FleetServer and checks them end
 * to end: the alert list (paging, unseen highlighting, showing an alert on the map), the redirect
 * to sign-in when no login is stored, the chat screen's history, conversation and user search, and
 * push messages with token registration. Each test reaches its screen either through the Home
 * drawer with fromDrawer or by starting the activity directly. Loads finish asynchronously, so
 * every check on list contents first waits through AppRunner.waitUntil. Rows are built straight
 * from the adapters, and request counts are read from the server's request log.
 */
package eu.melrito.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.firebase.messaging.RemoteMessage;

import cz.solledor.nil.util.Configuration;

import eu.melrito.AppRunner;
import eu.melrito.BaseNotice;
import eu.melrito.ShadowPlayServices;
import eu.melrito.activity.AuthActivity;
import eu.melrito.activity.ChatActivity;
import eu.melrito.activity.HomeActivity;
import eu.melrito.activity.NoticeMapActivity;
import eu.melrito.activity.NotificationActivity;
import eu.melrito.activity.SplashScreenActivity;
import eu.melrito.model.AlertNotification;
import eu.melrito.model.MessageChat;
import eu.melrito.model.MessageNotification;
import eu.melrito.service.MyFirebaseMessagingService;

import fleetserver.FleetServer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;

import libs.org.json.JSONArray;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import seven.solution.R;

/** Alert notifications, messages and chat, and push messages. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPlayServices.class)
public class NotificationsTest {

    /**
     * Opaque background expected on an alert row not yet seen; a seen row is expected to draw
     * Color.WHITE instead.
     */
    private static final int UNSEEN = Color.argb(255, 255, 251, 211);

    /**
     * Handed out by AppRunner for each test; tests count its logged requests and change its data
     * before the app loads it.
     */
    private FleetServer server;

    @Before
    public void setUp() throws Exception {
        server = AppRunner.server();
    }

    /** Signs in with the stored login, as the app starts, and picks the drawer item on Home. */
    static FragmentActivity fromDrawer(int item) {
        // The login has to be stored before the splash screen starts, because the chain from
        // splash to Home is expected to sign in with it.
        AppRunner.storeLogin("driver", "secret");
        // AppRunner.next returns the activity the splash screen started; the cast fails if that is
        // not Home.
        HomeActivity home = (HomeActivity) AppRunner.next(AppRunner.start(SplashScreenActivity.class, new Intent()));
        // The drawer is driven by position, so the item value is turned into a position with
        // NavigationDrawerFragment.indexOf first.
        home.getNavigationDrawerFragment().selectItem(NavigationDrawerFragment.indexOf(item));
        // Returns whatever activity the drawer choice started; callers check or cast its type.
        return (FragmentActivity) AppRunner.next(home);
    }

    /** The alert list of the notifications screen, once its first page is there. */
    static NotificationAlertFragment alerts(FragmentActivity screen) {
        NotificationAlertFragment alerts = AppRunner.fragment(screen, NotificationAlertFragment.class.getName());
        // The list fills in the background, so this waits for a non-empty first page; a server
        // with no alerts leaves the condition false.
        AppRunner.waitUntil(() -> !alerts.notificationAlertList.isEmpty());
        return alerts;
    }

    /** The row the list draws at that position. */
    static View row(ListView list, int position) {
        // A null convert view makes the adapter build a fresh row, so the row reflects the current
        // data rather than a recycled view.
        return list.getAdapter().getView(position, null, list);
    }

    /**
     * Throws ClassCastException if the view with that id is not a TextView.
     */
    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    static int background(View row) {
        // Works only for rows whose background is a ColorDrawable; any other drawable throws
        // ClassCastException.
        return ((ColorDrawable) row.getBackground()).getColor();
    }

    private int requests(String name) {
        // Counting under the server's lock keeps the log from changing mid-count through code that
        // holds the same lock.
        synchronized (server) {
            // Counts repeated entries, so two loads of the same list give 2.
            return Collections.frequency(server.requests, name);
        }
    }

    @SuppressWarnings("unchecked")
    static <T extends Fragment> T page(ChatActivity chat, Class<T> type) {
        // Waits until the chat screen's fragment manager holds a fragment of that type; the loop
        // below repeats the search because the wait reports only that one exists. Null comes back
        // only if it leaves between the two searches.
        AppRunner.waitUntil(() -> {
            for (Fragment f : chat.getSupportFragmentManager().getFragments()) {
                if (type.isInstance(f)) {
                    return true;
                }
            }
            return false;
        });
        for (Fragment f : chat.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return (T) f;
            }
        }
        return null;
    }

    @Test
    public void alertsListedAndShownOnMap() {
        FragmentActivity screen = fromDrawer(5);
        // Drawer item 5 is expected to open NotificationActivity.
        assertTrue(screen instanceof NotificationActivity);
        NotificationAlertFragment alerts = alerts(screen);
        ListView list = alerts.getListView();
        // The first page holds 20 alerts, the same step the paging test relies on.
        assertEquals(20, list.getCount());

        int position = 0;
        // Skips to the first alert with a valid position, since that alert is the one shown on the
        // map; with none the loop runs past the end of the list.
        while (!alerts.notificationAlertList.get(position).hasValidPosition()) {
            position++;
        }
        AlertNotification alert = alerts.notificationAlertList.get(position);
        View row = row(list, position);
        assertEquals(alert.getAssocObject().getTitle(), text(row, R.id.unit_title));
        assertEquals(alert.getDescription(), text(row, R.id.notice_description));
        assertEquals(alert.getPosition(), text(row, R.id.notice_destination));
        assertFalse(text(row, R.id.notice_time).isEmpty());

        list.performItemClick(row, position, position);
        // The tap brings up a choice, which AppRunner.choose answers with its first entry before
        // the map activity starts.
        AppRunner.choose(screen, "43", 0);
        Intent map = shadowOf(screen).getNextStartedActivity();
        assertEquals(NoticeMapActivity.class.getName(), map.getComponent().getClassName());
        // The map intent carries the alerts to show under "notice.list"; only the clicked one is
        // expected.
        ArrayList<AlertNotification> shown = map.getParcelableArrayListExtra("notice.list");
        assertEquals(1, shown.size());
        assertEquals(alert.getDescription(), shown.get(0).getDescription());
    }

    @Test
    public void alertsPagedWhileScrolling() {
        NotificationAlertFragment alerts = alerts(fromDrawer(5));
        ListView list = alerts.getListView();
        // while more may come the last row is the loading row, not a notice
        assertNull(row(list, 19).getTag());

        // the user scrolls to the end: the next page is asked for once, from offset 20
        list.setSelection(19);
        // Waits for either growth or the end flag, so an empty second page also ends the wait.
        AppRunner.waitUntil(() -> alerts.notificationAlertList.size() > 20 || alerts.noMoreData);
        // The second request starts right after the first 20 alerts.
        assertEquals(20, alerts.offset);
        assertEquals(2, requests("notificationNoticeList"));
        // Keeps scrolling to the last loaded row until a page reports no more data; each pass
        // waits for growth or the end, so the loop never re-reads stale state.
        while (!alerts.noMoreData) {
            int loaded = alerts.notificationAlertList.size();
            list.setSelection(loaded - 1);
            AppRunner.waitUntil(() -> alerts.notificationAlertList.size() > loaded || alerts.noMoreData);
        }
        int pages = requests("notificationNoticeList");
        int loaded = alerts.notificationAlertList.size();
        // One request per full page of 20 plus the short last one: 47 alerts give 47 / 20 + 1 = 3
        // requests (20, 20, 7). At exactly 60 the fourth request comes back empty, and 60 / 20 + 1
        // = 4 still holds.
        assertEquals(loaded / 20 + 1, pages);

        // a short page ends the paging: the last row is a notice and the end asks for nothing more
        assertNotNull(row(list, loaded - 1).getTag());
        // Scrolling away and back makes the list handle reaching the end again, which is what must
        // ask for nothing more.
        list.setSelection(0);
        list.setSelection(loaded - 1);
        // The count is taken only once the last row is really visible, so the scroll has been
        // handled before the check.
        AppRunner.waitUntil(() -> list.getLastVisiblePosition() == loaded - 1);
        assertEquals(pages, requests("notificationNoticeList"));
    }

    @Test
    public void unseenAlertsHighlighted() {
        FragmentActivity screen = fromDrawer(5);
        NotificationAlertFragment alerts = alerts(screen);
        ListView list = alerts.getListView();
        int position = 0;
        while (!alerts.notificationAlertList.get(position).hasValidPosition()) {
            position++;
        }
        // A freshly loaded alert with a position is still unseen.
        assertEquals(UNSEEN, background(row(list, position)));

        // showing a notice on the map marks it seen
        list.performItemClick(row(list, position), position, position);
        AppRunner.choose(screen, "43", 0);
        // The same row redrawn after the map has opened is white.
        assertEquals(Color.WHITE, background(row(list, position)));

        // a push brings the screen back: the unseen notices come first, newest at the top
        int before = alerts.notificationAlertList.size();
        int newest = alerts.notificationAlertList.get(0).getTime();
        // Scrolling down first lets the wait below prove that the new intent brought the list back
        // to the top.
        list.setSelection(10);
        AppRunner.waitUntil(() -> list.getFirstVisiblePosition() == 10);
        ((NotificationActivity) screen).onNewIntent(new Intent(screen, NotificationActivity.class));
        // Both conditions matter: more alerts have arrived and the list shows its first row again.
        AppRunner.waitUntil(() -> alerts.notificationAlertList.size() > before && list.getFirstVisiblePosition() == 0);
        // The entry at the top keeps the time of the newest alert from before the push.
        assertEquals(newest, alerts.notificationAlertList.get(0).getTime());
        assertEquals(UNSEEN, background(row(list, 0)));

        // once delivered as unseen they are seen the next time the list is opened
        NotificationAlertFragment again = alerts(AppRunner.start(NotificationActivity.class, new Intent()));
        assertEquals(Color.WHITE, background(row(again.getListView(), 0)));
    }

    /** What an earlier run of the app left: the group of its last login (and the login, if kept). */
    static void signedInBefore(boolean keepLogin) {
        // Leaves a group id in Configuration; without keepLogin no credentials exist, which is a
        // start after signing out.
        Configuration.set(RuntimeEnvironment.getApplication(), "set.groupId", "10");
        if (keepLogin) {
            AppRunner.storeLogin("driver", "secret");
        }
    }

    @Test
    public void alertsWithoutLoginOpenSignIn() {
        signedInBefore(false);
        NotificationActivity screen = AppRunner.start(NotificationActivity.class, new Intent());
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(AuthActivity.class.getName(), next.getComponent().getClassName());
        // The sign-in screen is started with FLAG_ACTIVITY_NO_HISTORY, and the notifications
        // screen finishes itself.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_NO_HISTORY) != 0);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void messagesConversationAndUsers() {
        // Drawer item 600 is expected to open ChatActivity; the cast fails otherwise.
        ChatActivity chat = (ChatActivity) fromDrawer(600);
        NotificationMessageFragment history = page(chat, NotificationMessageFragment.class);
        AppRunner.waitUntil(() -> !history.notificationMessageList.isEmpty());
        ListView historyList = history.getListView();
        int position = 0;
        // Looks for the first message from that sender; if there is none the loop runs past the
        // end of the list.
        while (!history.notificationMessageList.get(position).getTitle().equals("Jana Kralova")) {
            position++;
        }
        MessageNotification message = history.notificationMessageList.get(position);
        View row = row(historyList, position);
        assertEquals("Jana Kralova", text(row, R.id.notice_title));
        assertEquals(message.getDescription(), text(row, R.id.notice_description));

        // tapping a message opens the conversation with its sender
        historyList.performItemClick(row, position, position);
        // The view pager moves to page 1, the conversation.
        assertEquals(1, chat.mViewPager.getCurrentItem());
        NotificationChatFragment conversation = page(chat, NotificationChatFragment.class);
        // Waits until at least one page of 20 messages is in.
        AppRunner.waitUntil(() -> conversation.notificationMessageList.size() >= 20);
        // The conversation is expected to be with user 506, the tapped message's sender.
        assertEquals(506, conversation.currentUserId);
        // Messages are ordered oldest first, so the last entry is the newest.
        MessageChat newest = conversation.notificationMessageList.get(conversation.notificationMessageList.size() - 1);
        assertFalse(newest.getText().isEmpty());

        // scrolling to the top loads the older messages above
        AppRunner.waitUntil(() -> conversation.canLoadNextMessage);
        conversation.listView.setSelection(0);
        AppRunner.waitUntil(() -> conversation.noMoreData);
        MessageChat oldest = conversation.notificationMessageList.get(0);
        assertEquals("Good morning, the Octavia is ready at the Brno depot.", oldest.getText());
        assertEquals("Jana Kralova", oldest.getUserName());
        // One request for the newest messages and one for the older ones.
        assertEquals(2, requests("chatConversationList"));

        // the users tab: the group's users, found by a part of the name
        chat.getSupportActionBar().setSelectedNavigationItem(2);
        NotificationUserFragment users = page(chat, NotificationUserFragment.class);
        // userList stays null until the users have loaded.
        AppRunner.waitUntil(() -> users.userList != null);
        assertEquals(5, users.getListView().getCount());
        ((EditText) users.getView().findViewById(R.id.searchbox)).setText("kral");
        AppRunner.waitUntil(() -> users.getListView().getCount() == 2);
        assertEquals("Jana Kralova", text(row(users.getListView(), 0), R.id.user_name));
        assertEquals("Martin Kral", text(row(users.getListView(), 1), R.id.user_name));
    }

    /** Without messages the history says so; tapping that line opens no conversation. */
    @Test
    public void noMessagesToOpen() {
        // Empty messages are set before the screen opens, so the history's first load gets
        // nothing.
        server.data.set.put("messages", new JSONArray());
        ChatActivity chat = (ChatActivity) fromDrawer(600);
        NotificationMessageFragment history = page(chat, NotificationMessageFragment.class);
        // Waits until the empty-list line exists and has been laid out, because the tap point
        // comes from its bounds.
        AppRunner.waitUntil(() -> history.noDataFoundView != null && history.noDataFoundView.getHeight() > 0);
        ListView list = history.getListView();
        View line = history.noDataFoundView;
        // Centre of that line: half its width, and its top plus half its height in the list's
        // coordinates.
        float x = line.getWidth() / 2f;
        float y = line.getTop() + line.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // A real touch down and up 50 ms apart go through the list's own touch handling, as a
        // user's tap would.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Idling the main looper for a second lets any posted or delayed click handling run before
        // the check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The pager staying on page 0 shows no conversation was opened.
        assertEquals(0, chat.mViewPager.getCurrentItem());
    }

    @Test
    public void pushMessageNotifiesAndTokenRegistered() {
        // Builds the service through Robolectric and runs its onCreate before messages are handed
        // to it.
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        Bundle data = new Bundle();
        data.putString("__msg", "Skoda Octavia");
        data.putString("__description", "Speed limit exceeded");
        data.putString("__count", "3");
        data.putString("lat", "49.19");
        data.putString("lng", "16.6");
        data.putString("event_type", "39");
        service.onMessageReceived(new RemoteMessage(data));
        // Same data again with a higher count, standing for a later push about the same event.
        data.putString("__count", "4");
        service.onMessageReceived(new RemoteMessage(data));

        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Both pushes leave one notification, id 1, which carries the later count of 4.
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
        Notification notification = shadowOf(manager).getNotification(1);
        assertEquals("Skoda Octavia", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Speed limit exceeded", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(4, notification.number);
        // The small icon is element 1 of the resources BaseNotice gives for the pushed event_type
        // 39.
        assertEquals(BaseNotice.getTypeResource(39)[1], notification.getSmallIcon().getResId());

        // tapping it opens the notifications screen with the alerts
        signedInBefore(true);
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(NotificationActivity.class.getName(), open.getComponent().getClassName());
        // alerts waits for the first page, so this passes only if the screen opened from the
        // notification loads alerts.
        alerts(AppRunner.start(NotificationActivity.class, open));

        // a new token replaces the old one at the server
        service.onNewToken("token-1");
        service.onNewToken("token-2");
        assertEquals(Collections.singleton("token-2"), server.data.tokens);
        assertEquals("token-2", MyFirebaseMessagingService.getActualRegistrationToken(service));
    }
}
