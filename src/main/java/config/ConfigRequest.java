/*
 * Loads the home column and menu config. When cacheFirst is set and AppContext already holds a
 * config, it answers at once without a request. Otherwise it fetches by version and channel,
 * parses the reply and saves it to AppContext before calling back.
 */
package config;

import androidx.annotation.NonNull;

import app.exception.ApiException;
import app.model.HomeConfig;
import app.net.HttpHelper;
import app.net.ResponseCallback;
import app.net.UrlBuilder;

import cn.melrenia.qjm.AppContext;

import callback.Callback2;

import org.xutils.common.Callback;
import org.xutils.common.util.LogUtil;
import org.xutils.http.RequestParams;
import org.xutils.http.request.UriRequest;

/**
 * 首页栏目及侧栏菜单配置的加载：远程获取后保存到AppContext。
 */
public class ConfigRequest {
    private final AppContext context;
    private final String channel;
    private final boolean cacheFirst;

    public ConfigRequest(@NonNull AppContext context, @NonNull String channel, boolean cacheFirst) {
        this.context = context;
        this.channel = channel;
        this.cacheFirst = cacheFirst;
    }

    /**
     * cacheFirst时如果已有配置则直接返回(fromCache为true)，不发起请求并返回null。
     */
    public Callback.Cancelable load(final Callback2<HomeConfig> callback, int version) {
        if (cacheFirst && context.getHomeConfig() != null) {
            // Runs synchronously on the caller's thread, and the null return means callers must
            // handle having nothing to cancel.
            callback.onSuccess(true, context.getHomeConfig());
            return null;
        }
        RequestParams params = HttpHelper.buildParams("https://config.example/app_config/menu/android_menu.php",
                new UrlBuilder.ParamsBuilder<>()
                        .add("version", version)
                        .add("channel", channel), null);
        LogUtil.e("正在获取栏目菜单配置，版本：" + version + "，渠道：" + channel);
        return HttpHelper.get2(params, new ResponseCallback<String>() {
            @Override
            public void onErr(String message) {
                callback.onError(message);
            }

            @Override
            public void onSucc(String result, UriRequest request) {
                HomeConfig config;
                try {
                    // A failed parse reports the error and returns, so nothing is saved.
                    config = HomeConfig.parse(result);
                } catch (ApiException e) {
                    callback.onError(e.getMessage());
                    return;
                }
                // Saved before the callback, so the callback and any later cacheFirst load see the
                // new config.
                context.saveHomeConfig(config);
                callback.onSuccess(false, config);
            }
        });
    }
}
