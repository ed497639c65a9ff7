/*
 * Parses the recommended-user list response. Unlike the news and comment lists, a non-success
 * result is thrown as ApiException. Users come from data.data, each parsed by User.parseUser into
 * the wrapper's pictures list, which is then sorted ascending by sort order.
 */
package app.news.model;

import app.article.Article;

import app.model.ApiResult;
import app.model.ErrorResult;

import app.exception.ApiException;

import cn.melrenia.qjm.common.StringDateUtils;

import user.User;

import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 服务器响应 - 用户推荐列表
 */
public class UserListResponse extends Article<User> {
    /**
     * 请求是否成功
     */
    private boolean success;

    public static UserListResponse parseUserList(String json) throws ApiException {
        UserListResponse wrapper = new UserListResponse();
        try {
            ApiResult apiResult = ErrorResult.fromJson(json);
            wrapper.success = apiResult.isSuccess();
            if (wrapper.success == false) {
                // This throw sits inside the try, so the catch below receives it and passes it
                // through ApiException.wrapResponse again.
                throw ApiException.wrapResponse(new RuntimeException("推荐m号接口返回错误：" + apiResult.getMessage()));
            }

            JSONObject root = new JSONObject(json).optJSONObject("data");
            // A missing "data" object or inner array simply leaves the list empty.
            if (root != null) {
                JSONArray arr = root.optJSONArray("data");
                if (arr != null) {
                    for (int i = 0; i < arr.length(); i++) {
                        String item = arr.optString(i);
                        User user = User.parseUser(item, User.class);
                        wrapper.getPictures().add(user);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw ApiException.wrapResponse(e);
        }
        // Collections.sort is stable, so users with equal sort order keep the server's order; e.g.
        // orders 3, 1, 2 become 1, 2, 3.
        if (!StringDateUtils.isEmpty(wrapper.getPictures())) {
            Collections.sort(wrapper.getPictures(), new Comparator<User>() {
                @Override
                public int compare(User arg0, User arg1) {
                    return arg0.getSortOrder() - arg1.getSortOrder();
                }
            });
        }
        return wrapper;
    }

}
