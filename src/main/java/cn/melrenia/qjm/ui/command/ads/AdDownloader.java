/*
 * Downloads ad attachment files into a per-directory cache and reuses a cached file when it
 * already exists with a positive size. getCachedFile fetches in place on the calling thread and
 * returns the file. loadFile reports through a Callback2. loadFiles runs one background task per
 * item and reports a SparseArray keyed by id. All three save through buildRequestParams, which
 * writes straight to the target path. Several failure paths delete the target file so a partial
 * file does not pass the exists-and-size cache test later.
 */
package cn.melrenia.qjm.ui.command.ads;

import android.util.SparseArray;

import androidx.annotation.NonNull;

import app.net.HttpHelper;
import app.net.ResponseCallback;

import app.exception.ApiException;

import cn.melrenia.qjm.common.FileUtils;
import cn.melrenia.qjm.common.StorageUtils;
import cn.melrenia.qjm.common.StringDateUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import callback.Callback2;

import org.xutils.common.Callback;
import org.xutils.common.task.AbsTask;
import org.xutils.common.util.LogUtil;
import org.xutils.http.RequestParams;
import org.xutils.http.request.UriRequest;
import org.xutils.x;

public class AdDownloader {

    /**
     * ids, urls and files are parallel lists read at the same index, with ids.size() setting the
     * count. The callback always gets onSuccess(false, results) once, after every task ends, and
     * never onError. A failed or cancelled item simply has no entry, so results can be empty.
     */
    private Callback.Cancelable startGroupDownload(
            List<Integer> ids,
            List<String> urls,
            List<File> files,
            Callback2<SparseArray<File>> callback
    ) {
        // ids.size() sets the task count, so urls and files must hold at least that many entries
        // or get(i) throws IndexOutOfBoundsException.
        AbsTask<File>[] tasks = new AbsTask[ids.size()];
        // Every task shares this one map and adds its own entry in its onSuccess.
        final SparseArray<File> results = new SparseArray<>(ids.size());
        for (int i = 0; i < ids.size(); i++) {
            // The id, not the loop position, is passed as the task's key. For example, ids [12, 5]
            // give entries under keys 12 and 5.
            tasks[i] = createDownloadTask(results, ids.get(i), urls.get(i), files.get(i));
        }
        // The per-task hooks are empty, so all reporting waits for onAllFinished. The Cancelable
        // returned is the group handle from x.task().
        return x.task().startTasks(new Callback.GroupCallback<AbsTask<File>>() {
            @Override
            public void onSuccess(AbsTask<File> task) {
            }

            @Override
            public void onError(AbsTask<File> task, Throwable ex, boolean isOnCallback) {
            }

            @Override
            public void onCancelled(AbsTask<File> task, Callback.CancelledException cex) {
            }

            @Override
            public void onFinished(AbsTask<File> task) {
            }

            @Override
            public void onAllFinished() {
                // The flag is false even when every task returned an already cached file without
                // downloading.
                callback.onSuccess(false, results);
            }
        }, tasks);
    }

    /**
     * Returns the file that HttpHelper.getSync gives back, or null after an ApiException. Other
     * exception types are not caught here.
     */
    private File fetchFile(String url, File file) {
        LogUtil.e("正在准备下载广告附件："+url+",保存为:"+file.getAbsolutePath());
        try {
            RequestParams params = buildRequestParams(url, file.getAbsolutePath());
            return HttpHelper.getSync(params, File.class);
        } catch (ApiException e) {
            LogUtil.e("获取数据出错了:" + e.getMessage());
            e.printStackTrace();
            // Removing the target keeps a half-written file from counting as cached on the next
            // size check.
            file.delete();
        }
        return null;
    }

    /**
     * Reports success only for a non-empty regular file. Every other outcome goes through onErr,
     * which deletes the target and sends a fixed message.
     */
    private Callback.Cancelable downloadAsync(final String url, final File file, final Callback2<File> callback) {
        LogUtil.e("正在准备下载广告附件:"+url+",保存为:"+file.getAbsolutePath());
        return HttpHelper.get2(buildRequestParams(url, file.getAbsolutePath()), new ResponseCallback<File>() {
            @Override
            public void onSucc(File data, UriRequest request) {
                try {
                    // A null, missing, directory or zero-length result counts as a failure, not a
                    // success.
                    if (data != null && data.exists() && data.isFile() && data.length() > 0) {
                        callback.onSuccess(false, data);
                    } else {
                        onErr("未知错误，获取数据出错.");
                    }
                } catch (Exception e) {
                    LogUtil.e("获取数据出错" + e.getMessage());
                    onErr("获取数据出错" + e.getMessage());
                }
            }

            @Override
            public void onErr(String msg) {
                LogUtil.e("获取数据出错:"+msg);
                file.delete();
                // The caller always gets this fixed text. The detailed message is only logged.
                callback.onError("获取数据失败");
            }
        });
    }

