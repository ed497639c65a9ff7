/*
 * Supplies a shared base for screens. onCreate resolves the window title and computes theme colors
 * before the superclass call, inflates the subclass layout, then wires the back and close buttons,
 * title, theme, toolbar, swipe-back and optional LiveData observers. Theming flows from
 * initThemeColors into statusBarColor and buttonTintColor, which applyTheme and applyWindowColors
 * push onto the window. A posted applyAppBarBackground then paints the app bar and lays out the
 * toolbar nav icons. Subclasses opt into observation through the should* hooks and receive data in
 * onListLoaded and onInfoChanged.
 */
package cn.melrenia.qjm.ui.base;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Observer;

import app.ads.Ad;
import app.listitem.ListItemStyle;

import nav.NavItem;

import app.common.PreferenceStore;

import cn.melrenia.qjm.AppContext;
import cn.melrenia.qjm.R;
import cn.melrenia.qjm.common.ImageLoader;
import cn.melrenia.qjm.common.ImageUrlBuilder;
import cn.melrenia.qjm.common.ImageUtils;
import cn.melrenia.qjm.common.IntentRouter;
import cn.melrenia.qjm.common.NotificationChannels;
import cn.melrenia.qjm.common.StorageUtils;
import cn.melrenia.qjm.common.StringDateUtils;
import cn.melrenia.qjm.ui.Main;

import com.bumptech.glide.Glide;
import com.google.android.material.appbar.AppBarLayout;
import com.huawei.hms.ml.scan.HmsScan;

import java.util.List;

import me.dkzwm.widget.esl.EasySwipeLayout;

import org.xutils.common.util.LogUtil;
import org.xutils.x;

import login.LoginResult;

import me.dkzwm.widget.esl.OnSwipeListener;

import theme.ColorSettings;

/**
 *
 * 基类Activity
 *
 */
public abstract class BaseActivity extends AppCompatActivity {

    /**
     * Application singleton, set first in onCreate because theme setup, the network check and the
     * observers all read it.
     */
    protected AppContext appContext;

    /**
     * Preference singleton, assigned in onCreate only if a subclass has not already set it.
     */
    protected PreferenceStore globalConfig;

    /**
     * Cached API level, compared against 23, 26 and 29 to gate window-color and swipe-back
     * features.
     */
    protected int sdkVersion = Build.VERSION.SDK_INT;

    protected ImageButton backButton;

    protected ImageButton closeButton;

    /**
     * Filled in onCreate unless something set it earlier.
     */
    public FragmentManager fragmentManager;

    protected Toolbar toolbar;

    /**
     * True when onCreate received a saved state bundle, meaning the activity is being recreated.
     */
    protected boolean hasSavedState = false;

    /**
     * Resolved in onCreate and written to the saved state under "windowtitle" so it survives
     * recreation.
     */
    protected String windowTitle;

    public TextView windowTitleView;

    // 为 true 时关闭后回到主界面
    private boolean openedFromIntent = false;

    private EasySwipeLayout swipeLayout;

    /**
     * Never changed in the shown code; it gates the not-connected toast in onCreate.
     */
    private boolean showNetworkWarning = true;

    protected Observer<List<Ad>> listObserver;

    protected Observer<LoginResult> infoObserver;

    protected AppBarLayout appBar;

    /**
     * Color for the status bar, navigation bar and plain app bar. It starts as colorPrimary and is
     * replaced by the theme's status bar color when theming applies; fragments copy it when they
     * attach.
     */
    protected int statusBarColor;

    /**
     * Tint for the back and close buttons; initThemeColors picks a light or dark variant depending
     * on the theme.
     */
    protected int buttonTintColor;

    /**
     * Loaded once from AppContext in initThemeColors; a subclass that assigns it earlier skips
     * that method's color setup.
     */
    protected ColorSettings themeSettings;

    /**
     * Inflated by onCreate through setContentView; each subclass supplies its own layout.
     */
    @LayoutRes
    protected abstract int getLayoutId();

