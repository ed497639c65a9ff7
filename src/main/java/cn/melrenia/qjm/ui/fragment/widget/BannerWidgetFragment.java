/*
 * Hosts an auto-scrolling image banner. initViews builds it from the layout's pager and index-dot
 * container, callers fill it through showImages or getBanner, and onDestroyView releases it.
 */
package cn.melrenia.qjm.ui.fragment.widget;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager2.widget.ViewPager2;

import app.banner.AutoScrollBanner;

import cn.melrenia.qjm.R;
import cn.melrenia.qjm.ui.base.BaseFragment;

import java.util.List;

/**
 * 轮播组件
 */
public class BannerWidgetFragment extends BaseFragment {
    private AutoScrollBanner banner;

    @Override
    protected int getLayoutId() {
        return R.layout.layout_autoscroll_banner_widget;
    }

    @Override
    protected void initViews(@Nullable Bundle savedInstanceState) {
        super.initViews(savedInstanceState);
        final ViewPager2 viewPager = rootView.findViewById(R.id.vp_image);
        final LinearLayout indexDot = rootView.findViewById(R.id.index_dot);
        banner = new AutoScrollBanner(requireContext(), indexDot, viewPager);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Releases the banner built in initViews whenever the view is torn down; a recreated view
        // builds a new one.
        banner.release();
    }

    /**
     * Returns null until initViews has run.
     */
    public AutoScrollBanner getBanner() {
        return this.banner;
    }

    public void showImages(final @NonNull List<String> urls,
                           View.OnClickListener itemClickListener,
                           boolean autoPlay
    ) {
        // Images are set before any scrolling starts; with autoPlay false, scrolling is not
        // started here.
        banner.setImages(urls, itemClickListener);
        if (autoPlay) {
            banner.startAutoScroll();
        }
    }
}
