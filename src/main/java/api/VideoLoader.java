/*
 * Fetches the video for the home page's floating player with one GET request. It reports the
 * parsed VideoInfo, or an error message, to the callback. Only the latest request handle is kept
 * for cancelLoading. A second load replaces the handle without cancelling the first request.
 */
package api;

import app.exception.ApiException;
import app.net.HttpHelper;
import app.net.ResponseCallback;

import callback.Callback2;

import model.video.VideoInfo;

import org.xutils.common.Callback;
import org.xutils.http.request.UriRequest;

/**
 * 获取首页悬浮小窗播放的视频。
 */
public class VideoLoader {

    private Callback.Cancelable loading;

    public Callback.Cancelable load(final Callback2<VideoInfo> callback) {
        loading = HttpHelper.get2(HttpHelper.buildParams("https://api.portal.example/api/v20220409/post/getFloatVideo", null, null), new ResponseCallback<String>() {
            @Override
            public void onErr(String message) {
                callback.onError(message);
            }

            @Override
            public void onSucc(String result, UriRequest request) {
                try {
                    // A parse failure reaches the caller through onError, the same way a network
                    // error does.
                    callback.onSuccess(false, VideoInfo.parse(result));
                } catch (ApiException e) {
                    callback.onError(e.getMessage());
                }
            }
        });
        return loading;
    }

    public void cancelLoading() {
        if (loading != null) {
            loading.cancel();
            // Clearing the handle makes a repeated cancel do nothing.
            loading = null;
        }
    }
}
