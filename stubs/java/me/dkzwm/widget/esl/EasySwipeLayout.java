// Stand-in for dkzwm EasySwipeLayout (me.dkzwm.widget.esl.EasySwipeLayout), not served by the
// registry. A drag that starts at an allowed edge (direction: 1 left, 4 right, combinable) shows a
// bulge with an arrow that grows with the drag; released far enough, it calls the swipe listener.
package me.dkzwm.widget.esl;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class EasySwipeLayout extends FrameLayout {
    private static final int DIRECTION_LEFT = 1;
    private static final int DIRECTION_RIGHT = 4;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;
    private final int touchSlop;
    private int direction = DIRECTION_LEFT;
    private int style = 1;
    private OnSwipeListener swipeListener;
    private int edgeSide;
    private int dragSide;
    private float downX;
    private float downY;
    private float offset;

    public EasySwipeLayout(Context context) {
        super(context);
        density = getResources().getDisplayMetrics().density;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        setWillNotDraw(false);
    }

    public void setDirection(int direction) {
        this.direction = direction;
    }

    /** Style 0 draws nothing while dragging; any other style draws the bulge with an arrow. */
    public void setStyle(int style, String drawerClassName) {
        this.style = style;
    }

    public void setSwipeListener(OnSwipeListener listener) {
        this.swipeListener = listener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!isEnabled()) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                dragSide = 0;
                float edge = 24 * density;
                if ((direction & DIRECTION_LEFT) != 0 && downX < edge) {
                    edgeSide = DIRECTION_LEFT;
                } else if ((direction & DIRECTION_RIGHT) != 0 && downX > getWidth() - edge) {
                    edgeSide = DIRECTION_RIGHT;
                } else {
                    edgeSide = 0;
                }
                return false;
            case MotionEvent.ACTION_MOVE:
                float dx = ev.getX() - downX;
                float dy = ev.getY() - downY;
                boolean inward = edgeSide == DIRECTION_LEFT ? dx > touchSlop : -dx > touchSlop;
                if (edgeSide != 0 && inward && Math.abs(dx) > Math.abs(dy)) {
                    dragSide = edgeSide;
                    return true;
                }
                return false;
            default:
                return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (dragSide == 0) {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                offset = Math.min(Math.abs(event.getX() - downX), triggerDistance() * 1.5f);
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                if (offset >= triggerDistance() && swipeListener != null) {
                    swipeListener.onSwipe(dragSide);
                }
                endDrag();
                break;
            case MotionEvent.ACTION_CANCEL:
                endDrag();
                break;
        }
        return true;
    }

    private float triggerDistance() {
        return 80 * density;
    }

    private void endDrag() {
        dragSide = 0;
        offset = 0;
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (dragSide == 0 || style == 0 || offset <= 0) {
            return;
        }
        float reach = Math.min(offset, triggerDistance()) / 2;
        float x = dragSide == DIRECTION_LEFT ? 0 : getWidth();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0x99000000);
        canvas.drawCircle(x, downY, reach, paint);
        // The arrow points back out of the screen.
        float tip = dragSide == DIRECTION_LEFT ? reach * 0.3f : getWidth() - reach * 0.3f;
        float tail = dragSide == DIRECTION_LEFT ? reach * 0.6f : getWidth() - reach * 0.6f;
        float half = reach * 0.25f;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2 * density);
        paint.setColor(Color.WHITE);
        canvas.drawLine(tail, downY - half, tip, downY, paint);
        canvas.drawLine(tip, downY, tail, downY + half, paint);
    }
}
