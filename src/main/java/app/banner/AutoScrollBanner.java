/*
 * Runs a looping image carousel on a ViewPager2, with one indicator dot per image. setImages pads
 * the URL list with a copy of the last image at the front and a copy of the first image at the
 * end. When a swipe lands on a copy, the page callback jumps to the matching real page without
 * animation. Dots index real images, so the dot index is one less than the page position. A
 * Handler on the main looper reposts scrollTask every interval while auto play is on, and dragging
 * pauses it. release nulls the handler, so start or stop calls must not follow it. ImageAdapter
 * binds the pages and sizes the first real page to its bitmap height.
 */
package app.banner;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import cn.melrenia.qjm.R;
import cn.melrenia.qjm.common.ImageUrlBuilder;
import cn.melrenia.qjm.common.ImageLoader;
import cn.melrenia.qjm.common.StorageUtils;

import com.bumptech.glide.Glide;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

/**
 * 自动滚动图片(轮播图)
 */
public class AutoScrollBanner {
    private ViewPager2 viewPager;
    private Context context;
    private List<String> urls = new ArrayList<>();
    private List<WeakReference<ImageView>> dotViews = new ArrayList<>();
    private LinearLayout indicatorLayout;
    /**
     * Delay between automatic page advances, in milliseconds.
     */
    private long intervalMillis = 2500;
    private Handler handler;
    private boolean autoPlaying = false;
    private ImageAdapter adapter;
    private boolean singleImage = false;

    public AutoScrollBanner(Context context, LinearLayout indicatorLayout, ViewPager2 viewPager) {
        this.context = context;
        this.indicatorLayout = indicatorLayout;
        this.viewPager = viewPager;
        this.viewPager.setPageTransformer(new DepthPageTransformer());
        handler = new Handler(Looper.getMainLooper());
    }

    /**
     * position is a real image index: that dot turns red and all others turn plain.
     */
    private void updateDots(int position) {
        for (int i = 0; i < dotViews.size(); i++) {
            if (position == i)
                dotViews.get(i).get().setImageResource(R.drawable.ic_dot_red_24);
            else
                dotViews.get(i).get().setImageResource(R.drawable.ic_dot_24);
        }
    }

    public void release() {
        urls.clear();
        dotViews.clear();
        Glide.get(context).clearMemory();
        // stopAutoScroll still uses the handler, so it must run before the handler is nulled.
        stopAutoScroll();
        handler = null;
    }

    public ViewPager2 getViewPager() {
        return viewPager;
    }

