/*
 * Drives the page editor through Robolectric: openEditor builds it with the three extras the
 * launcher page passes, touch builds multi-pointer events, and PageCalls plays the JavaScript side
 * of plugin calls and reads the last url the web view loaded. The tests check the intent that
 * opens the editor, the page and preferences it sets up, how touches on the draw view become
 * javascript calls, the back key and closing.
 */
package com.valberel.mterp.tracedrawbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PointF;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EditorTest {

    /**
     * The extras name the project folder, the page and a temp folder; setup takes the activity
     * through create, start and resume.
     */
    private static pageEditor openEditor() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), pageEditor.class)
                .putExtra("ProjectPagePath", "/data/projectA")
                .putExtra("pageCurName", "Page_1")
                .putExtra("ProjectTempPath", "/temp");
        return Robolectric.buildActivity(pageEditor.class, intent).setup().get();
    }

    /** A touch event whose pointers have the given contact size, at x0,y0, x1,y1, ... */
    private static MotionEvent touch(int action, float touchMajor, float... xy) {
        // xy holds x,y pairs, so five values would give two pointers and the last value would be
        // ignored.
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
            coords[i].pressure = 1;
            coords[i].size = 1;
            coords[i].touchMajor = touchMajor;
        }
        // Pointer ids match their index; down and event times, meta and button state, device, edge
        // flags, source and flags are all zero, and both precisions are 1.
        return MotionEvent.obtain(0, 0, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void openPageStartsEditorWithItsExtras() throws Exception {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        // The temp path the editor gets is fixed under external storage and is not taken from the
        // page arguments.
        PageCalls.exec(main, "Page1", "doLoadPageCur", "/data/projectA", "Page_1");

        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(pageEditor.class.getName(), started.getComponent().getClassName());
        assertEquals("/data/projectA", started.getStringExtra("ProjectPagePath"));
        assertEquals("Page_1", started.getStringExtra("pageCurName"));
        assertEquals(Environment.getExternalStorageDirectory() + "/tracedrawbooks/temp", started.getStringExtra("ProjectTempPath"));
    }

    @Test
    public void editorStoresPageLoadsPage2AndShowsDrawView() throws Exception {
        pageEditor editor = openEditor();

        SharedPreferences prefs = editor.getSharedPreferences("traceDraws", Context.MODE_PRIVATE);
        // The stored page path is the folder and the page name joined with a slash.
        assertEquals("/data/projectA/Page_1", prefs.getString("curPagePath", null));
        assertTrue(prefs.contains("traceImagePath"));
        assertEquals("file:///android_asset/www/page2.html", PageCalls.lastUrl(editor));
        assertEquals(View.VISIBLE, editor.findViewById(R.id.draw_view).getVisibility());
        assertEquals("/data/projectA/Page_1", PageCalls.exec(editor, "Page2", "getPageDataFolderName").ok());
    }

    @Test
    public void touchesReachThePage() {
        pageEditor editor = openEditor();
        View drawView = editor.findViewById(R.id.draw_view);

        drawView.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 5, 50, 60));
        assertEquals("javascript:sonarTouchFcn('TouchDown',50.0,60.0);", PageCalls.lastUrl(editor));
        drawView.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 5, 70, 80));
        assertEquals("javascript:sonarTouchFcn('TouchMove',70.0,80.0);", PageCalls.lastUrl(editor));

        // Pointer index 1 is packed above ACTION_POINTER_INDEX_SHIFT, so this is the second finger
        // going down while the first one stays.
        int secondDown = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
        drawView.dispatchTouchEvent(touch(secondDown, 5, 70, 80, 20, 90));
        // The starts and ends of two-finger gestures carry zero coordinates; only moves carry both
        // points.
        assertEquals("javascript:sonarTouchFcnDbl('TouchDown',0.0,0.0,0.0,0.0);", PageCalls.lastUrl(editor));
        drawView.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 5, 300, 50, 100, 80));
        // The pair arrives as (100,80) then (300,50): in both moves here the point with the
        // smaller x comes first, whatever the pointer order.
        assertEquals("javascript:sonarTouchFcnDbl('TouchMove',100.0,80.0,300.0,50.0);", PageCalls.lastUrl(editor));
        drawView.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 5, 90, 40, 200, 60));
        assertEquals("javascript:sonarTouchFcnDbl('TouchMove',90.0,40.0,200.0,60.0);", PageCalls.lastUrl(editor));
        int secondUp = MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
        drawView.dispatchTouchEvent(touch(secondUp, 5, 90, 40, 200, 60));
        assertEquals("javascript:sonarTouchFcnDbl('TouchUp',0.0,0.0,0.0,0.0);", PageCalls.lastUrl(editor));

        drawView.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 5, 90, 40));
        // Once the second finger lifts, the single-finger call is used again for the final up.
        assertEquals("javascript:sonarTouchFcn('TouchUp',0.0,0.0);", PageCalls.lastUrl(editor));
    }

    @Test
    public void drawViewRulesForStartAndContactSize() {
        final List<String> sent = new ArrayList<String>();
        DrawView view = new DrawView(RuntimeEnvironment.getApplication());
        // Laid out directly, with no activity, so the listener below is the only receiver of
        // calls.
        view.layout(0, 0, 200, 300);
        view.setCustomObjectListener(new DrawView.MyCustomObjectListener() {
            public void sonarTouchFncn(String touchFcn, PointF actPoint) {
                sent.add(touchFcn + " " + actPoint.x + "," + actPoint.y);
            }
            public void sonarTouchFncnDbl(String touchFcn, PointF actPoint1, PointF actPoint2) {
                // Two-finger calls are recorded by name only; none are expected in this test.
                sent.add(touchFcn + " dbl");
            }
        });

        // Moves with zero contact size: the pen is tracked from the third on.
        view.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 0, 10, 20));
        view.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 0, 11, 21));
        assertTrue(sent.isEmpty());
        view.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 0, 12, 22));
        view.onTouchEvent(touch(MotionEvent.ACTION_UP, 0, 12, 22));
        assertEquals("[TouchDown 12.0,22.0, TouchUp 0.0,0.0]", sent.toString());

        // A down at exactly (0,0) sends nothing; the next tracked move sends TouchDown.
        sent.clear();
        view.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 5, 0, 0));
        assertTrue(sent.isEmpty());
        view.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 5, 30, 40));
        view.onTouchEvent(touch(MotionEvent.ACTION_UP, 5, 30, 40));
        assertEquals("[TouchDown 30.0,40.0, TouchUp 0.0,0.0]", sent.toString());

        // An up with no start recorded sends TouchDown at the last recorded position before TouchUp.
        sent.clear();
        view.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 0, 50, 60));
        view.onTouchEvent(touch(MotionEvent.ACTION_UP, 0, 50, 60));
        // The zero-size down at (50,60) is not recorded, so the start falls back to (30,40) from
        // the previous stroke.
        assertEquals("[TouchDown 30.0,40.0, TouchUp 0.0,0.0]", sent.toString());
    }

    @Test
    public void backKeyCallsThePageAndStays() {
        pageEditor editor = openEditor();
        editor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));

        // The back key becomes a page call instead of the default finish.
        assertEquals("javascript:backKeyDown()", PageCalls.lastUrl(editor));
        assertFalse(editor.isFinishing());
    }

    @Test
    public void closePageFinishesTheEditor() throws Exception {
        pageEditor editor = openEditor();
        PageCalls.exec(editor, "Page2", "closePageNow");

        // isFinishing is true once finish has been called, before the activity is destroyed.
        assertTrue(editor.isFinishing());
    }
}
