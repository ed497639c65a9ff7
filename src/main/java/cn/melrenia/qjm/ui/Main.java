/*
 * The main screen. On creation it takes the main menu and drawer catalog from the app context. If
 * the main menu is empty, it shows a blocking dialog that fetches the home config and builds the
 * screen afterwards; otherwise it builds the screen at once through setupContent. setupContent
 * binds views, fills the hot-word marquee, builds the side drawer from catalog nodes and applies
 * the menu items. A floating video window is loaded when the screen resumes and torn down when it
 * pauses, stops or is destroyed, and a local broadcast can also show or close it. loadingCallback
 * keeps these video loads from overlapping. Leaving the screen with back takes a second press
 * within two seconds.
 */
package cn.melrenia.qjm.ui;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import cn.melrenia.qjm.R;
import cn.melrenia.qjm.common.ConfirmDialogUtils;
import cn.melrenia.qjm.common.ImageLoader;
import cn.melrenia.qjm.common.ImageUrlBuilder;
import cn.melrenia.qjm.common.IntentRouter;
import cn.melrenia.qjm.common.StringDateUtils;
import cn.melrenia.qjm.compotent.gsyvideoplayer.FloatingVideoView;
import cn.melrenia.qjm.compotent.gsyvideoplayer.SilentLogger;
import cn.melrenia.qjm.database.executer.MediaPlayUrlExecutor;
import cn.melrenia.qjm.ui.base.DefaultTabActivity;
import cn.melrenia.qjm.update.AppUpdateManager;

import com.cxmax.library.FloatClickListener;

import com.airbnb.lottie.LottieCompositionFactory;
import com.baidu.mobstat.MtjConfig;
import com.baidu.mobstat.StatService;
import com.bumptech.glide.Glide;
import com.cxmax.library.FloatingView;
import com.mikepenz.materialdrawer.widget.MaterialDrawerSliderView;
import com.shuyu.gsyvideoplayer.utils.GSYVideoType;
import com.sunfusheng.marqueeview.MarqueeView;

import app.model.ConfigNodeList;

import search.HotWord;
import search.SearchResult;

import model.video.VideoInfo;

import callback.Callback2;

import java.util.ArrayList;
import java.util.List;

import app.catalog.CatalogConfig;
import app.catalog.CatalogNode;

import api.VideoLoader;

import org.jetbrains.annotations.NotNull;
import org.xutils.common.Callback;
import org.xutils.common.util.LogUtil;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

import com.mikepenz.materialdrawer.holder.ImageHolder;
import com.mikepenz.materialdrawer.holder.StringHolder;
import com.mikepenz.materialdrawer.model.ExpandableDrawerItem;
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem;
import com.mikepenz.materialdrawer.model.SecondaryDrawerItem;

import login.LoginResult;

import app.config.AppConfig;
import app.config.FloatConfig;

public class Main extends DefaultTabActivity {
    /**
     * Filled by xUtils view injection. bindViews and setupHotWords use it without a null check.
     */
    @ViewInject(R.id.main_hot_news)
    private MarqueeView hotNews;
    private AppUpdateManager updateManager;
    /**
     * Package-private so MenuConfigCallback can replace it with the fetched main menu before
     * calling setupContent, which dereferences it.
     */
    ConfigNodeList menuData;
    /**
     * May be null or empty; setupDrawerMenu then leaves the drawer unbuilt and drawerToggle null.
     */
    CatalogConfig drawerMenuData;

    /**
     * Looked up lazily in playFloatVideo, so it is null until the first play; the close paths
     * check it first.
     */
    public FloatingVideoView floatVideoView;
    private ImageView headIcon;
    private MaterialDrawerSliderView drawerSlider;
    private View headerView;
    private androidx.appcompat.app.ActionBarDrawerToggle drawerToggle;
    private DrawerLayout drawerLayout;
    private LifecycleEventObserver lifecycleObserver;
    /**
     * Time of the last back press that showed the exit toast. Starting at 0 makes the first press
     * always show the toast.
     */
    private long lastBackPressTime = 0;
    /**
     * Created on the first playFloatVideo call that passes the enabled check, and reused after
     * that with its previous load cancelled.
     */
    private VideoLoader videoLoader;
    /**
     * Handle of the pending video-info load. When it is non-null and not cancelled, playFloatVideo
     * returns early. The success and error callbacks reset it to null.
     */
    private Callback.Cancelable loadingCallback;