    /**
     * 加载工具条左右导航图标
     */
    private void setupToolbarIcons() {
        ImageView leftImage = findViewById(R.id.toolbar_left_image);
        ImageView rightImage = findViewById(R.id.toolbar_right_image);

        View head_left = findViewById(R.id.index_head_left);

        // Both images are required; a layout lacking either one leaves its icons untouched.
        if (leftImage == null || rightImage == null) {
            return;
        }

        //暗黑下不显示导航项
        if (!appContext.isDarkMode()) {
            ListItemStyle itemStyle = themeSettings.getListItemStyle();
            if (itemStyle != null) {
                NavItem leftNav = themeSettings.getLeftIcon();
                NavItem rightNav = themeSettings.getRightIcon();

                // Icon size from the style, converted from dp; it also becomes the toolbar height
                // below.
                int itemSize = ImageUtils.dpToPx(this, itemStyle.getSize().pixels);
                ImageUrlBuilder builder = null;
                String leftUrl = "";
                if (leftNav != null) {
                    // The nav item's title is what gets passed to the URL builder as the icon's
                    // image source.
                    leftUrl = leftNav.getTitle();
                }
                String rightUrl = "";
                if (rightNav != null) {
                    rightUrl = rightNav.getTitle();
                }

                // 没有导航保留样式
                if (!StringDateUtils.isBlankOrNull(leftUrl) || !StringDateUtils.isBlankOrNull(rightUrl)) {
                    if (toolbar == null) { // toolbar 为 null 时查找并赋值
                        toolbar = findViewById(R.id.toolbar);
                    }
                    // The builder is created only here, so a null builder below means both URLs
                    // were blank.
                    builder = new ImageUrlBuilder();
                    //设置边距
                    int paddingLeft = ImageUtils.dpToPx(this, itemStyle.getPaddingLeft());
                    int paddingRight = ImageUtils.dpToPx(this, itemStyle.getPaddingRight());

                    // The toolbar height is set to the icon size and its side padding to the
                    // style's padding, but only when at least one icon will show.
                    ViewGroup.LayoutParams layoutParams = toolbar.getLayoutParams();
                    layoutParams.height = itemSize; //高度
                    toolbar.setPadding(paddingLeft, 0, paddingRight, 0);
                    toolbar.setLayoutParams(layoutParams);
                }

                // Records that the left side fell back to head_left; together with the right
                // branch it decides whether both images get hidden at the end.
                boolean headLeft = false;
                if (!StringDateUtils.isBlankOrNull(leftUrl) && builder != null) {
                    String leftImageUrl = builder.buildUrl(leftUrl, 0, itemSize);
                    if (head_left != null) {
                        head_left.setVisibility(View.GONE);
                    }
                    leftImage.setVisibility(View.VISIBLE);
                    leftImage.setOnClickListener(v -> onLeftIconClick(leftNav, v));
                    Glide.with(this).load(leftImageUrl).into(leftImage);
                } else {
                    if (head_left != null) {
                        head_left.setVisibility(View.VISIBLE);
                    }
                    headLeft = true;
                }

                // Outcomes: right set, so the right icon shows and the method returns; right blank
                // with the left icon shown, so it returns keeping the left; both blank, so control
                // falls through and both images are cleared and hidden.
                if (!StringDateUtils.isBlankOrNull(rightUrl) && builder != null) {
                    rightImage.setVisibility(View.VISIBLE);
                    rightImage.setOnClickListener(v -> onRightIconClick(rightNav, v));
                    String rightImageUrl = builder.buildUrl(rightUrl, 0, itemSize);
                    Glide.with(this).load(rightImageUrl).into(rightImage);
                    return;
                } else {
                    if (!headLeft) {
                        return;
                    }
                }
            }
        }

        // Reached in dark mode, with no item style, or when both URLs are blank; clearing the
        // Glide requests keeps a pending load from refilling a hidden view.
        Glide.with(this).clear(leftImage);
        Glide.with(this).clear(rightImage);
        leftImage.setVisibility(View.GONE);
        rightImage.setVisibility(View.GONE);
    }

