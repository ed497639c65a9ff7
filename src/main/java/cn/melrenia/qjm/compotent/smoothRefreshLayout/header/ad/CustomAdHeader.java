/*
 * Ad header variant that adds a second full-size image and a MaterialProgressDrawable ring, which
 * is painted directly on the canvas rather than added as a child view. The one-letter callbacks
 * drive the ring: f maps the pull percent to alpha, arc and rotation while status is 2, g starts
 * it, and b and e reset it. b also reloads and hides the second image, which c shows again.
 * dispatchDraw places the ring relative to refreshLayout2 and skips it while that field is null.
 * The loader, layout, flag and hook fields here are separate from those of the base class.
 */
package cn.melrenia.qjm.compotent.smoothRefreshLayout.header.ad;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import cn.melrenia.qjm.common.ImageLoader;

import me.dkzwm.widget.srl.SmoothRefreshLayout;
import me.dkzwm.widget.srl.drawable.MaterialProgressDrawable;

import indicator.HeaderModel;

public class CustomAdHeader extends BaseAdHeader<HeaderModel> {

    /**
     * Added after the base image, so it draws above the ad.
     */
    private ImageView imageView2;
    private ImageLoader imageLoader2;

    private SmoothRefreshLayout refreshLayout2;
    private boolean attached2;


    /**
     * Not a child view: onLayout sizes it, dispatchDraw paints it, and invalidateDrawable turns
     * its redraw requests into redraws of this view.
     */
    protected MaterialProgressDrawable progressDrawable;
    /**
     * The field default of 0f draws the ring at zero size until resetProgress sets it to 1.
     */
    protected float scale;

    private ValueAnimator animator;

    private SmoothRefreshLayout.i_2 refreshCallback2;

    protected CustomAdHeader(Context context) {
        super(context);
        imageView2 = new ImageView(context);
        addView(imageView2, new LayoutParams(-1, -1));
        imageLoader2 = new ImageLoader(context);
        progressDrawable = new MaterialProgressDrawable(context, this);
    }


    @Override
        public void c(SmoothRefreshLayout refreshLayout, boolean b) {
            imageView2.setVisibility(VISIBLE);
        }
        @Override
        public void a(SmoothRefreshLayout refreshLayout, byte status, HeaderModel model) {
            // When hasJustLeftStartPosition is true, this sets full alpha and fixed ring values,
            // then redraws.
            if (model.hasJustLeftStartPosition()) {
                progressDrawable.setAlpha(255);
                progressDrawable.o(0.0f, 0.8f);
                progressDrawable.r(true);
                progressDrawable.j(1.0f);
                invalidate();
            }
        }
        @Override
        public void b(SmoothRefreshLayout refreshLayout) {
            resetProgress();
            cancelAnimator();
            // Reloads the second image while it is hidden, so it is ready when c shows it.
            imageLoader2.load(imageView2,"https://img.example/1/762/82834617918499CSmTK.jpg");
            imageView2.setVisibility(GONE);
        }
        @Override
        public void e(SmoothRefreshLayout refreshLayout) {
            resetProgress();
            cancelAnimator();
        }
        @Override
        public void f(SmoothRefreshLayout refreshLayout, byte status, HeaderModel model) {
            // Example: a percent of 0.5 gives progress 0.5, strokeStart 0.4, rotation 0.2 - 0.25 +
            // 1.0 = 0.95 (0.475 after halving), and alpha 0.125, which becomes 31 after the int
            // cast. A percent of 2 clamps progress to 1, giving strokeStart 0.8, rotation 2.15 and
            // alpha 255.
            final float percent = model.getCurrentPercent();
            float progress = Math.min(1f, percent);
            float strokeStart = progress * 0.8f;
            float rotation = 0.4f * progress + -0.25f + progress * 2f;
            float alpha = Math.min(1.0f, percent * percent * percent);
            // Other statuses compute the values but leave the ring unchanged.
            if (status == 2) {
                progressDrawable.setAlpha((int) (alpha * 255));
                progressDrawable.r(true);
                progressDrawable.o(0.0f, strokeStart);
                progressDrawable.j(progress);
                progressDrawable.m(rotation * 0.5f);
                invalidate();
            }
        }
        @Override
        public void g(SmoothRefreshLayout refreshLayout, HeaderModel model) {
            progressDrawable.setAlpha(255);
            progressDrawable.start();
            invalidate();
        }

        @Override
        public void invalidateDrawable(@NonNull Drawable drawable) {
            // The ring is not one of the view's own drawables, so the default handling would not
            // redraw for it.
            if (drawable == progressDrawable) {
                invalidate();
            } else {
                super.invalidateDrawable(drawable);
            }
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            // Gives the ring square bounds at the origin from its intrinsic height; dispatchDraw
            // moves it into place by translating the canvas.
            final int size = progressDrawable.getIntrinsicHeight();
            progressDrawable.setBounds(0, 0, size, size);
            super.onLayout(changed, left, top, right, bottom);
        }

        @Override
        protected void dispatchDraw(@NonNull Canvas canvas) {
            // Until refreshLayout2 is set, the ring is not drawn; the children still are.
            if (refreshLayout2 == null) {
                super.dispatchDraw(canvas);
                return;
            }
            // Save and restore keep the translate and scale from reaching the children drawn
            // afterwards, which cover the ring.
            int saveCount = canvas.save();
            if (refreshLayout2.l0()) {
                // Centers the ring horizontally at the top padding. With width 1080, a ring of 120
                // and no padding, x is 480.
                canvas.translate(getPaddingLeft() + (getMeasuredWidth() - progressDrawable.getIntrinsicWidth()) / 2,
                        getPaddingTop());
            } else {
                // Otherwise centers the ring vertically at the left padding, using the ring's
                // intrinsic width as its height.
                int top = getPaddingTop() + (getMeasuredHeight() - progressDrawable.getIntrinsicWidth()) / 2;
                canvas.translate(getPaddingLeft(), top);
            }
            final Rect rect = progressDrawable.getBounds();
            // Scales around the ring's own center, so a scale of 0.5 shrinks it in place.
            canvas.scale(scale, scale, rect.exactCenterX(), rect.exactCenterY());
            progressDrawable.draw(canvas);
            canvas.restoreToCount(saveCount);
            super.dispatchDraw(canvas);
        }
        public void setColorSchemeColors(int[] colors) {
            progressDrawable.l(colors);
            invalidate();
        }

        @Override
        protected void onAttachedToWindow() {
            super.onAttachedToWindow();

            // Same reinstall logic as the base class, applied to this class's own fields;
            // super.onAttachedToWindow has already run the base version.
            if (attached2) {
                if (refreshLayout2 != null) {
                    refreshLayout2.setOnHookHeaderRefreshCompleteCallback(refreshCallback2);
                } else if (getParent() instanceof SmoothRefreshLayout) {
                    refreshLayout2 = (SmoothRefreshLayout) getParent();
                    refreshLayout2.setOnHookHeaderRefreshCompleteCallback(refreshCallback2);
                } else {
                    attached2 = false;
                }
            }
        }

        @Override
        protected void onDetachedFromWindow() {
            super.onDetachedFromWindow();
            resetProgress();
            cancelAnimator();
            if (refreshLayout2 != null && attached2) {
                refreshLayout2.setOnHookHeaderRefreshCompleteCallback(null);
            }
        }

        private void cancelAnimator() {
            if (animator != null && animator.isRunning()) {
                animator.cancel();
            }
        }

        private void resetProgress() {
            progressDrawable.setAlpha(255);
            progressDrawable.stop();
            scale = 1f;
        }
    }
