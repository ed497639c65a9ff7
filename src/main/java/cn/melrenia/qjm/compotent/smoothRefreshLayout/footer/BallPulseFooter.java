/*
 * Draws SmoothRefreshLayout's load-more footer as three dots whose sizes pulse in turn. A
 * repeating ValueAnimator from 0 to 1 only invalidates the view, and onDraw turns its current
 * fraction into a scale for each dot. The layout's callbacks start the animator when loading
 * begins. Completion, reset and detach cancel it, and the dots are then drawn still.
 */
package cn.melrenia.qjm.compotent.smoothRefreshLayout.footer;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import cn.melrenia.qjm.R;

import me.dkzwm.widget.srl.SmoothRefreshLayout;
import me.dkzwm.widget.srl.extra.IRefreshView;
import me.dkzwm.widget.srl.indicator.IIndicator;

/**
 * 上拉加载更多时显示三个依次缩放的圆点；启用主题时圆点使用主题色
 */
public class BallPulseFooter extends View implements IRefreshView<IIndicator> {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
    /**
     * 60dp in pixels, for example 120 at density 2, returned as the footer's height by
     * getCustomHeight.
     */
    private final int height;

    public BallPulseFooter(Context context, boolean themeEnabled) {
        super(context);
        paint.setColor(themeEnabled ? ContextCompat.getColor(context, R.color.colorAccent) : Color.GRAY);
        height = (int) (60 * getResources().getDisplayMetrics().density);
        // Each cycle lasts 750 ms and repeats until cancel is called.
        animator.setDuration(750);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.addUpdateListener(animation -> invalidate());
    }

    /**
     * 布局中声明的上拉尾(不启用主题)
     */
    public BallPulseFooter(Context context, AttributeSet attrs) {
        this(context, false);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // A 4dp radius with centres three radii apart. At density 2 the radius is 8px and the dots
        // sit at the centre minus 24, the centre, and the centre plus 24.
        float radius = getResources().getDisplayMetrics().density * 4;
        // When stopped, the fraction is 0, so the dots are drawn still at scales 1, about 0.53 and
        // about 0.53.
        float fraction = animator.isRunning() ? (float) animator.getAnimatedValue() : 0f;
        for (int i = 0; i < 3; i++) {
            // 每个圆点相差三分之一周期，缩放在0.3到1之间
            float phase = (fraction + i / 3f) % 1f;
            // Triangle wave: phase 0 gives 1 and phase 0.5 gives 0.3. At fraction 0.25 the first
            // dot has phase 0.25 and scale 0.3 + 0.7 × 0.5 = 0.65.
            float scale = 0.3f + 0.7f * Math.abs(1f - 2f * phase);
            canvas.drawCircle(getWidth() / 2f + (i - 1) * radius * 3, getHeight() / 2f, radius * scale, paint);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops the endless animator so it no longer invalidates a view that has left the window.
        animator.cancel();
    }

    @Override
    public int getType() {
        return TYPE_FOOTER;
    }

    @Override
    public int getStyle() {
        return STYLE_DEFAULT;
    }

    @Override
    public int getCustomHeight() {
        return height;
    }

    @NonNull
    @Override
    public View getView() {
        return this;
    }

    @Override
    public void onFingerUp(SmoothRefreshLayout layout, IIndicator indicator) {
    }

    @Override
    public void onReset(SmoothRefreshLayout layout) {
        animator.cancel();
        // Redraws once so the dots drop back to their still sizes instead of keeping the last
        // frame.
        invalidate();
    }

    @Override
    public void onRefreshPrepare(SmoothRefreshLayout layout) {
    }

    @Override
    public void onRefreshBegin(SmoothRefreshLayout layout, IIndicator indicator) {
        animator.start();
    }

    @Override
    public void onRefreshComplete(SmoothRefreshLayout layout, boolean isSuccessful) {
        animator.cancel();
        invalidate();
    }

    @Override
    public void onRefreshPositionChanged(SmoothRefreshLayout layout, byte status, IIndicator indicator) {
    }

    @Override
    public void onPureScrollPositionChanged(SmoothRefreshLayout layout, byte status, IIndicator indicator) {
    }
}
