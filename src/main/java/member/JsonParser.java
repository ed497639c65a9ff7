/*
 * Parses one page of user search results. It checks the API status first, then reads the total
 * count and each user object into the inherited item list.
 */
package member;

import app.article.ArticleWrapper;
import app.exception.ApiException;
import app.model.ApiResult;
import app.model.ErrorResult;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import user.User;

/**
 * 用户搜索结果的一页
 */
public class JsonParser extends ArticleWrapper<User> {

    /**
     * 解析{code, message, data:{total, data:[用户]}}，code不为成功时抛出ApiException
     */
    public static JsonParser parse(String json) throws ApiException {
        ApiResult apiResult = ErrorResult.fromJson(json);
        // A non-success status throws with the server message before the body is read, so data
        // need not exist in that case.
        if (!apiResult.isSuccess()) {
            throw ApiException.fromMessage(apiResult.getMessage());
        }
        JsonParser page = new JsonParser();
        try {
            JSONObject data = new JSONObject(json).getJSONObject("data");
            page.setTotalCount(data.optInt("total"));
            // A missing data object or array throws JSONException, which is rewrapped as
            // ApiException.
            JSONArray array = data.getJSONArray("data");
            for (int i = 0; i < array.length(); i++) {
                page.items.add(User.parseUser(array.getString(i), User.class));
            }
        } catch (JSONException e) {
            throw ApiException.wrap(e);
        }
        return page;
    }
}
