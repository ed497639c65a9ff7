/*
 * Loads splash ads from the ad list endpoint, keeps only the BOOT and Refresh entries, downloads
 * their media, then posts the ready ads and queues background prefetch work. A list request leads
 * to one AdDownloader call: loadFile for a single ad, loadFiles for several. Each download success
 * posts the full list to the app-wide ads LiveData and then a list to this model's liveData. The
 * cleared flag and adRequest are shared with onCleared, which stops later list callbacks and
 * cancels the stored download.
 */
package cn.melrenia.qjm.arch.viewmodule;

import android.util.SparseArray;

import androidx.work.Data;

import app.ads.Ad;
import app.ads.AdList;
import app.net.UrlBuilder;
import app.base.DataViewModel;
import callback.Callback2;
import app.net.HttpHelper;
import app.net.ResponseCallback;

import cn.melrenia.qjm.arch.work.ads.PrefetchAdsMediaDownloadJob;
import cn.melrenia.qjm.common.StorageUtils;
import cn.melrenia.qjm.common.StringDateUtils;
import cn.melrenia.qjm.ui.command.ads.AdDownloader;

import androidx.work.OneTimeWorkRequest;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.xutils.common.Callback;
import org.xutils.common.util.LogUtil;
import org.xutils.http.RequestParams;
import org.xutils.http.request.UriRequest;

/**
 * 获取启动闪屏广告
 */
public class AdsViewModel extends DataViewModel<List<Ad>> {

    /**
     * Holds the handle from whichever AdDownloader call ran last; it stays null until a list
     * response reaches the download step, and each new load overwrites it.
     */
    private Callback.Cancelable adRequest;

    /**
     * Volatile because onCleared writes it and the HTTP callbacks read it; once true, both list
     * callbacks return without posting anything.
     */
    private volatile boolean cleared;

    /**
     * Joins the spaces with commas and puts them into the ${space} path segment, so ("boot",
     * "refresh") becomes "boot,refresh". A null array posts null and sends no request.
     */
    public void loadAdsBySpaces(String... spaces) {
        String tempSpace = null;
        if (spaces != null) {
            tempSpace = String.join(",", spaces);
        }
        if (tempSpace != null) {
            loadAdList(UrlBuilder.build("https://ads.portal.example/api/Advertisement/fetchByCurrentServiceIdAndMultipleSpace/space/${space}",
                new UrlBuilder.ParamsBuilder<>().param("space", tempSpace)));
            return;
        }
        liveData.setValue(null);
    }

    /**
     * Sends the same request as loadAdsBySpaces("boot", "refresh"), with the space segment
     * "boot,refresh".
     */
    public void loadBootAds() {
        loadAdList(UrlBuilder.build("https://ads.portal.example/api/Advertisement/fetchByCurrentServiceIdAndMultipleSpace/space/${space}",
            new UrlBuilder.ParamsBuilder<>().param("space", "boot" + "," + "refresh")));
    }

