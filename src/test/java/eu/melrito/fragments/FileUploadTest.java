/*
 * Drives the file upload screen under Robolectric against a local fleet server, and checks what
 * reaches the server. Each test opens the screen from Home, either through unit 101's menu or
 * through Home's own menu for the group. It then supplies an image by answering the
 * activity-for-result that a menu item started, with a gallery Uri or a camera JPEG. After that it
 * fills the form, taps send and waits for the result toast. Finally it reads the JSON the server
 * stored under "documents" and "files". setUp must run first so that each test starts with a fresh
 * server and storage permission.
 */
package eu.melrito.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import eu.melrito.AppRunner;
import eu.melrito.activity.FileActivity;

import fleetserver.FleetServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import libs.org.json.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import seven.solution.R;

/** A document or photo uploaded for a unit or for the group. */
@RunWith(RobolectricTestRunner.class)
public class FileUploadTest {

    /**
     * Replaced in every setUp, so the get(0) lookups in stored() always see this test's first
     * upload.
     */
    private FleetServer server;

    @Before
    public void setUp() throws Exception {
        server = AppRunner.server();
        // the user allowed the app to read pictures earlier
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** A small picture in a file, as a gallery hands one over. */
    private static Uri picture() throws IOException {
        // The picture is 64×48, wider than it is tall; the preview check in the rejected-upload
        // test relies on that orientation.
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        // A fixed name in the cache dir, so each call overwrites the previous scratch file.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "scratch.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A PNG is lossless, so the quality argument has no effect. A JPEG upload of this
            // picture therefore shows that the app re-encoded it.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    /** Picks the picture through the options menu: the gallery is asked for an image and answers with it. */
    private static void pick(FileActivity screen, Uri picture) {
        // The menu item starts a chooser, and the real GET_CONTENT request travels inside it as
        // EXTRA_INTENT.
        shadowOf(screen).clickMenuItem(R.id.select_picture);
        ShadowActivity.IntentForResult chooser = shadowOf(screen).getNextStartedActivityForResult();
        Intent request = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, request.getAction());
        assertEquals("image/*", request.getType());
        // receiveResult matches the chooser intent that was started and delivers RESULT_OK with
        // the Uri to the screen's onActivityResult.
        shadowOf(screen).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(picture));
    }

