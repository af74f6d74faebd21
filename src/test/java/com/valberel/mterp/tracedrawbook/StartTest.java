/*
 * Starts the launcher under Robolectric and checks what the rest of the tests rely on: the start
 * page, the plugin and the draw view overlay.
 */
package com.valberel.mterp.tracedrawbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import org.apache.cordova.engine.SystemWebView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherLoadsStartPageWithPluginAndHiddenDrawView() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        SystemWebView webView = PageCalls.webView(activity);

        // The launch url resolves to index.html in the app's www assets.
        assertEquals("file:///android_asset/www/index.html", shadowOf(webView).getLastLoadedUrl());
        assertNotNull(PageCalls.plugin(activity)); // a plugin of another class fails the cast in plugin()
        View drawView = activity.findViewById(R.id.draw_view);
        assertTrue(drawView instanceof DrawView);
        // The overlay starts hidden here; EditorTest expects it to be visible in the editor.
        assertEquals(View.GONE, drawView.getVisibility());
        assertSame(webView.getParent(), drawView.getParent());
        // Prints the running class names to the test output as a quick record of what was set up.
        System.out.println("Started " + activity.getClass().getName() + ": page " + shadowOf(webView).getLastLoadedUrl()
                + ", plugin " + PageCalls.plugin(activity).getClass().getName());
    }
}