    public void setImages(@NonNull List<String> images, View.OnClickListener clickListener) {
        this.singleImage = (images != null && images.size() == 1);

        for (String url : images) {
            this.urls.add(url);
            ImageView imageView = new ImageView(context);
            // Dots are 30 by 30 pixels with 5-pixel side margins.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(30, 30);
            params.setMargins(5, 0, 5, 0);
            imageView.setLayoutParams(params);
            dotViews.add(new WeakReference<>(imageView));
            indicatorLayout.addView(imageView);
        }

        // With images [A, B, C], urls becomes [C, A, B, C, A], and the real pages are positions 1
        // to 3. A single image gets no padding, and an empty list stays empty.
        if (!singleImage && !images.isEmpty()) {
            //首尾插新
            this.urls.add(0, images.get(images.size() - 1));
            this.urls.add(images.get(0));
        }

        this.adapter = new ImageAdapter(context, urls, clickListener);
        viewPager.setAdapter(adapter);
        // Position 1 is the first real image when padded, so dot 0 is lit.
        viewPager.setCurrentItem(singleImage ? 0 : 1, false); // 多张图片时从index:1开始
        updateDots(0);

        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageScrollStateChanged(int state) {
                super.onPageScrollStateChanged(state);
                // Dragging cancels the pending tick. On returning to idle while auto play is on,
                // the tick is reposted a full interval later, so a manual swipe resets the timer.
                if (state == ViewPager2.SCROLL_STATE_DRAGGING) {
                    //停止自动滚动:State 1是手动滑动页面的状态
                    handler.removeCallbacks(scrollTask);
                } else if (state == ViewPager2.SCROLL_STATE_IDLE && autoPlaying) {
                    //SCROLL_STATE_DRAGGING->SCROLL_STATE_SETTLING->SCROLL_STATE_IDLE
                    //重新启动自动滚动
                    handler.removeCallbacks(scrollTask);
                    handler.postDelayed(scrollTask, intervalMillis);
                }
            }

            @Override
            public void onPageSelected(int pos) {
                if (singleImage) {
                    updateDots(0); //只有一张图片，因此始终只有一个dot。
                    return;
                }

                // With urls [C, A, B, C, A], landing on position 4 (the copy of A) jumps to 1 and
                // lights dot 0. Landing on position 0 (the copy of C) jumps to position 3, which
                // is size minus 2, and lights dot 2. Position 2 lights dot 1.
                if (pos == urls.size() - 1) {
                    viewPager.setCurrentItem(1, false);
                    updateDots(0);
                } else if (pos == 0) {
                    viewPager.setCurrentItem(urls.size() - 2, false);
                    updateDots(dotViews.size() - 1);
                } else {
                    updateDots(pos - 1);
                }
            }
        });
    }

    public boolean isSingleImage() {
        return singleImage;
    }

    public boolean isStopped() {
        return !autoPlaying;
    }

    /**
     * A single image never auto plays. Removing the pending task before posting keeps at most one
     * scheduling chain alive.
     */
    public void startAutoScroll() {
        if (singleImage) return;

        //先移除已添加的任务
        handler.removeCallbacks(scrollTask);
        handler.postDelayed(scrollTask, intervalMillis);
        autoPlaying = true;
    }

    public void stopAutoScroll() {
        handler.removeCallbacks(scrollTask);
        autoPlaying = false;
    }

    /**
     * At the last real page (size minus 2), the task scrolls back to page 1 instead of moving onto
     * the padding copy; any other page advances by one. The task reposts itself, so it repeats
     * until removed.
     */
    private final Runnable scrollTask = new Runnable() {
        @Override
        public void run() {
            int currentPosition = viewPager.getCurrentItem();
            if (currentPosition == urls.size() - 2) {
                // 循环滚动
                viewPager.setCurrentItem(1);
            } else {
                viewPager.setCurrentItem(currentPosition + 1);
            }
            handler.postDelayed(this, intervalMillis);
        }
    };

    class DepthPageTransformer implements ViewPager2.PageTransformer {
        @Override
        public void transformPage(@NonNull View view, float position) {
            int pageWidth = view.getWidth();
            int pageHeight = view.getHeight();
            float minScaleOffset = 0.85f;
            float maxAlphaOffset = 0.5f;

            // Modify the default slide transition to shrink the page as well
            float scaleFactor = Math.max(minScaleOffset, 1 - Math.abs(position));
            float vertMargin = pageHeight * (1 - scaleFactor) / 2;
            float horzMargin = pageWidth * (1 - scaleFactor) / 2;
            if (position < 0) {
                // The page is shifted toward the center by the horizontal shrink minus half the
                // vertical shrink, which offsets the gap that scaling leaves.
                view.setTranslationX(horzMargin - vertMargin / 2);
            } else {
                view.setTranslationX(-horzMargin + vertMargin / 2);
            }

            // Scale the page down (between scaleFactor and 1)
            view.setScaleX(scaleFactor);
            view.setScaleY(scaleFactor);

            // Fade the page relative to its size.
            float alphaFactor = maxAlphaOffset + (scaleFactor - minScaleOffset)
                    / (1 - minScaleOffset) * (1 - maxAlphaOffset);
            // Alpha maps scale 0.85 to 1 onto 0.5 to 1. For example, scale 0.9 gives 0.5 + (0.05 /
            // 0.15) × 0.5, which is about 0.67.
            view.setAlpha(alphaFactor);
        }
    }

    /**
     * Binds one image per padded URL. It shares the banner's singleImage flag to tell which
     * position is the first real page.
     */
    class ImageAdapter extends RecyclerView.Adapter<ImageAdapter.ImageViewHolder> {
        private Context context;
        private List<String> urls = new ArrayList<>();
        private ImageLoader imageLoader;
        private int screenWidth = StorageUtils.getScreenWidth();
        /**
         * The first real page is never taller than 70% of the screen height.
         */
        private final int maxHeight = (int) (StorageUtils.getScreenHeight() * 0.7);
        /**
         * RGB_565 decoding uses two bytes per pixel instead of four, at the cost of transparency.
         * The placeholder shows until the load finishes.
         */
        private RequestOptions glideOptions = RequestOptions.formatOf(DecodeFormat.PREFER_RGB_565)
                .placeholder(R.drawable.default_placeholder_pic);
        private final View.OnClickListener clickListener;

        public ImageAdapter(Context context, List<String> urls, View.OnClickListener clickListener) {
            this.urls = urls;
            this.clickListener = clickListener;
            this.context = context;
            this.imageLoader = new ImageLoader(context);
        }

        @Override
        public void onBindViewHolder(@NonNull ImageViewHolder holder, int position) {
            // The tag is the position minus one, floored at 0, which lets the shared click
            // listener read an image index. For example, position 1 gives tag 0.
            holder.imageView.setTag(Math.max(0, position - 1));
            holder.imageView.setOnClickListener(clickListener);
            String url = new ImageUrlBuilder().build(urls.get(position), screenWidth, 0);

            ViewGroup.LayoutParams layoutParams = holder.imageView.getLayoutParams();
            // Only the first real page takes its bitmap's own height. For example, a
            // 2000-pixel-tall bitmap with a maxHeight of 1400 is shown 1400 pixels tall. Other
            // pages keep the item layout's height.
            if (position == (singleImage ? 0 : 1)) {
                // 首张图片按原图高度显示，最高不超过maxHeight
                Glide.with(holder.imageView).applyDefaultRequestOptions(glideOptions).asBitmap().load(url)
                        .into(new CustomTarget<Bitmap>() {
                            @Override
                            public void onResourceReady(@NonNull Bitmap bitmap, @Nullable Transition<? super Bitmap> transition) {
                                int h = bitmap.getHeight();
                                layoutParams.height = Math.min(h, maxHeight);
                                holder.imageView.setLayoutParams(layoutParams);
                                holder.imageView.setImageBitmap(bitmap);
                            }

                            @Override
                            public void onLoadCleared(@Nullable Drawable placeholder) {
                            }
                        });
            } else {
                imageLoader.loadWithOptions(holder.imageView, glideOptions, url);
            }
        }

        @NonNull
        @Override
        public ImageViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(context).inflate(R.layout.layout_auto_scroll_banner_item, parent, false);
            return new ImageViewHolder(itemView);
        }

        @Override
        public int getItemCount() {
            // A null URL list reports zero pages.
            return urls != null ? urls.size() : 0;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        class ImageViewHolder extends RecyclerView.ViewHolder {
            ImageView imageView;

            public ImageViewHolder(@NonNull View itemView) {
                super(itemView);
                imageView = itemView.findViewById(R.id.imageView);
            }
        }
    }
}
