/*
 * Loads the home configuration through ConfigRequest and posts the result, or null on error, to
 * liveData; onCleared cancels the pending request.
 */
package cn.melrenia.qjm.arch.viewmodule;

import app.base.DataViewModel;
import callback.Callback2;
import config.ConfigRequest;
import app.model.HomeConfig;

import org.xutils.common.Callback;
import org.xutils.common.util.LogUtil;

public class ConfigViewModel extends DataViewModel<HomeConfig> {
    private Callback.Cancelable configRequest;

    @Override
    protected void onCleared() {
        super.onCleared();
        if (configRequest != null) {
            configRequest.cancel();
        }
    }

    public void loadConfig() {
        // Each call replaces configRequest, so onCleared cancels only the latest load. The app's
        // config params go in as the final argument.
        configRequest = new ConfigRequest(appContext, "lp", false).load(new Callback2<HomeConfig>() {
            @Override
            public void onSuccess(boolean cache, HomeConfig result) {
                liveData.setValue(result);
            }

            @Override
            public void onError(String message) {
                // Null is posted before logging, so observers must read null as a failed load.
                liveData.setValue(null);
                LogUtil.e("发生错误了：" + message);
            }
        }, appContext.getConfigParams());
    }
}