    /** Takes the photo through the options menu: a camera app writes a JPEG to the address the app hands it. */
    private static void takePicture(FileActivity screen) throws IOException {
        ShadowActivity.IntentForResult capture = openCamera(screen);
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("content", output.getScheme());
        Bitmap shot = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        shot.eraseColor(Color.GREEN);
        // The JPEG is written through the app's own content resolver to that address, as a camera
        // would write it. The result intent below carries no data, so the screen has to read the
        // image back from the address.
        try (OutputStream out = screen.getContentResolver().openOutputStream(output)) {
            shot.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(screen).receiveResult(capture.intent, Activity.RESULT_OK, new Intent());
    }

    /** Opens the camera app through the options menu; returns what the app asked it for. */
    private static ShadowActivity.IntentForResult openCamera(FileActivity screen) {
        // Registering a resolvable activity for ACTION_IMAGE_CAPTURE means the package manager
        // reports a camera app for the request.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "com.example.camera.Capture";
        shadowOf(screen.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        // CAMERA is granted before the click, so the menu item is not held up by a permission
        // request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);

        shadowOf(screen).clickMenuItem(R.id.take_picture);
        // getNextStartedActivityForResult consumes the started intent, so each call sees only the
        // latest request.
        ShadowActivity.IntentForResult capture = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        return capture;
    }

    /** The file screen of unit 101, opened from its menu on Home. */
    private static FileActivity unitScreen() {
        HomeFragment home = UnitFeaturesTest.home();
        UnitFeaturesTest.unitMenu(home, 101, 1038);
        // AppRunner.next returns the activity that Home started from the unit's menu.
        return (FileActivity) AppRunner.next(home.getActivity());
    }

    @SuppressWarnings("unchecked")
    private List<JSONObject> stored(String name) {
        // Unchecked cast: server.data.other holds each named collection as a list of JSON objects,
        // in the order they were stored.
        return (List<JSONObject>) server.data.other.get(name);
    }

    @Test
    public void photoOfAUnitUploaded() throws Exception {
        FileActivity screen = unitScreen();
        FileFragment fragment = AppRunner.fragment(screen, FileFragment.class.getName());
        assertEquals("Skoda Octavia", ((TextView) screen.findViewById(R.id.file_assigned_to)).getText().toString());
        // Send stays disabled until an image has been chosen.
        assertFalse(fragment.sendBtn.isEnabled());

        takePicture(screen);
        assertTrue(fragment.sendBtn.isEnabled());
        Spinner types = screen.findViewById(R.id.file_type);
        assertEquals("Photo", types.getItemAtPosition(1));
        // List position 1 ("Photo") is stored as type 2 below. Position 0 is stored as type 1 in
        // the other tests.
        types.setSelection(1);
        ((EditText) screen.findViewById(R.id.file_name)).setText("bumper");
        ((EditText) screen.findViewById(R.id.file_desc)).setText("Scratch on the rear bumper");
        fragment.sendBtn.performClick();
        // The upload runs off the main thread, so the test polls until the success toast text
        // appears.
        AppRunner.waitUntil(() -> screen.getString(R.string.file_upload_ok).equals(ShadowToast.getTextOfLatestToast()));

        JSONObject document = stored("documents").get(0);
        // For a unit the document is stored with objectType 2 and object set to the unit id, 101.
        // The group test instead expects objectType 1 and object 10.
        assertEquals(2, document.getInt("objectType"));
        assertEquals(101, document.getInt("object"));
        assertEquals(2, document.getInt("type"));
        // The typed name "bumper" gains a ".jpg" extension.
        assertEquals("bumper.jpg", document.getString("title"));
        assertEquals("Scratch on the rear bumper", document.getString("description"));
        // the picture goes up re-encoded as a JPEG
        byte[] content = Base64.getDecoder().decode(stored("files").get(0).getString("content"));
        // 0xFF 0xD8 is the start-of-image marker that opens every JPEG stream.
        assertEquals((byte) 0xFF, content[0]);
        assertEquals((byte) 0xD8, content[1]);
        // After a successful send the form resets: send is disabled and the name is cleared.
        assertFalse(fragment.sendBtn.isEnabled());
        assertEquals("", ((EditText) screen.findViewById(R.id.file_name)).getText().toString());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void rejectedUploadKeepsTheFormUsable() throws Exception {
        FileActivity screen = unitScreen();
        FileFragment fragment = AppRunner.fragment(screen, FileFragment.class.getName());
        // the server dropped the photo type after the app had learned the types
        server.data.set.getJSONArray("docTypes").remove(1);

        pick(screen, picture());
        Spinner types = screen.findViewById(R.id.file_type);
        types.setSelection(1);
        fragment.sendBtn.performClick();
        AppRunner.waitUntil(() -> screen.getString(R.string.file_upload_error).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Unknown document type", ((TextView) screen.findViewById(R.id.errors)).getText().toString());
        // the form is drawn again, its preview with it
        View form = screen.getWindow().getDecorView();
        // Draws the whole window into an offscreen bitmap with native graphics, so the preview's
        // drawing code actually runs after the error.
        form.draw(new Canvas(Bitmap.createBitmap(form.getWidth(), form.getHeight(), Bitmap.Config.ARGB_8888)));
        // back on the screen, the preview is still the picture chosen, turned upright
        AppRunner.leave(screen);
        AppRunner.comeBack(screen);
        Bitmap preview = ((BitmapDrawable) ((ImageView) screen.findViewById(R.id.file_preview)).getDrawable()).getBitmap();
        // The source picture is 64×48, so a preview taller than wide shows it was turned.
        assertTrue(preview.getHeight() > preview.getWidth());

        types.setSelection(0);
        fragment.sendBtn.performClick();
        AppRunner.waitUntil(() -> screen.getString(R.string.file_upload_ok).equals(ShadowToast.getTextOfLatestToast()));
        // get(0) is this accepted upload, because the rejected one was never stored.
        assertEquals(1, stored("documents").get(0).getInt("type"));
    }

    /** A picture from the gallery, then the camera closed without a photo: the picture goes up. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void cameraClosedWithoutAPhotoKeepsThePicture() throws Exception {
        FileActivity screen = unitScreen();
        FileFragment fragment = AppRunner.fragment(screen, FileFragment.class.getName());
        pick(screen, picture());
        // The camera returns RESULT_CANCELED with no data; the gallery PNG chosen just before must
        // remain the image that is sent.
        shadowOf(screen).receiveResult(openCamera(screen).intent, Activity.RESULT_CANCELED, null);
        fragment.sendBtn.performClick();
        AppRunner.waitUntil(() -> screen.getString(R.string.file_upload_ok).equals(ShadowToast.getTextOfLatestToast()));
        byte[] content = Base64.getDecoder().decode(stored("files").get(0).getString("content"));
        // JPEG bytes show that the gallery picture went up re-encoded, not an empty camera result.
        assertEquals((byte) 0xFF, content[0]);
        assertEquals((byte) 0xD8, content[1]);
    }

    /** The device turns while the picture goes up; the answer comes to the screen that is gone. */
    @Test
    public void uploadAnsweredAfterTheScreenTurned() throws Exception {
        FileActivity screen = unitScreen();
        FileFragment fragment = AppRunner.fragment(screen, FileFragment.class.getName());
        pick(screen, picture());
        fragment.sendBtn.performClick();
        // the upload is done in the background before the screen turns, its answer shown after
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // Polls up to 500 × 20 ms, which is 10 s, until the AsyncTask pool is idle and the server
        // has seen saveDocument. The request is then finished before the turn, while its result
        // callback still waits on the main looper.
        for (int i = 0; i < 500 && (pool.getActiveCount() > 0 || !server.requests.contains("saveDocument")); i++) {
            Thread.sleep(20);
        }
        AppRunner.turn(screen);
        // Idling the main looper delivers the queued result after the screen was recreated. The
        // test then requires exactly one stored document.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, stored("documents").size());
    }

    @Test
    public void documentOfTheGroupFromHomeMenu() throws Exception {
        HomeFragment home = UnitFeaturesTest.home();
        // Home's own menu item opens the screen for the group rather than for a unit.
        shadowOf(home.getActivity()).clickMenuItem(R.id.add_file);
        FileActivity screen = (FileActivity) AppRunner.next(home.getActivity());
        FileFragment fragment = AppRunner.fragment(screen, FileFragment.class.getName());
        assertEquals("North fleet", ((TextView) screen.findViewById(R.id.file_assigned_to)).getText().toString());

        pick(screen, picture());
        ((Spinner) screen.findViewById(R.id.file_type)).setSelection(0);
        fragment.sendBtn.performClick();
        AppRunner.waitUntil(() -> screen.getString(R.string.file_upload_ok).equals(ShadowToast.getTextOfLatestToast()));

        JSONObject document = stored("documents").get(0);
        assertEquals(1, document.getInt("objectType"));
        assertEquals(10, document.getInt("object"));
        assertEquals(1, document.getInt("type"));
        // without a name the time of sending names the document
        assertTrue(document.getString("title"), document.getString("title").matches("\\d{8}_\\d{6}\\.jpg"));
    }
}
