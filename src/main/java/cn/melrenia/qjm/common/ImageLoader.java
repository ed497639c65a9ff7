/*
 * Loads images into views through a Glide RequestManager bound to one context, applying app-wide
 * display settings. The constructor builds default options from the dark-mode mask, the theme's
 * gray mode and the chosen decode quality, and installs them as the RequestManager's defaults.
 * Every load overload ends in loadWithOptions. That method drops the request when the context is
 * no longer alive, sends .9.png URLs to setBackgroundImage, merges the defaults and a fallback
 * placeholder into the caller's options, and attaches retryListener. The listener reloads a failed
 * image-host URL once from its normalized form when the failure message reports status 400.
 */
package cn.melrenia.qjm.common;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Lifecycle;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.MultiTransformation;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.CustomViewTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;

import cn.melrenia.qjm.AppContext;
import cn.melrenia.qjm.R;

import org.xutils.common.util.LogUtil;

import jp.wasabeef.glide.transformations.ColorFilterTransformation;
import jp.wasabeef.glide.transformations.GrayscaleTransformation;
import theme.ColorSettings;

/**
 * 封装了内置统一的glideProvider
 */
public class ImageLoader {
    /**
     * Used for lifecycle checks, resource lookups and the retry request, so the whole loader is
     * tied to this context.
     */
    protected Context context;
    protected RequestManager glide;
    /**
     * Starts empty and is replaced in the constructor when dark or gray mode needs a
     * transformation. It is merged into every request that reaches loadWithOptions with non-null
     * options.
     */
    protected RequestOptions defaultOptions = new RequestOptions();

    /**
     * Normal prefers RGB_565, two bytes per pixel, against four for High's ARGB_8888.
     */
    public enum ImageQuality {
        Normal,
        High
    }

