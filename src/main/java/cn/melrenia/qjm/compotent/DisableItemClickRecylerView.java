/*
 * RecyclerView that refuses every touch. dispatchTouchEvent returns false without calling super,
 * so neither the list nor its items get touches and the user cannot scroll or click it; the touch
 * is left to its parent views.
 */
package cn.melrenia.qjm.compotent;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

/**
 * 禁用点击事件的RecyclerView
 */
public class DisableItemClickRecylerView extends RecyclerView {
    public DisableItemClickRecylerView(Context context) {
        super(context);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent e) {
        return false;
    }

    public DisableItemClickRecylerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public DisableItemClickRecylerView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