    /**
     * Disabling auto-rename makes the download land exactly at filePath, which is the path the
     * cache checks look at. Disabling auto-resume means a download never continues from an
     * existing partial file.
     */
    private RequestParams buildRequestParams(String url, String filePath) {
        RequestParams params = HttpHelper.buildParams(url, null, null);
        params.setUseCookie(false);
        params.setMaxRetryCount(1);
        params.setAutoRename(false);
        params.setAutoResume(false);
        params.setSaveFilePath(filePath);//保存文件的路径
        return params;
    }

    @NonNull
    private AbsTask<File> createDownloadTask(final SparseArray<File> results, final int index, final String url, final File file) {
        return new AbsTask<File>() {
            @Override
            protected void onError(Throwable ex, boolean isOnCallback) {
                file.delete();
                ex.printStackTrace();
            }

            @Override
            protected File doBackground() throws Throwable {
                // This task checks the raw byte length, while getCachedFile and loadFile use
                // FileUtils.getSizeInMb.
                if (file.exists() && file.length() > 0) {
                    return file;
                }
                RequestParams params = buildRequestParams(url, file.getAbsolutePath());
                File f = HttpHelper.getSync(params, File.class);
                return f;
            }

            @Override
            protected void onSuccess(File data) {
                LogUtil.e("广告下载任务：" + data.getAbsolutePath() + ",下载完毕.");
                results.append(index, data);
            }
        };
    }


    /**
     * 获取渠道广告文件。没有的时候主动下载。
     *
     * @param url         远程URL
     * @param adsDirName  保存目录名称
     * @param adsFileName 保存文件名
     * @return 如果并不存在，则返回NULL.否则返回该文件。
     */
    public File getCachedFile(String url, String adsDirName, String adsFileName) {
        // A blank directory or file name returns null without touching the network.
        if (StringDateUtils.isBlankOrNull(adsDirName) || StringDateUtils.isBlankOrNull(adsFileName)) {
            return null;
        }
        // For example, directory "ads" and name "a.jpg" give StorageUtils.getCacheDir2("ads")
        // followed by "/a.jpg".
        File file = new File(StorageUtils.getCacheDir2(adsDirName) + "/" + adsFileName);
        if (!file.exists() || FileUtils.getSizeInMb(file) <= 0) {
            // This returns fetchFile's result directly, so the caller can get null when the
            // download fails.
            return fetchFile(url, file);
        }
        return file;
    }

    /**
     * A blank name calls onError and returns null. A cached file calls onSuccess(true, file) right
     * away and also returns null. Only a real download returns a Cancelable, and it reports with
     * false.
     */
    public Callback.Cancelable loadFile(
            Callback2<File> callback,
            String url,
            String adsDirName,
            String adsFileName
    ) {
        if (StringDateUtils.isBlankOrNull(adsDirName) || StringDateUtils.isBlankOrNull(adsFileName)) {
            callback.onError("数据不完整，无法处理.");
            return null;
        }
        File file = new File(StorageUtils.getCacheDir2(adsDirName) + "/" + adsFileName);
        if (!file.exists() || FileUtils.getSizeInMb(file) <= 0) {
            return downloadAsync(url, file, callback);
        }
        callback.onSuccess(true, file);
        return null;
    }

    /**
     * 下载广告的附件,没有的时候主动下载。
     */
    public Callback.Cancelable loadFiles(
            Callback2<SparseArray<File>> callback,
            List<Integer> ids,
            List<String> urls,
            List<String> adsDirNames,
            List<String> adsFileNames
    ) {

        // Only the name lists are checked for emptiness. The loop runs over urls.size() and reads
        // both name lists at the same index, so all three lists must line up.
        if (StringDateUtils.isEmpty(adsDirNames) || StringDateUtils.isEmpty(adsFileNames)) {
            callback.onError("数据不完整，无法处理.");
            return null;
        }

        final List<File> files = new ArrayList<>(urls.size());

        for (int i = 0; i < urls.size(); i++) {
            String adsDirName = adsDirNames.get(i);
            String adsFileName = adsFileNames.get(i);
            File file = new File(StorageUtils.getCacheDir2(adsDirName) + "/" + adsFileName);
            files.add(file);
        }
        // No cache check happens here; each task's doBackground decides whether to reuse its file.
        return startGroupDownload(ids, urls, files, callback);

    }
}