    /**
     * 重试回调.
     */
    private RequestListener<Drawable> retryListener = new RequestListener<Drawable>() {
        @Override
        public boolean onResourceReady(@NonNull Drawable resource, @NonNull Object model, Target<Drawable> target, @NonNull DataSource dataSource, boolean isFirstResource) {
            return false;
        }

        @Override
        public boolean onLoadFailed(@Nullable GlideException exception, @Nullable Object model, @NonNull Target<Drawable> target, boolean isFirstResource) {
            if(model!=null && ImageUrlBuilder.isImgHost(model.toString())) {
                // 是否包含status code 400
                if(exception!=null && (exception.getMessage().toLowerCase().contains("status code: 400"))) {
                    // 用原始url再重试一次.
                    String normalizeUrl = ImageUrlBuilder.normalizeUrl(model.toString());
                    // The reload is posted to the current thread's Looper instead of starting
                    // inside the failure callback. It is built without retryListener, so a second
                    // failure is not retried again.
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            Glide.with(context).load(normalizeUrl).into(target);
                        }
                    });
                }
            }
            return false;
        }
    };

    public ImageLoader(@NonNull Context context) {
        this(context, ImageQuality.Normal);
    }

    public ImageLoader(@NonNull Context context, @NonNull ImageQuality quality) {
        this.context = context;
        this.glide = Glide.with(context);

        ColorFilterTransformation darkModeTransform = null;
        GrayscaleTransformation grayTransform = null;
        final boolean isDarkMode = AppContext.getInstance().isDarkMode();
        // 是否设置了黑色模式.
        if (isDarkMode) {
            final int maskColor = context.getResources().getColor(R.color.darkmode_picture_mask_color);
            darkModeTransform = new ColorFilterTransformation(maskColor);
        }
        final ColorSettings colorSettings = AppContext.getInstance().getThemeConfig();
        if(colorSettings!=null) {
            if(colorSettings.isEnabled() && colorSettings.isGrayMode()) {
                grayTransform = new GrayscaleTransformation();
            }
        }
        if(darkModeTransform!=null && grayTransform!=null) {
            // When both modes apply, MultiTransformation runs the dark-mode colour mask first and
            // grayscale after it.
            final MultiTransformation<Bitmap> ts = new MultiTransformation<Bitmap>(darkModeTransform, grayTransform);
            defaultOptions = RequestOptions.bitmapTransform(ts);
        }
        else if(darkModeTransform!=null) {
            defaultOptions = RequestOptions.bitmapTransform(darkModeTransform);
        }
        else if(grayTransform!=null) {
            defaultOptions = RequestOptions.bitmapTransform(grayTransform);
        }

        // 根据质量设置解码格式.
        if (defaultOptions != null) {
            // Setting the options on the RequestManager makes the transform and format apply to
            // every request it starts, including the bitmap loads in setBackgroundImage and the
            // null-options branch of loadWithOptions.
            defaultOptions = defaultOptions.format(quality == ImageQuality.Normal ? DecodeFormat.PREFER_RGB_565 : DecodeFormat.PREFER_ARGB_8888);
            // 设置上.
            glide.setDefaultRequestOptions(defaultOptions);
        }
    }

    /**
     * 判断是否是九宫格图片.
     * @param url
     * @return
     */
    private boolean isNinePatch(String url) {
        if(StringDateUtils.isBlankOrNull(url)) {
            return false;
        }
        // The match is case-insensitive and can fall anywhere in the string, so a query or
        // directory containing ".9.png" also counts.
        return url.toLowerCase().contains(".9.png");
    }

    /**
     * An AppCompatActivity is judged by its lifecycle state. A plain Activity counts as alive
     * unless it is finishing or destroyed, and any non-Activity context counts as alive.
     */
    protected boolean isContextAlive(Context context) {
        if(context==null) {
            return false;
        }

        if(context instanceof AppCompatActivity) {
            AppCompatActivity appCompatActivity = (AppCompatActivity) context;
            // Only DESTROYED counts as dead here, so an AppCompatActivity that is finishing but
            // not yet destroyed still loads.
            return appCompatActivity.getLifecycle().getCurrentState() != Lifecycle.State.DESTROYED;
        }

        // 是否是活的.
        boolean isAlive = true;
        if (context instanceof Activity) {
            Activity activityContext = (Activity) context;
            isAlive = !activityContext.isFinishing() && !activityContext.isDestroyed();
        }
        return isAlive;
    }

    /**
     * 清理glide Manager.
     * @param view 要进行Reset的View.
     */
    public void clear(View view) {
        // Returns without touching Glide once the context is dead, and ignores a null view.
        if(!isContextAlive(context)) {
            return;
        }
        if (view == null) {
            return;
        }
        glide.clear(view);
    }

    /**
     * 设置默认的Placeholder在视图上.
     * @param view
     * @param placeholderResId Placeholder 的资源ID.
     */
    public void setPlaceholder(View view, @DrawableRes int placeholderResId) {
        // Clearing first cancels a pending request for the view, so its result cannot later
        // replace the placeholder. The placeholder is still set when the context is dead, but only
        // on an ImageView.
        if(isContextAlive(context) && view != null) {
            glide.clear(view);
        }

        if(view instanceof ImageView) {
            ((ImageView) view).setImageDrawable(AppCompatResources.getDrawable(view.getContext(), placeholderResId));
        }
    }

    public void load(ImageView view, @DrawableRes int placeholderResId, @NonNull String url) {
        // Only the placeholder is set here; loadWithOptions adds the default transform and format
        // on top.
        final RequestOptions options = RequestOptions.placeholderOf(placeholderResId);
        this.loadWithOptions(view, options, url);
    }

    public void load(ImageView view, @NonNull String url) {
        this.loadWithOptions(view, defaultOptions, url);
    }

    public void load(ImageView view, String url, int width, int height) {
        // Forces the decode size to width by height pixels, whatever the view's measured size.
        RequestOptions options = RequestOptions.overrideOf(width, height);
        loadWithOptions(view, options, url);
    }

    /**
     * 通过指定选项加载图片.
     * @param view 要加载的View.
     * @param options 选项.
     * @param url 可以是null.则加载一个null url.
     */
    public void loadWithOptions(ImageView view, @Nullable RequestOptions options, @NonNull String url) {
        if(!isContextAlive(context)) {
            return;
        }
        // Nine-patch images skip the options, placeholder and retry, and are drawn uncropped as
        // the view's background.
        if(isNinePatch(url)) {
            // 九宫格图片设置为背景.
            setBackgroundImage(view, url, null);
            return;
        }
        if (options != null) {
            if (defaultOptions != null) {
                // apply copies the settings present in defaultOptions, which are the
                // transformation and format, over these options, so a caller's placeholder or
                // override size survives. load(view, url) passes defaultOptions itself, so it is
                // merged with itself.
                options = options.apply(defaultOptions);
            }
            // 默认添加一个占位图.
            if(options.getPlaceholderDrawable()==null && options.getPlaceholderId()==0) {
                // The fallback placeholder is used only when neither a drawable nor a resource ID
                // is set.
                options = options.placeholder(ContextCompat.getDrawable(context, R.drawable.default_placeholder_pic));
            }
            RequestBuilder<Drawable> builder = glide
                .load(url)
                .apply(options)
                .addListener(retryListener);
            builder.into(view);
        } else {
            // Reached only when a caller passes null options; the RequestManager defaults still
            // supply the transform and format.
            RequestBuilder<Drawable> builder = (RequestBuilder<Drawable>) glide
                    .load(url)
                    .placeholder(R.drawable.default_placeholder_pic)
                    .addListener(retryListener);
            builder.into(view);
        }
    }

	public void setBackgroundImage(View view, String url, Rect cropRect) {
        // Unlike loadWithOptions, this does not check that the context is alive. Load failures and
        // clears are ignored, which leaves the view's current background in place.
        glide
            .asBitmap()
            .load(url)
            .into(new CustomViewTarget<View, Bitmap>(view) {
                @Override
                public void onLoadFailed(@Nullable Drawable errorDrawable) {
                }

                @Override
                protected void onResourceCleared(@Nullable Drawable placeholder) {

                }

                @Override
                public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                    try {
                        final boolean isNinePathImg = isNinePatch(url);
                        Bitmap croppedBitmap = resource;
                        if(isNinePathImg) {
                            // The loaded bitmap goes to the nine-patch library, and the drawable
                            // it returns replaces the background.
                            final NinePatchDrawable ninePatchDrawable = ua.anatolii.graphics.ninepatch.NinePatchChunk.create9PatchDrawable(context, resource, null);
                            view.setBackground(ninePatchDrawable);
                        } else {
                            // Only a cropRect with positive width and height crops. Otherwise
                            // croppedBitmap stays the loaded bitmap and goes into the BitmapDrawable uncropped.
                            if(cropRect!=null) {
                                int width = cropRect.width();
                                int height = cropRect.height();
                                if(cropRect.width()>0 && cropRect.height()>0) {
                                    croppedBitmap = ImageUtils.cropBitmap(resource, width, height, cropRect.left, cropRect.top);
                                }
                            }
                            BitmapDrawable bitmapDrawable = new BitmapDrawable(context.getResources(), croppedBitmap);
                            view.setBackground(bitmapDrawable);
                        }
                    } catch (Exception e) {
                        // Any failure while building or setting the drawable is logged, and the
                        // background stays as it was.
                        e.printStackTrace();
                        LogUtil.e("设置view背景图片处理出错了.");
                    }
                }
            });
	}
}
