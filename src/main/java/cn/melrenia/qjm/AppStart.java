/*
 * Runs the splash screen: it hides the system bars and shows the policy dialog on first run or
 * after a version change. It then starts the main flow, which loads the boot ad, the menu config
 * and the hot keywords. Agreeing first initialises crash reporting, push, shortcuts and the update
 * check. Two timers end the splash: jumpTimer opens Main and adTimer stops a video ad, and a new
 * schedule replaces the old one rather than adding to it. BootAdLoader and its listeners
 * reschedule both timers from the chosen ad, and onDestroy releases the timers, video, bitmap and
 * animation.
 */
package cn.melrenia.qjm;

import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Icon;
import android.os.Bundle;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import app.exception.ApiException;

import cn.talrolor.ui.api.ContentApi;
import cn.melrenia.qjm.arch.viewmodule.AdsViewModel;
import cn.melrenia.qjm.arch.viewmodule.ConfigViewModel;
import cn.melrenia.qjm.common.ConfirmDialogUtils;
import cn.melrenia.qjm.common.IntentRouter;
import cn.melrenia.qjm.common.NotificationChannels;
import cn.melrenia.qjm.common.StringDateUtils;
import cn.melrenia.qjm.compotent.AdVideoView;
import cn.melrenia.qjm.ui.Main;
import cn.melrenia.qjm.ui.SearchActivity;
import cn.melrenia.qjm.ui.UserCenter;
import cn.melrenia.qjm.ui.base.BaseActivity;
import cn.melrenia.qjm.update.AppUpdateManager;

import app.ads.Ad;
import app.model.ChannelConfig;
import app.model.ConfigNode;
import app.model.HomeConfig;
import app.region.RegionConfigLoader;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieComposition;
import com.airbnb.lottie.LottieCompositionFactory;
import com.airbnb.lottie.LottieListener;
import com.airbnb.lottie.LottieTask;
import com.mob.MobSDK;

import callback.Callback2;
import link.redirect.Redirect;
import xsq.XsqConfig;

import np.com.bsubash.awesomedialoglibrary.AwesomeAlertDialog;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.xutils.common.Callback;
import org.xutils.common.util.LogUtil;

public class AppStart extends BaseActivity {
    ImageView adImageView;
    LottieAnimationView adLottieView;
    AdVideoView adVideoView;
    private TextView adTipView;
    private TextView adSkipView;
    private AppUpdateManager updateManager;

    /**
     * Pending jump to Main. Every scheduleJump call replaces it and BootAdLoader cancels it when
     * the ad list arrives, so the most recent schedule decides when the splash ends.
     */
    Timer jumpTimer;
    /**
     * Stops video playback early. Only startAdVideoTimer sets it, and only when the display time
     * is at most 4000 ms.
     */
    private Timer adTimer;
    /**
     * Cancelable of the region-config load, kept so onDestroy can cancel a load that is still
     * running.
     */
    private Callback.Cancelable bannerCallback;
    /**
     * Decoded ad image owned by this activity. BootAdLoader assigns it for plain and nine-patch
     * image ads, and onDestroy recycles it.
     */
    Bitmap adBitmap = null;


    /**
     * A cancelled Timer can't schedule again, which is why callers create a new Timer after
     * calling this. Null is ignored, so this can run before any timer exists.
     */
    final void cancelTimer(Timer timer) {
        if (timer != null) {
            timer.cancel();
            timer.purge();
        }
    }

