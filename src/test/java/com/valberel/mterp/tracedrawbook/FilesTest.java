/*
 * Exercises the plugin's file actions from both pages against Robolectric's external storage, with
 * the data folder at tracedrawbooks/data under it. Helpers write and read UTF-8 text and sort
 * comma-separated listings, since directory listing order is not guaranteed. Each test sets up
 * files, runs one action through PageCalls and checks the answer and what is on disk, including
 * names with '..' that would reach outside the folder.
 */
package com.valberel.mterp.tracedrawbook;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.util.Base64;
import android.widget.PopupWindow;

import org.apache.cordova.PluginResult;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class FilesTest {

    private MainActivity main;
    private File ext;
    private File data;

    @Before
    public void start() {
        // A running MainActivity is needed for its Cordova plugin manager; a fresh one is made for
        // each test.
        main = Robolectric.setupActivity(MainActivity.class);
        ext = Environment.getExternalStorageDirectory();
        data = new File(ext, "tracedrawbooks/data");
    }

    private static void write(File file, String text) throws Exception {
        // Creates missing parent folders so tests can write nested paths in one step.
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write(text.getBytes(StandardCharsets.UTF_8));
        out.close();
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private static String[] sorted(String list) {
        // An empty answer splits into one empty name, so an empty listing would compare as [""].
        String[] names = list.split(",");
        Arrays.sort(names);
        return names;
    }

    @Test
    public void addFolderMakesItOnceAndFailsWithoutParent() throws Exception {
        File project = new File(ext, "projectA");
        assertEquals("success", PageCalls.exec(main, "Page1", "doAddFolder", project.getPath()).ok());
        assertTrue(project.isDirectory());
        // Asking again for an existing folder still answers success.
        assertEquals("success", PageCalls.exec(main, "Page1", "doAddFolder", project.getPath()).ok());
        // The parent 'missing' does not exist and is not created, so only the last level is ever
        // made.
        assertEquals("fail to create...", PageCalls.exec(main, "Page1", "doAddFolder", ext + "/missing/projectB").ok());
    }

    @Test
    public void listProjectFoldersLeavesFilesOut() throws Exception {
        new File(data, "projectA").mkdirs();
        new File(data, "projectB").mkdirs();
        write(new File(data, "notes.txt"), "x");

        assertArrayEquals(new String[] {"projectA", "projectB"},
                sorted(PageCalls.exec(main, "Page1", "folderListAll", data.getPath()).ok()));
    }

    @Test
    public void dataFolderNameOnBothPages() throws Exception {
        assertEquals(data.getPath(), PageCalls.exec(main, "Page1", "getDataFolderName").ok());
        assertEquals(data.getPath(), PageCalls.exec(main, "Page2", "getDataFolderName").ok());
    }

    @Test
    public void listImagesLeavesOtherFilesAndFoldersOut() throws Exception {
        File folder = new File(data, "projectA");
        write(new File(folder, "a.jpg"), "x");
        write(new File(folder, "b.jpeg"), "x");
        write(new File(folder, "c.png"), "x");
        write(new File(folder, "notes.txt"), "x");
        // A folder whose name ends in .png is still left out, so the check looks at files and not
        // only at names.
        new File(folder, "d.png").mkdirs();

        assertArrayEquals(new String[] {"a.jpg", "b.jpeg", "c.png"},
                sorted(PageCalls.exec(main, "Page2", "folderListAll", folder.getPath()).ok()));
    }

    @Test
    public void imageGridPopupShows() throws Exception {
        // Cordova calls the plugin on the web view's bridge thread, not on the UI thread.
        final Exception[] failed = {null};
        // An assertion thrown inside the thread would not fail the test, so the exception is kept
        // and checked after join.
        Thread bridge = new Thread(new Runnable() {
            public void run() {
                try {
                    PageCalls.exec(main, "Page2", "folderListAll2");
                } catch (Exception e) {
                    failed[0] = e;
                }
            }
        });
        bridge.start();
        bridge.join();
        // Runs what the plugin posted to the main looper, such as showing the popup, before the
        // checks.
        ShadowLooper.idleMainLooper();

        assertNull(failed[0]);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
    }

    @Test
    public void loadTextAnswersTheFileOrCancel() throws Exception {
        write(new File(data, "projectA/backup.txt"), "line 1\nline 2\n");
        // This file sits two levels above projectA, which is where '../../secret.txt' from that
        // folder would land.
        write(new File(ext, "tracedrawbooks/secret.txt"), "x");

        assertEquals("line 1\nline 2\n", PageCalls.exec(main, "Page2", "doLoadTxt", "projectA", "backup.txt").ok());
        for (String name : new String[] {"missing.txt", "../../secret.txt"}) {
            // A missing file and a name climbing out of the data folder both get the same ERROR
            // with the message Cancel.
            PluginResult answer = PageCalls.exec(main, "Page2", "doLoadTxt", "projectA", name).answer();
            assertEquals(PluginResult.Status.ERROR.ordinal(), answer.getStatus());
            assertEquals("Cancel", answer.getStrMessage());
        }
    }

    @Test
    public void saveTextWritesOnlyInsideTheDataFolder() throws Exception {
        assertEquals("Saved backup file... backup.txt",
                PageCalls.exec(main, "Page2", "SaveTxt", "projectA", "backup.txt", "page text").ok());
        assertEquals("page text", read(new File(data, "projectA/backup.txt")));

        // From data/projectA, '../../outside.txt' would resolve to tracedrawbooks/outside.txt;
        // only the file's absence is checked, not the answer.
        PageCalls.exec(main, "Page2", "SaveTxt", "projectA", "../../outside.txt", "page text");
        assertFalse(new File(ext, "tracedrawbooks/outside.txt").exists());

        // A file name that is a folder already can't be written: the page is told so.
        new File(data, "projectA/pages").mkdirs();
        PluginResult answer = PageCalls.exec(main, "Page2", "SaveTxt", "projectA", "pages", "page text").answer();
        assertEquals(PluginResult.Status.ERROR.ordinal(), answer.getStatus());
    }

    @Test
    public void saveDrawingDecodesIntoTheFolderOnly() throws Exception {
        File folder = new File(data, "projectA");
        String base64 = Base64.encodeToString(new byte[] {(byte) 0x89, 'P', 'N', 'G'}, Base64.DEFAULT);
        // All three save actions take base64, folder and file name in that order and answer alike.
        for (String command : new String[] {"doSaveCommands", "doSaveCommands2", "doSaveShareCommands2"}) {
            File file = new File(folder, command + ".png");
            assertEquals("Saved File... " + file.getName(),
                    PageCalls.exec(main, "Page2", command, base64, folder.getPath(), file.getName()).ok());
            // The same four bytes must come back from disk, so each action decodes the base64 into
            // exactly the file named.
            assertArrayEquals(new byte[] {(byte) 0x89, 'P', 'N', 'G'}, Files.readAllBytes(file.toPath()));
        }
        // A name with '..' is refused with an error before anything is written next to projectA.
        PluginResult answer = PageCalls.exec(main, "Page2", "doSaveCommands", base64, folder.getPath(), "../outside.png").answer();
        assertEquals(PluginResult.Status.ERROR.ordinal(), answer.getStatus());
        assertEquals("Invalid file path", answer.getStrMessage());
        assertFalse(new File(data, "outside.png").exists());
    }

    @Test
    public void sharePngStartsAChooserForTheFile() throws Exception {
        File png = new File(data, "projectA/Page_1.png");
        write(png, "x");
        PageCalls.exec(main, "Page2", "sharePng", png.getParent(), png.getName());

        // The plugin wraps an ACTION_SEND in a chooser; the file is passed as the intent data with
        // a wildcard image type.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(Uri.fromFile(png), share.getData());
        assertEquals("image/*", share.getType());

        // With no activity to take the share, the page gets an error.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        PluginResult answer = PageCalls.exec(main, "Page2", "sharePng", png.getParent(), png.getName()).answer();
        assertEquals(PluginResult.Status.ERROR.ordinal(), answer.getStatus());
    }
}
