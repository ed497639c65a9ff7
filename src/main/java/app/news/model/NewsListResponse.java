/*
 * Parses a news list response into a wrapper of NewsItem entries plus a total count. ErrorResult
 * decides success first. Items come from data.data, falling back to data.list, and each goes
 * through NewsItem.parseNewsItem with NewsItem.class, so an entry may come back as a special,
 * video, live or post subtype. Null entries are dropped. A non-success result is only logged,
 * returning an empty wrapper with total 0.
 */
package app.news.model;

import app.article.ArticleData;
import app.article.ArticleWrapper;

import app.model.ApiResult;
import app.model.ErrorResult;

import app.exception.ApiException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.util.LogUtil;

/**
 * 包含新闻实体列表
 */
public class NewsListResponse<T extends NewsItem> extends ArticleWrapper<T> {

    //某个分类的所有资讯总条数
    private int total;

    /**
     * The layout is a constant, whatever items the list holds.
     */
    @Override
    public ArticleData.ArticleLayout getMode() {
        return ArticleData.ArticleLayout.TYPE_DEFAULT;
    }

    /**
     * 解析新闻列表
     */
    public static NewsListResponse parseNewsList(String json) throws ApiException {
        NewsListResponse wrapper = new NewsListResponse();
        try {
            ApiResult apiResult = ErrorResult.fromJson(json);
            if (apiResult.isSuccess()) {
                JSONObject root2 = new JSONObject(json);
                JSONObject root = root2.getJSONObject("data");

                // Count of all items in the category on the server, not of this page; 0 when
                // absent.
                int total = root.optInt("total", 0);
                wrapper.total = total;

                // Prefers "data" over "list", the reverse of CommentListResponse's order.
                JSONArray dataArray = root.optJSONArray("data");
                if (dataArray == null) {
                    dataArray = root.optJSONArray("list");
                }
                if (dataArray != null) {
                    for (int i = 0; i < dataArray.length(); i++) {
                        String item = dataArray.getString(i);
                        NewsItem child = NewsItem.parseNewsItem(item, NewsItem.class);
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
            throw ApiException.wrap(new RuntimeException("解析新闻列表页出现错误：" + e.getMessage()));
        }
        return wrapper;
    }
}
