/*
 * Process-wide Application singleton that other classes reach through getInstance. onCreate sets
 * the instance, opens the app_context preferences, starts xUtils, restores the saved login and
 * applies the stored dark-mode choice. Every getter that reads prefs or the login therefore needs
 * onCreate to have run. Login state flows through one LiveData: saveLoginResult, saveUserInfo and
 * logout write preferences and publish to it, and the many alias getters read that same object.
 * The third-party SDK start-up methods are not called from onCreate.
 */
package cn.melrenia.qjm;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.util.Base64;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.ColorUtils;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.MutableLiveData;

import app.ads.Ad;
import app.catalog.CatalogConfig;
import app.config.AppConfig;
import app.model.ConfigNodeList;
import app.model.HomeConfig;
import app.net.ResponseCallback;

import cn.melrenia.qjm.common.DeviceUtils;
import cn.melrenia.qjm.common.IntentRouter;
import cn.melrenia.qjm.common.StorageUtils;
import cn.melrenia.qjm.common.StringDateUtils;
import cn.talrolor.ui.api.UserApi;

import com.alibaba.sdk.android.push.CloudPushService;
import com.alibaba.sdk.android.push.CommonCallback;
import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory;
import com.bumptech.glide.Glide;
import com.mob.MobSDK;
import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper;
import com.mobile.auth.gatewayauth.TokenResultListener;
import com.tencent.bugly.crashreport.CrashReport;

import login.LoginResult;
import settings.AppearanceSettings;
import theme.ColorSettings;
import x1.UserInfo;
import xsq.XsqConfig;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.xutils.common.util.FileUtil;
import org.xutils.common.util.LogUtil;
import org.xutils.http.request.UriRequest;
import org.xutils.x;

/**
 * 应用全局上下文：登录状态、协议及首次运行标记、配置缓存、外观偏好和第三方SDK的初始化。
 * Login, token and flags live in SharedPreferences; the menu, region and ad caches live in memory
 * for the process.
 */
public class AppContext extends Application {
    /**
     * Set in onCreate, so getInstance returns null if called before the Application is created.
     */
    private static AppContext instance;

    /**
     * True when the APK is marked debuggable, and it also turns on xUtils debug output.
     */
    public boolean debugMode;

    /**
     * The app_context file holds the token, the serialized login, the policy flag, the run
     * version, dark mode, the feature switches and the push id.
     */
    private SharedPreferences prefs;
    /**
     * Holds null or a LoginResult, and every login getter and alias reads from it.
     */
    private final MutableLiveData<LoginResult> loginLiveData = new MutableLiveData<>();
    private final MutableLiveData<List<Ad>> adsLiveData = new MutableLiveData<>();
    private HomeConfig homeConfig;
    private XsqConfig xsqConfig;
    /**
     * Version of the cached region config: 0 at start and after clearAllCache.
     */
    private int xsqVersion;
    /**
     * Fallback theme, built on first need when the home config carries none.
     */
    private ColorSettings themeConfig;
    /**
     * Kept in a field so the token callbacks can close the auth page; each loginWithOneTap or
     * initLoginSdk call replaces it.
     */
    private PhoneNumberAuthHelper authHelper;