    protected void onListLoaded(List<Ad> menus) {

    }

    /**
     * Both icons route their nav item's target through IntentRouter; the clicked view is not used.
     */
    private void onLeftIconClick(NavItem nav, View view) {
        IntentRouter.openAction(this, nav.getTarget(), null);
    }

    private void onRightIconClick(NavItem nav, View view) {
        IntentRouter.openAction(this, nav.getTarget(), null);
    }

    /**
     * Android 10 以下启用滑动退出
     */
    private void setupSwipeBack() {
        // Swipe-back is attached only below API 29 and only when the app setting allows it. A
        // finished swipe calls onBackPressed, so subclasses that override it also handle swipes.
        if (sdkVersion < 29) {
            if (appContext.isSwipeCloseEnabled()) {
                swipeLayout = me.dkzwm.widget.esl.EasySwipeManager.attach(this);
                swipeLayout.setDirection(5);
                swipeLayout.setStyle(1, null);
                swipeLayout.setSwipeListener(new OnSwipeListener() {
                    @Override
                    public void onSwipe(int i) {
                        BaseActivity.this.onBackPressed();
                    }
                });
            }
        }
    }

    /**
     * 禁用滑动退出
     */
    public void disableSwipe() {
        // Does nothing when swipe-back was never attached, either because of the API level or the
        // setting.
        if (swipeLayout != null) {
            swipeLayout.setEnabled(false);
        }
    }

