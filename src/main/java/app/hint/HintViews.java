/*
 * Static helpers that drive a HintHost's HintLayout: hiding it, showing an icon with text and a
 * click listener, or playing an animation. showEmpty and showLoading go back through the host's
 * own showHintWithRes and showAnim, so the host decides how those are drawn, while showHintWithRes
 * resolves the ids against the layout's context before calling host.showHint.
 */
package app.hint;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;

import androidx.annotation.DrawableRes;
import androidx.annotation.RawRes;
import androidx.annotation.RequiresApi;
import androidx.annotation.StringRes;
import androidx.core.content.ContextCompat;

import com.basics.ui.widget.statusview.HintLayout;
import cn.melrenia.qjm.R;

public final class HintViews {
    @RequiresApi(api = Build.VERSION_CODES.N)
    public static void hideHint(HintHost host) {
        HintLayout layout = host.getHintLayout();
        // Only hideHint checks for a missing layout; the other helpers call methods on
        // getHintLayout() directly and need it to be non-null.
        if(layout != null && layout.isShowing()) {
            layout.hide();
        }

    }

    @RequiresApi(api = Build.VERSION_CODES.N)
    public static void showEmpty(HintHost host) {
        host.showHintWithRes(R.drawable.hint_empty_ic, R.string.hint_layout_no_data, null);
    }

    @RequiresApi(api = Build.VERSION_CODES.N)
    public static void showHintWithRes(HintHost host, @DrawableRes int res, @StringRes int str, View.OnClickListener listener) {
        Context ctx = host.getHintLayout().getContext();
        host.showHint(ContextCompat.getDrawable(ctx, res), ctx.getString(str), listener);
    }


    @RequiresApi(api = Build.VERSION_CODES.N)
    public static void showHint(HintHost host, Drawable drawableId, CharSequence hint, View.OnClickListener listener) {
        HintLayout layout = host.getHintLayout();
        layout.show();
        layout.setIcon(drawableId);
        layout.setHint(hint);
        layout.setOnClickListener(listener);
    }


    @RequiresApi(api = Build.VERSION_CODES.N)
    public static void showLoading(HintHost host) {
        host.showAnim(R.raw.loading);
    }

    @RequiresApi(api = Build.VERSION_CODES.N)
    public static void showAnim(HintHost host, @RawRes int res) {
        HintLayout layout = host.getHintLayout();
        layout.show();
        layout.setAnim(res);
        // Animation mode clears the text and click listener left by an earlier hint, so no stale
        // message or tap action remains under the loading animation.
        layout.setHint("");
        layout.setOnClickListener(null);
    }
}
