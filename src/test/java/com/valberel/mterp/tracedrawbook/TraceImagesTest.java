/*
 * Covers each way the editor page gets a trace image: the source chooser, camera capture with its
 * permission request, gallery picks of content and file uris, the _tracePics folder listing, and
 * the web search activity. A content provider registered under the media authority answers the
 * gallery's DATA queries, and a fake camera activity lets the capture intent resolve. A local HTTP
 * server serves the image for the web search. Tests start each flow through PageCalls, feed the
 * activity result back through Robolectric's shadow, then read the answer the page would get.
 */
package com.valberel.mterp.tracedrawbook;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.WebView;
import android.widget.EditText;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class TraceImagesTest {

    /** Plays the device's media provider: scans a file to a media uri, answers the DATA column of a pick. */
    public static class MediaProvider extends ContentProvider {
        /**
         * Static so a test can set the path before the pick; it stays set across tests until it is
         * overwritten.
         */
        static String picked;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            // Whatever is asked, the answer holds the same content uri under EXTRA_STREAM.
            Bundle answer = new Bundle();
            answer.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/1"));
            return answer;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // One row and one column whatever the uri or projection, so a pick of any media uri
            // yields picked as its path.
            MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[] {picked});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return "image/jpeg";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Writes are not supported and change nothing.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    private MainActivity main;
    private File ext;

    @Before
    public void start() {
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        main = Robolectric.setupActivity(MainActivity.class);
        ext = Environment.getExternalStorageDirectory();
    }

    private static void write(File file, byte[] bytes) throws Exception {
        file.getParentFile().mkdirs();
        OutputStream out = new FileOutputStream(file);
        out.write(bytes);
        out.close();
    }

    private static void addCamera() {
        ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Capture");
        // The package and class need not exist; the package manager is only told that an activity
        // answers image capture.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(camera);
        IntentFilter filter = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        // Implicit intents passed to startActivity only match filters that carry the DEFAULT
        // category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(camera, filter);
        // The Pictures folder must exist so the capture target file can be created there.
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).mkdirs();
    }

    /** The next activity started for a result that is not a permission request. */
    private static ShadowActivity.IntentForResult nextStarted(Activity activity) {
        ShadowActivity.IntentForResult started;
        // Robolectric records the permission dialog as a started activity, so those entries are
        // skipped; null means nothing else was started.
        do {
            started = shadowOf(activity).getNextStartedActivityForResult();
        } while (started != null && "android.content.pm.action.REQUEST_PERMISSIONS".equals(started.intent.getAction()));
        return started;
    }

    @Test
    public void chooseSourceAnswersTheChosenIndex() throws Exception {
        PageCalls calls = PageCalls.exec(main, "Page2", "getSelectTraceImage", "");
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        CharSequence[] items = shadowOf(dialog).getItems();
        assertArrayEquals(new CharSequence[] {"Camera", "Gallery", "Trace image folder", "Search images on web"}, items);

        shadowOf(dialog).clickOnItem(2);
        // The answer is the index of the clicked item, so choosing Trace image folder sends 2.
        assertEquals("2", calls.answer().getMessage());
    }

    @Test
    public void cameraWithPermissionMovesThePhotoIntoTracePics() throws Exception {
        addCamera();
        // With CAMERA already granted, the capture intent is started at once, with no permission
        // request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        PageCalls calls = PageCalls.exec(main, "Page2", "getSelectTraceImage2", "0");

        ShadowActivity.IntentForResult capture = nextStarted(main);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        assertNotNull(capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        // The first file found in Pictures is filled with three bytes, as the camera would write
        // the photo there.
        File[] photos = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).listFiles();
        write(photos[0], new byte[] {1, 2, 3});
        shadowOf(main).receiveResult(capture.intent, Activity.RESULT_OK, new Intent());

        File moved = new File(calls.ok());
        assertEquals(new File(ext, "_tracePics"), moved.getParentFile());
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(moved.toPath()));
    }

    @Test
    public void cameraPermissionGrantedStartsCaptureDeniedShowsToast() throws Exception {
        addCamera();
        // There is no grant yet, so the call asks for CAMERA instead of starting the capture.
        PageCalls.exec(main, "Page2", "getSelectTraceImage2", "0");
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.CAMERA}, request.requestedPermissions);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // The grant is also recorded in the application shadow, so later permission checks agree
        // with the result passed here.
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, nextStarted(main).intent.getAction());

        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        // A second activity keeps the denied flow apart from the capture already started on main.
        MainActivity other = Robolectric.setupActivity(MainActivity.class);
        PageCalls.exec(other, "Page2", "getSelectTraceImage2", "0");
        request = shadowOf(other).getLastRequestedPermission();
        other.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals("Permission denied to get camera image...", ShadowToast.getTextOfLatestToast());
        // After a denial, nothing but the permission request was started.
        assertEquals(null, nextStarted(other));
    }

    @Test
    public void galleryAnswersTheRealPathOfContentAndFileUris() throws Exception {
        // The provider answers this path for any content uri, so the uri's last number plays no
        // part.
        MediaProvider.picked = ext + "/DCIM/photo.jpg";
        PageCalls calls = PageCalls.exec(main, "Page2", "getSelectTraceImage2", "1");
        ShadowActivity.IntentForResult pick = nextStarted(main);
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.intent.getData());
        // A content uri is turned into a path through the provider's DATA column.
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        assertEquals(ext + "/DCIM/photo.jpg", calls.ok());

        calls = PageCalls.exec(main, "Page2", "getSelectTraceImage2", "1");
        File file = new File(ext, "Download/page.png");
        // A file uri is answered with its own path, without a query.
        shadowOf(main).receiveResult(nextStarted(main).intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        assertEquals(file.getPath(), calls.ok());
    }

    @Test
    public void traceImageFolderListsImagesOneALine() throws Exception {
        File folder = new File(ext, "_tracePics");
        // An empty folder answers an empty string, and the call creates the folder.
        assertEquals("", PageCalls.exec(main, "Page2", "getLoadDivSelectTraceImage").ok());
        assertTrue(folder.isDirectory());

        write(new File(folder, "a.jpg"), new byte[] {1});
        write(new File(folder, "notes.txt"), new byte[] {1});
        // Each image name ends with a newline; the text file is left out.
        assertEquals("a.jpg\n", PageCalls.exec(main, "Page2", "getLoadDivSelectTraceImage").ok());
    }

    @Test
    public void searchOnWebSavesTheFollowedImage() throws Exception {
        final byte[] png = {(byte) 0x89, 'P', 'N', 'G', 13, 10};
        // Port 0 lets the system pick a free port, which is read back through getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every path gets the same bytes, with their exact length as Content-Length.
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws java.io.IOException {
                exchange.sendResponseHeaders(200, png.length);
                exchange.getResponseBody().write(png);
                exchange.close();
            }
        });
        server.start();
        try {
            String address = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
            PageCalls calls = PageCalls.exec(main, "Page2", "searchTracePage");
            ShadowActivity.IntentForResult started = nextStarted(main);
            // The search activity is built from the intent main started, so its result can be
            // handed back to main below.
            pageSearch search = Robolectric.buildActivity(pageSearch.class, started.intent).setup().get();

            ((EditText) search.findViewById(R.id.urlField)).setText(address);
            search.findViewById(R.id.goButton).performClick();
            WebView webView = search.findViewById(R.id.webView1);
            assertEquals(address, shadowOf(webView).getLastLoadedUrl());

            // Calling the client directly acts as following an image link; true means the download
            // has started in the background.
            assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, address + "images/rose.png"));
            // Waits up to 10 seconds for the worker thread, idling the main looper so the posted
            // setResult and finish can run.
            long end = System.currentTimeMillis() + 10000;
            while (!search.isFinishing() && System.currentTimeMillis() < end) {
                Thread.sleep(20);
                ShadowLooper.idleMainLooper();
            }
            assertArrayEquals(png, Files.readAllBytes(new File(ext, "_tracePics/rose.png").toPath()));
            assertEquals(Activity.RESULT_OK, shadowOf(search).getResultCode());
            // The result intent carries only the file name; main answers the full path under
            // _tracePics.
            shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(search).getResultIntent());
            assertEquals(ext + "/_tracePics/rose.png", calls.ok());
        } finally {
            // Stopped in finally so the port is released even when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void closeSearchAnswersNothing() throws Exception {
        PageCalls calls = PageCalls.exec(main, "Page2", "searchTracePage");
        ShadowActivity.IntentForResult started = nextStarted(main);
        pageSearch search = Robolectric.buildActivity(pageSearch.class, started.intent).setup().get();
        search.findViewById(R.id.closeButton).performClick();

        assertTrue(search.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(search).getResultCode());
        // A cancelled search with no intent leaves the page without any answer.
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        assertEquals(null, calls.answer());
    }

    @Test
    public void lastTraceImageIsTheLastSelected() throws Exception {
        PageCalls.exec(main, "Page2", "getSelectTraceImage2", "1");
        File file = new File(ext, "Download/page.png");
        shadowOf(main).receiveResult(nextStarted(main).intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));

        // The path from the last gallery pick is kept and returned, so the page can load it again.
        assertEquals(file.getPath(), PageCalls.exec(main, "Page2", "getLoadTraceImage", "").ok());
    }
}
