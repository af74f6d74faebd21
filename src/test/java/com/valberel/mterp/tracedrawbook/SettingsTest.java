/*
 * Checks the settings the start page drives through the plugin. A new pixel ratio is stored in the
 * traceDraws preferences and a restart is offered; the stored ratio sizes the draw view overlay
 * when the activity is created; and the exit question answers the page only for Yes. Dialogs are
 * read through Robolectric's shadows and their buttons clicked, then the main looper is run so
 * queued work finishes.
 */
package com.valberel.mterp.tracedrawbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.DisplayMetrics;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.security.Permission;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /** Keeps restartApp's System.exit(0) from ending the test JVM. */
    private static class NoExit extends SecurityManager {
        /**
         * Every other permission check passes, so only exits are stopped, by turning them into a
         * SecurityException.
         */
        @Override
        public void checkPermission(Permission perm) {
        }

        @Override
        public void checkExit(int status) {
            throw new SecurityException("exit " + status);
        }
    }

    @Test
    public void newPixelRatioIsStoredAndOkRestartsTheApp() throws Exception {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        PageCalls.exec(main, "Page1", "devPixRatio", "2.0");

        assertEquals(2.0f, main.getSharedPreferences("traceDraws", Context.MODE_PRIVATE).getFloat("curPixRatio", 0), 0);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Application settings updated.", shadowOf(dialog).getTitle().toString());
        // Installed only around the click and removed in finally, so other tests run with no
        // security manager.
        System.setSecurityManager(new NoExit());
        try {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
        } finally {
            System.setSecurityManager(null);
        }
        // The restart shows up as an alarm whose pending intent targets MainActivity.
        AlarmManager alarms = (AlarmManager) main.getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        assertEquals(MainActivity.class.getName(), shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation)
                .getSavedIntent().getComponent().getClassName());

        // Sending the same ratio again shows no new dialog: the latest dialog is still the first
        // one.
        PageCalls.exec(main, "Page1", "devPixRatio", "2.0");
        assertSame(dialog, ShadowAlertDialog.getLatestDialog());
    }

    @Test
    public void overlayTakesItsSizeFromTheStoredRatio() {
        // The first activity only writes the preference; the second one reads it while it is
        // created.
        Robolectric.setupActivity(MainActivity.class).getSharedPreferences("traceDraws", Context.MODE_PRIVATE)
                .edit().putFloat("curPixRatio", 2f).commit();
        MainActivity main = Robolectric.setupActivity(MainActivity.class);

        DisplayMetrics metrics = new DisplayMetrics();
        main.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) main.findViewById(R.id.draw_view).getLayoutParams();
        // With ratio 2 the width loses 4, a 2 pixel margin on each side, and the height loses 260,
        // of which 128 is the top margin.
        assertEquals(metrics.widthPixels - 4, params.width);
        assertEquals(metrics.heightPixels - 260, params.height);
        assertEquals(2, params.leftMargin);
        assertEquals(128, params.topMargin);
    }

    @Test
    public void confirmExitAnswersYesOnlyForYes() throws Exception {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        PageCalls yes = PageCalls.exec(main, "Page1", "verifyExit", "");
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Exit Application ?", shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Yes", yes.ok());

        PageCalls no = PageCalls.exec(main, "Page1", "verifyExit", "");
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Pressing No sends nothing at all, not even an error, so neither of the page's callbacks
        // runs for it.
        assertTrue(no.results.isEmpty());
    }
}
