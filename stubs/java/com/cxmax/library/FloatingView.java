// Stand-in for cxmax FloatingView (com.cxmax.library.FloatingView), not served by the registry.
// A floating image with a close mark at its top-right corner. With the styleable attribute
// FloatingView_draggable it follows the finger; a tap reaches the click listener, and a tap on the
// close mark hides the view and calls onClose.
package com.cxmax.library;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import androidx.appcompat.widget.AppCompatImageView;

public class FloatingView extends AppCompatImageView {
    private final Paint closePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int closeSize;
    private final int touchSlop;
    private boolean draggable;
    private FloatClickListener clickListener;
    private float downX;
    private float downY;
    private boolean moved;

    public FloatingView(Context context) {
        this(context, null);
    }

    public FloatingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (attrs != null) {
            TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.FloatingView);
            draggable = array.getBoolean(R.styleable.FloatingView_draggable, false);
            array.recycle();
        }
        closeSize = Math.round(18 * getResources().getDisplayMetrics().density);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setClickListener(FloatClickListener listener) {
        this.clickListener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The close mark: a dark disc with a white cross.
        float radius = closeSize / 2f;
        float cx = getWidth() - radius;
        float cy = radius;
        closePaint.setStyle(Paint.Style.FILL);
        closePaint.setColor(0x99000000);
        canvas.drawCircle(cx, cy, radius, closePaint);
        closePaint.setColor(Color.WHITE);
        closePaint.setStrokeWidth(radius / 4);
        float arm = radius / 2.5f;
        canvas.drawLine(cx - arm, cy - arm, cx + arm, cy + arm, closePaint);
        canvas.drawLine(cx - arm, cy + arm, cx + arm, cy - arm, closePaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                moved = false;
                downX = event.getX();
                downY = event.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getX() - downX;
                float dy = event.getY() - downY;
                if (draggable && (moved || Math.abs(dx) > touchSlop || Math.abs(dy) > touchSlop)) {
                    moved = true;
                    setTranslationX(getTranslationX() + dx);
                    setTranslationY(getTranslationY() + dy);
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (!moved) {
                    if (downX > getWidth() - closeSize && downY < closeSize) {
                        setVisibility(GONE);
                        if (clickListener != null) {
                            clickListener.onClose();
                        }
                    } else if (clickListener != null) {
                        clickListener.onClick(this);
                    }
                }
                return true;
            default:
                return true;
        }
    }
}
