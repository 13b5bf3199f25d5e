/*
 * Robolectric tests of LogIn and RequestData against the FleetServer fixture. login answers a
 * pair: a status, and the HTTP code or 0 when no request was sent. The tests check the statuses
 * for each case, the settings a successful login stores, a single re-login and retry when the
 * session has expired, in both the normal and demo modes, and the posting of a crash report. One
 * more test scans the compiled classes for java.util.function references.
 */
package eu.melrito.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import eu.melrito.AppRunner;

import fleetserver.FleetServer;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.stream.Stream;

import libs.org.json.JSONArray;

import okhttp3.Response;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LogInTest {

    private FleetServer server;
    private Context context;

    @Before
    public void setUp() throws Exception {
        server = AppRunner.server();
        context = RuntimeEnvironment.getApplication();
    }

    @Test
    public void loginStatusesAndWhatASuccessfulLoginKeeps() {
        // An empty password is refused before any request, giving status 2 and code 0, and no
        // "login" is recorded.
        assertArrayEquals(new int[]{2, 0}, LogIn.create(context).login("driver", ""));
        assertFalse(server.requests.contains("login"));

        assertArrayEquals(new int[]{1, 200}, LogIn.create(context).login("driver", "secret"));
        // These values come from the fixture's user and group answer.
        assertEquals(30, cz.solledor.nil.util.Configuration.getInt(context, "user.role", 0));
        assertEquals(3, cz.solledor.nil.util.Configuration.getInt(context, "user.permision", 0));
        assertEquals("21", cz.solledor.nil.util.Configuration.getString(context, "expense.activity.vat", ""));
        assertEquals("10", cz.solledor.nil.util.Configuration.getString(context, "set.groupId", ""));
        // Recent groups are keyed by group id, here 10.
        assertEquals("North fleet", Configuration.getLast10Groups(context).get(10));

        // the expiry checks: last login too old, then trial over
        assertArrayEquals(new int[]{6, 200}, LogIn.create(context).login("lapsed", "away"));
        assertArrayEquals(new int[]{5, 200}, LogIn.create(context).login("trial", "ended"));
    }

    @Test
    public void expiredSessionLogsInAgainAndRepeatsTheRequest() throws Exception {
        AppRunner.storeLogin("driver", "secret");
        LogIn.create(context).login("driver", "secret");
        // Dropping every server session makes the next request fail as expired.
        server.sessions.clear();
        // Size before the call, so the sublist holds only this call's requests.
        int before = server.requests.size();
        assertEquals(2, groupList().length());
        // The first groupList fails, LogIn runs once, and the same request is repeated.
        assertEquals(Arrays.asList("groupList", "login", "groupList"), server.requests.subList(before, server.requests.size()));

        // In demo mode the re-login uses the demo account, whose group list has one entry.
        cz.solledor.nil.util.Configuration.set(context, "login.is_demo", true);
        server.sessions.clear();
        assertEquals(1, groupList().length());
        assertEquals("demo", server.sessions.values().iterator().next().user.getString("nick"));
    }

    @Test
    public void crashIsReportedToTheServer() throws Exception {
        Thread crashing = new Thread(() -> {
            throw new IllegalStateException("crash on purpose");
        });
        crashing.start();
        // Waits up to 10 s for the thread; the uncaught exception goes to the app's default
        // handler, which posts the report.
        crashing.join(10000);
        assertTrue(server.errorReports.stream().anyMatch(report ->
                report.get("error").get(0).contains("IllegalStateException: crash on purpose")
                        && report.get("j").get(0).equals("22.03.28")));
    }

    /** Requests run from the manifest's minSdkVersion 21 on: their path needs no java.util.function (API 24). */
    @Test
    public void requestPathNeedsNoApiAboveTheMinSdk() throws Exception {
        // Needs compiled classes under target/classes, so it runs only after a build.
        try (Stream<Path> classes = Files.walk(Paths.get("target/classes/cz/solledor/nil"))) {
            for (Path file : (Iterable<Path>) classes.filter(path -> path.toString().endsWith(".class"))::iterator) {
                // ISO-8859-1 maps each byte to one char, so class names in the constant pool can
                // be searched as text.
                String code = new String(Files.readAllBytes(file), StandardCharsets.ISO_8859_1);
                assertFalse(file.toString(), code.contains("java/util/function/"));
            }
        }
    }

    private static JSONArray groupList() throws Exception {
        Response response = RequestData.getInstance().post(RequestData.prepareUrl("/cnt/mobile/groupList", "https://"), new ArrayList<>());
        assertEquals(200, response.code());
        return new JSONArray(response.body().string());
    }
}
