// Stand-in for the com.basics status view (com.basics.ui.widget.statusview.HintLayout), not served by
// the registry. A hint over the content: an icon or a Lottie animation (a raw resource) above a
// line of text (the hint, or message). show()/hide() toggle it; a tap on the hint itself runs the
// action listener.
package com.basics.ui.widget.statusview;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieDrawable;

public class HintLayout extends FrameLayout {
    private final LinearLayout box;
    private final ImageView iconView;
    private final LottieAnimationView animView;
    private final TextView hintView;

    public HintLayout(Context context) {
        this(context, null);
    }

    public HintLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        box = new LinearLayout(context);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER_HORIZONTAL);
        int size = Math.round(120 * getResources().getDisplayMetrics().density);
        iconView = new ImageView(context);
        box.addView(iconView, new LinearLayout.LayoutParams(size, size));
        animView = new LottieAnimationView(context);
        animView.setRepeatCount(LottieDrawable.INFINITE);
        box.addView(animView, new LinearLayout.LayoutParams(size, size));
        hintView = new TextView(context);
        hintView.setGravity(Gravity.CENTER);
        box.addView(hintView);
        addView(box, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        setVisibility(GONE);
    }

    public boolean isShowing() {
        return getVisibility() == VISIBLE;
    }

    public void show() {
        setVisibility(VISIBLE);
    }

    public void hide() {
        animView.cancelAnimation();
        setVisibility(GONE);
    }

    public void setIcon(Drawable icon) {
        animView.cancelAnimation();
        animView.setVisibility(GONE);
        iconView.setImageDrawable(icon);
        iconView.setVisibility(VISIBLE);
    }

    public void setAnim(int rawRes) {
        iconView.setVisibility(GONE);
        animView.setVisibility(VISIBLE);
        animView.setAnimation(rawRes);
        animView.playAnimation();
    }

    public void setHint(CharSequence hint) {
        hintView.setText(hint);
    }

    public void setMessage(CharSequence message) {
        hintView.setText(message);
    }

    public void setOnActionClickListener(OnClickListener listener) {
        box.setOnClickListener(listener);
    }
}
