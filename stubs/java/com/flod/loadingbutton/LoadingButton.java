// Stand-in for flod LoadingButton (com.flod.loadingbutton.LoadingButton), not served by the
// registry. start() shows a spinning wheel before the text and takes no clicks; cancel() ends the
// loading state; complete(success) ends it too, leaving the button off after a success so the
// finished action is not sent again.
package com.flod.loadingbutton;

import android.content.Context;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

import com.google.android.material.progressindicator.CircularProgressIndicatorSpec;
import com.google.android.material.progressindicator.IndeterminateDrawable;

public class LoadingButton extends AppCompatButton {
    private Drawable loadingDrawable;

    public LoadingButton(Context context) {
        super(context);
    }

    public LoadingButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LoadingButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void start() {
        if (loadingDrawable == null) {
            CircularProgressIndicatorSpec spec = new CircularProgressIndicatorSpec(getContext(), null);
            spec.indicatorSize = Math.round(getTextSize());
            spec.indicatorInset = 0;
            spec.indicatorColors = new int[]{getCurrentTextColor()};
            loadingDrawable = IndeterminateDrawable.createCircularDrawable(getContext(), spec);
            loadingDrawable.setBounds(0, 0, spec.indicatorSize, spec.indicatorSize);
        }
        setCompoundDrawables(loadingDrawable, null, null, null);
        ((Animatable) loadingDrawable).start();
        setClickable(false);
    }

    public void complete(boolean success) {
        stopLoading();
        setEnabled(!success);
    }

    public void cancel() {
        stopLoading();
        setEnabled(true);
    }

    private void stopLoading() {
        if (loadingDrawable != null) {
            ((Animatable) loadingDrawable).stop();
        }
        setCompoundDrawables(null, null, null, null);
        setClickable(true);
    }
}