    public static AppContext getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        debugMode = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        prefs = getSharedPreferences("app_context", Context.MODE_PRIVATE);
        // xUtils has to be initialized before its HTTP, log or file helpers are used.
        x.Ext.init(this);
        x.Ext.setDebug(debugMode);
        // readObject yields null when nothing is stored or the data cannot be read, and null means
        // logged out.
        loginLiveData.setValue((LoginResult) readObject("login_result"));
        // Applied at start-up so the first activity already opens in the chosen night mode.
        applyDarkMode();
    }

    // ---------------------------------------------------------------- 登录状态

    public boolean isLogin() {
        LoginResult result = loginLiveData.getValue();
        // A stored result counts only if it reports itself logged in.
        return result != null && result.isLoggedIn();
    }

    public boolean isLoggedIn() {
        return isLogin();
    }

    public LoginResult getLoginInfo() {
        return loginLiveData.getValue();
    }

    /**
     * These three getters return the same LiveData, so an observer on any of them sees every
     * publish.
     */
    public MutableLiveData<LoginResult> getLoginUserLiveData() {
        return loginLiveData;
    }

    public MutableLiveData<LoginResult> getLoginResultLiveData() {
        return loginLiveData;
    }

    public MutableLiveData<LoginResult> getLoginViewModel() {
        return loginLiveData;
    }

    public UserInfo getUserInfo() {
        LoginResult result = loginLiveData.getValue();
        // Null when no login is stored; otherwise the profile held inside the LoginResult.
        return result == null ? null : result.getUserInfo();
    }

    public UserInfo getLoginUser() {
        return getUserInfo();
    }

    /**
     * 0 when nobody is logged in.
     */
    public int getUserId() {
        return isLogin() ? loginLiveData.getValue().getUserId() : 0;
    }

    public void saveToken(String token) {
        // apply writes to disk in the background, but the in-memory value is updated at once, so
        // getRequestHeaders sees it immediately.
        prefs.edit().putString("token", token).apply();
    }

    public void setToken(String token) {
        saveToken(token);
    }

    /**
     * Stores the login and tells the observers.
     */
    public void saveLoginResult(LoginResult result) {
        // A blank token does not overwrite the stored one, so a result without a token keeps the
        // earlier token.
        if (result != null && !StringDateUtils.isBlankOrNull(result.getToken())) {
            saveToken(result.getToken());
        }
        // Null is serialized too, and readObject later restores it as null.
        writeObject("login_result", result);
        // publish picks setValue or postValue by thread, because the API callback may not run on
        // the main thread.
        publish(loginLiveData, result);
    }

    /**
     * Stores the profile with the current login; the observers are told by the notify calls.
     */
    public void saveUserInfo(UserInfo userInfo) {
        LoginResult result = loginLiveData.getValue();
        // With nobody logged in, the profile is dropped.
        if (result != null) {
            // The held object is changed in place, so getUserInfo returns the new profile even
            // before a notify call.
            result.setUserInfo(userInfo);
            writeObject("login_result", result);
        }
    }

    public void setUserInfo(UserInfo userInfo) {
        saveUserInfo(userInfo);
    }

    public void notifyLoginChanged() {
        // Republishing the same object still triggers the observers, and this is how profile edits
        // reach the UI.
        publish(loginLiveData, loginLiveData.getValue());
    }

    public void notifyUserInfoChanged() {
        notifyLoginChanged();
    }

    public void onUserInfoUpdated() {
        notifyLoginChanged();
    }

    public void refreshUserInfo() {
        notifyLoginChanged();
    }

    public void logout() {
        // Only the token and the serialized login go; dark mode, the policy flag and the other
        // switches stay.
        prefs.edit().remove("token").remove("login_result").apply();
        // After null is published, isLogin is false and getUserId returns 0.
        publish(loginLiveData, null);
    }

    /**
     * 一键登录：取得运营商号码认证的token后登录；认证不可用时打开短信验证码登录框。
     */
    public void loginWithOneTap(final Context context, final FragmentManager manager, int timeout) {
        // The listener reads the authHelper field rather than a local, so it acts on the helper
        // created by the latest call.
        authHelper = PhoneNumberAuthHelper.getInstance(context, new TokenResultListener() {
            @Override
            public void onTokenSuccess(String ret) {
                try {
                    // ret is a JSON string with a code and, when ready, the token.
                    JSONObject json = new JSONObject(ret);
                    // 600000: the token is ready; other codes only report the auth page state.
                    if ("600000".equals(json.optString("code"))) {
                        // The auth page is closed before the server call, so the app's own toasts
                        // and dialogs show on top.
                        authHelper.quitLoginPage();
                        loginByToken(context, manager, json.optString("token"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onTokenFailed(String ret) {
                LogUtil.e("一键登录不可用：" + ret);
                // Any failure to get a token falls back to the SMS code login dialog.
                authHelper.quitLoginPage();
                IntentRouter.showUserLogin(context, manager);
            }
        });
        authHelper.getLoginToken(context, timeout);
    }

    private void loginByToken(final Context context, final FragmentManager manager, String token) {
        try {
            // Sends the token to the server through UserApi; on success the login is stored and
            // published like any other login.
            new UserApi().loginByDypns(token, new ResponseCallback<LoginResult>() {
                @Override
                public void onErr(String res) {
                    IntentRouter.toast(context, "一键登录失败，请使用验证码登录.");
                    IntentRouter.showUserLogin(context, manager);
                }

                @Override
                public void onSucc(LoginResult result, UriRequest request) {
                    // A response that arrives but reports failure shows the server message and
                    // leaves the current login unchanged.
                    if (result.isSuccess()) {
                        saveLoginResult(result);
                    } else {
                        IntentRouter.toast(context, result.getMessage());
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            // A request that cannot even be sent also falls back to code login.
            IntentRouter.showUserLogin(context, manager);
        }
    }

    // ---------------------------------------------------------------- 协议及运行标记

    public boolean isPolicyAgreed() {
        // Defaults to false, so a fresh install has not agreed.
        return prefs.getBoolean("policy_agreed", false);
    }

    public void setPolicyAgreed(boolean agreed) {
        prefs.edit().putBoolean("policy_agreed", agreed).apply();
    }

    /**
     * True on the first run and after every version change, until markFirstRunDone.
     */
    public boolean isVersionChanged() {
        // -1 matches no real versionCode, so a fresh install reports true. For example, stored 12
        // and installed 13 gives true, and stored 13 gives false.
        return prefs.getInt("run_version", -1) != getPackage().versionCode;
    }

    public void markFirstRunDone() {
        prefs.edit().putInt("run_version", getPackage().versionCode).apply();
    }

    // ---------------------------------------------------------------- 配置缓存

    /**
     * Called by the config requests with every home config they get.
     */
    public void saveHomeConfig(HomeConfig config) {
        // Replaces the cache as a whole, and passing null clears it the same way clearConfigCache
        // does.
        homeConfig = config;
    }

    public HomeConfig getHomeConfig() {
        return homeConfig;
    }

    public ConfigNodeList getMenuConfig() {
        // Each config getter returns null while no home config is cached.
        return homeConfig == null ? null : homeConfig.getMainMenu();
    }

    public CatalogConfig getCatalogConfig() {
        return homeConfig == null ? null : homeConfig.getLeftMenu();
    }

    public AppConfig getConfigField() {
        // The global config lives under the main menu, so it is null if either the home config or
        // its main menu is missing.
        return homeConfig == null || homeConfig.getMainMenu() == null ? null : homeConfig.getMainMenu().getGlobalConfig();
    }

    /**
     * The version of the cached home config, 0 when none is cached.
     */
    public int getConfigParams() {
        return homeConfig == null ? 0 : homeConfig.getVersion();
    }

    public void clearConfigCache() {
        homeConfig = null;
    }

    public MutableLiveData<List<Ad>> getAdsLiveData() {
        return adsLiveData;
    }

    public MutableLiveData<List<Ad>> getMenuListLiveData() {
        // Same LiveData as getAdsLiveData.
        return adsLiveData;
    }

    public void saveXsqLpAll(XsqConfig config) {
        xsqConfig = config;
    }

    public XsqConfig getXsqLp91List() {
        return xsqConfig;
    }

    public int getXsqLp91Version() {
        return xsqVersion;
    }

    /**
     * Same value as getXsqLp91Version.
     */
    public int getLoadOption() {
        return getXsqLp91Version();
    }

    public void setXsqLp91Version(int version) {
        xsqVersion = version;
    }

    public boolean isXsqLp91Outdated(int version) {
        // Strictly greater, so an equal version counts as current. For example, cached 3 with
        // server 4 gives true, and 3 gives false.
        return version > xsqVersion;
    }

    /**
     * The theme of the cached home config, else a disabled one.
     */
    public ColorSettings getThemeConfig() {
        // A theme from the cached global config wins over the fallback.
        if (getConfigField() != null && getConfigField().getTheme() != null) {
            return getConfigField().getTheme();
        }
        // Created once and reused, so callers get the same default object each time.
        if (themeConfig == null) {
            themeConfig = new ColorSettings();
        }
        return themeConfig;
    }

    // ---------------------------------------------------------------- 外观及偏好

    public AppearanceSettings.DarkMode getDarkModeSetting() {
        // Stored as the enum name with FOLLOW_SYS as the default; a stored name that matches no
        // constant makes valueOf throw IllegalArgumentException.
        return AppearanceSettings.DarkMode.valueOf(prefs.getString("dark_mode", AppearanceSettings.DarkMode.FOLLOW_SYS.name()));
    }

    public AppearanceSettings.DarkMode getDayNightMode() {
        return getDarkModeSetting();
    }

    /**
     * Only stores the choice; applyDarkMode has to be called for it to take effect.
     */
    public void saveDarkMode(AppearanceSettings.DarkMode mode) {
        prefs.edit().putString("dark_mode", mode.name()).apply();
    }

    public void applyDarkMode() {
        switch (getDarkModeSetting()) {
            case DARK:
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                break;
            case DAYLIGHT:
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                break;
            // FOLLOW_SYS, and any other value, follows the system setting.
            default:
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
                break;
        }
    }

    public boolean isDarkMode() {
        switch (getDarkModeSetting()) {
            case DARK:
                return true;
            case DAYLIGHT:
                return false;
            default:
                // When following the system, the night bits of the current configuration decide.
                return (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
        }
    }

    /**
     * Defaults: auto play, swipe close and web back are on; keep-all-pages and force-primary-color
     * are off.
     */
    public boolean isAutoPlayVideo() {
        return prefs.getBoolean("auto_play_video", true);
    }

    public boolean isKeepAllPages() {
        return prefs.getBoolean("keep_all_pages", false);
    }

    public boolean isSwipeCloseEnabled() {
        return prefs.getBoolean("swipe_close", true);
    }

    public boolean isWebBackEnabled() {
        return prefs.getBoolean("web_back", true);
    }

    public boolean isForcePrimaryColor() {
        return prefs.getBoolean("force_primary_color", false);
    }

    /**
     * In dark mode a theme color is lightened so it stays readable on dark backgrounds.
     */
    public int adjustThemeColor(int color) {
        // Mixes 30 percent white into each channel. For example, a channel of 0 becomes about 0.3
        // × 255, which is 76.
        return isDarkMode() ? ColorUtils.blendARGB(color, Color.WHITE, 0.3f) : color;
    }

    public int resolveColor(int color) {
        return adjustThemeColor(color);
    }

    public int getColorCompat(Resources resources, int colorRes) {
        return ResourcesCompat.getColor(resources, colorRes, null);
    }

    public int getStatusBarHeight() {
        // The system dimen is looked up by name, giving 0 when the platform does not define it.
        int resId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        return resId > 0 ? getResources().getDimensionPixelSize(resId) : 0;
    }

    // ---------------------------------------------------------------- 请求及设备

    /**
     * Headers sent with every API request and web page: the login token when there is one.
     */
    public Map<String, String> getRequestHeaders() {
        // A new map is built per call, so callers may add to it freely.
        Map<String, String> headers = new HashMap<>();
        // A missing token and a blank token both leave the header out.
        String token = prefs.getString("token", "");
        if (!StringDateUtils.isBlankOrNull(token)) {
            headers.put("token", token);
        }
        return headers;
    }

    public String buildUserAgent() {
        PackageInfo info = getPackage();
        // A version name N and version code C give QJMApp/N(C).
        return "QJMApp/" + info.versionName + "(" + info.versionCode + ")";
    }

    /**
     * The host of the app's own links: qjm://&lt;appId&gt;/redirect?...
     */
    public String getAppId() {
        return getPackageName();
    }

    public String getPushId() {
        // Empty until initCloudPush stores an id.
        return prefs.getString("push_id", "");
    }

    public void uploadDeviceInfo(String pushId) {
        // Sets the given id as the device id on crash reports.
        CrashReport.setDeviceId(this, pushId);
    }

    public boolean isNetworkConnected() {
        ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // The manager or the active network info can be null, and both cases give false.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public boolean networkConnected() {
        return isNetworkConnected();
    }

    public boolean isNetworkAvailable() {
        return isNetworkConnected();
    }

    // ---------------------------------------------------------------- 第三方SDK（同意协议后）

    public void initCrashReport() {
        CrashReport.initCrashReport(getApplicationContext());
    }

    public void initCloudPush() {
        // The push SDK has to be initialized before its service is fetched and registered.
        PushServiceFactory.init(this);
        final CloudPushService pushService = PushServiceFactory.getCloudPushService();
        // A locally made id is stored first, so getPushId has a value before registration answers.
        if (StringDateUtils.isBlankOrNull(getPushId())) {
            prefs.edit().putString("push_id", DeviceUtils.getOrCreatePushId()).apply();
        }
        pushService.register(this, new CommonCallback() {
            @Override
            public void onSuccess(String response) {
                // On success, the SDK's own device id replaces the local one when it has one.
                if (!StringDateUtils.isBlankOrNull(pushService.getDeviceId())) {
                    prefs.edit().putString("push_id", pushService.getDeviceId()).apply();
                }
            }

            @Override
            public void onFailed(String errorCode, String errorMessage) {
                LogUtil.e("推送注册失败：" + errorCode + "," + errorMessage);
            }
        });
    }

    public void initLoginSdk(AppStart activity) {
        // No number-authentication secret ships with this build.
        authHelper = PhoneNumberAuthHelper.getInstance(activity.getApplicationContext(), null);
        authHelper.setAuthSDKInfo("");
    }

    public void initMobSdk() {
        MobSDK.init(this);
    }

    // ---------------------------------------------------------------- 缓存清理

    public void clearCache() {
        // Deletes the internal cache dir and, when one exists, the external cache dir.
        FileUtil.deleteFileOrDir(getCacheDir());
        if (getExternalCacheDir() != null) {
            FileUtil.deleteFileOrDir(getExternalCacheDir());
        }
        // Glide's clearMemory has to run on the main thread, so on any other thread only the disk
        // files are removed.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Glide.get(this).clearMemory();
        }
    }

    public void clearAllCache() {
        clearCache();
        // Also drops the in-memory configs, so the next request finds none cached.
        clearConfigCache();
        xsqConfig = null;
        // Version 0 makes isXsqLp91Outdated true for any positive version.
        xsqVersion = 0;
    }

    /**
     * Drops the user's working files (cropped avatar and background); the login stays.
     */
    public void clearUserCache() {
        FileUtil.deleteFileOrDir(new File(StorageUtils.getCacheDir2("user")));
    }

    // ---------------------------------------------------------------- 内部

    private PackageInfo getPackage() {
        try {
            // Flags 0 suffice because only versionCode and versionName are read.
            return getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            // The running app's own package is installed, so this only turns the checked exception
            // into an unchecked one.
            throw new IllegalStateException(e);
        }
    }

    private static <T> void publish(MutableLiveData<T> liveData, T value) {
        // setValue only works on the main thread. postValue from other threads delivers later, so
        // a read right after it may still see the old value.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            liveData.setValue(value);
        } else {
            liveData.postValue(value);
        }
    }

    private void writeObject(String key, Object value) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(value);
            // Closing flushes the object stream before the bytes are taken.
            out.close();
            // NO_WRAP keeps the Base64 text on one line, and readObject decodes it with the same
            // flag.
            prefs.edit().putString(key, Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP)).apply();
        } catch (Exception e) {
            e.printStackTrace();
            // If serializing fails, the exception is reported to crash reporting and the
            // previously stored value stays.
            CrashReport.postCatchedException(e);
        }
    }

    private Object readObject(String key) {
        String data = prefs.getString(key, null);
        if (data == null) {
            return null;
        }
        try {
            ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(data, Base64.NO_WRAP)));
            // The cast in onCreate expects the stored object to be a LoginResult.
            return in.readObject();
        } catch (Exception e) {
            e.printStackTrace();
            // Corrupt or incompatible data reads as null, meaning logged out, instead of failing
            // at start-up.
            return null;
        }
    }
}
