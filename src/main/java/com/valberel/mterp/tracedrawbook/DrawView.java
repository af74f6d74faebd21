/*
 * Captures touch and stylus input on a full-view overlay, turns it into named events for a
 * registered listener, and paints onto an offscreen bitmap that onDraw copies to the screen.
 * onTouchEvent is the hub. Single-pointer pen tracking reports TouchDown, TouchMove and TouchUp
 * with coordinates through sonarTouchFncn. A second finger switches to two-finger mode, which is
 * reported through sonarTouchFncnDbl. The fields pointXSt/pointYSt, bPenOn, touchPenMzr and
 * twoFingerMode carry state from one event to the next, so results depend on Android's usual
 * down-move-up order. setCustomObjectListener must be called before the first touch, since the
 * listener is called without a null check.
 */
package com.valberel.mterp.tracedrawbook;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

public class DrawView extends View {

    private boolean bPenOn = false;
    private Bitmap cacheBitmap = null;
    private int currentPenIdx = 0;
    /**
     * Gate for pen tracking in move events. It is set to 3 on ACTION_DOWN when the contact has a
     * nonzero touch major, raised by one per move with a zero touch major, and reset to 0 on up.
     * Tracking starts once it reaches 3, so a contact reporting zero size is ignored for its first
     * two moves.
     */
    private int touchPenMzr = 0;
    private float penWidth =  800f;
    private boolean typeText = false;
    /**
     * Trail of visited points as "x,y=>" pairs, appended on every tracked down and move; it is
     * emptied only when a two-finger gesture ends.
     */
    private String curPoints ="";
    /**
     * While false, any tool type is tracked as a pen; once set true, only pointers reporting
     * TOOL_TYPE_STYLUS are tracked.
     */
    public  boolean mSonarPenFound =false;
    /**
     * pointXSt/pointYSt hold the stroke's start point, with (0,0) meaning no stroke has started
     * yet; a real touch exactly at the origin is therefore treated as unstarted.
     */
    private float pointX = 0,pointY=0,dx,dy,rdp,pointXSt=0,pointYSt=0,pointXEn=0,pointYEn=0;
    private String touchTypeFcn ="";
    ArrayList<String[]> Cmdlist = new ArrayList<String[]>();
    /**
     * Per-event scratch for up to ten pointer positions; both arrays and tCurMt are reset at the
     * start of every onTouchEvent call.
     */
    float[] touchMtX,touchMtY;  int tCurMt = 0;
    /**
     * Set when a second pointer goes down and cleared when a pointer goes up or the gesture ends;
     * while true, move events skip single-point pen tracking.
     */
    boolean twoFingerMode = false;

    private MyCustomObjectListener listener;

    public interface MyCustomObjectListener {
        public void sonarTouchFncn(String touchFcn, PointF actPoint);
        public void sonarTouchFncnDbl(String touchFcn, PointF actPoint1,PointF actPoint2);
    }

    public DrawView(Context context) {
        super(context);
        listener = null;
    }

    public DrawView(Context context, AttributeSet atr) {
        super(context, atr);

    }

    public void setCustomObjectListener(MyCustomObjectListener listener) {
        this.listener = listener;
    }



    /**
     * Replaces the bitmap with a fresh tinted sheet, discarding everything drawn so far, and
     * redraws. The view must already be laid out, because a zero width or height makes
     * Bitmap.createBitmap throw.
     */
    public void clearScreen() {
        cacheBitmap = newDrawingPaper();
        bPenOn = false;
        invalidate();
    }

