/*
 * Queues the APK named by an UpdateInfo in the system DownloadManager and returns the task id.
 * That id is what DownloadManagerHelper.getJob and cancelDownload take.
 */
package cn.melrenia.qjm.update;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;

import api.UpdateInfo;

import cn.melrenia.qjm.R;
import cn.melrenia.qjm.common.FileUtils;

/**
 * 通过系统下载器下载新版安装包，保存到应用外部文件目录的update下
 */
public class DownloadScheduler {
    private static final DownloadScheduler INSTANCE = new DownloadScheduler();

    public static DownloadScheduler getInstance() {
        return INSTANCE;
    }

    /**
     * @return 下载任务ID
     */
    public long schedule(Context context, UpdateInfo info) {
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(info.getDownloadUrl()));
        // The notification title is the app name followed by " v" and the version name.
        request.setTitle(context.getString(R.string.app_name) + " v" + info.getVersionName());
        request.setMimeType("application/vnd.android.package-archive");
        // The notification stays visible while the download runs and after it completes.
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        // The file name is taken from the download URL, inside the app's external files directory
        // under update.
        request.setDestinationInExternalFilesDir(context, "update", FileUtils.getFileName(info.getDownloadUrl()));
        return DownloadManagerHelper.getInstance().getDownloadManager(context).enqueue(request);
    }
}
