/*
 * TextView that shows itself when it is given text with at least one non-whitespace character and
 * collapses to GONE for null, empty or whitespace-only text.
 */
package cn.melrenia.qjm.compotent;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;

public class AutoHiddenTextView extends AppCompatTextView {
    public AutoHiddenTextView(@NonNull Context context) {
        super(context);
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        // Visibility is decided again on every setText call, so setting empty text later removes
        // the view from the layout, not just its text.
        super.setText(text, type);
        if (!TextUtils.isEmpty(text) && TextUtils.getTrimmedLength(text) != 0) {
            setVisibility(VISIBLE);
        } else {
            setVisibility(GONE);
        }
    }

    public AutoHiddenTextView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public AutoHiddenTextView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
