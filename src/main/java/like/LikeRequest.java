/*
 * Sends a like for one post or comment to the server and reports the outcome through a Callback2.
 * The constructor fixes the target id and kind, and like delegates to doLike. doLike fills a URL
 * template and issues a GET, and its response callback turns an empty body or a failed status into
 * onError and passes the body on success.
 */
package like;

import androidx.annotation.IntRange;

import cn.melrenia.qjm.common.StringDateUtils;

import app.model.ApiResult;
import app.model.ErrorResult;
import app.net.HttpHelper;
import app.net.ResponseCallback;
import app.net.UrlBuilder;

import callback.Callback2;

import org.xutils.http.request.UriRequest;

public class LikeRequest {

    private final int contentId;
    private final LikeModel likeModel;

    public LikeRequest(@IntRange(from = 0) int contentId, LikeModel likeModel) {
        this.contentId = contentId;
        this.likeModel = likeModel;
    }

    private void doLike(final Callback2<String> callback) {

        final UrlBuilder.ParamsBuilder<String, Object> urlBuilder = new UrlBuilder.ParamsBuilder<>();
        // The ${contentId} and ${likeModel} placeholders in the template are filled from the
        // values added to the builder under the same keys.
        final String url = UrlBuilder.build("https://app.example/api/v20220409/like/doLike/id/${contentId}/like_model/${likeModel}", urlBuilder.add("contentId", contentId)
                .add("likeModel", likeModel));

        HttpHelper.get2(HttpHelper.buildParams(url, null, null), new ResponseCallback<String>() {

            @Override
            public void onErr(String result) {
                callback.onError(result);
            }

            @Override
            public void onSucc(String result, UriRequest ur) {

                // A blank body is reported as an error rather than parsed, since there is no
                // status in it to read.
                if (StringDateUtils.isBlankOrNull(result)) {
                    callback.onError("接口返回异常数据.");
                } else {
                    final ApiResult apiResult = ErrorResult.fromJson(result);
                    if (apiResult.isSuccess()) {
                        // The unparsed response body is handed to the caller, not the ApiResult
                        // built from it.
                        callback.onSuccess(false, result);
                    } else {
                        callback.onError(apiResult.getMessage());
                    }
                }
            }
        });
    }

    public void like(final Callback2<String> callback) {
        doLike(callback);
    }

    public static enum LikeModel {
        post, comment
    }
}
