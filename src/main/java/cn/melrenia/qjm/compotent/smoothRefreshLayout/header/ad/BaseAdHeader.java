/*
 * Pull-to-refresh header for SmoothRefreshLayout that fills itself with an ad image and can hold
 * the end of a refresh open to show it. setAdUrl loads the image, and bindRefreshLayout installs
 * refreshCallback on the layout. When the hook runs while the layout is refreshing and an image is
 * loaded, it calls prepareAd, reveals the image and completes two seconds later; otherwise it
 * completes at once. onRefreshPrepare hides the image for each new pull, and onReset and detach
 * clear it through the loader.
 */
package cn.melrenia.qjm.compotent.smoothRefreshLayout.header.ad;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cn.melrenia.qjm.common.ImageLoader;
import cn.melrenia.qjm.common.StorageUtils;
import cn.melrenia.qjm.common.StringDateUtils;

import me.dkzwm.widget.srl.SmoothRefreshLayout;
import me.dkzwm.widget.srl.extra.IRefreshView;

import me.dkzwm.widget.srl.indicator.IIndicator;

public abstract class BaseAdHeader<T extends IIndicator> extends FrameLayout implements IRefreshView<T> {

    /**
     * Full-size child added before any subclass view, so subclass views draw over it. Its drawable
     * is the readiness check: with no drawable, no ad is shown.
     */
    private final ImageView imageView;
    private SmoothRefreshLayout refreshLayout;

    protected  String adUrl;
    private final ImageLoader imageLoader;
    /**
     * True once bound. onAttachedToWindow uses it to reinstall the hook and onDetachedFromWindow
     * to remove it; a reattach that finds no layout clears it.
     */
    private boolean attached = false;

    /**
     * This hook is installed on the refresh layout. Every path ends by calling onHookComplete on the hook. It
     * passes true when there is no ad, and false two seconds after the ad has been shown.
     */
    private final SmoothRefreshLayout.OnHookUIRefreshCompleteCallBack refreshCallback = new SmoothRefreshLayout.OnHookUIRefreshCompleteCallBack() {
        @Override
        public void onHook(SmoothRefreshLayout.RefreshCompleteHook hook) {
            final SmoothRefreshLayout.RefreshCompleteHook handle = hook;
            // An unbound or non-refreshing layout completes right away through the else branch.
            if (refreshLayout!= null && refreshLayout.isRefreshing()) {
                // 没有广告图则直接完成刷新
                if(StringDateUtils.isBlankOrNull(adUrl) || imageView.getDrawable() == null){
                    hook.onHookComplete(true);
                    return;
                }

                // prepareAd runs before the image is made visible, so subclasses can hide their
                // own indicators first.
                prepareAd(refreshLayout);
                imageView.setVisibility(VISIBLE);
                // 先展示广告，2000毫秒后再完成刷新
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        handle.onHookComplete(false);
                    }
                }, 2000);

            } else {
                hook.onHookComplete(true);
            }
        }
    };


    public BaseAdHeader(@NonNull Context context) {
        this(context, null);
    }
    public BaseAdHeader(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }
    public BaseAdHeader(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }
    public BaseAdHeader(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        imageView = new ImageView(context);
        addView(imageView, new FrameLayout.LayoutParams(-1, -1));
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        imageLoader = new ImageLoader(context);
    }

    protected void prepareAd( SmoothRefreshLayout refreshLayout){

    }


    @Override
    public int getType() {
        return 0;
    }

    @Override
    public int getStyle() {
        return 0;
    }

    @Override
    public int getCustomHeight() {
        // Header height is a third of the screen width in integer division, so a width of 1080 px
        // gives 360 px.
        return StorageUtils.getScreenWidth()/3;
    }

    @NonNull
    @Override
    public View getView() {
        return this;
    }


    public void onPureScrollPositionChanged(SmoothRefreshLayout refreshLayout, byte status, T indicator) {

    }

    public void onRefreshPrepare(SmoothRefreshLayout refreshLayout) {
        // Hides the previous ad so a fresh pull starts without it; the hook makes it visible
        // again.
        imageView.setVisibility(GONE);
    }

    public void onRefreshComplete(SmoothRefreshLayout refreshLayout, boolean b) {

    }

    public void onFingerUp(SmoothRefreshLayout refreshLayout, T indicator) {

    }

    public void onReset(SmoothRefreshLayout refreshLayout) {
        imageLoader.clear(imageView);
    }

    public void onRefreshPositionChanged(SmoothRefreshLayout refreshLayout, byte status, T indicator) {

    }

    public void onRefreshBegin(SmoothRefreshLayout refreshLayout, T indicator) {
        // Reloads only when a URL is set and an image is already present.
        if(!StringDateUtils.isBlankOrNull(adUrl) && imageView.getDrawable()!= null){
            imageLoader.load(imageView,adUrl, StorageUtils.getScreenWidth(),0);
        }

    }


    /**
     * The hook cannot run until this is called. It also marks the header as bound for later attach
     * and detach.
     */
    public void bindRefreshLayout(SmoothRefreshLayout srl){
        this.refreshLayout = srl;
        attached = true;

        srl.setOnHookHeaderRefreshCompleteCallback(refreshCallback);
    }
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Only reinstalls after an earlier bind: it prefers the stored layout, falls back to a
        // SmoothRefreshLayout parent, and otherwise drops the bound flag.
        if (attached) {
            if (refreshLayout != null) {
                refreshLayout.setOnHookHeaderRefreshCompleteCallback(refreshCallback);
            } else if (getParent() instanceof SmoothRefreshLayout) {
                refreshLayout = (SmoothRefreshLayout) getParent();
                refreshLayout.setOnHookHeaderRefreshCompleteCallback(refreshCallback);
            } else {
                attached = false;
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        imageLoader.clear(imageView);
        // Paired with onAttachedToWindow, so a detach followed by a reattach removes and then
        // reinstalls the hook.
        if (refreshLayout != null && attached) {
            refreshLayout.setOnHookHeaderRefreshCompleteCallback(null);
        }
    }

    public void setAdUrl(String adUrl) {
        this.adUrl = adUrl;
        // Starts loading at once, because the hook checks for a drawable when it runs.
        imageLoader.load(imageView, this.adUrl, StorageUtils.getScreenWidth(),0);
    }
}
