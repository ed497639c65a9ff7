/*
 * Lays a looping Lottie loading animation over the ad header and steps it through the base class's
 * callbacks. While status is 2 the frame follows the pull percent, refresh begin plays it, and
 * prepareAd stops and hides it so the ad image below can show. The next onRefreshPrepare reveals
 * it again, and onReset rewinds it. Each override does its own step and then defers to the base
 * class, except the position callback, which calls the base first.
 */
package cn.melrenia.qjm.compotent.smoothRefreshLayout.header.ad;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.RenderMode;

import me.dkzwm.widget.srl.SmoothRefreshLayout;

import me.dkzwm.widget.srl.indicator.IIndicator;

public class CustomLottieAdHeader extends BaseAdHeader<IIndicator> {

    /**
     * Added after the base image, so it draws over the ad.
     */
    private final LottieAnimationView lottieView;

    @Override
    public void onRefreshPrepare(SmoothRefreshLayout refreshLayout) {
        lottieView.setVisibility(VISIBLE);
        super.onRefreshPrepare(refreshLayout);
    }

    @Override
    public void onRefreshComplete(SmoothRefreshLayout refreshLayout, boolean b) {
        super.onRefreshComplete(refreshLayout, b);
    }

    @Override
    public void onReset(SmoothRefreshLayout refreshLayout) {
        // Rewinds to the first frame before cancelling, so the next pull starts from the
        // beginning.
        lottieView.setProgress(0);
        lottieView.cancelAnimation();
        super.onReset(refreshLayout);
    }

    @Override
    public void onRefreshPositionChanged(SmoothRefreshLayout refreshLayout, byte status, IIndicator indicator) {
        super.onRefreshPositionChanged(refreshLayout, status, indicator);

        if (status == 2) {
            // The % 1f wraps the percent: 0.75 stays 0.75 and 1.25 becomes 0.25, so the frame
            // cycles once for each full refresh offset pulled.
            float percent = indicator.getCurrentPercentOfRefreshOffset() % 1f;
            lottieView.setProgress(Math.min(1.0f, percent));
        }
    }

    @Override
    public void onRefreshBegin(SmoothRefreshLayout refreshLayout, IIndicator indicator) {
        lottieView.playAnimation();
        super.onRefreshBegin(refreshLayout, indicator);
    }

    public CustomLottieAdHeader(Context context, boolean debug) {
        this(context, null , debug);
    }

    public CustomLottieAdHeader(Context context, AttributeSet attrs, boolean debug) {
        this(context, attrs, 0, debug);
    }

    public CustomLottieAdHeader(Context context, AttributeSet attrs, int defStyleAttr, boolean debug) {
        super(context, attrs, defStyleAttr);

        lottieView = new LottieAnimationView(context);

        addView(lottieView, -1, -1);

         lottieView.setRenderMode(RenderMode.HARDWARE);
        // RESTART with INFINITE loops the animation until it is cancelled.
        lottieView.setRepeatMode(ValueAnimator.RESTART);
        lottieView.setRepeatCount(ValueAnimator.INFINITE);
        // Loaded by path from the app's assets.
        lottieView.setAnimation("lottie_animation/loading_m.json");

        lottieView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        // Half size, centered inside the header.
        lottieView.setScaleX(0.5f);
        lottieView.setScaleY(0.5f);


    }

    @Override
    protected void prepareAd(SmoothRefreshLayout refreshLayout) {
        // The loader is hidden so it does not cover the ad. onRefreshPrepare makes it visible again.
        lottieView.cancelAnimation();
        lottieView.setVisibility(GONE);
        super.prepareAd(refreshLayout);
    }

}
