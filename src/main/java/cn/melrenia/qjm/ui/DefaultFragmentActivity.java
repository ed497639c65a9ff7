/*
 * Hosts a single fragment named by class in the launching intent, styled by intent extras for
 * app-bar visibility and colors, status-bar icon shade and layout. onCreate reads every extra
 * before super.onCreate, then init applies the head bar style and attaches the fragment into
 * fragmentContent with the chosen tag and arguments. A blank class name ends the activity with a
 * toast instead.
 */
package cn.melrenia.qjm.ui;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import cn.melrenia.qjm.R;
import cn.melrenia.qjm.common.IntentRouter;
import cn.melrenia.qjm.common.StringDateUtils;
import cn.melrenia.qjm.ui.base.BaseActivity;
import cn.melrenia.qjm.ui.base.BaseFragment;

import org.xutils.common.util.LogUtil;

/**
 * 默认的FragmentActivity
 * <p>
 *
 */
public class DefaultFragmentActivity extends BaseActivity {


    /**
     * 要显示的Class的名称
     */
    protected String fragmentClassName;

    /**
     * Fragment的Tag
     */
    protected String fragmentTag;


    /**
     * Fragment的参数
     */
    protected Bundle fragmentArgs;

    /**
     * Layout resource name from the intent; when it resolves to a resource it wins over layoutId.
     */
    protected String layoutName;

    /**
     * 未配置时为0,不设置,且为状态栏使用默认样式
     * */
    protected int headbarBgColor = 0;
    /**
     * 未配置时为0,不设置,且为状态栏使用默认样式
     * */
    protected int headbarFgColor = 0;
    /**
     * 是否显示页首
     * <p>
     *     默认显示
     * </p>
     * */
    protected boolean showHeadbar = false;
    /**
     * 状态栏图标是否为深色
     */
    protected boolean darkStatusIcon = false;

    /**
     * 禁用远程主题
     */
    protected boolean disableRemoteTheme = false;

    /**
     * 布局ID
     * */
    protected int layoutId;

    /**
     * Zero marks an unset color, so fully transparent black also counts as unset; opaque colors
     * are negative ints (0xFF000000 is -16777216), which is why the absolute value is tested.
     */
    private boolean isValidColor(int color) {
        return Math.abs(color) > 0;
    }

    @Override
    protected int getLayoutId() {
        // getIdentifier returns 0 for an unknown name, e.g. a misspelled layout, which falls
        // through to layoutId, and a layoutId of 0 or less falls back to single_page_activity.
        if (!StringDateUtils.isBlankOrNull(layoutName)) {
            int lid = getResources().getIdentifier(layoutName, "layout", getPackageName());
            if(lid > 0){
                return lid;
            }
        }
        return layoutId <= 0 ? R.layout.single_page_activity : layoutId;
    }

    @Override
    public boolean isThemeEnabled() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            disableRemoteTheme = getIntent().getBooleanExtra("disable_remote_theme", false);
            fragmentClassName = getIntent().getStringExtra("fragment_class_name");
            String bgColor = getIntent().getStringExtra("activity_headbar_bgcolor");
            String fgColor = getIntent().getStringExtra("activity_headbar_forecolor");
            // A missing extra shows the head bar, unlike the field's false initial value.
            showHeadbar = getIntent().getBooleanExtra("activity_headbar_show", true);

            // parseColor throws on a missing or malformed string, so each color then falls back to
            // 0, meaning keep the default style.
            try {
                headbarFgColor = Color.parseColor(fgColor);
            } catch (Exception e) {
                headbarFgColor = 0;
                LogUtil.e("appbar前景色设置有误，请检查");
                e.printStackTrace();
            }
            try {
                headbarBgColor = Color.parseColor(bgColor);
            } catch (Exception e) {
                headbarBgColor = 0;
                LogUtil.e("appbar背景色设置有误，请检查");
                e.printStackTrace();
            }
            darkStatusIcon = getIntent().getBooleanExtra("activity_statusbar_icon_dark", false);

