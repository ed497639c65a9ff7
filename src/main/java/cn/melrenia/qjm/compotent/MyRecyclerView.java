/*
 * RecyclerView that is slower to take a gesture from its children. It intercepts a move only after
 * the tracked pointer passes touchSlop along an axis the layout manager can scroll, and only if
 * that axis dominates or the layout scrolls both ways. It follows one active pointer and its start
 * point through down, pointer-down and pointer-up events. Once the list is already dragging, every
 * event goes to the base class.
 */
package cn.melrenia.qjm.compotent;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import androidx.annotation.Nullable;
import androidx.core.view.MotionEventCompat;
import androidx.core.view.ViewConfigurationCompat;
import androidx.recyclerview.widget.RecyclerView;

public class MyRecyclerView extends RecyclerView {

    /**
     * The pointer whose start point initialX and initialY hold; it is -1 until the first down
     * event.
     */
    private int activePointerId = -1;
    private int touchSlop;
    private int initialY;
    private int initialX;

    public MyRecyclerView(Context context) {
        this(context, null);
    }

    public MyRecyclerView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MyRecyclerView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        touchSlop = ViewConfiguration.get(getContext())
                .getScaledTouchSlop();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {

        int action = MotionEventCompat.getActionMasked(ev);
        int actionIndex = MotionEventCompat.getActionIndex(ev);

        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                activePointerId = MotionEventCompat.getPointerId(ev, 0);
                // Adding 0.5 before truncating rounds positive coordinates to the nearest pixel.
                initialX = (int) (ev.getX() + 0.5f);
                initialY = (int) (ev.getY() + 0.5f);
                return super.onInterceptTouchEvent(ev);
            }

            case MotionEvent.ACTION_POINTER_DOWN: {
                // A new finger takes over tracking, and its position becomes the start point for
                // the slop check.
                activePointerId = MotionEventCompat.getPointerId(ev, actionIndex);
                initialX = (int) (MotionEventCompat.getX(ev, actionIndex) + 0.5f);
                initialY = (int) (MotionEventCompat.getY(ev, actionIndex) + 0.5f);
                return super.onInterceptTouchEvent(ev);
            }

            case MotionEvent.ACTION_MOVE: {
                final int index = MotionEventCompat.findPointerIndex(ev, activePointerId);
                // The tracked pointer is not in this event, so nothing is intercepted.
                if (index < 0) {
                    return false;
                }

                final int x = (int) (MotionEventCompat.getX(ev, index) + 0.5f);
                final int y = (int) (MotionEventCompat.getY(ev, index) + 0.5f);
                if (getScrollState() != SCROLL_STATE_DRAGGING) {
                    final int dx = x - initialX;
                    final int dy = y - initialY;
                    boolean xIntercept = false;
                    boolean yIntercept = false;
                    boolean canScrollHorizontally = getLayoutManager().canScrollHorizontally();
                    boolean canScrollVertically = getLayoutManager().canScrollVertically();
                    // Take a vertical-only list with touchSlop 8. A move of dx 20, dy 10 sets
                    // neither flag and stays with the child, while dx 10, dy 20 sets yIntercept;
                    // even then the base class must also agree to intercept.
                    if (canScrollHorizontally && Math.abs(dx) > touchSlop && (Math.abs(dx) >= Math.abs(dy) || canScrollVertically)) {
                        xIntercept = true;
                    }
                    if (canScrollVertically && Math.abs(dy) > touchSlop && (Math.abs(dy) >= Math.abs(dx) || canScrollHorizontally)) {
                        yIntercept = true;
                    }
                    if ((xIntercept || yIntercept) && super.onInterceptTouchEvent(ev)) {
                        return true;
                    } else {
                        return false;
                    }
                }
                return super.onInterceptTouchEvent(ev);
            }

            // When the tracked pointer lifts, another remaining pointer takes over from its
            // current position.
            case MotionEvent.ACTION_POINTER_UP: {
                if (MotionEventCompat.getPointerId(ev, actionIndex) == activePointerId) {
                    // Of the first two pointers, the one that did not lift becomes the tracked
                    // one.
                    final int newIndex = actionIndex == 0 ? 1 : 0;
                    activePointerId = MotionEventCompat.getPointerId(ev, newIndex);
                    initialX = (int) (MotionEventCompat.getX(ev, newIndex) + 0.5f);
                    initialY = (int) (MotionEventCompat.getY(ev, newIndex) + 0.5f);
                }
                return super.onInterceptTouchEvent(ev);
            }

            default: {
                return super.onInterceptTouchEvent(ev);
            }
        }
    }

    @Override
    public void setScrollingTouchSlop(int slopConstant) {
        super.setScrollingTouchSlop(slopConstant);
        final ViewConfiguration vc = ViewConfiguration.get(getContext());
        switch (slopConstant) {
            // Uses the same slop the base class picks for this constant; any other value leaves
            // touchSlop unchanged.
            case TOUCH_SLOP_DEFAULT: {
                touchSlop = vc.getScaledTouchSlop();
            }
            break;
            case TOUCH_SLOP_PAGING: {
                touchSlop = ViewConfigurationCompat.getScaledPagingTouchSlop(vc);
            }
        }
    }

}