    /**
     * Builds a view-sized ARGB bitmap washed with yellow at alpha 35 of 255. As a side effect it
     * resets penWidth to a third of the view width, e.g. 360 for a 1080-pixel-wide view.
     */
    private Bitmap newDrawingPaper() {
        Bitmap bitmap = Bitmap.createBitmap(this.getWidth(), this.getHeight(), Bitmap.Config.ARGB_8888);
        // Create new paint and set some parameters
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(Color.YELLOW);
        paint.setAlpha(35);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        // Create new canvas instance and pass bitmap to it,
        // then fill it with a translucent yellow background
        Canvas canvas = new Canvas(bitmap);
        canvas.drawRect(0,0,this.getWidth(),this.getHeight(),paint);

        canvas.save();

        penWidth = this.getWidth()/3.0f;
        return bitmap;
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        int action = e.getAction();
        // Scratch state is rebuilt for each event, so two-finger positions never carry over from
        // an earlier event.
        tCurMt=0;
        touchMtX = new float[10];
        touchMtY = new float[10];

        final int pointerIndex = e.getActionIndex();  //here we get pointer index from the motion event
        final int pointerId2 = e.getPointerId(pointerIndex); //using the index here we get pointer id

        final int maskedEventCode = e.getActionMasked();

        // A second finger switches to two-finger mode. While twoFingerMode is true, move events skip
        // single-point pen tracking.
        if(maskedEventCode == MotionEvent.ACTION_POINTER_DOWN){
            MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
            coords.x = e.getX(pointerIndex);
            coords.y = e.getY(pointerIndex);

            // The two-finger down and up reports carry placeholder (0,0) points; real positions
            // arrive only with TouchMove.
            listener.sonarTouchFncnDbl("TouchDown", new PointF(0, 0), new PointF(0, 0));
            twoFingerMode = true;
        } else if (maskedEventCode == MotionEvent.ACTION_POINTER_UP) {
            listener.sonarTouchFncnDbl("TouchUp", new PointF(0,0), new PointF(0,0));
            twoFingerMode = false;
        } else if (action == MotionEvent.ACTION_MOVE &&  !(maskedEventCode == MotionEvent.ACTION_POINTER_DOWN) ) {

            MotionEvent.PointerProperties properties = new MotionEvent.PointerProperties();
            MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
            // A zero touch major marks a contact with no reported size; each such move counts
            // toward the threshold of 3 checked below.
            if(e.getTouchMajor() == 0) {
                touchPenMzr = touchPenMzr + 1;
            }
            boolean somePointerMoving = false;

            for (int idx = 0; idx < e.getPointerCount(); ++idx) {
                e.getPointerProperties(idx, properties); //provide the properties of the pointer index
                e.getPointerCoords(idx, coords); // provide the coordinates of the particular pointer

                PointF mPoint = new PointF();
                mPoint.x = e.getX(idx);
                mPoint.y = e.getY(idx);
                touchMtX[tCurMt] = mPoint.x;
                touchMtY[tCurMt] = mPoint.y;
                tCurMt++;
                // From the second pointer on, the first two positions are reported; with three
                // pointers this fires twice in one event, both times with pointers 0 and 1.
                if (tCurMt >= 2 ) {
                    listener.sonarTouchFncnDbl("TouchMove", new PointF(touchMtX[0], touchMtY[0]), new PointF(touchMtX[1], touchMtY[1]));
                }
                //below is for stylus pen
                if (touchPenMzr >= 3 && twoFingerMode == false && (properties.toolType == MotionEvent.TOOL_TYPE_STYLUS || mSonarPenFound == false  )) {
                    //found pen on screen
                    if (bPenOn == false) {
                        bPenOn = true;
                    } else {

                        final int historySize = e.getHistorySize();

                        // historical samples are read but not used
                        for (int i = 0; i < historySize; i++) {
                            e.getHistoricalX(i);
                            e.getHistoricalY(i);
                        }

                        pointX = coords.x;
                        pointY = coords.y;
                    }

                    somePointerMoving = true;

                    // coords holds the pointer currently being looped over, so when several
                    // pointers qualify, the last one wins.
                    pointX = coords.x;
                    pointY = coords.y;

                    pointXEn = coords.x;
                    pointYEn = coords.y;
                    PointF mapPoint = new PointF(pointX ,pointY);
                    curPoints += pointX + "," + pointY + "=>";
                    // If no start point exists yet, as when a zero-size contact only qualifies on
                    // its third move, this move opens the stroke and is reported as TouchDown;
                    // later moves report TouchMove.
                    if(!(pointXSt == 0 && pointYSt == 0)) {
                        listener.sonarTouchFncn("TouchMove", mapPoint);
                    } else {
                        pointXSt = pointX ;
                        pointYSt = pointY;
                        touchTypeFcn = doGetTouchTypeFcn(pointXSt,pointYSt);
                        touchTypeFcn ="TouchDown";
                        listener.sonarTouchFncn(touchTypeFcn, mapPoint);
                    }
                    invalidate();
                }

            }
            // bPenOn drops back to false when no pointer in this event passed the pen test, e.g.
            // when all are fingers while mSonarPenFound is true.
            if (somePointerMoving == false) {
                // no pointer moving
                bPenOn = false;
            }
        } else if (e.getActionMasked() == MotionEvent.ACTION_DOWN ||
                e.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN)
            //covers the first pointer touching the screen
        {
            MotionEvent.PointerProperties properties = new MotionEvent.PointerProperties();
            MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
            for (int idx = 0; idx < e.getPointerCount(); ++idx) {
                // getTouchMajor() without an index reads the first pointer, so its size decides
                // for every pointer in the loop; a positive size opens the move-tracking gate at
                // once.
                if (e.getTouchMajor() > 0) {
                    touchPenMzr = 3;
                    e.getPointerProperties(idx, properties); //provide the properties of the pointer index
                    e.getPointerCoords(idx, coords); //provide the coordinates of the particular pointer
                    if (  properties.toolType == MotionEvent.TOOL_TYPE_STYLUS || mSonarPenFound == false  ) {  //if stylus
                        bPenOn = true; //pen is on the screen

                        pointX = coords.x;
                        pointY = coords.y;
                        pointXSt = coords.x;
                        pointYSt = coords.y;
                        PointF mapPoint = new PointF(pointX, pointY);
                        curPoints += pointX + "," + pointY + "=>";
                        // A down exactly at (0,0) is not reported, matching the convention that a
                        // zero start means no stroke.
                        if(!(pointXSt == 0 && pointYSt == 0)) {
                            listener.sonarTouchFncn("TouchDown", mapPoint);
                        }
                        invalidate();
                    }
                }
            }
        }
        else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
        {
            bPenOn = false;
            touchPenMzr = 0;
            PointF mapPoint = new PointF(pointX ,pointY);
            // Guarantees a TouchDown before the TouchUp for a single-pointer gesture that never
            // started a stroke, such as a zero-size contact lifted before its third move; it uses
            // the last tracked point.
            if(twoFingerMode == false && pointXSt == 0 && pointYSt == 0 ) {
                pointXSt = pointX;
                pointYSt = pointY;
                touchTypeFcn = doGetTouchTypeFcn(pointXSt,pointYSt);
                touchTypeFcn ="TouchDown";
                listener.sonarTouchFncn(touchTypeFcn, mapPoint);
            }

            PointF mapPoint3 = new PointF(0 ,0);
            // Clearing the start point makes the next gesture begin a new stroke, and clearScreen
            // wipes the bitmap so each gesture starts on a blank sheet.
            pointXSt = 0; pointYSt =0;
            clearScreen();

            if(twoFingerMode ==false) {
                // TouchUp is reported at (0,0) rather than at the lift point; the last position
                // was already sent with the preceding move.
                listener.sonarTouchFncn("TouchUp", mapPoint3);
            } else {

                if (tCurMt >= 2 ) {
                    listener.sonarTouchFncnDbl("TouchUp", new PointF(0,0), new PointF(0,0));
                }
                // Leaving two-finger mode also empties the recorded point trail.
                twoFingerMode = false;
                curPoints = "";

            }
        }
        // Every event is consumed, so the view keeps receiving the rest of each gesture.
        return true;
    }


