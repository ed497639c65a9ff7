/*
 * Schedules and runs background jobs that download ad media into a cache directory ahead of use.
 * Callers build each request with createRequest, whose constraints tighten as the media size
 * grows, then pass the batch to enqueuePrefetchWorks, which replaces any batch still pending under
 * the same unique name. When a job runs, doWork reads the URL, directory and file name from its
 * input data and asks AdDownloader for the cached file. On success it reports the file's absolute
 * path under "prefetch_ok"; when the URL is blank or no file comes back, it clears that
 * directory's cache and fails.
 */
package cn.melrenia.qjm.arch.work.ads;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import cn.melrenia.qjm.common.FileUtils;
import cn.melrenia.qjm.common.StorageUtils;
import cn.melrenia.qjm.common.StringDateUtils;
import cn.melrenia.qjm.ui.command.ads.AdDownloader;

import java.io.File;
import java.util.List;

public class PrefetchAdsMediaDownloadJob  extends Worker {

    /**
     * Each size maps to constraints in createRequest: Large needs charging, a battery that is not
     * low and an unmetered network, Big needs only an unmetered network, and Normal adds none.
     */
    public enum MediaSize {
        Normal,
        Big,
        Large
    }

    public PrefetchAdsMediaDownloadJob(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    /**
     * 创建指定大小的预取任务.
     * @param input 任务的输入数据.
     * @param urlStr 作为任务的tag.
     * @param size 媒体大小, 决定任务的执行条件.
     * @return
     */
    public static WorkRequest createRequest(@Nullable Data input, @NonNull String urlStr, @Nullable MediaSize size) {
        final Constraints constraints;
        if(size==null) {
            constraints = Constraints.NONE;
        }
        else {
            NetworkType netType;
            boolean chargingRequired;
            boolean batteryNotLowRequired;
            final Constraints.Builder builder = new Constraints.Builder();
            switch (size) {
                case Large:
                    chargingRequired = true;
                    batteryNotLowRequired = true;
                    netType = NetworkType.UNMETERED;
                    builder.setRequiresCharging(chargingRequired)
                            .setRequiresBatteryNotLow(batteryNotLowRequired)
                            .setRequiredNetworkType(netType);
                    break;
                case Big:
                    netType = NetworkType.UNMETERED;
                    builder.setRequiredNetworkType(netType);
                    break;
                default:
                    netType = null;
                    break;
            }
            // Only Large and Big set netType, so Normal ends in Constraints.NONE, the same as a
            // null size.
            constraints = netType!=null ? builder.build() : Constraints.NONE;
        }
        // Tagging with the URL lets WorkManager's tag queries and cancelAllWorkByTag reach one
        // prefetch. The built object is a OneTimeWorkRequest even though the declared type is
        // WorkRequest, and enqueuePrefetchWorks takes that type.
        WorkRequest.Builder builder = new OneTimeWorkRequest.Builder(PrefetchAdsMediaDownloadJob.class).setConstraints(constraints).addTag(urlStr);
        if(input != null) {
            builder.setInputData(input);
        }
        return builder.build();
    }

    /**
     * 执行相关的预加载工作.
     * @param context
     */
    public static void enqueuePrefetchWorks(@NonNull Context context, @NonNull List<OneTimeWorkRequest> works) {
        final WorkManager manager = WorkManager.getInstance(context);
        // REPLACE cancels any unfinished work under "prefetch_ads_works" before the new list is
        // enqueued, so each call supersedes the previous batch.
        final ExistingWorkPolicy policy = ExistingWorkPolicy.REPLACE;
        manager.enqueueUniqueWork("prefetch_ads_works", policy, works);
    }

    @Override
    @NonNull
    public Result doWork() {
        final Data input = getInputData();
        final String urlStr = input.getString("prefetch_url");
        final String dirName = input.getString("prefetch_dirname");
        final String fileName = input.getString("prefetch_filename");
        if(!StringDateUtils.isBlankOrNull(urlStr)) {
            final AdDownloader downloader = new AdDownloader();
            final File file = downloader.getCachedFile(urlStr, dirName, fileName);
            if(file != null) {
                final Data.Builder builder = new Data.Builder();
                builder.putString("prefetch_ok", file.getAbsolutePath());
                return Result.success(builder.build());
            }
        }
        // 删除对应的文件下的所有缓存文件.
        FileUtils.deleteExternalDir(StorageUtils.getCacheDir2(dirName));
        return Result.failure();
    }
}
