/*
 * Parses a comment list response. ErrorResult first decides success. The comment array is then
 * taken from data.list, falling back to data.data, and each entry goes through Comment.parse, with
 * null results dropped. A non-success result is only logged, so the caller receives an empty
 * wrapper rather than an exception.
 */
package app.news.model;

import app.article.ArticleWrapper;

import app.model.ApiResult;
import app.model.ErrorResult;

import app.exception.ApiException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.util.LogUtil;

/**
 * 评论列表
 */
public class CommentListResponse extends ArticleWrapper<Comment> {

    /**
     * 解析评论列表
     */
    public static CommentListResponse parseCommentList(String json) throws ApiException {
        CommentListResponse wrapper = new CommentListResponse();
        try {
            ApiResult apiResult = ErrorResult.fromJson(json);
            if (apiResult.isSuccess()) {
                JSONObject root2 = new JSONObject(json);
                // getJSONObject throws when "data" is missing, which ends in the JSONException
                // handler below.
                JSONObject root = root2.getJSONObject("data");
                // Prefers "list" over "data", the reverse of NewsListResponse's order.
                JSONArray dataArray = root.optJSONArray("list");
                if (dataArray == null) {
                    dataArray = root.optJSONArray("data");
                }

                if (dataArray != null) {
                    for (int i = 0; i < dataArray.length(); i++) {
                        String item = dataArray.getString(i);
                        Comment child = Comment.parse(item);
                        if (child != null) {
                            wrapper.getItems().add(child);
                        }
                    }
                }
            } else {
                LogUtil.e("服务器端接口返回错误,code:" + apiResult.getCode().code + ",message: " + apiResult.getMessage());
            }

        } catch (JSONException e) {
            e.printStackTrace();
            throw ApiException.wrap(new RuntimeException("解析列表页出现错误：" + e.getMessage()));
        }
        return wrapper;
    }
}
