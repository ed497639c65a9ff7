/*
 * Sends post requests to a remote API: loading a post's detail, publishing a new post and deleting
 * one's own post. Each call builds xUtils RequestParams through HttpHelper, fires an asynchronous
 * GET or POST and keeps the returned Cancelable in task. publish stores the post and tag ids in
 * fields before requestAdd builds the request, and buildAddParams reads them from there. Detail
 * and publish responses reach the Callback2 as raw strings; only deletePost checks the body for
 * success.
 */
package app.post;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cn.melrenia.qjm.common.StringDateUtils;

import callback.Callback2;
import app.model.ApiResult;
import app.model.ErrorResult;
import app.net.HttpHelper;
import app.net.ResponseCallback;
import app.news.model.ArticleDetail;
import app.net.UrlBuilder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.http.request.UriRequest;

public class PostService {

    /**
     * The most recently started request; each call overwrites it, so only the latest one stays
     * reachable.
     */
    private Callback.Cancelable task;
    private ArticleDetail post;
    private int[] tagIds;

    private Callback.Cancelable requestDetail(int id, final Callback2<String> callback) {

        RequestParams params = HttpHelper.buildParams(
                UrlBuilder.buildUrl(
                        "https://api.service.example/api/v20210312/post/getPostDetailById/id/${contentId}"
                        , new UrlBuilder.ParamsBuilder<>().put("contentId", id)
                ),
                null, null
        );

        return task = HttpHelper.get2(params, new ResponseCallback<String>() {
            @Override
            public void onErr(String message) {
                callback.onError(message);
            }

            @Override
            public void onSucc(@Nullable String content, UriRequest request) {
                callback.onSuccess(false, content);
            }
        });
    }

    private Callback.Cancelable requestAdd(final Callback2<String> callback) {

        return task = HttpHelper.post2(this.buildAddParams(), new ResponseCallback<String>() {
            @Override
            public void onErr(String message) {
                callback.onError(message);
            }

            @Override
            public void onSucc(@Nullable String content, UriRequest request) {
                callback.onSuccess(false, content);
            }
        });
    }

    /**
     * Reads the post and tagIds fields set by publish, so it must run after them. Tag ids are
     * joined with commas, for example {3, 7} gives "3,7," and the trailing comma is cut to "3,7";
     * a null or empty array sends "0", which has no comma, so lastIndexOf returns -1 and nothing
     * is removed.
     */
    private RequestParams buildAddParams() {

        StringBuilder tagId = new StringBuilder();
        if(tagIds != null && tagIds.length >= 1) {
            for(int i : tagIds) {
                tagId.append(i).append(",");
            }
        } else {
            tagId = new StringBuilder("0");
        }


        int index = tagId.lastIndexOf(",");
        if(index > 0) {
            tagId.deleteCharAt(index);
        }

        // post_content is a JSON string such as {"text": ..., "imageLists": [...]}; putOpt leaves
        // a key out when its value is null, and a JSONException becomes an unchecked
        // RuntimeException thrown from publish.
        JSONObject json = new JSONObject();
        try {
            json.putOpt("text", post.getContent2());

            if(post.getNames() != null)  json.putOpt("imageLists", new JSONArray(post.getNames()));

        } catch (JSONException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }

        return HttpHelper.buildParams(
                "https://api.service.example/api/v20210312/post/add"
                , null
                , new UrlBuilder.ParamsBuilder<>()
                        .put("post_model", post.getType())
                        .put("post_field", post.getCategory())
                        .put("post_parent", post.getReadCount())
                        .put("tag_id", tagId)
                        .put("title", post.getTitle())
                        .put("post_content", json.toString())
        );
    }

    public Callback.Cancelable deletePost(int postId, final Callback2<String> callback) {

        RequestParams params = HttpHelper.buildParams(
                UrlBuilder.buildUrl(
                        "https://api.service.example/api/v20220409/post/deleteYourOwnPost/id/${id}"
                        , new UrlBuilder.ParamsBuilder<>().put("id", postId)
                ),
                null, null
        );

        return task = HttpHelper.get2(params, new ResponseCallback<String>() {
            @Override
            public void onErr(String message) {
                callback.onError(message);
            }

            @Override
            public void onSucc(@Nullable String content, UriRequest request) {
                // A null or blank body is reported as an error; otherwise the body is read as an
                // ApiResult, and on success the raw content is passed on while on failure its
                // message is.
                if(!StringDateUtils.isBlankOrNull(content)) {
                    ApiResult ret = ErrorResult.fromJson(content);
                    if(ret.isSuccess()) {
                        callback.onSuccess(false, content);
                    } else {
                        callback.onError(ret.getMessage());
                    }
                } else {
                    callback.onError("服务器端没有返回确认信息.");
                }
            }
        });
    }

    public Callback.Cancelable loadDetail(int id, final Callback2<String> callback) {
        return task = requestDetail(id, callback);
    }

    /**
     * post must be non-null because buildAddParams reads it; a null tagIds is sent as tag "0".
     */
    public Callback.Cancelable publish(@NonNull ArticleDetail post, @Nullable int[] tagIds, final Callback2<String> callback) {
        this.post = post;
        this.tagIds = tagIds;

        return task = requestAdd(callback);
    }
}
