/*
 * Checks for a new app version, then installs it through an app store, a browser download or the
 * system DownloadManager, and guards the install with a checksum and the unknown-sources
 * permission. checkUpdate observes the view model's result and, for a manual check, shows dialogs
 * that lead into downloadAndInstall. A DownloadReceiver hears the completed download and calls
 * verifyAndInstall, which hands off to checkInstallPermissionAndInstall and then installApk. The
 * fields downloadId, apkUri and updateInfo carry state between these steps. The activity's
 * lifecycle observer cancels or keeps the download on destroy and then calls cleanup, which drops
 * the activity reference.
 */
package cn.melrenia.qjm.update;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.content.FileProvider;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import cn.melrenia.qjm.AppContext;
import cn.melrenia.qjm.R;
import cn.melrenia.qjm.arch.viewmodule.VersionCheckViewModel;
import cn.melrenia.qjm.common.ConfirmDialogUtils;
import cn.melrenia.qjm.common.DeviceUtils;
import cn.melrenia.qjm.common.FileUtils;
import cn.melrenia.qjm.common.IntentRouter;
import cn.melrenia.qjm.common.StorageUtils;
import cn.melrenia.qjm.common.StringDateUtils;
import cn.melrenia.qjm.ui.base.BaseActivity;

import com.tencent.bugly.crashreport.CrashReport;

import java.io.File;
import java.util.Objects;

import org.xutils.common.util.FileUtil;
import org.xutils.common.util.LogUtil;

import download.DownloadJob;
import api.UpdateInfo;
import market.MarketType;

public class AppUpdateManager {
    /**
     * Registered once in the constructor. Its callback either installs apkUri or asks again.
     * cleanup unregisters it.
     */
    private final ActivityResultLauncher<Intent> installPermissionLauncher;
    /**
     * Set to null by cleanup, so any code that runs later must go through isActivityAlive or a
     * null check before it uses it.
     */
    private BaseActivity activity;
    private DownloadReceiver downloadReceiver;
    /**
     * -1 means no tracked download. It is set when a job is scheduled or an unfinished job is
     * reused. The receiver matches it against completed IDs, and the destroy and checksum-failure
     * paths only cancel when it is above 0.
     */
    private long downloadId = -1;
    private LifecycleObserver lifecycleObserver;
    /**
     * Written by verifyAndInstall only after the checksum passes. It is read later by the
     * permission result callback, which has no other way to learn which file to install.
     */
    private Uri apkUri;
    private final int sdkVersion = Build.VERSION.SDK_INT;
    /**
     * Filled from the view model result in checkUpdate. verifyAndInstall and the destroy observer
     * read it, so it must be set before a download can finish.
     */
    private UpdateInfo updateInfo;

