/*
 * ViewPager whose paging can be switched off. setViewTouchMode starts or ends a fake drag and sets
 * touchDisabled, which stops arrow-key paging and touch interception. Otherwise arrow keys only
 * page left or right, and an IllegalArgumentException from the base touch handling is swallowed
 * and treated as an unhandled event.
 */
package cn.melrenia.qjm.compotent;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class IndexViewPager extends ViewPager {


    public IndexViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private boolean touchDisabled = false;

    @Override
    public boolean arrowScroll(int direction) {
        if (touchDisabled) return false;
        if (direction == FOCUS_LEFT || direction == FOCUS_RIGHT) {
            return super.arrowScroll(direction);
        }
        return false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (touchDisabled) return false;
        try {
            return super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        try {
            return super.onTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /**
     * 禁用左右触摸滚动和点击滚动,以及禁用viewpager的拦截手势
     *
     * @param disableTouch 禁用
     */
    public void setViewTouchMode(boolean disableTouch) {
        // Holding a fake drag open keeps user drags from moving the pager; the isFakeDragging
        // checks keep begin and end calls paired.
        if (disableTouch && !isFakeDragging()) beginFakeDrag();
        else if (!disableTouch && isFakeDragging())
            endFakeDrag();
        this.touchDisabled = disableTouch;
    }

}