    /**
     * Stroke width scales with screen density at 5 dp times penSize; density 2 and penSize 3 give
     * 30 pixels. It draws straight onto cacheBitmap, which must already exist.
     */
    private void drawLine(float startX, float startY, float stopX, float stopY,float penSize) {
        Canvas canvas = new Canvas(cacheBitmap);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(Color.GREEN);
        float width =  (5 * getResources().getDisplayMetrics().density) *penSize;
        paint.setStrokeWidth(width);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);

        canvas.drawLine(startX, startY, stopX, stopY, paint);
        canvas.save();
    }

    /**
     * Writes the label followed by the coordinates at the fixed position (10,100) in 40-pixel
     * text, creating the bitmap first if none exists; wText is only stored in rdp.
     */
    private void addText(float xText,float yText,float wText,String typetxt) {
        if (cacheBitmap == null) {
            cacheBitmap = newDrawingPaper();
        }
        rdp = wText;

        Canvas canvas = new Canvas(cacheBitmap);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(Color.GREEN);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        float size = 40 ;
        paint.setTextSize(size);
        canvas.drawText(typetxt + "<>" +xText + "," + yText , 10,100,paint);

        canvas.save();
    }

    /**
     * Draws a filled 56-pixel square with its top-left corner at the given point and remembers
     * that point in dx/dy.
     */
    private void addSquare(float xText,float yText,float wText) {
        float size = 56;

        if (cacheBitmap == null) {
            cacheBitmap = newDrawingPaper();
        }
        dx = xText; dy = yText;

        Canvas canvas = new Canvas(cacheBitmap);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(Color.GREEN);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        canvas.drawRect(xText, yText, xText + size, yText+ size,paint);

        canvas.save();
    }

    private void addDrop(float xText,float yText,float wText) {
        if (cacheBitmap == null) {
            cacheBitmap = newDrawingPaper();
        }
        dx = xText; dy = yText;
        rdp = wText;
        Canvas canvas = new Canvas(cacheBitmap);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(Color.GREEN);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        // The radius is 25 × density × wText / 10, i.e. 2.5 dp per unit of wText; density 2 and
        // wText 4 give 20 pixels.
        float width =  (25 * getResources().getDisplayMetrics().density) * wText;
        width = width / 10;
        canvas.drawCircle(xText, yText, width, paint);

        canvas.save();

    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Nothing is shown until the bitmap exists, that is, before the first clearScreen or add
        // call.
        if (cacheBitmap != null) {
            canvas.drawBitmap(cacheBitmap, 0, 0, null);
        }

    }


    /**
     * Maps a start point in view pixels to a toolbar zone. x below 64 is the left column and 64 to
     * 127 the right, each split into 56-pixel rows by y; x of 128 or more gives "TouchDown". For
     * example (100, 150) is in the right column with y in (112, 168], giving "touchZoomReset".
     * Left-column points below y 392 and right-column points below y 504 match no zone and return
     * the empty string.
     */
    private String doGetTouchTypeFcn(float pointXSt,float pointYSt){
        String touchTypeFcn = "";
        if ( pointXSt < 128) {
            if (pointXSt < 64) {
                if (pointYSt <= 56 ){
                    touchTypeFcn = "touchPencil";
                }else if(pointYSt <= 112 ) {
                    touchTypeFcn = "touchEraser";
                }else if ( pointYSt <= 168) {
                    touchTypeFcn = "touchClear";
                }else if ( pointYSt <= 224) {
                    touchTypeFcn = "touchUndo";
                }else if (pointYSt <= 280) {
                    touchTypeFcn = "touchRedo";
                }else if (pointYSt <= 336) {
                    touchTypeFcn = "touchInsertImage";
                }else if ( pointYSt <= 392) {
                    touchTypeFcn = "touchPreviewColor";
                }else if (pointYSt < 448){
                }else if (pointYSt == 448) {
                } else {

                }
            } else {
                if (pointYSt <= 56 ){
                    touchTypeFcn = "touchZoomPlus";
                }else if(pointYSt <= 112 ){
                    touchTypeFcn = "touchZoomMinus";
                }else if (pointYSt <= 168){
                    touchTypeFcn = "touchZoomReset";
                }else if (pointYSt <= 224 )  {
                    touchTypeFcn = "touchZoomPan";
                }else if (pointYSt <= 280 ) {
                    touchTypeFcn = "touchImgShare";
                }else if (pointYSt <= 336 ) {
                    touchTypeFcn = "touchSelectTrace";
                }else if (pointYSt <= 392 ) {
                    touchTypeFcn = "touchAdjustTrace";
                }else if (pointYSt <= 448 ) {
                    touchTypeFcn = "touchToggleTrace";
                }else if (pointYSt <= 504 ) {
                    touchTypeFcn = "touchLoadPages";
                }

            }

        } else {
            touchTypeFcn ="TouchDown";
        }
        return touchTypeFcn;
    }

}