    /**
     * 处理通知渠道设置及扫码的返回结果
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The first two cases only toast if the named notification channel is still disabled when
        // the user returns; nothing is retried.
        switch (requestCode) {
            case 10100:
                // 判断渠道是否被关闭
                boolean res = NotificationChannels.isChannelEnabled("qjm_app_media_play");
                if (!res) {
                    IntentRouter.toast(this, "没有打开通知栏[媒体播放]的通知栏权限");
                }
                break;
            case 10101:
                // 判断渠道是否被关闭
                if (!NotificationChannels.isChannelEnabled("xg-channle-id")) {
                    IntentRouter.toast(this, "没有打开名称为[要闻推送]的通知栏权限");
                }
                break;
            case 10102:
                // 获取返回码
                if (resultCode != RESULT_OK || data == null) {
                    return;
                }
                // 处理扫码结果
                HmsScan hmsScan = data.getParcelableExtra("SCAN_RESULT");
                if (hmsScan != null) {
                    String barcode = hmsScan.getOriginalValue();
                    if (!StringDateUtils.isBlankOrNull(barcode)) {
                        IntentRouter.handleScanResults(this, barcode);
                    } else {
                        IntentRouter.toast(AppContext.getInstance(), "未识别出任何内容.");
                    }
                }
                break;
            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // The back button and the swipe listener both call this, so overriding it changes both
        // paths.
        super.onBackPressed();
    }

    /**
     * 创建UI
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must be set before initThemeColors, which reads the theme config and dark mode from it.
        appContext = AppContext.getInstance();
        if (fragmentManager == null) {
            fragmentManager = getSupportFragmentManager();
        }
        if (globalConfig == null) {
            globalConfig = PreferenceStore.getInstance();
        }

        //判断Activity是从外部打开的
        try {
            Intent intent = getIntent();
            // The "ex" extra marks an activity opened from outside. On destroy, other than for a
            // recreate, it then starts Main.
            openedFromIntent = intent.getBooleanExtra("ex", false);
        } catch (Exception exception){
            exception.printStackTrace();
        }
        this.windowTitle = resolveWindowTitle(savedInstanceState);
        this.buttonTintColor = getResources().getColor(R.color.normal_dark_button_color);

        // Colors are computed before super.onCreate, so fragments restored there already find
        // statusBarColor set when they attach.
        initThemeColors();

        super.onCreate(savedInstanceState);

        setContentView(getLayoutId());

        // xUtils view injection runs after setContentView so the injected fields resolve against
        // the inflated layout.
        x.view().inject(this);

        appBar = findViewById(R.id.appbar);
        hasSavedState = savedInstanceState != null;
        // The buttons, title view and appBar are bound before applyTheme, which tints and colors
        // them.
        bindHeadButtons();
        setupWindowTitle();

        applyTheme();

        if (showNetworkWarning && !appContext.isNetworkConnected()) {
            IntentRouter.toastResource(this, R.string.network_not_connected, 3000);
        }

        setupToolbar();
        setupSwipeBack();
        // When a subclass does not observe login info, any login observers tied to this activity
        // are removed instead.
        if (shouldObserveInfo()) {
            observeInfoData();
        } else {
            appContext.getLoginUserLiveData().removeObservers(this);
        }
        if (shouldObserveList()) {
            observeListData();
        }
    }

    protected boolean shouldObserveList() {
        return false;
    }

    protected boolean shouldObserveInfo() {
        return false;
    }

    protected void observeListData() {
        listObserver = new Observer<List<Ad>>() {
            @Override
            public void onChanged(List<Ad> list) {
                onListLoaded(list);
            }
        };
        // Registered against this activity's lifecycle, so LiveData calls it only while the
        // activity is started and drops it on destroy.
        appContext.getMenuListLiveData().observe(this, listObserver);
    }

    protected void observeInfoData() {
        infoObserver = new Observer<LoginResult>() {
            @Override
            public void onChanged(LoginResult loginResult) {
                onInfoChanged(loginResult);
            }
        };
        appContext.getLoginUserLiveData().observe(this, infoObserver);
    }

    protected void onInfoChanged(LoginResult loginResult) {

    }

    protected void applyTheme() {
        // Nothing is themed in dark mode or when the theme hides the status bar. The title gets
        // normal_text_color for the DARK theme and normal_dark_text_color otherwise.
        if (themeSettings == null || !isThemeEnabled()) {
            return;
        }
        if (themeSettings.isStatusBarShown() && !appContext.isDarkMode()) {
            // Posted, so the app bar has been laid out and has its height.
            getWindow().getDecorView().post(this::applyAppBarBackground);
            applyWindowColors();

            if (backButton != null) {
                backButton.setImageTintList(ColorStateList.valueOf(buttonTintColor));
            }
            if (closeButton != null) {
                closeButton.setImageTintList(ColorStateList.valueOf(buttonTintColor));
            }
            if (windowTitleView != null && isThemeEnabled()) {
                if (themeSettings.getTheme() == ColorSettings.Theme.DARK) {
                    windowTitleView.setTextColor(getResources().getColor(R.color.normal_text_color));
                } else {
                    windowTitleView.setTextColor(getResources().getColor(R.color.normal_dark_text_color));
                }
            }
        }
    }

    protected void applyWindowColors() {
        // Works on a copy of the system UI flags and writes them back only if they changed.
        Window window = getWindow();
        View window_decor_view = window.getDecorView();
        int ui_flags = window_decor_view.getSystemUiVisibility();

        // 电池等显示在此区域
        if (themeSettings.getBackgroundType() == ColorSettings.BackgroundType.IMAGE
                && themeSettings.getBackgroundStyle() != null) {
            // With a background image, content is laid out under a transparent status bar so the
            // image shows behind it; otherwise the status bar gets statusBarColor.
            if (!StringDateUtils.isBlankOrNull(themeSettings.getBackgroundStyle().getImage())) {
                ui_flags |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
                window.setStatusBarColor(0);
            } else {
                window.setStatusBarColor(statusBarColor);
            }
        } else {
            window.setStatusBarColor(statusBarColor);
        }

        // 6.0修改字色
        if (sdkVersion >=23) {
            // The LIGHT theme sets the light-status-bar flag and any other theme clears it.
            // Example: flags 0 with LIGHT become SYSTEM_UI_FLAG_LIGHT_STATUS_BAR, and a later DARK
            // call clears just that bit.
            if (themeSettings.getTheme() == ColorSettings.Theme.LIGHT) {
                ui_flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            } else {
                ui_flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            }
        }

        // 8.0 底部导航栏颜色
        if (sdkVersion >= 26) {
            // The navigation bar color and its icon flag change only when the theme shows the
            // navigation bar; otherwise both are left as they are.
            if (themeSettings.isNavigationBarShown()) {
                window.setNavigationBarColor(statusBarColor);
                if (sdkVersion >= 23
                        && themeSettings.getTheme() == ColorSettings.Theme.LIGHT) {
                    ui_flags |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
                } else {
                    ui_flags &= ~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
                }
            }
        }

        if (ui_flags != window_decor_view.getSystemUiVisibility()) {
            window_decor_view.setSystemUiVisibility(ui_flags);
        }
    }

    protected void initThemeColors() {
        // statusBarColor is reset to colorPrimary on every call, but the theme colors are applied
        // only the first time, while themeSettings is still null.
        statusBarColor = this.getColor(R.color.colorPrimary);
        if (themeSettings == null) {
            themeSettings = appContext.getThemeConfig();
            // When theming is off, statusBarColor stays colorPrimary and buttonTintColor keeps the
            // value set in onCreate.
            if (!isThemeEnabled()) {
                return;
            }
            if (themeSettings.isStatusBarShown() && !appContext.isDarkMode()) {
                statusBarColor = appContext.getColorCompat(getResources(), R.color.statusbar_background_color);
                //设置toolbar按钮着色
                if (themeSettings.getTheme() == ColorSettings.Theme.DARK) {
                    buttonTintColor = this.getColor(R.color.normal_button_color);
                } else {
                    buttonTintColor = this.getColor(R.color.normal_dark_button_color);
                }
            }
        }
    }

    protected void applyAppBarBackground() {
        try {
            // Runs posted from applyTheme so the app bar has been measured. Errors are only
            // logged, and the toolbar icons are set up in every case.
            if (appBar != null && appBar.getVisibility() == View.VISIBLE) {
                if (themeSettings.getBackgroundType() == ColorSettings.BackgroundType.IMAGE
                        && themeSettings.getBackgroundStyle() != null) {
                    String image = themeSettings.getBackgroundStyle().getImage();
                    if (!StringDateUtils.isBlankOrNull(image)) {
                        ImageLoader imageLoader = new ImageLoader(this, ImageLoader.ImageQuality.High);
                        int screenWidth = StorageUtils.getScreenWidth();
                        // The target height covers the app bar plus the status bar, since the
                        // image sits behind both. Example: an app bar of 150 px and a status bar
                        // of 60 px give 210; with a style size of 300, CROP_TOP uses the rect 0,90
                        // to width,300 and CROP_BOTTOM uses 0,0 to width,210.
                        int height = appBar.getHeight() + appContext.getStatusBarHeight();
                        int bgHeight = themeSettings.getBackgroundStyle().getSize();

                        // A style size smaller than the area switches the position type to FITXY
                        // on the settings object itself, so later reads of that object also see
                        // FITXY.
                        if (height > bgHeight) {
                            themeSettings.setPositionType(ColorSettings.PositionType.FITXY);
                        }

                        ImageUrlBuilder builder = new ImageUrlBuilder();
                        String loadUrl = builder.buildUrl(image, StorageUtils.getScreenWidth(), 0);
                        switch (themeSettings.getPositionType()) {
                            case CROP_TOP:
                                Rect cropTop = new Rect(0, bgHeight - height, screenWidth, bgHeight);
                                imageLoader.setBackgroundImage(appBar, loadUrl, cropTop);
                                break;
                            case FITXY:
                                // FITXY requests the image at screen width and the exact target
                                // height, and loads it without a crop rect.
                                String fitxyUrl = new ImageUrlBuilder().buildUrl(image, StorageUtils.getScreenWidth(),
                                        height);
                                imageLoader.setBackgroundImage(appBar, fitxyUrl, null);
                                break;
                            case CROP_BOTTOM:
                                Rect cropBottom = new Rect(0, 0, screenWidth, height);
                                imageLoader.setBackgroundImage(appBar, loadUrl, cropBottom);
                                break;
                            default:
                                imageLoader.setBackgroundImage(appBar, loadUrl, null);
                                break;
                        }
                        // fitsSystemWindows plus requestApplyInsets make the app bar pad its
                        // content below the status bar that the image now sits behind.
                        appBar.setFitsSystemWindows(true);
                        appBar.requestApplyInsets();
                    } else {
                        appBar.setBackgroundColor(statusBarColor);
                    }
                } else {
                    appBar.setBackgroundColor(statusBarColor);
                }
            }
        } catch (Exception e) {
            LogUtil.e("切换状态栏及AppBar背景色颜色模式出错了.");
            e.printStackTrace();
        }

        setupToolbarIcons();
    }

    public boolean isThemeEnabled() {
        return true;
    }

    protected void finishToMain() {
        // Only an activity opened with the "ex" extra starts Main, and Main never starts itself;
        // finish runs in every case.
        if (openedFromIntent && !(this instanceof Main)) {
            Intent intent = new Intent(this, Main.class);
            startActivity(intent);
        }
        finish();
    }

    @Override
    protected void onDestroy() {
        me.dkzwm.widget.esl.EasySwipeManager.detach(this);
        // Login observers are removed here by owner; list observers registered with observe(this)
        // are dropped by LiveData on destroy.
        appContext.getLoginUserLiveData().removeObservers(this);
        // A configuration change also destroys the activity, so this check limits the return to
        // Main to a real exit.
        if (shouldFinishToMain() && !isChangingConfigurations()) {
            finishToMain();
        }
        super.onDestroy();
    }

    /**
     * Subclasses can override this to suppress or force the return to Main.
     */
    protected boolean shouldFinishToMain() {
        return openedFromIntent;
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Paired with resolveWindowTitle, which prefers this saved value on recreation.
        outState.putString("windowtitle", this.windowTitle);
    }

