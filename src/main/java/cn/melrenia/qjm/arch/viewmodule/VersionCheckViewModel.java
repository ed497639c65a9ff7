/*
 * Checks for an app update by sending a GET request with the channel, a fixed version number, the
 * current time and the primary ABI. It parses the reply into UpdateInfo and posts it only when its
 * version code is higher than that same number, and posts null otherwise. onCleared cancels the
 * pending request.
 */
package cn.melrenia.qjm.arch.viewmodule;

import api.UpdateInfo;
import app.net.UrlBuilder;
import app.base.DataViewModel;
import app.exception.ApiException;
import app.net.HttpHelper;
import app.net.ResponseCallback;

import cn.melrenia.qjm.common.StorageUtils;
import cn.melrenia.qjm.common.StringDateUtils;

import java.util.Date;

import org.xutils.common.Callback;
import org.xutils.common.util.LogUtil;
import org.xutils.http.RequestParams;
import org.xutils.http.request.UriRequest;

/**
 * 检测升级
 */
public class VersionCheckViewModel extends DataViewModel<UpdateInfo> {
    private Callback.Cancelable versionRequest;

    /**
     * The timestamp parameter is the current time in milliseconds, which gives each check a
     * different query string. At most one retry is allowed.
     */
    public void checkUpdate() {
        RequestParams params = HttpHelper.buildParams("https://www.portal.example/app_config/version/android_version.php",
            new UrlBuilder.ParamsBuilder<>().param("version", 309).param("channel", "lp")
                .param("timesnamp", String.valueOf(new Date().getTime()))
                .param("abi", StorageUtils.getPrimaryAbi()),
            null);
        LogUtil.e("正在检测升级：" + params.getUri() + "，渠道：lp，ABI:" + StorageUtils.getPrimaryAbi());
        params.setMaxRetryCount(1);
        versionRequest = HttpHelper.get2(params, new ResponseCallback<String>() {
            @Override
            public void onErr(String message) {
                LogUtil.e("获取版本更新信息时,服务器返回 error message:" + message);
                liveData.setValue(null);
            }

            @Override
            public void onSucc(String result, UriRequest request) {
                // A blank reply is logged and posts null, just like a server error.
                if (StringDateUtils.isBlankOrNull(result)) {
                    LogUtil.e("获取版本更新信息时,服务器接口返回空数据!");
                    liveData.setValue(null);
                } else {
                    try {
                        UpdateInfo updateInfo = UpdateInfo.parse(result);
                        // The threshold is the same literal sent as the version parameter, so a
                        // reply with version code 310 is posted and 309 or lower posts null.
                        if (updateInfo.getVersionCode() > 309) { // 需要升级
                            liveData.setValue(updateInfo);
                        } else {
                            liveData.setValue(null);
                        }
                    } catch (ApiException e) {
                        LogUtil.e("获取版本更新信息时,服务器返回:" + e.getMessage());
                        liveData.setValue(null);
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        // Each checkUpdate call replaces versionRequest, so only the most recent check is
        // cancelled.
        if (versionRequest != null) {
            versionRequest.cancel();
        }
    }
}
