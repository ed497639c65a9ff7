/*
 * Loads the XsqConfig list and hands it to a Callback2, either from a remote GET or from the copy
 * stored in the context, with a JSON file under assets as the last fallback. The cacheFirst flag
 * picks the order: when true, a non-empty local copy is reported at once and only a missing one
 * leads to a remote request; when false, the remote request goes first. Every remote outcome goes
 * through handleResponse, which stores a good parse in the context and otherwise falls back to
 * loadCached. loadCached reads the context first, and when that is null it parses the asset file
 * and stores it in the context too.
 */
package app.region;

import androidx.annotation.NonNull;

import app.article.ArticleData;
import app.model.ListContainer;
import app.net.HttpHelper;
import app.net.ResponseCallback;

import cn.melrenia.qjm.AppContext;
import cn.melrenia.qjm.common.FileUtils;
import cn.melrenia.qjm.common.StringDateUtils;

import com.tencent.bugly.crashreport.CrashReport;

import callback.Callback2;

import org.xutils.common.Callback;
import org.xutils.common.util.LogUtil;
import org.xutils.http.RequestParams;
import org.xutils.http.request.UriRequest;

import app.net.UrlBuilder;
import xsq.XsqConfig;
import xsq.XsqConfigResult;

/**
 * 县市区配置加载逻辑：远程获取，失败时依次使用缓存及 assets 下的本地配置。
 */
public class RegionConfigLoader {
    /**
     * When true, load and loadInto try local data before the network; when false, they ask the
     * server first.
     */
    private boolean cacheFirst = false;
    private AppContext context;
    /**
     * Sent as the "channel" query parameter on every remote request.
     */
    private String channel;
    /**
     * Prefix joined directly to "android-xsq.json" with no separator, so a directory value needs
     * its own trailing slash.
     */
    private String assetDir;

    /**
     * Sends version and channel as query parameters, with cookies off, up to 2 retries and a 3000
     * ms (3 s) read timeout.
     */
    @NonNull
    private RequestParams buildRequest(int version) {
        UrlBuilder.ParamsBuilder pb = new UrlBuilder.ParamsBuilder<>()
                .add("version", version)
                .add("channel", channel);
        RequestParams params = HttpHelper.buildParams("https://config.example/app_config/xsq/android_xsq.php", pb, null);
        LogUtil.e("发送的县市区版本：" + version + "，渠道：" + channel);
        params.setUseCookie(false);
        params.setMaxRetryCount(2);
        params.setReadTimeout(3000);
        return params;
    }

    /**
     * isError marks a transport failure, and then result and request are null. Only a 200 with a
     * non-blank body that parses as a success returns fresh data, flagged false. Every other path,
     * including 204/304, a failed parse and exceptions, falls back to loadCached and is flagged
     * true.
     */
    private void handleResponse(String result, UriRequest request, Callback2<XsqConfig> callback, boolean isError, String errorMessage) {
        if (!isError) {
            try {
                if (request.getResponseCode() == 200) {
                    if (!StringDateUtils.isBlankOrNull(result)) {//下载到了数据
                        //解析
                        XsqConfigResult model = XsqConfigResult.parse(result, true);
                        if (model.isSuccess()) {
                            LogUtil.e("保存刷新的所有县市区数据[包括不可见节点]");
                            // The layout mode is set before saving, so the stored copy carries it.
                            model.getConfig().setMode(ArticleData.ArticleLayout.TYPE_XSQ);
                            this.context.saveXsqLpAll(model.getConfig());
                            // The stored version only changes when the context reports it as
                            // outdated for the received version.
                            if (this.context.isXsqLp91Outdated(model.getVersion())) {
                                this.context.setXsqLp91Version(model.getVersion());
                            }
                            //普通模式下，要获取全部的列表[包括不可见节点]
                            callback.onSuccess(false, this.context.getXsqLp91List());
                            return;
                        } else {
                            LogUtil.e("获取更新县市区数据失败");
                            CrashReport.postCatchedException(new RuntimeException("解析县市区json数据时发现statusCode异常:" + model.getCode()));
                        }
                    } else {
                        LogUtil.e("没有下载到远程县市区数据");
                    }
                } else if (request.getResponseCode() == 204 || request.getResponseCode() == 304) {
                    // 数据无变化，直接使用缓存
                } else {
                    LogUtil.e("县市区配置文件返回异常状态码：" + request.getResponseCode() + " ，加载缓存配置");
                }
            } catch (Exception e) {
                LogUtil.e("获取远程县市区配置出错，开始加载缓存县市区列表逻辑:" + e.getMessage());
                CrashReport.postCatchedException(new RuntimeException("获取远程县市区配置出错，开始加载缓存县市区列表逻辑:" + e.getMessage()));
            }
            // Reached after any non-success outcome of a completed request, including the empty
            // 204/304 branch above.
            XsqConfig cached = loadCached();
            if (cached != null) {
                callback.onSuccess(true, cached);
            } else {
                // Here the error message is empty, while the transport-failure branch below passes
                // a descriptive one.
                callback.onError("");
            }
        } else {
            LogUtil.e("获取远程县市区配置出错，开始加载缓存县市区列表逻辑:" + errorMessage);
            CrashReport.postCatchedException(new RuntimeException("获取远程县市区配置出错，开始加载缓存县市区列表逻辑:" + errorMessage));
            XsqConfig cached = loadCached();
            if (cached != null) {
                callback.onSuccess(true, cached);
            } else {
                callback.onError("从远处没有下载到数据，而且从缓存及assest下也没有获取到显示数据");
            }
        }
    }

