/*
 * Posts a new comment or reply with the target id, parent id, text and image address as body
 * fields. It passes either the error message or the raw response text to the caller's Callback2.
 */
package request;

import app.net.HttpHelper;
import app.net.ResponseCallback;
import app.net.UrlBuilder;

import callback.Callback2;

import org.xutils.common.Callback;
import org.xutils.http.request.UriRequest;

/**
 * 发表评论。成功时回调接口返回的原始文本，由调用方判断结果。
 */
public class CommentRequest {

    /**
     * @param associationId 评论的对象ID
     * @param parent        回复的评论ID，0为直接评论
     * @param content       评论内容
     * @param imageUrl      评论附带的图片地址，为null时发送空值
     */
    public Callback.Cancelable submit(int associationId, int parent, String content, String imageUrl, final Callback2<String> callback) {
        UrlBuilder.ParamsBuilder<String, Object> body = new UrlBuilder.ParamsBuilder<String, Object>()
                .add("association_id", associationId)
                .add("comment_parent", parent)
                .add("content", content)
                .add("image_url", imageUrl);

        // Returns the Cancelable from post2 so the caller can abort the submission.
        return HttpHelper.post2(HttpHelper.buildParams("https://api.portal.example/api/v20210312/comment/add", null, body), new ResponseCallback<String>() {
            @Override
            public void onErr(String message) {
                callback.onError(message);
            }

            @Override
            public void onSucc(String result, UriRequest request) {
                // The boolean argument is false on every success here; the raw text goes through
                // untouched, without any parsing.
                callback.onSuccess(false, result);
            }
        });
    }
}
