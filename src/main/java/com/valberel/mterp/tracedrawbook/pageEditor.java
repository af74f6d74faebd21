/*
 * Hosts a Cordova web page for editing one project page and bridges the native DrawView's touch
 * events into that page's JavaScript. onCreate reads the page location from the launching intent,
 * records it in shared preferences and loads the page. It then registers a listener that turns
 * every DrawView callback into a javascript: URL call. The back key is likewise forwarded to the
 * page's backKeyDown handler.
 */
package com.valberel.mterp.tracedrawbook;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PointF;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import org.apache.cordova.CordovaActivity;

public class pageEditor extends CordovaActivity {

    private DrawView drawView;
    String ProjectPagePath, ProjectTempPath, pageCurName ;
    public static final String MyPREFERENCES = "traceDraws" ;
    SharedPreferences sharedpreferences;
    public String curProjectPagePath ="";
    private static final int SELECT_PICTURE = 1;
    private String selectedImagePath = "";
    private String filemanagerstring;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The launching intent must carry extras with ProjectPagePath, pageCurName and
        // ProjectTempPath, since the bundle is used without a null check.
        Bundle b = this.getIntent().getExtras();
        ProjectPagePath = b.getString("ProjectPagePath");
        pageCurName = b.getString("pageCurName");
        ProjectTempPath = b.getString("ProjectTempPath");

        sharedpreferences = getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE);
        // commit writes synchronously, so the stored curPagePath is in place before the page below
        // starts loading.
        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putString("traceImagePath", "amased");
        editor.putString("curPagePath",ProjectPagePath+ "/"+pageCurName);
        editor.commit();
        curProjectPagePath =ProjectPagePath+ "/"+pageCurName;

        this.loadUrl("file:///android_asset/www/page2.html");

        // draw_view must exist in the activity's content view, as the next line dereferences it.
        drawView = findViewById(R.id.draw_view);
        drawView.setVisibility(View.VISIBLE);
        //note: we listen to the touch events in the drawview
        //which has been modified to provide
        //touch screen positioning of items
        drawView.setCustomObjectListener(new DrawView.MyCustomObjectListener() {
            @Override
            public void sonarTouchFncn(String touchFcn, PointF actPoint) {
                sonarTouchFcn(touchFcn,actPoint);
            }
            @Override
            public void sonarTouchFncnDbl(String touchFcn,PointF actPoint1, PointF actPoint2) {
                // Orders the pair by x so the page always receives the left point first; (300,50)
                // and (100,80) are passed as (100,80), (300,50).
                if (actPoint1.x <= actPoint2.x) {
                    sonarTouchFcnDbl(touchFcn,actPoint1, actPoint2);
                } else {
                    sonarTouchFcnDbl(touchFcn,actPoint2, actPoint1);
                }
            }
        });

    }

    private void sonarTouchFcn(String actionTouch, PointF actPoint){
        // Inserts actionTouch between single quotes and the coordinates as plain numbers, e.g.
        // sonarTouchFcn('TouchMove',120.0,45.0);
        super.loadUrl("javascript:sonarTouchFcn('"+actionTouch+"'," + actPoint.x + "," + actPoint.y+ ");");
    }
    private void sonarTouchFcnDbl(String actionTouch,PointF actPoint1, PointF actPoint2){
        super.loadUrl("javascript:sonarTouchFcnDbl('"+actionTouch+"'," + actPoint1.x + "," + actPoint1.y+"," + actPoint2.x + "," + actPoint2.y+ ");");
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Every key, not only back, is consumed by returning true; only back is forwarded to the
        // page.
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            super.loadUrl("javascript:backKeyDown()");
        }
        return true;
    }

    private void doUpdateSonarMsg(final String sMsg){
        // The message is placed inside single quotes in the script call.
        super.loadUrl("javascript:doUpdateSonarMsg('"+sMsg +"');");
    }

    public void displayInterstitial()
    {

    }

}
