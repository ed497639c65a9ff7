/*
 * TabLayout that sets its tab text colors when built from layout attributes. The normal color
 * comes from the tabTextColor attribute, or from colorTabText when that is absent. The selected
 * color always comes from colorTabSelectedText and also tints the indicator.
 */
package cn.melrenia.qjm.compotent;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cn.melrenia.qjm.AppContext;
import cn.melrenia.qjm.R;

import com.google.android.material.tabs.TabLayout;

import org.xutils.common.util.LogUtil;

public class MyTopTabLayout extends TabLayout {

    /**
     * This constructor calls the base class directly, so none of these colors are applied.
     */
    public MyTopTabLayout(@NonNull Context context) {
        super(context);
    }

    public MyTopTabLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MyTopTabLayout(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        //修改tab颜色
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TabLayout);
        try {
            int tabTextColor = a.getColor(R.styleable.TabLayout_tabTextColor, getResources().getColor(R.color.colorTabText));
            int selectedTabTextColor = AppContext.getInstance().getColorCompat(getResources(), R.color.colorTabSelectedText);
            setTabTextColors(tabTextColor, selectedTabTextColor);
            setSelectedTabIndicatorColor(selectedTabTextColor);
        } catch (Exception e) {
            LogUtil.e("处理远程配置颜色发生错误了:" + e.getMessage());
            e.printStackTrace();
        } finally {
            a.recycle();
        }
    }

}