    /**
     * registerForActivityResult must run before the activity reaches STARTED, so this manager has
     * to be built early, typically while the activity is being created.
     */
    public AppUpdateManager(BaseActivity activity) {
        this.activity = activity;

        // 注册生命周期观察者
        registerLifecycleObserver();

        // Receives the result of the unknown-sources settings screen opened from
        // checkInstallPermissionAndInstall.
        installPermissionLauncher = activity.registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
            @Override
            public void onActivityResult(ActivityResult result) {
                // RESULT_OK goes straight to installApk with the stored apkUri, without checking
                // the permission again.
                if (result.getResultCode() == Activity.RESULT_OK) {
                    LogUtil.e("已经打开了安装授权，开始实际的安装");
                    //直接调用安装方法
                    installApk(apkUri);
                } else {
                    // Any other result shows a toast and re-runs the permission check, which shows
                    // the permission dialog again while the permission is still off, until the
                    // user cancels.
                    IntentRouter.toast(AppContext.getInstance(), "您没有打开[未知来源应用]的选项，请重试.");
                    checkInstallPermissionAndInstall();
                }
            }
        });

    }

    // 下载和安装逻辑
    private void downloadAndInstall(@NonNull UpdateInfo info) {
        // When a store activity launches, nothing is downloaded at all.
        if (tryOpenMarket(info)) return;
        DownloadManagerHelper downloadMgrHelper = DownloadManagerHelper.getInstance();
        // The status flags are ORed into one mask, so a job in any of the three states matches.
        // With the platform values 1, 2 and 4, the mask is 7.
        DownloadJob jobRecord = downloadMgrHelper.findDownloadJob(activity, info.getDownloadUrl(), DownloadManager.STATUS_PAUSED | DownloadManager.STATUS_PENDING | DownloadManager.STATUS_RUNNING);
        boolean unfinishedJob = jobRecord != null;
        //如果已有未完成的下载任务,则无需重新提交申请,沿用已有的下载任务
        if (unfinishedJob && !info.isBrowserDownload() && info.isContinueDownload()) {
            downloadId = jobRecord.id;
            LogUtil.e("系统下载器队列中，已经有相同下载目标的任务了:" + jobRecord);
            return;
        }
        //未完成的任务，也允许重建
        if (unfinishedJob) {
            // In every other case the old job is cancelled, so it cannot finish later alongside
            // the new request or the browser download.
            downloadMgrHelper.cancelDownload(activity, jobRecord.id);
        }
        // The browser path never registers the receiver and never tracks a download ID, so the
        // user installs the file by hand.
        if (info.isBrowserDownload()) {
            if (info.isLogoutRequired()) {
                //退出登陆
                AppContext.getInstance().logout();
            }
            IntentRouter.openUrl(activity, info.getDownloadUrl());
            return;
        }

        // The receiver is registered at most once per manager and unregistered in cleanup.
        if (downloadReceiver == null) {
            downloadReceiver = new DownloadReceiver();
            // The completion broadcast is sent by the system download service from outside this
            // app, so on API 33 and later the receiver is registered as exported.
            if (android.os.Build.VERSION.SDK_INT >=android.os.Build.VERSION_CODES.TIRAMISU) {//Android 13 起注册接收器时需指明导出属性
                activity.registerReceiver(downloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE), null, null, Context.RECEIVER_EXPORTED);
            } else {
                activity.registerReceiver(downloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE), null, null);
            }
        }
        //检测特定文件是否存在,存在则先使用老文件进行安装.
        if (info.isContinueDownload()) {
            String fileName = FileUtils.getFileName(info.getDownloadUrl());
            // The file name saved in the job's record wins over the name taken from the URL,
            // because the two can differ.
            if (jobRecord != null && !StringDateUtils.isBlankOrNull(jobRecord.saveFileUri.getLastPathSegment())) {
                fileName = jobRecord.saveFileUri.getLastPathSegment();
            }
            if (!StringDateUtils.isBlankOrNull(fileName)) {
                String apkName = activity.getExternalFilesDir("update") + "/" + fileName;
                File fileExists = new File(apkName);
                if (fileExists.isFile() && fileExists.exists()) {
                    //如果文件存在，则直接安装，如果不存在，则重新拉取并安装
                    LogUtil.e("新版apk文件已经存在,开始从上次下载好的缓存安装.");
                    if (isActivityAlive()) {
                        // On API 26 to 29 without install permission, the confirm dialog is
                        // skipped. verifyAndInstall will show the permission dialog anyway, so the
                        // user sees only one prompt.
                        if (sdkVersion >= Build.VERSION_CODES.O && sdkVersion < Build.VERSION_CODES.R && !activity.getPackageManager().canRequestPackageInstalls()) {
                            verifyAndInstall(Uri.fromFile(fileExists));
                        } else {
                            ConfirmDialogUtils.showConfirmCancelDialog(activity, "安装App更新", "我们已经为您准备好新版" + activity.getResources().getString(R.string.app_name) + ",即将开始安装.", new np.com.bsubash.awesomedialoglibrary.AwesomeAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(np.com.bsubash.awesomedialoglibrary.AwesomeAlertDialog dialog) {
                                    dialog.dismiss();
                                    verifyAndInstall(Uri.fromFile(fileExists));
                                }
                            }, new np.com.bsubash.awesomedialoglibrary.AwesomeAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(np.com.bsubash.awesomedialoglibrary.AwesomeAlertDialog dialog) {
                                    // Declining deletes the cached file and cancels any tracked
                                    // job, so the next attempt starts a fresh download.
                                    dialog.dismiss();
                                    if (fileExists.exists()) {
                                        fileExists.delete();//删除缓存文件
                                        if (downloadId > 0) {
                                            DownloadManagerHelper.getInstance().cancelDownload(activity, downloadId);//取消任务
                                        }
                                    }
                                }
                            }).show();
                        }
                    } else {
                        // When the activity is gone, no dialog can be shown, so the cached file
                        // goes straight to verification.
                        verifyAndInstall(Uri.fromFile(fileExists));
                    }
                    return;
                }
            }
        }


        IntentRouter.toastWithDuration(AppContext.getInstance(), "已提交更新请求,在准备好时,App将为您开启安装.", 5000);
        // The returned ID is kept so that the receiver can tell this download's completion
        // broadcast apart from others.
        downloadId = DownloadScheduler.getInstance().schedule(activity, info);
    }

    /**
     * Builds an ACTION_VIEW intent for the APK. On API 24 and later it uses a FileProvider content
     * URI with the authority package name plus ".provider", for example "a.b.provider" for package
     * "a.b". Earlier versions use the raw file URI.
     */
    private void installApk(Uri apkUri) {
        if (apkUri == null) {
            return;
        }
        String packageName = activity.getPackageName();
        String authority = packageName + ".provider";
        File file=new File(apkUri.getPath());
        Uri uri = null;
        Intent install = new Intent();
        // NEW_TASK allows the intent to start from the application context when the activity is no
        // longer alive.
        install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        install.setAction(Intent.ACTION_VIEW);
        if (sdkVersion >= Build.VERSION_CODES.N) {
            // For one manufacturer, a failure to map the file is handled by copying the file into
            // another cache directory and mapping that copy instead.
            if ("Huawei".equalsIgnoreCase(Build.MANUFACTURER)) {
                try {
                    uri = FileProvider.getUriForFile(activity, authority, file);
                } catch (IllegalArgumentException e) {
                    //华为设备上无法通过FileProvider获取时，尝试转一下文件目录.
                    File anothorFile = new File(StorageUtils.getCacheDir2("update"));
                    File huaweifile = new File(anothorFile, file.getName());
                    // Any old copy is deleted first so that the copy step writes a fresh file.
                    if (huaweifile.exists()) {
                        huaweifile.delete();
                    }
                    try {
                        FileUtils.copyFile(file.getAbsolutePath(), huaweifile.getAbsolutePath());
                        uri = FileProvider.getUriForFile(activity, authority, huaweifile);
                    } catch (Exception ex) {
                        // If the copy also fails, this exception propagates out of installApk,
                        // because it is thrown outside the start-activity try block.
                        throw new IllegalArgumentException("此华为设备，即使通过自定义方式也无法安装apk.", ex);
                    }
                }
            } else {
                uri = FileProvider.getUriForFile(activity, authority, file);
            }
            // The installer reads the APK through the content URI, so the grant flags are required
            // or it cannot open the file.
            install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            install.setDataAndType(uri, "application/vnd.android.package-archive");
        } else {
            install.setDataAndType(apkUri, "application/vnd.android.package-archive");
        }
        // Failures to start the installer are logged, reported to the crash reporter and shown as
        // a toast. They are not rethrown.
        try {
            if (isActivityAlive()) {
                activity.startActivity(install);
            } else {
                AppContext.getInstance().startActivity(install);
            }
        } catch (final Exception e) {
            LogUtil.e("安装apk失败:" + e.getMessage());
            e.printStackTrace();
            CrashReport.postCatchedException(e);
            Toast.makeText(AppContext.getInstance(), "安装升级出现错误，请重试或到各手机商店下载", Toast.LENGTH_SHORT).show();
        }
    }

    // 检查 Activity 是否存活
    private boolean isActivityAlive() {
        // Returns false after cleanup, because cleanup sets activity to null, and also once the
        // lifecycle has reached DESTROYED.
        return activity != null && activity.getLifecycle().getCurrentState() != Lifecycle.State.DESTROYED;
    }

    // 尝试打开应用市场
    private boolean tryOpenMarket(UpdateInfo info) {
        String defaultMarketUrl = "market://details?id=" + activity.getPackageName();
        if (!info.isBrowserDownload() && info.isMarketUpdate()) {
            String deviceBrand = Build.BRAND;
            MarketType marketType = null;
            try {
                marketType = MarketType.valueOf(deviceBrand.toUpperCase());
            } catch (IllegalArgumentException e) {
                LogUtil.e("配置文件中配置的商店名称，在程序内容未找到对应值.");
                e.printStackTrace();
            }
            if (marketType != null) {
                //xiaomi的market需要使用搜索Url来跳转商店
                if (marketType == MarketType.XIAOMI) {
                    // For this market type the details URL is replaced by a search for the app's
                    // display name.
                    defaultMarketUrl = "market://search?q=" + activity.getResources().getString(R.string.app_name);
                }
                String packageName = marketType.packageName;
                // A market type without a package name falls through to the in-app download.
                if (!StringDateUtils.isBlankOrNull(packageName)) {
                    LogUtil.e("跳转到市场package:" + packageName);
                    try {
                        startMarketActivity(defaultMarketUrl, packageName);
                        return true;
                    } catch (ActivityNotFoundException e) {
                        LogUtil.e("未找到配置的商店以进行app更新，切换为传统app内下载模式");
                        e.printStackTrace();
                        //兼容模式：不自动跳转市场,继续使用app内下载.
                    }
                }
            }
        }
        return false;
    }

    /**
     * setPackage pins the intent to the given store app. ActivityNotFoundException is thrown when
     * that app is not installed, and tryOpenMarket relies on this to fall back.
     */
    private void startMarketActivity(String defaultMarketUrl, String packageName) throws ActivityNotFoundException {
        Uri uri = Uri.parse(defaultMarketUrl);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.setPackage(packageName);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent); // start market activity
    }

    // 注册生命周期观察者
    private void registerLifecycleObserver() {
        lifecycleObserver = new DefaultLifecycleObserver() {
            @Override
            public void onCreate(@NonNull LifecycleOwner owner) {

            }

            @Override
            public void onStart(@NonNull LifecycleOwner owner) {

            }

            @Override
            public void onResume(@NonNull LifecycleOwner owner) {

            }

            @Override
            public void onPause(@NonNull LifecycleOwner owner) {

            }

            @Override
            public void onStop(@NonNull LifecycleOwner owner) {

            }

            @Override
            public void onDestroy(@NonNull LifecycleOwner owner) {
                //UI被销毁时,如果下载未完成,按配置决定是否取消本次任务
                if (downloadId > 0) {
                    DownloadManagerHelper downloadMgrHelper = DownloadManagerHelper.getInstance();
                    if (getUpdateInfo().isContinueDownload()) {
                        DownloadJob jobRecord = downloadMgrHelper.getJob(activity, downloadId);
                        if (jobRecord != null && jobRecord.status == DownloadManager.STATUS_FAILED) {
                            //下载是失败状态，直接释放
                            downloadMgrHelper.cancelDownload(activity, downloadId);
                        }
                        //否则在下载完毕之前允许延续下载
                    } else {
                        //取消下载
                        downloadMgrHelper.cancelDownload(activity, downloadId);
                    }
                }
                // cleanup runs after the download decision, because that decision still needs the
                // activity reference that cleanup clears.
                cleanup();
                DefaultLifecycleObserver.super.onDestroy(owner);
            }
        };
        activity.getLifecycle().addObserver(lifecycleObserver);
    }

    /**
     * The view model is scoped to the activity. Earlier observers are removed first, so repeated
     * calls don't stack several callbacks that would each react to the same result.
     */
    public void checkUpdate(boolean autoCheck) {
        VersionCheckViewModel arch = new ViewModelProvider(activity).get(VersionCheckViewModel.class);
        arch.getLiveData().removeObservers(activity);
        arch.getLiveData().observe(activity, new Observer<UpdateInfo>() {
            @Override
            public void onChanged(@Nullable final UpdateInfo info) {
                if (info != null) {
                    updateInfo = info;
                    LogUtil.e("新版apk下载url：" + info.getDownloadUrl());
                    // An automatic check never uses the in-app downloader. It only opens a store
                    // or the browser, and only when the automatic rule is enabled.
                    if (autoCheck) {
                        if (info.getAutoUpdateRule().isEnabled()) {
                            //自动升级需要退出登录时,退出登陆
                            if (info.isLogoutRequired()) {
                                AppContext.getInstance().logout();
                            }
                            // appCompat holds when the rule's minimum version code is at most 309,
                            // so 300 passes and 310 does not. sysCompat fails when the rule's
                            // minimum SDK is above the device's, for example 26 on an API 24
                            // device.
                            boolean appCompat = info.getAutoUpdateRule().getMinVersionCode() <= 309;
                            boolean sysCompat = info.getAutoUpdateRule().getMinSdkVersion() > Build.VERSION.SDK_INT ? false : true;
                            if (appCompat && sysCompat) {
                                if (tryOpenMarket(info)) {
                                    IntentRouter.toast(AppContext.getInstance(), "发现新版本,需要跳转到app商店进行更新.");
                                    return;
                                }
                                IntentRouter.toast(AppContext.getInstance(), "发现新版本,已经启动浏览器进行下载,完成后手动点击安装.");
                                IntentRouter.openUrl(activity, info.getDownloadUrl());
                            }
                        }
                    } else {
                        //手动检查
                        boolean appCompat = info.getMinVersionCode() <= 309;
                        boolean sysCompat = info.getMinSdkVersion() > Build.VERSION.SDK_INT ? false : true;
                        if (!sysCompat) {//当前系统版本低于服务器配置的最小可安装版本
                            if (isActivityAlive()) {
                                ConfirmDialogUtils.showConfirmOnlyDialog(activity,
                                                "发现新版,但无法升级",
                                                "由于您的手机系统过于老旧，无法安装新版App.",
                                                new np.com.bsubash.awesomedialoglibrary.AwesomeAlertDialog.OnSweetClickListener() {
                                                    @Override
                                                    public void onClick(np.com.bsubash.awesomedialoglibrary.AwesomeAlertDialog dialog) {
                                                        dialog.dismiss();
                                                    }
                                                })
                                        .show();
                            } else {
                                IntentRouter.toast(AppContext.getInstance(), "由于您的手机系统过于老旧，无法安装新版App.");
                            }
                        } else {
                            // A browser download bypasses the version-code check. Only an in-app
                            // update is refused when appCompat is false.
                            if (!appCompat && !info.isBrowserDownload()) {
                                if (isActivityAlive()) {
                                    ConfirmDialogUtils.showConfirmOnlyDialog(activity,
                                                    "发现新版,但无法升级",
                                                    "您当前安装的App版本无法直接在线升级,请卸载后到各手机App市场安装最新版.",
                                                    new np.com.bsubash.awesomedialoglibrary.AwesomeAlertDialog.OnSweetClickListener() {
                                                        @Override
                                                        public void onClick(np.com.bsubash.awesomedialoglibrary.AwesomeAlertDialog dialog) {
                                                            dialog.dismiss();
                                                        }
                                                    })
                                            .show();
                                } else {
                                    IntentRouter.toast(AppContext.getInstance(), "您当前安装的App版本,无法直接在线升级,请卸载后到各手机App市场安装最新版");
                                }
                            } else if (isActivityAlive()) {
                                //如果可以直接弹窗，就弹窗
                                if (!info.isSkipConfirm()) {
                                    new AlertDialog.Builder(activity)
                                            .setTitle("发现新版本：v" + info.getVersionName())
                                            .setMessage(info.getDescription())
                                            .setCancelable(false)
                                            .setPositiveButton("确定更新", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                    downloadAndInstall(info);
                                                }
                                            })
                                            .setNegativeButton("下次再说", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                }
                                            }).show();
                                } else {//直接进行下载安装
                                    downloadAndInstall(info);
                                }
                            } else {
                                LogUtil.e("当前Context已经被销毁，无法回调执行后续操作.");
                            }
                        }
                    }
                } else {
                    LogUtil.e("没有获取到升级信息.");
                }
            }
        });
        // The request is started only after the observer is attached, so its result reaches the
        // callback above.
        arch.checkUpdate();
    }

    // 清理所有资源
    public void cleanup() {
        LogUtil.e("UI层已经销毁，正在执行更新模块相关无用资源清理");
        // 重要:清理此实例中拥有的最后一个直接引用activity的地方,强制清空引用
        if (downloadReceiver != null && activity != null) {
            activity.unregisterReceiver(downloadReceiver);
        }
        if (lifecycleObserver != null && activity != null) {
            activity.getLifecycle().removeObserver(lifecycleObserver);
        }

        if (installPermissionLauncher != null) {
            installPermissionLauncher.unregister();
        }

        // After this line isActivityAlive returns false, and the later install steps fall back to
        // the application context or do nothing.
        activity = null;
    }

    /**
     * An inner class, so it reads the current downloadId of its manager.
     */
    class DownloadReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Objects.equals(intent.getAction(), DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
                long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                // Completion broadcasts for other downloads, or ones without an ID, are ignored.
                if (id == downloadId && id != -1) {
                    DownloadManagerHelper instance = DownloadManagerHelper.getInstance();
                    DownloadJob jobRecord = instance.getJob(context, downloadId);
                    //尝试从记录中取安装文件地址
                    if (jobRecord != null && jobRecord.saveFileUri != null && !StringDateUtils.isBlankOrNull(jobRecord.saveFileUri.getPath())) {
                        verifyAndInstall(jobRecord.saveFileUri);
                    } else {
                        DownloadManager downloadManager = instance.getDownloadManager(context);
                        Uri uri = downloadManager.getUriForDownloadedFile(id);//文件保存的Uri
                        //不知道会在什么情况下  什么设备是这样的，需要进行反馈搜集
                        CrashReport.postCatchedException(new RuntimeException("App更新下载完毕,但状态异常:jobRecord= " + jobRecord + ",jobRecord.downloadSaveFileUri =" + (jobRecord != null ? jobRecord.saveFileUri : null) + ",downloadUri:" + uri));
                        verifyAndInstall(uri);
                    }
                }
            }
        }
    }


    /**
     * 进行本地安装包验证并提交安装操作
     * 系统升级组件传递来参数是一个File文件，
     */
    protected void verifyAndInstall(Uri apkFile) {
        if (apkFile == null || !new File(apkFile.getPath()).exists()) {
            CrashReport.postCatchedException(new RuntimeException("apkFile：" + apkFile + "文件不存在"));
            LogUtil.e("apkFile：" + apkFile + ",文件不存在,无法安装升级");
            Toast.makeText(AppContext.getInstance(), "安装升级出现错误，请重试或到各手机商店下载", Toast.LENGTH_LONG).show();
            return;
        }
        //自动升级需要退出登录时,退出登陆
        if (updateInfo.isLogoutRequired()) {
            AppContext.getInstance().logout();
        }

        File file = new File(apkFile.getPath());
        String fileSha1 = DeviceUtils.computeFileDigest(file, DeviceUtils.HashAlgorithm.SHA1);
        // A blank server SHA-1 skips verification. Hex case is ignored, so "AB12" matches "ab12".
        // A blank computed digest fails whenever the server gave one.
        if (updateInfo != null && !StringDateUtils.isBlankOrNull(updateInfo.getSha1()) && (StringDateUtils.isBlankOrNull(fileSha1) || !updateInfo.getSha1().equalsIgnoreCase(fileSha1))) {
            LogUtil.e("升级文件校验失败: 服务器端配置的sha1：" + updateInfo.getSha1() + ",下载文件计算的sha1: " + fileSha1);
            CrashReport.postCatchedException(new RuntimeException("升级文件校验失败: 服务器端配置的sha1：" + updateInfo.getSha1() + ",下载文件计算的sha1: " + fileSha1));
            Toast.makeText(AppContext.getInstance(), "升级文件校验失败,请重启app再次更新或到手机商店下载最新版.", Toast.LENGTH_LONG).show();
            // A failed file is deleted and its job cancelled, so a later check cannot reuse the
            // corrupt cache.
            FileUtil.deleteFileOrDir(file);
            if (downloadId > 0) {
                DownloadManagerHelper instance = DownloadManagerHelper.getInstance();
                instance.cancelDownload(activity, downloadId);//取消任务
            }
            return;
        }
        // Stored before the permission check so the settings result callback can install the same
        // file.
        this.apkUri = apkFile;
        checkInstallPermissionAndInstall();
    }

    /**
     * 检测new版本install的permission,然后开始或者终止安装APK
     */
    public void checkInstallPermissionAndInstall() {
        if (isActivityAlive()) {
            // O is 26 and R is 30, so the check covers API 26, 27, 28 and 29.
            if (sdkVersion >= Build.VERSION_CODES.O && sdkVersion < Build.VERSION_CODES.R) {//如果是O、P或Q版本
                boolean b = activity.getPackageManager().canRequestPackageInstalls();//对用户给予的权限进行检验
                if (b) {
                    installApk(apkUri);
                } else {//用户不允许安装的话1.提示用户安装未知来源软件,2.将用户引导至安装未知应用界面。
                    new AlertDialog.Builder(activity)
                            .setTitle("打开权限以安装更新")
                            .setMessage("我们已经为您准备好新版,如需安装,请手动打开[安装未知来源应用]选项.")
                            .setCancelable(false)
                            .setPositiveButton("开启并安装", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
                                    // The package URI opens the settings screen for this app's own
                                    // toggle. The result comes back through
                                    // installPermissionLauncher.
                                    intent.setData(Uri.parse("package:" + activity.getPackageName()));
                                    installPermissionLauncher.launch(intent, ActivityOptionsCompat.makeBasic());
                                    dialog.dismiss();
                                }
                            })
                            .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).show();
                }
            } else {//直接进行安装
                installApk(apkUri);
            }
        }
    }

    /**
     * Returns null until checkUpdate has received a non-null result.
     */
    public UpdateInfo getUpdateInfo() {
        return updateInfo;
    }
}
