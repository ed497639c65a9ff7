/*
 * ProgressBar whose onTouchEvent always returns false, so it never consumes a touch and taps on it
 * fall through to its parent.
 */
package cn.melrenia.qjm.compotent;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ProgressBar;

/**
 * 禁用点击事件的ProgressBar
 */
public class LoadingPrograss extends ProgressBar {
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }

    public LoadingPrograss(Context context) {
        super(context);
    }

    public LoadingPrograss(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LoadingPrograss(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