    /**
     * Returns null when the file is blank, the parse does not succeed or parsing throws. A good
     * parse is saved into the context, so later loadCached calls find it there and skip the
     * assets.
     */
    private XsqConfig loadFromAssets() {
        //其次加载assest下县市区缓存数据
        String content = FileUtils.readAssetFile(this.context, assetDir + "android-xsq.json");
        if (!StringDateUtils.isBlankOrNull(content)) {
            StringBuilder sb = new StringBuilder();
            sb.append("开始使用assets目录下县市区文件:[");
            sb.append(assetDir);
            sb.append("android-xsq.json");
            sb.append("]");
            LogUtil.e(sb.toString());
            try {
                XsqConfigResult model = XsqConfigResult.parse(content, true);
                if (model.isSuccess()) {
                    this.context.saveXsqLpAll(model.getConfig());
                    return model.getConfig();
                } else {
                    LogUtil.e("获取更新县市区数据失败");
                }
            } catch (Exception e) {
                e.printStackTrace();
                LogUtil.e("获取更新县市区数据出错：" + e.getMessage());
            }
        } else {
            LogUtil.e("assets目录下不存在县市区本地配置");
        }
        return null;
    }

    /**
     * Returns null only when both the context copy and the asset file are unavailable.
     */
    private XsqConfig loadCached() {
        XsqConfig cached = this.context.getXsqLp91List();
        if (cached == null) {
            cached = loadFromAssets();
        } else {
            LogUtil.e("从Cache中返回了县市区数据");
        }
        return cached;
    }

    /**
     * Sends the request asynchronously, and both outcomes are routed to handleResponse. If
     * building or sending throws right away, the callback gets onError with the throwable's
     * message and null is returned, so callers must accept a null Cancelable.
     */
    private Callback.Cancelable requestRemote(final Callback2<XsqConfig> callback, int version) {
        try {
            Callback.Cancelable cancelable = HttpHelper.get2(buildRequest(version), new ResponseCallback<String>() {
                @Override
                public void onErr(String errMsg) {
                    handleResponse(null, null, callback, true, errMsg);
                }

                @Override
                public void onSucc(String result, UriRequest request) {
                    handleResponse(result, request, callback, false, null);
                }
            });
            return cancelable;
        } catch (Throwable t) {
            LogUtil.e("获取远程县市区配置出错:" + t.getMessage());
            CrashReport.postCatchedException(new RuntimeException("获取远程县市区配置出错:" + t.getMessage()));
            callback.onError(t.getMessage());
            return null;
        }
    }

    /**
     * Uses the helper's synchronous call, with the same routing into handleResponse. An exception
     * thrown by the request itself is only logged and reported to CrashReport and never reaches
     * the callback.
     */
    private XsqConfig requestRemoteWithCache(final Callback2<XsqConfig> callback, int version) {
        XsqConfig cachedList = null;
        try {
            HttpHelper.getSyncWithCallback(buildRequest(version), new ResponseCallback<String>() {
                @Override
                public void onErr(String errMsg) {
                    handleResponse(null, null, callback, true, errMsg);
                }

                @Override
                public void onSucc(String result, UriRequest request) {
                    handleResponse(result, request, callback, false, null);
                }
            });
        } catch (Exception e) {
            LogUtil.e("获取远程县市区配置出错，开始加载缓存逻辑:" + e.getMessage());
            CrashReport.postCatchedException(new RuntimeException("获取远程县市区配置出错，开始加载缓存逻辑:" + e.getMessage()));
        }
        return cachedList;
    }

    /**
     * Starts channel and assetDir as empty strings; the public constructor then overwrites them.
     */
    private RegionConfigLoader(@NonNull AppContext context, boolean cacheFirst) {
        this.context = context;
        this.cacheFirst = cacheFirst;
        this.channel = "";
        this.assetDir = "";
    }

    public RegionConfigLoader(@NonNull AppContext context, @NonNull String channel, @NonNull String assetDir, boolean cacheFirst) {
        this(context, cacheFirst);
        this.channel = channel;
        this.assetDir = assetDir;
    }

    /**
     * In cacheFirst mode a non-empty local list (size2() > 0) is reported with flag true, and null
     * is returned because nothing is pending. Otherwise onError is called first and then a remote
     * request is sent with version 0 in place of the caller's version, so one callback can get
     * onError followed by onSuccess.
     */
    public Callback.Cancelable load(Callback2<XsqConfig> callback, int version) {
        if (this.cacheFirst) {
            ListContainer list = loadCached();
            // loadCached returns an XsqConfig, which is held here as a ListContainer so that its
            // size2() can be checked.
            if (list != null && list.size2() > 0) {
                ((Callback2) callback).onSuccess(true, list);
                return null;
            }
            callback.onError("从缓存读取县市区数据失败，开始强制从远程获取");
            return requestRemote(callback, 0);
        } else {
            return requestRemote(callback, version);
        }
    }

    /**
     * Same decision as load but returns nothing, and when cacheFirst is false it uses the
     * synchronous request.
     */
    public void loadInto(Callback2<XsqConfig> callback, int version) {
        if (this.cacheFirst) {
            ListContainer list = loadCached();
            if (list != null && list.size2() > 0) {
                ((Callback2) callback).onSuccess(true, list);
            } else {
                callback.onError("从缓存读取县市区数据失败，开始强制从远程获取");
                requestRemote(callback, 0);
            }
        } else {
            requestRemoteWithCache(callback, version);
        }
    }
}