    protected String resolveWindowTitle(Bundle savedInstanceState) {
        // Order: saved state, then the "windowtitle" intent extra, then the activity's own title
        // unless it is just the app name or the class name, otherwise "". A saved bundle wins even
        // if its value is null; a label equal to app_name yields "".
        if (savedInstanceState != null) {
            return savedInstanceState.getString("windowtitle");
        }
        // 从 Intent 中读取标题
        String serverTitle;
        try {
            serverTitle = getIntent().getStringExtra("windowtitle");
        } catch (Exception e) {
            e.printStackTrace();
            serverTitle = "";
        }
        if (!StringDateUtils.isBlankOrNull(serverTitle)) {
            return serverTitle;
        }
        CharSequence title = getTitle();
        if (title != null) {
            String realTitle = (String) title;
            if (!StringDateUtils.isBlankOrNull(realTitle)
                    && !realTitle.equals(getResources().getString(R.string.app_name))
                    && !realTitle.equals(getClass().getName())) {
                return realTitle;
            }
        }
        return "";
    }
    protected void bindHeadButtons() {
        // Back goes through onBackPressed, so overrides apply; close calls finish directly and
        // bypasses them.
        backButton = findViewById(R.id.head_back);
        if (backButton != null) {
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onBackPressed();
                }
            });
        }

        // 关闭按钮
        closeButton = findViewById(R.id.head_close);
        if (closeButton != null) {
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    BaseActivity.this.finish();
                }
            });
        }
    }

    protected void setupToolbar() {
        // The toolbar becomes the support action bar with its built-in title hidden; the title
        // text goes to the windowTitle view instead.
        toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            //隐藏title
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setElevation(0.0f);//去除阴影
        }
    }

    protected void setupWindowTitle() {
        windowTitleView = findViewById(R.id.windowTitle);
        // An empty title or a missing view leaves the layout's own text.
        if (!StringDateUtils.isBlankOrNull(windowTitle) && windowTitleView != null) {
            windowTitleView.setText(windowTitle);
        }
    }

}
