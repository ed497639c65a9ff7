package svg;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.util.DisplayMetrics;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import b5.j_2;

import cn.qjm.lpm.R;
import cn.melrenia.qjm.AppContext;

import h5.e_2;

import q5.c_2;

import t4.i_2;

import v4.v_2;

public class SvgDrawableTranscoder implements e_2<c_2, BitmapDrawable> {
    @Override
    @Nullable
    public v_2<BitmapDrawable> a(@NonNull v_2<c_2> toTranscode, @NonNull i_2 options) {
        c_2 svg = toTranscode.get();
        Resources res = AppContext.getInstance().getResources();
        DisplayMetrics metrics = res.getDisplayMetrics();
        int density = metrics.densityDpi;
        svg.h(density);
        // The bitmap size always comes from the bottom tab item dimensions. The options are not
        // used, so every SVG is drawn at that one size.
        Bitmap bitmap = Bitmap.createBitmap(res.getDimensionPixelSize(R.dimen.main_bottom_tabitem_img_width), res.getDimensionPixelSize(R.dimen.main_bottom_tabitem_img_height), Bitmap.Config.ARGB_8888);
        svg.e(new Canvas(bitmap));
        BitmapDrawable bitmapDrawable = new BitmapDrawable(AppContext.getInstance().getResources(), bitmap);
        return new j_2<>(bitmapDrawable);
    }
}