    /**
     * Every failure path, including an empty or unparsable body, ends in liveData.setValue(null). Only
     * one retry is allowed, and auto rename and resume are off. The list request itself is not
     * stored, so onCleared can cancel only the later file download.
     */
    private void loadAdList(String url) {
        LogUtil.e("正在请求AD列表：" + url);
        RequestParams params = HttpHelper.buildParams(url, null, null);
        params.setAutoRename(false);
        params.setAutoResume(false);
        params.setMaxRetryCount(1);
        HttpHelper.get2(params, new ResponseCallback<String>() {
            @Override
            public void onErr(String message) {
                // Drops a late error after onCleared so the cleared model's liveData is left
                // alone.
                if (cleared) {
                    return;
                }
                LogUtil.e("下载广告列表时,服务器返回 error message:" + message);
                liveData.setValue(null);
            }

            @Override
            public void onSucc(String result, UriRequest request) {
                if (cleared) {
                    return;
                }
                try {
                    // A blank body is treated like a failure, so parsing is never attempted on it.
                    if (StringDateUtils.isBlankOrNull(result)) {
                        liveData.setValue(null);
                        return;
                    }
                    final AdList adList = AdList.parseList(result);
                    if (adList == null || StringDateUtils.isEmpty(adList.getItems())) {
                        liveData.setValue(null);
                        return;
                    }
                    // Only BOOT and Refresh ads get past this filter, whatever spaces were asked
                    // for, so other spaces from loadAdsBySpaces always end in null here.
                    final List<Ad> ads = adList.filterBySpace(Ad.AdSpace.BOOT, Ad.AdSpace.Refresh);
                    if (StringDateUtils.isEmpty(ads)) { // 没有开机广告
                        liveData.setValue(null);
                        return;
                    }
                    // A fresh downloader for each response; only its returned Cancelable is kept.
                    AdDownloader downloader = new AdDownloader();
                    // With one ad, this model's liveData gets a single-element list, while the
                    // app-wide LiveData gets the whole filtered list.
                    if (ads.size() == 1) { //只有一个启动广告时
                        final Ad ad = ads.get(0);
                        adRequest = downloader.loadFile(
                            new Callback2<File>() {
                                @Override
                                public void onSuccess(boolean isCache, File result) {
                                    if (isCache) {
                                        LogUtil.e("从缓存中取到了当前需要播放的广告,无需下载.");
                                    }
                                    // currAd is the same object held in ads, so the fields set
                                    // here also show up in the list posted to the app-wide
                                    // LiveData.
                                    Ad currAd = ad;
                                    currAd.setDownloaded(isCache);
                                    currAd.setLocalPath(result.getAbsolutePath());
                                    List<Ad> currAds = new ArrayList<>(1);
                                    currAds.add(currAd);
                                    appContext.getAdsLiveData().setValue(ads);
                                    // Prefetch starts only after a successful download; a download
                                    // error posts null and queues no prefetch.
                                    liveData.setValue(currAds);
                                    // 预下载后续的Ad资源.
                                    prefetchAds(adList.filterWithinDays(2));
                                }

                                @Override
                                public void onError(String message) {
                                    liveData.setValue(null);
                                }
                            }, ad.getResourceUrl(), ad.getCacheKey(), ad.getFileName());

                    } else { // 有多个启动闪屏广告时.
                        // The four lists are filled in the same order, so index i in each
                        // describes the same ad: its id, resource URL, cache dir key and file
                        // name.
                        final List<String> urls = new ArrayList<>(ads.size());
                        final List<String> dirs = new ArrayList<>(ads.size());
                        List<String> names = new ArrayList<>(ads.size());
                        List<Integer> cacheKeys = new ArrayList<>(ads.size());
                        for (Ad ad : ads) {
                            cacheKeys.add(ad.getId());
                            urls.add(ad.getResourceUrl());
                            dirs.add(ad.getCacheKey());
                            names.add(ad.getFileName());
                        }
                        adRequest = downloader.loadFiles(
                            new Callback2<SparseArray<File>>() {

                                @Override
                                public void onSuccess(boolean isCache, SparseArray<File> result) {
                                    // An empty result counts as failure even though onSuccess was
                                    // called.
                                    if (result == null || result.size() == 0) {
                                        liveData.setValue(null);
                                        return;
                                    }
                                    // Matches each returned id to its ad and builds the path from
                                    // the cache dir and file name. For example, with ads 3 and 7
                                    // and result keys {7}, only ad 7 gets a new localPath, but
                                    // both ads are still posted.
                                    for (int i = 0; i < result.size(); i++) {
                                        int key = result.keyAt(i);
                                        for (Ad ad : ads) {
                                            if (ad.getId() == key) {
                                                ad.setLocalPath(
                                                    StorageUtils.getCacheDir2(ad.getCacheKey()) + "/" + ad.getFileName());
                                            }
                                        }
                                    }
                                    appContext.getAdsLiveData().setValue(ads);
                                    liveData.setValue(ads);
                                    // 预下载后续的Ad资源.
                                    prefetchAds(adList.filterWithinDays(2));
                                }

                                @Override
                                public void onError(String message) {
                                    LogUtil.e("下载广告附件出错了:" + message);
                                    liveData.setValue(null);
                                }
                            }, cacheKeys, urls, dirs, names);
                    }
                } catch (Exception e) {
                    LogUtil.e("解析开机广告出错了.");
                    e.printStackTrace();
                    liveData.setValue(null);
                }
            }
        });
    }

    // 预下载后续的开机广告
    private void prefetchAds(List<Ad> futureAds) {
        // Builds one WorkManager request per ad in futureAds; an empty list still reaches
        // enqueuePrefetchWorks with no requests.
        LogUtil.e("需要预下载的ad：" + futureAds.size());
        List<OneTimeWorkRequest> works = new ArrayList<>();
        for (Ad futureAd : futureAds) {
            Data.Builder dataBuilder = new Data.Builder();
            dataBuilder.putString("prefetch_url", futureAd.getResourceUrl());
            dataBuilder.putString("prefetch_dirname", futureAd.getCacheKey());
            dataBuilder.putString("prefetch_filename", futureAd.getFileName());
            // Video ads use the Big size class and every other media type uses Normal.
            final PrefetchAdsMediaDownloadJob.MediaSize size = (futureAd.getMediaType() == Ad.MediaType.VIDEO)
                ? PrefetchAdsMediaDownloadJob.MediaSize.Big
                : PrefetchAdsMediaDownloadJob.MediaSize.Normal;
            // The tag joins update time and id, so update time 100 and id 42 give "100_42", and
            // the same ad with a new update time gets a new tag.
            String tag = futureAd.getUpdateTime() + "_" + futureAd.getId();
            works.add((OneTimeWorkRequest) PrefetchAdsMediaDownloadJob.createRequest(dataBuilder.build(), tag, size));
        }
        // All requests are handed over together, using the application context so the work is not
        // tied to this view model.
        PrefetchAdsMediaDownloadJob.enqueuePrefetchWorks(appContext, works);
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        // The flag is set first so list callbacks arriving after this point return early; only the
        // stored download handle can be cancelled.
        cleared = true;
        if (adRequest != null) {
            adRequest.cancel();
        }
    }
}
