/*
 * WebView that turns a two-finger pinch into one text-zoom step per gesture, between 115 and 160
 * in steps of 15. When a second finger goes down, both positions are recorded and zoomPending is
 * set. Move events compare the finger distance with that baseline, and once it changes by more
 * than 10 px one step is applied and zoomPending is cleared until the next pinch.
 */
package cn.melrenia.qjm.compotent;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

public class NewsScaleWebView extends WebView {
    /**
     * textZoom starts at 115 and stays within 115..160; it and zoomPending are changed under lock.
     */
    volatile boolean zoomPending = false;
    int textZoom = 115;
    Object lock = new Object();

    public NewsScaleWebView(Context context) {
        super(context);
    }

    private float distance(float x0, float y0, float x1, float y1) {
        float dx = Math.abs(x0 - x1);
        float dy = Math.abs(y0 - y1);
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    private float prevX0;
    private float prevY0;
    private float prevX1;
    private float prevY1;
    private float currX0;
    private float currY0;
    private float currX1;
    private float currY1;

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int action = ev.getAction();
        switch (action) {
            // getAction is not masked here, so this case only matches when the finger going down
            // has pointer index 1.
            case MotionEvent.ACTION_POINTER_2_DOWN:
                if (ev.getPointerCount() == 2) {
                    prevX0 = ev.getX(0);
                    prevY0 = ev.getY(0);
                    prevX1 = ev.getX(1);
                    prevY1 = ev.getY(1);
                    zoomPending = true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (ev.getPointerCount() == 2){
                    currX0 = ev.getX(0);
                    currY0 = ev.getY(0);
                    currX1 = ev.getX(1);
                    currY1 = ev.getY(1);

                    synchronized (lock) {
                        float dis1 = distance(prevX0, prevY0, prevX1, prevY1);
                        float dis2 = distance(currX0, currY0, currX1, currY1);
                        // While the change is 10 px or less the baseline moves to the current
                        // positions, so the change must exceed 10 px between two consecutive
                        // moves. At 160, a spread computes 175, clamps back to 160 and passes the
                        // event on with zoomPending still set; at 130, a pinch gives 115.
                        if (zoomPending && textZoom >= 115 && textZoom <= 160 && Math.abs(dis2 - dis1) > 10) { // this ensures zoom only once during events sequence.
                            if (dis2 - dis1 > 0) {
                                textZoom += 15;
                                if (textZoom > 160) {
                                    textZoom = 160;
                                    return super.onTouchEvent(ev);
                                }
                            } else {
                                textZoom -= 15;
                                if (textZoom < 115) {
                                    textZoom = 115;
                                    return super.onTouchEvent(ev);
                                }
                            }
                            // An applied step consumes the event, so the base WebView does not see
                            // it.
                            getSettings().setTextZoom(textZoom);
                            zoomPending = false;
                            return true;
                        } else {
                            prevX0 = currX0;
                            prevY0 = currY0;
                            prevX1 = currX1;
                            prevY1 = currY1;
                        }
                    }
                }
                break;
        }
        return super.onTouchEvent(ev);
    }

    public NewsScaleWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NewsScaleWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
