/*
 * Builds a flat list for a special page from a JSON body. For each category of the special it adds
 * a header node, then the parsed articles found under data by the category id, then a footer node.
 * The headers are also kept in a separate categories list.
 */
package special;

import androidx.annotation.Nullable;

import app.news.model.NewsItem;

import app.exception.ApiException;

import cn.melrenia.qjm.common.StringDateUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CategoryPage extends NewsItem {

    /**
     * 页面中各分类的头部节点
     */
    private final List<SpecialCategory> categories = new ArrayList<>();

    @Nullable
    public static CategoryPage parseCategoryPage(String content, SpecialPage special) throws ApiException {
        CategoryPage page = new CategoryPage();
        // Blank content yields an empty page, not null.
        if (StringDateUtils.isBlankOrNull(content)) return page;

        try {
            JSONObject object = new JSONObject(content);
            JSONObject data = object.optJSONObject("data");
            for (SpecialCategory category : special.getCategories()) {
                int id = category.getId();
                // The lookup goes by id, so categories that share an id all map to the first
                // match.
                SpecialCategory node = special.findCategory(id);
                if (node == null) continue;

                page.getItems().add(node);
                page.categories.add(node);

                JSONArray array = data.optJSONArray(String.valueOf(id));
                if (array != null) {
                    for (int i = 0; i < array.length(); i++) {
                        NewsItem child = NewsItem.parseNewsItem(array.getString(i), NewsItem.class);
                        if (child == null) continue;
                        // Entries that fail to parse, or that have id 0, are dropped.
                        if (child.getId() == 0) continue;

                        page.getItems().add(child);
                    }
                }

                // For the footer, a missing or empty array gives 暂无数据 with hasMore false;
                // otherwise it gives 点击加载更多 with hasMore true. E.g. ids 3 and 7 with data
                // {"3":[a,b]} give cat3, a, b, footer(more), cat7, footer(none).
                boolean tip = array == null || array.length() <= 0;
                SpecialCategory specialNode = new SpecialCategory();
                specialNode.setTitle(tip ? "暂无数据" : "点击加载更多");
                specialNode.setHasMore(!tip);
                specialNode.setId(id);
                specialNode.setId2(special.getId());
                page.getItems().add(specialNode);
            }
        } catch (final JSONException e) {
            e.printStackTrace();
            throw ApiException.wrap(new RuntimeException("解析列表页节点出错了:" + e.getMessage()));
        }
        return page;
    }

    public List<SpecialCategory> getCategories() {
        return categories;
    }
}
