/*
 * A Glide transcoder that rasterizes a decoded SVG into a BitmapDrawable. The SVG is rendered at
 * the screen density into a bitmap sized by the main_bottom_tabitem_img_width and
 * main_bottom_tabitem_img_height dimension resources. Every result therefore has that fixed size,
 * whatever size was requested.
 */
package svg;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.util.DisplayMetrics;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.load.resource.SimpleResource;

import cn.melrenia.qjm.R;
import cn.melrenia.qjm.AppContext;

import com.bumptech.glide.load.resource.transcode.ResourceTranscoder;

import com.caverock.androidsvg.SVG;

import com.bumptech.glide.load.Options;

import com.bumptech.glide.load.engine.Resource;

public class SvgDrawableTranscoder implements ResourceTranscoder<SVG, BitmapDrawable> {
    @Override
    @Nullable
    public Resource<BitmapDrawable> transcode(@NonNull Resource<SVG> toTranscode, @NonNull Options options) {
        SVG svg = toTranscode.get();
        Resources res = AppContext.getInstance().getResources();
        DisplayMetrics metrics = res.getDisplayMetrics();
        int density = metrics.densityDpi;
        // Rendering at the device dpi lets physical units in the SVG map to the right number of
        // pixels.
        svg.setRenderDPI(density);
        // ARGB_8888 keeps an alpha channel, so the transparent parts of the SVG stay transparent.
        Bitmap bitmap = Bitmap.createBitmap(res.getDimensionPixelSize(R.dimen.main_bottom_tabitem_img_width), res.getDimensionPixelSize(R.dimen.main_bottom_tabitem_img_height), Bitmap.Config.ARGB_8888);
        svg.renderToCanvas(new Canvas(bitmap));
        BitmapDrawable bitmapDrawable = new BitmapDrawable(AppContext.getInstance().getResources(), bitmap);
        return new SimpleResource<>(bitmapDrawable);
    }
}