            layoutId = getIntent().getIntExtra("activity_layout_id", R.layout.single_page_activity);
            layoutName = getIntent().getStringExtra("activity_layout_name");

            if (StringDateUtils.isBlankOrNull(fragmentClassName)) {
                IntentRouter.toast(this, "目标Class为空，无法继续，请检查设置.");
                // super.onCreate still runs before finish, as Android requires it for every
                // created activity.
                super.onCreate(savedInstanceState);
                this.finish();
                return;
            }
            fragmentTag = getIntent().getStringExtra("fragment_tag");
            // The default tag is the class name plus a suffix, e.g. com.x.HomeFragment becomes
            // com.x.HomeFragment_tag.
            fragmentTag = StringDateUtils.isBlankOrNull(fragmentTag) ? fragmentClassName + "_tag" : fragmentTag;

            fragmentArgs = getIntent().getBundleExtra("fragment_args");
            // Without a usable fragment_args bundle, the fragment receives all intent extras,
            // including the styling keys read above.
            fragmentArgs = (fragmentArgs == null || fragmentArgs.isEmpty()) ? getIntent().getExtras() : fragmentArgs;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        super.onCreate(savedInstanceState);
        init();
    }

    /**
     * 显示页面
     */
    public void showFragment(String tag) {
        // Adds pageStartIndex 1 to the shared argument bundle unless the caller set it;
        // fragmentArgs is not null here when reached from onCreate, since a non-blank class name
        // means the intent had extras.
        if(!fragmentArgs.containsKey("pageStartIndex")){
            fragmentArgs.putInt("pageStartIndex", 1);
        }
        // 默认参数
        BaseFragment.attachFragmentByName(this, fragmentManager, fragmentClassName, tag, R.id.fragmentContent, fragmentArgs, false);
    }

    /**
     * 配置AppBar的样式
     */
    protected void applyHeadbarStyle() {
        // A hidden head bar skips the bar colors below, but the system bars are still tinted from
        // headbarBgColor.
        if(!this.showHeadbar){
            this.appBar.setVisibility(View.GONE);
        }

        if(this.showHeadbar && isValidColor(headbarBgColor)){
            this.appBar.setBackgroundColor(headbarBgColor);
        }

        if(this.showHeadbar && isValidColor(headbarFgColor)){
            if(backButton != null){
                backButton.setImageTintList(ColorStateList.valueOf(headbarFgColor));
            }
            if(closeButton != null){
                closeButton.setImageTintList(ColorStateList.valueOf(headbarFgColor));
            }

            if(windowTitleView != null){
                windowTitleView.setTextColor(headbarFgColor);
            }
        }


        Window window = getWindow();
        View decor = window.getDecorView();
        int ui = decor.getSystemUiVisibility();
        // Both system-bar icon flags follow darkStatusIcon: the light status-bar flag exists from
        // API 23 and the light navigation-bar flag from API 26, so each is touched only on those
        // versions.
        if(isValidColor(headbarBgColor)) {
            window.setStatusBarColor(headbarBgColor);

            if (sdkVersion >= Build.VERSION_CODES.M) {
                if(darkStatusIcon){
                    ui |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
                }else{
                    ui &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
                }
            }
            if (sdkVersion >= Build.VERSION_CODES.O) {
                window.setNavigationBarColor(headbarBgColor);

                if(darkStatusIcon){
                    ui |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
                }else{
                    ui &= ~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
                }
            }

            // Writes the flags only when one actually changed.
            if (ui != decor.getSystemUiVisibility()) {
                decor.setSystemUiVisibility(ui);
            }
        }
    }

    /**
     * 初始化
     */
    protected void init() {
        applyHeadbarStyle();
        if (!StringDateUtils.isBlankOrNull(fragmentClassName)) {
            showFragment(fragmentTag);
        }
    }

}
