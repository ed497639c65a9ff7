/*
 * A floating video box: a FrameLayout that fills itself with a FloatingVideoPlayer and paints a
 * close badge over its top-right corner after its children are drawn. The constructor reads the
 * draggable flag, sets up paint, matrix and the stored context, builds the player, then loads the
 * close drawable, in that order. onTouchEvent moves the view by relayout while dragging when
 * draggable. Once the badge bitmap exists, a release either closes the view, if the touch point
 * lies in the badge area, or reports a click to the FloatClickListener. close() recycles the
 * cached badge, releases the player, hides the view and clears the global mute.
 */
package cn.melrenia.qjm.compotent.gsyvideoplayer;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import cn.melrenia.qjm.R;

import com.shuyu.gsyvideoplayer.GSYVideoManager;
import com.shuyu.gsyvideoplayer.player.PlayerFactory;

import com.cxmax.library.FloatClickListener;
import cn.melrenia.qjm.common.ImageUtils;
import com.shuyu.gsyvideoplayer.cache.CacheFactory;
import tv.danmaku.ijk.media.exo2.Exo2PlayerManager;

public class FloatingVideoView extends FrameLayout implements ViewTreeObserver.OnGlobalLayoutListener {


    public FloatingVideoView(Context context) {
        this(context, null);
    }

    public FloatingVideoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The embedded player, created once in initPlayer and released by close; getVideoPlayer
     * returns this same instance.
     */
    FloatingVideoPlayer videoPlayer;
    /**
     * Cached raster of closeDrawable, built lazily in dispatchDraw or eagerly in setCloseColor and
     * nulled after recycling so the next draw rebuilds it; it also gates the release handling in
     * onTouchEvent.
     */
    private Bitmap closeBitmap;
    private LayerDrawable closeDrawable;
    private int closeViewWidth;
    private int closeViewHeight;
    private int closeViewPadding;
    private Paint paint;
    private Matrix matrix;
    private float touchDownX;
    private float touchDownY;
    /**
     * Set by initPaintAndMatrix and read by initPlayer, so the constructor must call those two in
     * that order or the player is built with a null context.
     */
    private Context context;
    private boolean draggable;
    FloatClickListener clickListener;
    /**
     * Set once a move arrives while draggable; it suppresses onClose and onClick so a finished
     * drag is not reported as a tap.
     */
    private boolean moved = false;