    /**
     * 添加快捷方式
     */
    private void addShortcuts() {
        // Dynamic shortcuts need API 25 (N_MR1), so older devices get none. Both shortcut intents
        // carry ex=true, the same extra that an ad click sets.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N_MR1) {
            ShortcutManager shortcutManager = this.getSystemService(ShortcutManager.class);
            Intent searchIntent = new Intent();
            searchIntent.setClass(this, SearchActivity.class);

            //搜索快捷方式
            ShortcutInfo searchShortcutInfo = new ShortcutInfo.Builder(this, "shortcut_id_search")
                    .setShortLabel("快捷搜索")
                    .setLongLabel("快捷搜索")
                    .setRank(1)
                    .setIcon(Icon.createWithResource(this, R.drawable.ic_shortcuts_search))
                    .setIntent(new Intent(this, SearchActivity.class)
                            .setAction(Intent.ACTION_VIEW)
                            .putExtra("ex", true))
                    .build();

            //用户中心
            ShortcutInfo accountShortcutInfo = new ShortcutInfo.Builder(this, "shortcut_id_user")
                    .setShortLabel("用户中心")
                    .setLongLabel("用户中心")
                    .setRank(0)
                    .setIcon(Icon.createWithResource(this, R.drawable.ic_shortcuts_account))
                    .setIntent(new Intent(this, UserCenter.class)
                            .setAction(Intent.ACTION_VIEW)
                            .putExtra("ex", true))
                    .build();
            try {
                shortcutManager.setDynamicShortcuts(Arrays.asList(accountShortcutInfo, searchShortcutInfo));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     *  开始主流程（获取启动广告、加载侧边菜单、加载热词等）
     */
    private void startMainFlow(){
        // loadStartAd already schedules a 4 s jump, and the scheduleJump(4000) below replaces it,
        // so there is always an exit if no ad callback arrives. When the list does arrive,
        // BootAdLoader cancels this timer and reschedules from the chosen ad.
        loadStartAd();
        loadSideMenu();
        loadHotKeywords();
        scheduleJump(4000);
    }
    /**
     * 隐藏系统状态栏和导航栏
     */
    private void hideSystemBars() {
        // false lets the content draw behind the system bars, so the full-screen ad isn't inset
        // while the bars are hidden.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        //获得WindowInsetsControllerCompat实例
        WindowInsetsControllerCompat windowInsetsController = ViewCompat.getWindowInsetsController(findViewById(android.R.id.content));
        if (windowInsetsController != null) {
            //隐藏系统栏
            windowInsetsController.hide(WindowInsetsCompat.Type.systemBars());
            //设置用户手动下拉状态栏出现状态栏请求后，状态栏展现一会然后又自动隐藏的模式
            windowInsetsController.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        }
    }

    /**
     * 显示用户协议及隐私保护对话框
     * @param firstRun  是否是第一次运行
     */
    private void showPolicyDialog(boolean firstRun) {
        LogUtil.e("App is First Running：" + firstRun);
        if (firstRun) {
            // 显示协议对话框，同意则执行初始化，拒绝则直接开始主流程。
            AwesomeAlertDialog dialog = ConfirmDialogUtils.showCancellableDialog(this, "用户协议及隐私保护",
                    Html.fromHtml(String.format(getResources().getString(R.string.user_policy), "https://www.portal.example/app_config/user_agreement.html",
                            "https://www.portal.example/app_config/privacy/lp/privacy.html")),
                    new AwesomeAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(AwesomeAlertDialog dialog) {
                            // The agreement flag must be stored before onPolicyAgreed runs,
                            // because that method reads the stored flag rather than taking a
                            // parameter.
                            appContext.clearAllCache();
                            // 标记已完成首次运行
                            appContext.markFirstRunDone();
                            // 标记用户已同意协议
                            appContext.setPolicyAgreed(true);
                            dialog.dismiss();
                            // 继续执行同意协议后的初始化
                            onPolicyAgreed();
                        }
                    }, new AwesomeAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(AwesomeAlertDialog dialog) {
                            dialog.dismiss();
                            // 标记用户拒绝了协议
                            appContext.setPolicyAgreed(false);
                            // Refusing skips onPolicyAgreed, so crash reporting, push, shortcuts
                            // and the update check are not initialised, but ads still load and the
                            // splash still jumps to Main.
                            startMainFlow();
                        }
                    }).setConfirmText("同意并继续").setCancelText("拒绝");
            dialog.setOnLinkClickListener(new AwesomeAlertDialog.OnLinkClickListener() {
                @Override
                public void onClick(String url) {
                    //打开协议链接
                    IntentRouter.openBrowserWithMenu(AppStart.this, url, null, false);
                }
            });
            // The dialog can't be cancelled, so the user has to pick one of the two buttons. The
            // default animation plays behind it while it waits.
            dialog.create();
            dialog.setCancelable(false);
            dialog.show();
            // Passing false schedules no jump, so the splash can't leave while the dialog is
            // waiting for an answer.
            this.showDefaultAnimation(false);
        } else {
            // For returning users the stored flag decides: if the policy was refused earlier,
            // onPolicyAgreed only logs and the main flow is not started from here.
            onPolicyAgreed();
            this.showDefaultAnimation(false);
        }

    }

    /**
     *  显示系统状态和底部导航栏
     */
    private void showSystemBars() {
        WindowCompat.setDecorFitsSystemWindows(getWindow(), true);
        //获得WindowInsetsControllerCompat实例
        WindowInsetsControllerCompat windowInsetsController = ViewCompat.getWindowInsetsController(findViewById(android.R.id.content));
        if (windowInsetsController != null) {
            //显示系统栏
            windowInsetsController.show(WindowInsetsCompat.Type.systemBars());
        }
    }

