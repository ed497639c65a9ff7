/*
 * Uses SmoothRefreshLayout's MaterialHeader. Code that builds it with themeEnabled true gets a
 * progress ring in colorAccent. The attribute constructor and themeEnabled false keep the header's
 * own colors.
 */
package cn.melrenia.qjm.compotent.smoothRefreshLayout.header;

import android.content.Context;
import android.util.AttributeSet;

import androidx.core.content.ContextCompat;

import cn.melrenia.qjm.R;

import me.dkzwm.widget.srl.extra.header.MaterialHeader;
import me.dkzwm.widget.srl.indicator.IIndicator;

/**
 * Material风格的下拉头；启用主题时进度圈使用主题色
 */
public class CustomMateriaHeader extends MaterialHeader<IIndicator> {

    public CustomMateriaHeader(Context context, boolean themeEnabled) {
        super(context);
        if (themeEnabled) {
            // The array holds one entry, so colorAccent is the only color given to the ring.
            setColorSchemeColors(new int[]{ContextCompat.getColor(context, R.color.colorAccent)});
        }
    }

    /**
     * 布局中声明的下拉头(不启用主题)
     */
    public CustomMateriaHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