    public FloatingVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setClipChildren(false);
        readAttributes(context, attrs);
        initPaintAndMatrix(context);
        initPlayer();
        loadCloseResources(context);
    }

    private void initPlayer() {
        this.videoPlayer = new FloatingVideoPlayer(context);
        FrameLayout.LayoutParams frameLayoutParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        frameLayoutParams.gravity = Gravity.CENTER;
        this.addView(videoPlayer, frameLayoutParams);
        videoPlayer.setIsTouchWiget(false);
        // Both factories are static, so these settings apply to every GSY player created
        // afterwards in the process, not only this one.
        PlayerFactory.setPlayManager(Exo2PlayerManager.class);//使用Exo2核心
        CacheFactory.setCacheManager(null);
        videoPlayer.setNeedShowWifiTip(false);
        videoPlayer.setThumbPlay(true);
    }

    private void initPaintAndMatrix(Context context) {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        matrix = new Matrix();
        this.context = context;
    }

    private void loadCloseResources(Context context) {
        closeViewWidth = context.getResources().getDimensionPixelSize(R.dimen.close_view_width);
        closeViewHeight = context.getResources().getDimensionPixelSize(R.dimen.close_view_height);
        closeViewPadding = context.getResources().getDimensionPixelSize(R.dimen.close_view_padding);
        closeDrawable = ImageUtils.createLayerDrawable(
                ContextCompat.getDrawable(context, R.drawable.float_ad_close),
                ContextCompat.getDrawable(context, R.drawable.float_ad_close_background)
        );
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        // Without XML attributes, draggable keeps its default of false.
        if (attrs != null) {
            TypedArray attributes = context.obtainStyledAttributes(attrs, com.cxmax.library.R.styleable.FloatingView, 0, 0);
            // first attribute of FloatingView: whether the view can be dragged
            draggable = attributes.getBoolean(0, false);
            attributes.recycle();
        }
    }

    @Override
    protected void dispatchDraw(@NonNull Canvas canvas) {
        // Children are drawn first so the badge lands on top of the video.
        super.dispatchDraw(canvas);
        // Puts the badge centre padding pixels in from the top-right corner, with integer
        // division: width 400, a 40x40 badge and padding 4 give x = 400 - 20 - 4 = 376 and y =
        // -(20 - 4) = -16, so the badge spans 376..416 by -16..24.
        this.matrix.setTranslate((getWidth() - closeViewWidth / 2) - closeViewPadding, -(closeViewHeight / 2 - closeViewPadding));
        // If the conversion yields null, nothing is drawn and the next pass tries again.
        if (closeBitmap == null) {
            closeBitmap = ImageUtils.drawableToBitmap(closeDrawable, closeViewWidth, closeViewHeight, Bitmap.Config.ARGB_4444);
        }
        if (closeBitmap != null) {
            canvas.drawBitmap(closeBitmap, matrix, paint);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onDraw(@NonNull Canvas canvas) {
        super.onDraw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                moved = false;
                touchDownX = event.getX();
                touchDownY = event.getY();
                // Returning true claims the gesture so the move and up events follow.
                return true;
            case MotionEvent.ACTION_MOVE:
                if (draggable) {
                    moved = true;
                    // Coordinates are relative to this view and layout() shifts the view along
                    // with the finger, so the offset keeps being measured from the original down
                    // point.
                    float x = event.getX() - touchDownX;
                    float y = event.getY() - touchDownY;
                    // A move with no change on either axis, for example a purely horizontal one,
                    // leaves the view where it is.
                    if (x == 0 || y == 0) break;
                    int l = (int) (getLeft() + x);
                    int r = (int) (getRight() + x);
                    int t = (int) (getTop() + y);
                    int b = (int) (getBottom() + y);
                    layout(l, t, r, b);
                } else {
                    // When dragging is off, the stored point follows the finger, so the release
                    // test below uses the last position.
                    touchDownX = event.getX();
                    touchDownY = event.getY();
                }
                break;
            case MotionEvent.ACTION_UP:
                if (closeBitmap != null) {
                    // The hit area is the top-right box the size of the badge: with width 400 and
                    // a 40x40 badge, x > 360 and y < 40.
                    if (touchDownX > getWidth() - closeViewWidth && touchDownY < closeViewHeight) {
                        setVisibility(GONE);
                        if (clickListener != null && !moved)
                            clickListener.onClose();
                        // close() runs even after a drag; only the onClose callback is skipped.
                        this.close();
                    } else {
                        if (clickListener != null && !moved)
                            clickListener.onClick(this);
                    }
                    touchDownX = 0;
                    touchDownY = 0;
                }
                break;
        }
        // Every event is consumed, including actions the switch does not handle.
        return true;
    }

    public void setClickListener(FloatClickListener onFloatingClickListener) {
        this.clickListener = onFloatingClickListener;
    }

    public void setCloseColor(@ColorInt int color) {
        // The old bitmap is recycled before the tinted drawable is rasterised, and invalidate
        // repaints with the new one.
        recycleCloseBitmap();
        closeDrawable = ImageUtils.tintDrawable(closeDrawable, color);
        closeBitmap = ImageUtils.drawableToBitmap(closeDrawable, closeViewWidth, closeViewHeight, Bitmap.Config.ARGB_4444);
        invalidate();
    }

    private void recycleCloseBitmap() {
        if (closeBitmap != null && !closeBitmap.isRecycled()) {
            closeBitmap.recycle();
            closeBitmap = null;
        }
    }

    @Override
    public void onGlobalLayout() {
        // Whenever the view ends up hidden by some route, the player is released along with it.
        if (this.getVisibility() == View.GONE) {
            close();
        }
    }

    public void close() {
        recycleCloseBitmap();
        videoPlayer.release();
        setVisibility(View.GONE);
        // The mute flag lives on the shared GSYVideoManager singleton, so clearing it affects the
        // manager as a whole, not just this view's player.
        GSYVideoManager.instance().setNeedMute(false);
    }

    public FloatingVideoPlayer getVideoPlayer() {
        return videoPlayer;
    }
}