    /**
     * Registers only if the small video window is enabled at creation time, so turning the flag on
     * later adds no receiver.
     */
    private void registerVideoReceiver() {
        if (!smallVideoWindowEnabled) {
            return;
        }
        smallVideoReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent == null || intent.getAction() == null) {
                    return;
                }
                // An intent with the action but without the show category, including the hidden
                // category, closes the window.
                if (intent.getAction().equalsIgnoreCase(SMALL_VIDEO_WINDOW_ACTION)) {
                    if (intent.hasCategory(SMALL_VIDEO_SHOW_CATEGORY)) {
                        playFloatVideo();
                    } else {
                        if (floatVideoView != null) {
                            floatVideoView.close();
                        }
                    }
                }
            }
        };
        IntentFilter receiverFilter = new IntentFilter(SMALL_VIDEO_WINDOW_ACTION);
        receiverFilter.addCategory(SMALL_VIDEO_SHOW_CATEGORY);
        receiverFilter.addCategory(SMALL_VIDEO_HIDDEN_CATEGORY);
        localBroadcastManager.registerReceiver(smallVideoReceiver, receiverFilter);
    }

    /**
     * Bound to the left title button's click by xUtils; opens the user center with no extras.
     */
    @Event(R.id.title_btn_left)
    private void btn_LeftClick(View v) {
        IntentRouter.startActivityWithExtras(this, UserCenter.class, null);
    }

    /**
     * Removes expired cached play URLs. Failures are only printed, so creation carries on.
     */
    private void clearDatabaseCache() {
        try {
            MediaPlayUrlExecutor.getInstance().deleteExpired();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called from loadMenuData or, after a fetch, from MenuConfigCallback. bindViews must run
     * first: it assigns drawerLayout and drawerSlider, and setupDrawerMenu silently skips the
     * drawer when they are null. menuData must be non-null here.
     */
    final void setupContent(Bundle savedInstanceState) {
        bindViews();
        setupHotWords();
        setupDrawerMenu(savedInstanceState);
        setMenuItems(menuData.getItems());
    }

    /**
     * The authorized state follows policy agreement and device MAC collection is off. Without
     * agreement the service runs in browse mode, and neither the push id nor start is ever set.
     */
    private void setupStatistics() {
        StatService.setAuthorizedState(appContext, appContext.isPolicyAgreed());
        StatService.enableDeviceMac(appContext, false);
        StatService.browseMode(!appContext.isPolicyAgreed());
        if (appContext.isPolicyAgreed()) {
            //在onResume之前调用setPushId
            StatService.setPushId(this, MtjConfig.PushPlatform.ALIYUN, appContext.getPushId());
            StatService.start(this);
        }
    }

    /**
     * Shows the floating icon only when the app config, the float_view and an enabled float config
     * all exist; any other case hides it or returns. A click on an action that needs login, by a
     * logged-out user, shows the login prompt and a toast instead of opening the action.
     */
    private void setupFloatView() {
        AppConfig config = appContext.getConfigField();
        final FloatingView floatView = (FloatingView) findViewById(R.id.float_view);
        if (config == null || floatView == null) {
            if (floatView != null) {
                floatView.setVisibility(View.GONE);
            }
            return;
        }
        final FloatConfig floatConfig = config.getFloatConfig();
        if (floatConfig != null && floatConfig.isEnabled()) {
            floatView.setVisibility(View.VISIBLE);
            ImageLoader loader = new ImageLoader(this);
            loader.load(floatView, floatConfig.getIconUrl());
            floatView.setClickListener(new FloatClickListener() {
                @Override
                public void onClick(View view) {
                    if (floatConfig.needsLogin()) {
                        if (appContext.isLoggedIn()) {
                            IntentRouter.openAction(Main.this,
                                    floatConfig.getAction(),
                                    null);
                        } else {
                            IntentRouter.showLoginRequired(Main.this, fragmentManager);
                            IntentRouter.toast(appContext, "请先登录");
                        }
                    } else {
                        IntentRouter.openAction(Main.this, floatConfig.getAction(), null);
                    }
                }

                @Override
                public void onClose() {
                    // Clears Glide's load on the view when the floating icon is closed.
                    Glide.with(Main.this).clear(floatView);
                }
            });
        } else {
            floatView.setVisibility(View.GONE);
        }
    }

    /**
     * Reads the hot words from globalConfig under "HotKeyWordsList". If they are missing or empty,
     * a tap on the whole marquee opens search with an empty keyword and false. Otherwise the words
     * cycle and each item opens search with its text and true. Any exception, including a failed
     * cast, is logged and leaves the marquee as it was.
     */
    private void setupHotWords() {
        try {
            SearchResult words = (SearchResult) globalConfig.get("HotKeyWordsList");
            if (words == null || words.getItems().isEmpty()) {
                hotNews.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        IntentRouter.openSearch(Main.this, "", false);
                    }
                });
                return;
            }
            // size2() only sets the initial capacity; the entries come from getItems().
            List<String> infoList = new ArrayList<>(words.size2());
            for (HotWord word : words.getItems()) {
                infoList.add(word.getWord());
            }
            hotNews.startWithList(infoList, R.anim.anim_bottom_in, R.anim.anim_top_out);
            // Removes the whole-view click handler so taps reach the item listener below.
            hotNews.setOnClickListener(null);
            hotNews.setOnItemClickListener(new MarqueeView.OnItemClickListener() {
                @Override
                public void onItemClick(int position, TextView textView) {
                    if (textView != null) {
                        // A null text becomes an empty keyword.
                        String keyword = textView.getText() == null ? "" :
                                String.valueOf(textView.getText());
                        IntentRouter.openSearch(Main.this, keyword, true);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.e("处理热词出错了：" + e.getMessage());
        }
    }

    /**
     * Returns without building anything if the views or the catalog items are missing.
     * drawerToggle then stays null, and onConfigurationChanged and onPostCreate skip it.
     */
    private void setupDrawerMenu(Bundle savedInstanceState) {
        if (drawerLayout == null || drawerSlider == null) return;
        if (drawerMenuData == null || StringDateUtils.isEmpty(drawerMenuData.getItems())) {
            return;
        }
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar,
                R.string.material_drawer_open, R.string.material_drawer_close);
        // Hides the drawer indicator icon on the toolbar.
        drawerToggle.setDrawerIndicatorEnabled(false);

        final List<CatalogNode> items = drawerMenuData.getItems();
        final int size = items.size();
        // Raw lists, because primary, expandable and secondary items are mixed in them.
        List data = new ArrayList<>();
        List stickyItems = new ArrayList<>();
        String text;
        String subtitle;
        for (int i = 0; i < size; i++) {
            final CatalogNode item = items.get(i);
            int menuId = item.getId();
            text = item.getTitle();
            subtitle = item.getLabel();
            boolean disabled = !item.isEnabled();
            // An enabled, non-sticky leaf becomes a primary item. An enabled, non-sticky node with
            // children becomes an expandable item. Every other node, whether disabled or sticky,
            // becomes a secondary item. For example, a disabled non-sticky node with children
            // lands in the else branch, becomes one secondary item in the main list, and its
            // children are dropped.
            if (item.isEnabled() && !item.hasChildren() && !item.isSticky()) {
                PrimaryDrawerItem primaryDrawerItem = new PrimaryDrawerItem();
                primaryDrawerItem.setName(new StringHolder(item.getNameHolder().getText()));
                primaryDrawerItem.setIdentifier(menuId);
                primaryDrawerItem.setSelectable(disabled);
                primaryDrawerItem.setTag(item);
                primaryDrawerItem.setTextColor(
                        ColorStateList.valueOf(getResources().getColor(R.color.normal_dark_text_color))
                );
                data.add(primaryDrawerItem);
            } else if (item.isEnabled() && item.hasChildren() && !item.isSticky()) {
                ExpandableDrawerItem expandableDrawerItem = new ExpandableDrawerItem();
                expandableDrawerItem.setName(new StringHolder(item.getNameHolder().getText()));
                expandableDrawerItem.setSelectable(disabled);
                expandableDrawerItem.setIdentifier(menuId);
                expandableDrawerItem.setTextColor(
                        ColorStateList.valueOf(getResources().getColor(R.color.normal_dark_text_color))
                );
                expandableDrawerItem.setTag(item);
                expandableDrawerItem.setIcon(new ImageHolder(R.drawable.ic_add_24));
                // The node title becomes the description; the displayed name comes from
                // getNameHolder().
                if (!StringDateUtils.isBlankOrNull(text)) {
                    expandableDrawerItem.setDescription(new StringHolder(text));
                }
                // The children come from getPictures() and sit one level below the parent. Their
                // badge is set from the label without the blank check the other branches use.
                for (CatalogNode subItem : item.getPictures()) {
                    SecondaryDrawerItem subDrawerItem = new SecondaryDrawerItem();
                    subDrawerItem.setLevel(item.getLevel() + 1);
                    subDrawerItem.setName(new StringHolder(subItem.getNameHolder().getText()));
                    subDrawerItem.setIcon(new ImageHolder(R.drawable.ic_dot_24));
                    subDrawerItem.setBadge(new StringHolder(subItem.getLabel()));
                    subDrawerItem.setIdentifier(subItem.getId());
                    subDrawerItem.setSelectable(!subItem.isEnabled());
                    subDrawerItem.setTextColor(
                            ColorStateList.valueOf(getResources().getColor(R.color.normal_dark_text_color))
                    );
                    if (!StringDateUtils.isBlankOrNull(subItem.getTitle())) {
                        subDrawerItem.setDescription(new StringHolder(subItem.getTitle()));
                    }
                    subDrawerItem.setTag(subItem);
                    subDrawerItem.setParent(expandableDrawerItem);
                    expandableDrawerItem.getSubItems().add(subDrawerItem);
                }
                data.add(expandableDrawerItem);
            } else {
                SecondaryDrawerItem secondaryDrawerItem = new SecondaryDrawerItem();
                secondaryDrawerItem.setLevel(item.getLevel());
                secondaryDrawerItem.setName(new StringHolder(item.getNameHolder().getText()));
                secondaryDrawerItem.setSelectable(disabled);
                secondaryDrawerItem.setIdentifier(menuId);
                secondaryDrawerItem.setTextColor(
                        ColorStateList.valueOf(getResources().getColor(R.color.normal_dark_text_color))
                );
                secondaryDrawerItem.setTag(item);
                if (!StringDateUtils.isBlankOrNull(text)) {
                    secondaryDrawerItem.setDescription(new StringHolder(text));
                }
                if (!StringDateUtils.isBlankOrNull(subtitle)) {
                    secondaryDrawerItem.setBadge(new StringHolder(subtitle));
                }
                // Sticky nodes go to the footer list; all others go to the scrolling list.
                if (!item.isSticky()) {
                    data.add(secondaryDrawerItem);
                } else {
                    stickyItems.add(secondaryDrawerItem);
                }
            }
        }
        // Replaces the adapter's whole content with the built list.
        drawerSlider.getItemAdapter().set(data);
        drawerSlider.setStickyDrawerItems(stickyItems);
        // The setter only stores the list; this setter builds the sticky footer from it.
        drawerSlider.setStickyFooterShadow(true);
        // Inflated once and reused on later calls.
        if (headerView == null) {
            headerView = getLayoutInflater().inflate(R.layout.left_menu_header, null);
        }
        drawerSlider.setHeaderView(headerView);
        // Any item that is not expandable closes the drawers. A click on an expanded item is
        // consumed by returning true. Otherwise the node stored in the tag opens a window when it
        // has media. Returning false leaves the rest to the library. The cast holds because every
        // item built above is tagged with a CatalogNode.
        drawerSlider.setOnDrawerItemClickListener((view, item, position) -> {
            if (!(item instanceof ExpandableDrawerItem)) {
                drawerSlider.getDrawerLayout().closeDrawers();
            }
            if (item != null) {
                if (item.isExpanded()) {
                    return true;
                }
                CatalogNode dd = (CatalogNode) item.getTag();
                if (dd.getMedia() != null) {
                    IntentRouter.openWindow(Main.this, dd, dd.getTitle());
                }
            }
            return false;
        });
        // Restores the drawer's saved state from the bundle.
        drawerSlider.setSavedInstance(savedInstanceState);
    }

    /**
     * The hot-word item listener set here matches the one in setupHotWords, so word taps work even
     * if setupHotWords fails before setting its own.
     */
    private void bindViews() {
        headIcon = findViewById(R.id.index_head_left);
        drawerSlider = findViewById(R.id.slider);
        drawerLayout = findViewById(R.id.root);
        hotNews.setOnItemClickListener(new MarqueeView.OnItemClickListener() {
            @Override
            public void onItemClick(int position, TextView textView) {
                if (textView != null) {
                    String keyword = textView.getText() == null ? "" :
                            String.valueOf(textView.getText());
                    IntentRouter.openSearch(Main.this, keyword, true);
                }
            }
        });
        findViewById(R.id.index_head_right).setOnClickListener(this::onHeadRightClick);
        findViewById(R.id.index_qrscan).setOnClickListener(this::onQrScanClick);
        setupFloatView();
    }

    /**
     * Publishing requires login; a logged-out user sees the login prompt instead.
     */
    private void onHeadRightClick(View view) {
        if (!appContext.isLoggedIn()) {
            IntentRouter.showLoginRequired(this, fragmentManager);
            return;
        }
        IntentRouter.publishNow(this, "0", null);
    }

    private void onQrScanClick(View view) {
        IntentRouter.scanQrCode(this);
    }

    /**
     * ON_RESUME starts or restarts the floating video. The three teardown events cancel the
     * pending load and the loader and close the window, but only when the window was ever looked
     * up. releaseAllVideos runs in all three cases either way.
     */
    private void onLifecycleChanged(LifecycleOwner owner, Lifecycle.Event event) {
        switch (event) {
            case ON_RESUME:
                playFloatVideo();
                break;
            case ON_PAUSE:
            case ON_STOP:
            case ON_DESTROY:
                if (floatVideoView != null) {
                    if (loadingCallback != null) {
                        loadingCallback.cancel();
                    }
                    videoLoader.cancelLoading();
                    floatVideoView.close();
                }
                com.shuyu.gsyvideoplayer.GSYVideoManager.releaseAllVideos();
                break;
        }
    }

    /**
     * When the main menu is empty, a non-cancelable dialog is shown. Its ShowListener starts the
     * home-config fetch once the dialog is visible, and MenuConfigCallback dismisses it and calls
     * setupContent. The user cannot dismiss it before the screen is built.
     */
    private void loadMenuData(final Bundle savedInstanceState) {
        if (menuData == null || StringDateUtils.isEmpty(menuData.getItems())) {
            LogUtil.e("获取到的菜单栏数据为空，开始从主页更新");
            final Dialog dialog = ConfirmDialogUtils.createTitleDialog(this, "正在获取数据，请稍后");
            dialog.setCancelable(false);
            dialog.setOnShowListener(new ShowListener(this, savedInstanceState));
            dialog.show();
        } else {
            setupContent(savedInstanceState);
        }
    }

    /**
     * Sets callbacks on the player, then loads the video info. On success with a video source, it
     * shows the window and starts muted playback. Completion, auto-completion and play errors all
     * close the window.
     */
    private void playFloatVideo() {
        // A load is still pending, so this call is skipped.
        if (loadingCallback != null && !loadingCallback.isCancelled()) {
            return;
        }
        // With the window disabled, for example after the user closed it, every trigger only
        // closes the window.
        if (!smallVideoWindowEnabled) {
            if (floatVideoView != null) {
                floatVideoView.close();
            }
            return;
        }
        if (videoLoader == null) {
            videoLoader = new VideoLoader();
        } else {
            videoLoader.cancelLoading();
        }
        if (floatVideoView == null) {
            floatVideoView = (FloatingVideoView) findViewById(R.id.float_video);
        }
        // Replaces the callbacks each time, so only the latest set is active.
        floatVideoView.getVideoPlayer().setVideoAllCallBack(new SilentLogger() {
            @Override
            public void onAutoComplete(String url, Object... objects) {
                LogUtil.e("onAutoComplete");
                floatVideoView.close();
            }

            @Override
            public void onPlayError(String url, Object... objects) {
                IntentRouter.toast(appContext, "播放视频出错:" + url);
                floatVideoView.close();
            }

            @Override
            public void onPrepared(String url, Object... objects) {
                LogUtil.e("onPrepared");
                com.shuyu.gsyvideoplayer.GSYVideoManager.instance().setNeedMute(true);
            }

            @Override
            public void onComplete(String url, Object... objects) {
                LogUtil.e("onComplete");
                floatVideoView.close();
            }
        });
        // Any handle still held here is one that was already cancelled, since the guard above
        // returned for a live one.
        if (loadingCallback != null) {
            loadingCallback.cancel();
        }
        loadingCallback = videoLoader.load(new Callback2<VideoInfo>() {
            @Override
            public void onSuccess(boolean cache, final VideoInfo info) {
                // Resets the handle so the next playFloatVideo call passes the guard.
                loadingCallback.cancel();
                loadingCallback = null;
                if (info != null && info.hasVideoSource()) {
                    floatVideoView.setVisibility(View.VISIBLE);
                    // Set globally on GSYVideoType before the player is set up.
                    GSYVideoType.setScreenScaleRatio(1);
                    GSYVideoType.setShowType(0);
                    // Sets up the source with the app's request headers and with caching off;
                    // playback starts separately below.
                    floatVideoView.getVideoPlayer().setUpLazy(info.getVideoSource(), false, null, appContext.getRequestHeaders(), "");
                    // Playback starts 400 ms after setup instead of immediately.
                    floatVideoView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            floatVideoView.getVideoPlayer().startPlayLogic();
                        }
                    }, 400);
                    // The close and tap handlers are installed only for valid info; other info
                    // still plays without them.
                    if (info.isValid()) {
                        floatVideoView.setClickListener(new FloatClickListener() {
                            @Override
                            public void onClose() {
                                // Clearing the flag makes later resumes and show broadcasts only
                                // close the window.
                                smallVideoWindowEnabled = false;
                                floatVideoView.close();
                            }

                            @Override
                            public void onClick(View view) {
                                IntentRouter.playLiveVideo(Main.this, String.valueOf(info.getId()));
                            }
                        });
                    }
                }
            }

            @Override
            public void onError(String ex) {
                // Resets the handle, closes the window and shows the error text in a toast.
                loadingCallback.cancel();
                loadingCallback = null;
                floatVideoView.close();
                IntentRouter.toast(appContext, "获取视频小窗配置出错:" + ex);
            }
        });
    }

    private void registerLifecycle() {
        // Kept in a field so onDestroy can remove the same observer.
        lifecycleObserver = this::onLifecycleChanged;
        getLifecycle().addObserver(lifecycleObserver);
    }

    @Override
    protected boolean shouldObserveInfo() {
        return true;
    }

    /**
     * Forwards configuration changes to the drawer toggle, which exists only if the drawer was
     * built.
     */
    @Override
    public void onConfigurationChanged(@NonNull @NotNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (drawerToggle != null) {
            drawerToggle.onConfigurationChanged(newConfig);
        }
    }

    /**
     * The receiver is registered before the content is built. hasSavedState records whether this
     * is a restore, for onPostCreate. The menu and drawer data are taken from the app context only
     * if not already set. updateManager must exist before onPostCreate, which calls checkUpdate on
     * it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        registerVideoReceiver();
        if (savedInstanceState != null) {
            hasSavedState = true;
        } else {
            hasSavedState = false;
        }
        if (menuData == null) {
            menuData = appContext.getMenuConfig();
        }
        if (drawerMenuData == null) {
            drawerMenuData = appContext.getCatalogConfig();
        }
        loadMenuData(savedInstanceState);
        disableSwipe();
        appContext.initMobSdk();
        updateManager = new AppUpdateManager(this);
        setupStatistics();
        clearDatabaseCache();
        // Starts loading the Lottie composition from assets early; the returned task is discarded.
        LottieCompositionFactory.fromAsset(this, "lottie_animation/circle_loading.json");
        registerLifecycle();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false means no options menu is shown.
        return false;
    }

    /**
     * Removes the lifecycle observer and clears the app's config and user caches.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (lifecycleObserver != null) {
            getLifecycle().removeObserver(lifecycleObserver);
        }
        appContext.clearConfigCache();
        appContext.clearUserCache();
    }

    /**
     * A back key-down first leaves a fullscreen player. Otherwise, a press more than 2000 ms after
     * the last toast shows the toast again and resets the timer, and a press within 2000 ms exits.
     * Example: a press at 10000 ms shows the toast; a press at 11500 ms (1500 ≤ 2000) exits; a
     * press at 12500 ms instead (2500 > 2000) shows the toast again.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
            if (com.shuyu.gsyvideoplayer.GSYVideoManager.isFullState(this)) {
                com.shuyu.gsyvideoplayer.GSYVideoManager.backFromWindowFull(this);
                return true;
            }
            if ((System.currentTimeMillis() - lastBackPressTime) > (2 * 1000)) {
                Toast.makeText(getApplicationContext(),
                        "再按一次退出" + getString(R.string.app_name),
                        Toast.LENGTH_SHORT).show();
                lastBackPressTime = System.currentTimeMillis();
            } else {
                // Closes the drawers and clears the memory caches of xUtils and Glide; any failure
                // is printed and exit still proceeds.
                try {
                    if (drawerSlider != null) {
                        drawerSlider.getDrawerLayout().closeDrawers();
                    }
                    org.xutils.x.image().clearMemCache();
                    Glide.get(this).clearMemory();
                    Glide.get(appContext).clearMemory();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                com.shuyu.gsyvideoplayer.GSYVideoManager.releaseAllVideos();
                finish();
            }
            return true;
        }
        // Keys other than the back key-down go to the default handling.
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Syncs the toggle's state once the drawer is built. hasSavedState comes from the same bundle
     * in onCreate, so both conditions reduce to a fresh start: the update check runs then and not
     * when the screen is restored.
     */
    @Override
    public void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (drawerToggle != null) {
            drawerToggle.syncState();
        }
        if (!hasSavedState || savedInstanceState == null) {
            updateManager.checkUpdate(false);
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.main2;
    }

    /**
     * A logged-in user with an avatar gets the avatar loaded at the header icon's pixel size for
     * both width and height, with the default avatar as placeholder. Logged-out or null results
     * get just the placeholder. A logged-in user with a blank avatar leaves the icon unchanged.
     */
    @Override
    protected void onInfoChanged(LoginResult loginResult) {
        if (headIcon != null && (loginResult != null && loginResult.isLoggedIn())) {
            String url4m = loginResult.getUserInfo().getAvatar();
            if (!StringDateUtils.isBlankOrNull(url4m)) {
                int res = getResources().getDimensionPixelSize(R.dimen.main_header_icon_size);
                url4m = new ImageUrlBuilder()
                        .buildUrl(url4m, res, res);
                ImageLoader loader = new ImageLoader(this);
                loader.load(headIcon, R.drawable.avatar, url4m);
            }
        } else if (headIcon != null) {
            ImageLoader loader = new ImageLoader(this);
            loader.setPlaceholder(headIcon, R.drawable.avatar);
        }
    }

    /**
     * This variant only syncs the toggle and runs no update check.
     */
    @Override
    public void onPostCreate(@Nullable Bundle savedInstanceState, @Nullable PersistableBundle persistentState) {
        super.onPostCreate(savedInstanceState, persistentState);
        if (drawerToggle != null) {
            drawerToggle.syncState();
        }
    }
}
