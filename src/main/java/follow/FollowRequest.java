/*
 * Toggles following for one user id with a GET request. The reply is parsed in two steps: the
 * shared result code first, then data.followed. Either failure goes to onError, and success passes
 * the new follow state with fromCache false.
 */
package follow;

import app.model.ApiResult;
import app.model.ErrorResult;
import app.net.HttpHelper;
import app.net.ResponseCallback;
import app.net.UrlBuilder;

import cn.melrenia.qjm.common.StringDateUtils;

import callback.Callback2;

import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.http.request.UriRequest;

/**
 * 关注或取消关注一个用户(切换当前状态)，回调得到切换后的关注状态。
 */
public class FollowRequest {

    private final int userId;

    public FollowRequest(int userId) {
        this.userId = userId;
    }

    public Callback.Cancelable execute(final Callback2<Boolean> callback) {
        // The builder fills the ${uid} placeholder with userId.
        final String url = UrlBuilder.build("https://portal.example/api/v20220409/follow/doFollow/uid/${uid}",
                new UrlBuilder.ParamsBuilder<>().add("uid", userId));

        return HttpHelper.get2(HttpHelper.buildParams(url, null, null), new FollowStateCallback(callback));
    }

    public void follow(final Callback2<Boolean> callback) {
        // Same request as execute, but the Cancelable is dropped.
        execute(callback);
    }

    /**
     * 解析{code, message, data:{followed}}，成功时回调关注状态。
     */
    static class FollowStateCallback extends ResponseCallback<String> {
        private final Callback2<Boolean> callback;

        FollowStateCallback(Callback2<Boolean> callback) {
            this.callback = callback;
        }

        @Override
        public void onErr(String message) {
            callback.onError(message);
        }

        @Override
        public void onSucc(String result, UriRequest request) {
            if (StringDateUtils.isBlankOrNull(result)) {
                callback.onError("接口返回异常数据.");
                return;
            }
            // The result code is checked before the data is read, so a server error message
            // reaches onError unchanged.
            ApiResult apiResult = ErrorResult.fromJson(result);
            if (!apiResult.isSuccess()) {
                callback.onError(apiResult.getMessage());
                return;
            }
            boolean followed;
            try {
                // data.followed must be present and boolean. If it is missing or has another type,
                // the call ends in onError with the JSON error text.
                followed = new JSONObject(result).getJSONObject("data").getBoolean("followed");
            } catch (Exception e) {
                callback.onError("接口返回异常数据:" + e.getMessage());
                return;
            }
            callback.onSuccess(false, followed);
        }
    }
}