    /**
     * 用户同意协议后，执行需要授权后才能进行的初始化，并开始主流程
     */
    private void onPolicyAgreed() {
        // Everything below runs only when the stored flag is true. The update check here is why
        // onCreate creates updateManager before calling showPolicyDialog.
        if (appContext.isPolicyAgreed()) {
            LogUtil.e("User Agreed.");
            // 同意后的应用操作
            // 初始化崩溃收集
            appContext.initCrashReport();
            // 初始化推送
            appContext.initCloudPush();
            // 上传设备信息
            appContext.uploadDeviceInfo(appContext.getPushId());
            // 动态添加快捷方式
            addShortcuts();
            // 创建通知通道
            NotificationChannels.createNotificationChannels();
            // 检查应用更新
            this.updateManager.checkUpdate(true);
            // 提交用户同意用户协议的信息给MobSDK
            MobSDK.submitPolicyGrantResult(appContext.isPolicyAgreed());
            // 初始化快登SDK
            appContext.initLoginSdk(AppStart.this);
            startMainFlow();
        } else {
            LogUtil.e("User Denied.");
        }
    }

    /**
     * 取消定时器并进入主界面
     */
    private void gotoMain() {
        // Both timers are cancelled first so that a pending jump or video-stop task can't fire
        // after Main has been requested.
        this.cancelTimer(jumpTimer);
        this.cancelTimer(adTimer);

        // The jump timer calls gotoMain on its background thread, so starting Main and restoring
        // the system bars are posted to the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(AppStart.this, Main.class);
                AppStart.this.startActivity(intent);
                AppStart.this. showSystemBars();
                AppStart.this.finish();
            }
        });
    }

    /**
     * 设置广告停留定时器，
     * @param displayTime:停留的毫秒数；
     *
     */
    final void startAdVideoTimer(int displayTime) {

        // Values below 1000 count as seconds: 3 becomes 3000 ms, while 1500 stays as milliseconds.
        // Zero stays 0 and takes the else branch.
        if (displayTime < 1000){  //小于1000时视为秒，转换为毫秒
            displayTime = displayTime *1000;
        }
        // Above 4000 ms, for example 6 becoming 6000, only the jump moves and the video plays
        // until Main opens. At 4000 ms or below, for example 3000, the jump stays at 4000 ms and
        // adTimer stops the video at 3000 ms.
        if (displayTime > 4000) {  //停留时间大于4秒时，按该时间跳转主界面。
            scheduleJump(displayTime);
        } else {
            scheduleJump(4000);
            this.cancelTimer(adTimer);
            adTimer = new Timer();
            adTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // The TimerTask runs on the timer's thread, so stopPlayback is posted to the
                    // UI thread. The null check covers onDestroy having already cleared the field.
                    AppStart.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // 停止视频播放
                            if (AppStart.this.adVideoView != null) {AppStart.this.adVideoView.stopPlayback();}
                        }
                    });
                }
            }, displayTime);
        }
    }
    /**
     * 设置跳转的闹钟
     * @param delay 延迟的毫秒数
     */
    private void scheduleJump(int delay) {
        // Cancelling the old timer first keeps only one jump pending, so repeated calls move the
        // deadline instead of opening Main twice.
        this.cancelTimer(jumpTimer);
        jumpTimer = new Timer();
        jumpTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                AppStart.this.gotoMain();
            }
        }, delay);
    }

    /**
     * 绑定广告图片、AE动画，视频时的点击事件
     * @param view 对应广告调用的控件
     * @param redirect 目标跳转配置
     */
    final void bindAdClick(View view, Redirect redirect) {
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With a null redirect the click does nothing, and the ad stays on screen until
                // the jump timer fires or the user presses skip.
                if (redirect != null) {
                    try {
                        // The timers are stopped before leaving so the jump task can't open Main
                        // on top of the ad's target.
                        if (AppStart.this.jumpTimer != null) {
                            AppStart.this.cancelTimer(AppStart.this.jumpTimer);
                        }
                        if (AppStart.this.adTimer != null) {
                            AppStart.this.cancelTimer(AppStart.this.adTimer);
                        }
                        // The target activity comes from the redirect's class name. Any lookup or
                        // start failure is logged and Main is opened instead.
                        Class<?> clazz = Class.forName(redirect.getClassName());
                        Intent intent = new Intent(AppStart.this, clazz);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        //添加参数
                        if (redirect.getParams() != null) {
                            Map<String, String> map = redirect.getParams();
                            for (String key : map.keySet()) {
                                intent.putExtra(key, map.get(key));
                            }
                        }
                        // Set after the redirect's parameters, so it replaces any "ex" value those
                        // parameters carry.
                        intent.putExtra("ex", true);
                        AppStart.this.startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                        AppStart.this.gotoMain();
                        // return skips the finish below, because gotoMain already finishes the
                        // activity on the UI thread.
                        return;
                    }
                    //跳转后关闭启动界面
                    AppStart.this.finish();

                }
            }
        });
    }

    /**
     * A Lottie task can deliver its result after onDestroy has set adLottieView to null, and the
     * null check ignores such late results.
     */
    final void showLottie(LottieTask<LottieComposition> task) {
        task.addListener(new LottieListener<LottieComposition>() {
            @Override
            public void onResult(LottieComposition result) {
                try {
                    if (result != null && AppStart.this.adLottieView != null) {

                        AppStart.this.adLottieView.setComposition(result);
                        AppStart.this.adLottieView.playAnimation();
                    } else {
                        LogUtil.e("AE动画NULL，无法播放.");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    LogUtil.e("无效的AE动画文件，无法播放.");
                }

            }
        }).addFailureListener(new LottieListener<Throwable>() {
            @Override
            public void onResult(Throwable result) {
                // A failed load is only logged; no fallback animation is started here.
                result.printStackTrace();
                LogUtil.e("加载AE出错:" + result.getMessage());
            }
        });
    }

    /**
     * 展示默认的AE动画资源
     */
    final void showDefaultAnimation(boolean startTimerLater) {
        // true is for callers that have cancelled jumpTimer and schedule nothing else, such as
        // BootAdLoader when there is no boot ad. The policy dialog passes false and leaves the
        // timing to the main flow.
        if (startTimerLater) {
            scheduleJump(4000);
        }
        adLottieView.setVisibility(View.VISIBLE);
        adImageView.setVisibility(View.GONE);
        this.showLottie(LottieCompositionFactory.fromAsset(this, "lottie_animation/newyear_animation.json"));
    }

    /**
     * 根据广告的媒体类型显示对应的图片，AE动画和视频视图
     * @param ad 广告
     */
    final void showAdType(Ad ad) {
        // For IMAGE and VIDEO exactly one of the three ad views is made visible, and any other
        // media type leaves visibility unchanged.
        switch (ad.getMediaType()) {
            case IMAGE:
                if (ad.isAfterEffect()) {
                    this.adLottieView.setVisibility(View.VISIBLE);
                    this.adImageView.setVisibility(View.GONE);
                    this.adVideoView.setVisibility(View.GONE);
                } else {
                    this.adImageView.setVisibility(View.VISIBLE);
                    this.adLottieView.setVisibility(View.GONE);
                    this.adVideoView.setVisibility(View.GONE);
                }
                break;
            case VIDEO:
                this.adVideoView.setVisibility(View.VISIBLE);
                this.adImageView.setVisibility(View.GONE);
                this.adLottieView.setVisibility(View.GONE);
                if (ad.isDownloaded()) {
                    this.adTipView.setVisibility(View.VISIBLE);
                }
                break;
            default:
                break;
        }
    }

    /**
     * 刷新县市区的缓存。
     * @param channel 栏目配置
     */
    private void refreshCityCache(ChannelConfig channel) {
        if (channel != null && channel.isDisplay()) {
            RegionConfigLoader regionConfigLoader = new RegionConfigLoader(appContext, channel.getRemoteUri(), channel.getAssetsDir(), false);
            // The returned Cancelable is stored in bannerCallback so onDestroy can cancel the
            // load. Both callbacks only log.
            this.bannerCallback = regionConfigLoader.load(new Callback2<XsqConfig>() {
                @Override
                public void onSuccess(boolean isLocalFile, XsqConfig config) {
                    if (config != null && !StringDateUtils.isEmpty(config.getItems())) {
                        LogUtil.e("成功刷新县市区缓存");
                    }
                }

                @Override
                public void onError(String message) {
                    LogUtil.e(message);
                    LogUtil.e("没有获取到县市区数据");
                }
            }, appContext.getXsqLp91Version());
        }
    }

    /**
     * 加载开屏广告
     */
    public void loadStartAd() {
        this.scheduleJump(4000);
        // The view model is scoped to this activity, and observing with the activity as lifecycle
        // owner stops BootAdLoader from receiving lists after destroy.
        AdsViewModel adsViewModel = new ViewModelProvider(this).get(AdsViewModel.class);
        final BootAdLoader bootAdLoader = new BootAdLoader(this);
        adsViewModel.getLiveData().observe(this, bootAdLoader);
        adsViewModel.loadBootAds();
    }

    public void loadHotKeywords() {
        // The fetched result isn't used here, and an ApiException is only logged so the splash
        // flow continues.
        try {
            ContentApi api = new ContentApi();
            api.fetchSearchRecommend("HotKeyWordsList", 1, 20, true);
        } catch (ApiException e) {
            e.printStackTrace();
            LogUtil.e("获取热词出错了：" + e.getMessage());
        }
    }

    @Override
    public boolean isThemeEnabled() {
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // Request code 10088 restarts the main flow whatever the result code or data.
        if(requestCode == 10088){
             this.startMainFlow();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created before showPolicyDialog, because for returning users onPolicyAgreed calls
        // checkUpdate straight away.
        this.updateManager = new AppUpdateManager(this);

        this.hideSystemBars();

        //设置当前页面禁用滑动手势
        disableSwipe();

        // The views are bound before showPolicyDialog because it plays the default animation on
        // adLottieView straight away.
        adImageView = (ImageView) findViewById(R.id.ad_pic);
        adLottieView = (LottieAnimationView) findViewById(R.id.ad_ae);
        adVideoView = (AdVideoView) findViewById(R.id.ad_video);
        adTipView = (TextView) findViewById(R.id.ad_tip);
        adSkipView = (TextView) findViewById(R.id.ad_skip);
        this.adLottieView.enableMergePathsForKitKatAndAbove(true);
        // isVersionChanged makes the policy dialog show again after an app update, not only on
        // first install.
        final boolean firstRun = appContext.isVersionChanged();
        //绑定跳过按钮的点击事件
        adSkipView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Skip goes straight to Main; the button only becomes visible in loadSideMenu's
                // callback.
                AppStart.this.gotoMain();
            }
        });
        //显示用户协议
        this.showPolicyDialog(firstRun);
    }


    @Override
    protected void onDestroy() {
        // All releases share one try block, so an exception in an early step skips the later
        // steps, while super.onDestroy still runs.
        try {
            //释放县市区更新下载资源
            if (this.bannerCallback != null) {this.bannerCallback.cancel();}
            //释放视频资源
            if (adVideoView != null) {
                adVideoView.stopPlayback();
                adVideoView = null;
            }
            //清空闹钟
            if (this.jumpTimer != null) {
                jumpTimer.cancel();
                jumpTimer.purge();
                jumpTimer = null;
            }
            if (this.adTimer != null) {
                adTimer.cancel();
                adTimer.purge();
                adTimer = null;
            }

            //释放Bitmap资源
            if (this.adBitmap != null) {
                // The activity owns the decoded bitmap, so it is recycled here, and the field is
                // cleared either way.
                this.adBitmap.recycle();
            }
            this.adBitmap = null;

            //释放ae资源
            if (this.adLottieView != null) {
                this.adLottieView.cancelAnimation();
                this.adLottieView.removeAllAnimatorListeners();
                this.adLottieView.removeAllLottieOnCompositionLoadedListener();
                this.adLottieView.removeAllUpdateListeners();
            }
            this.updateManager.cleanup();
            this.adLottieView = null;
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        super.onDestroy();
    }

    /**
     * Consumes back key-down so the splash can't be left with back. Every other key returns false
     * without calling super, so the activity's own key handling is skipped.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        //拦截返回键
        return keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.start;
    }

    /**
     * 加载栏目及侧栏菜单，并刷新开关打开的城市配置。
     */
    public void loadSideMenu() {
        // Only the first menu node whose extra config is displayed triggers a region refresh; the
        // break ignores later nodes.
        ConfigViewModel configViewModel = new ViewModelProvider(this).get(ConfigViewModel.class);
        configViewModel.getLiveData().observe(this, new Observer<HomeConfig>() {
            @Override
            public void onChanged(@Nullable HomeConfig homeConfig) {
                // Both branches show the skip button, so it appears once this config callback has
                // run, whether or not a menu arrived.
                if (homeConfig != null && homeConfig.getMainMenu() != null) {
                    List<? extends ConfigNode> items = homeConfig.getMainMenu().getItems();
                    ChannelConfig channel;
                    // 遍历菜单管理的栏目节点获取扩展配置
                    for (ConfigNode node : items) {
                        channel = node.getExtraConfig();
                        //目前只针对开关打开的城市配置做更新。
                        if (channel != null && channel.isDisplay()) {
                            AppStart.this.refreshCityCache(channel);
                            break;
                        }
                    }
                     // 显示跳过按钮
                    adSkipView.setVisibility(View.VISIBLE);
                } else {
                    LogUtil.e("没有获取到栏目及侧栏菜单");
                    adSkipView.setVisibility(View.VISIBLE);
                }
            }
        });
        configViewModel.loadConfig();
    }
}
