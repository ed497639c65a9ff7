/*
 * Contract for a screen that owns a HintLayout and can show an icon with text, a raw animation, or
 * a hint built from resource ids; HintViews has static helpers with matching signatures that take
 * the host.
 */
package app.hint;

import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;

import androidx.annotation.DrawableRes;
import androidx.annotation.RawRes;
import androidx.annotation.RequiresApi;
import androidx.annotation.StringRes;

import com.basics.ui.widget.statusview.HintLayout;

/**
 * 内容显示界面的 前置接口
 */

public interface HintHost {

    /**
     * 获取提示布局
     */
    HintLayout getHintLayout();

    /**
     * 设置外观状态
     */
    @RequiresApi(api = Build.VERSION_CODES.N)
    void showHint(Drawable iconId, CharSequence hint, View.OnClickListener listener);

    @RequiresApi(api = Build.VERSION_CODES.N)
    void showAnim(@RawRes int anim);

    @RequiresApi(api = Build.VERSION_CODES.N)
    void showHintWithRes(@DrawableRes int res, @StringRes int str, View.OnClickListener listener);


}
