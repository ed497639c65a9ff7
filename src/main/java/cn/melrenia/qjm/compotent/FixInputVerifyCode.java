/*
 * Restricts an AppCompatEditText to numeric input of at most six characters. Both constructors end
 * in the two-argument one, which sets the input type and the length filter after the attributes
 * are applied.
 */
package cn.melrenia.qjm.compotent;

import android.content.Context;
import android.text.InputFilter;
import android.text.InputType;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * 固定6位数字的验证码输入框
 */
public class FixInputVerifyCode extends AppCompatEditText {

    public FixInputVerifyCode(Context context) {
        this(context, null);
    }

    public FixInputVerifyCode(Context context, AttributeSet attrs) {
        super(context, attrs);
        setInputType(InputType.TYPE_CLASS_NUMBER);
        // Replaces the whole filter array, so a length set from attributes is dropped. Pasted text
        // longer than six characters is cut to its first six.
        setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});
    }
}
