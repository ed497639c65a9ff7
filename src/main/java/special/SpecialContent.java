/*
 * Parses a special's content block. The whole JSON becomes the parent node and each entry of
 * special_content_list becomes a child. The parent gets a fixed special-list layout and a title
 * image.
 */
package special;

import app.article.ArticleData;
import app.news.model.NewsItem;

import app.exception.ApiException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 专题内容节点
 */
public class SpecialContent extends NewsItem {

    /**
     * 标题图
     */
    protected String titleImage;

    /**
     * 创建专题列表节点
     * @param content json内容
     * @return 节点树, 没有内容时为null
     * @throws ApiException 在出现错误时
     */
    public static SpecialContent parse(String content) throws ApiException {
        try {
            JSONObject object = new JSONObject(content);
            JSONArray array = object.optJSONArray("special_content_list");

            // A missing or empty special_content_list makes parse return null rather than an empty
            // node.
            if (array != null) {
                int length = array.length();
                if (length > 0) {
                    // The parent is parsed from the full content, not from an array entry.
                    final SpecialContent node = NewsItem.parseNewsItem(content, SpecialContent.class);
                    for (int i = 0; i < length; i++) {
                        String item = array.getString(i);
                        SpecialContent child = NewsItem.parseNewsItem(item, SpecialContent.class);
                        node.getItems().add(child);
                    }
                    node.setMode(ArticleData.ArticleLayout.TYPE_INDEX_LIST_SPECIAL);
                    // Falls back to an empty string when the key is absent.
                    node.titleImage = object.optString("special_title_image", "");
                    return node;
                }
            }

            return null;
        } catch (final JSONException e) {
            e.printStackTrace();
            // JSON errors are rethrown as ApiException with the parser message appended.
            throw ApiException.wrap(new RuntimeException("解析列表页节点出错了:" + e.getMessage()));
        }
    }


    /**
     * 获取专题的标题图
     * @return 图片的地址
     */
    public String getTitleImage() {
        return titleImage;
    }
}
