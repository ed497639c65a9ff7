/*
 * Parses the detail response of a special. The server status is checked first, then the common
 * detail fields are read, followed by the page layout, the background image and the list of
 * categories under data. CategoryPage later looks these categories up by id to build its list.
 */
package special;

import androidx.annotation.IntRange;
import androidx.annotation.Nullable;

import app.model.ApiResult;
import app.model.ErrorResult;
import app.news.model.ArticleDetail;

import app.exception.ApiException;

import cn.melrenia.qjm.common.StringDateUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.util.LogUtil;

/**
 * 专题
 */
public class SpecialPage extends ArticleDetail {

    /**
     * 分类列表
     */
    private final List<SpecialCategory> categories = new ArrayList<>();

    /**
     * 整页的布局类型
     */
    private LayoutStyle layoutStyle = LayoutStyle.Normal;

    /**
     * 专题背景图
     */
    private String imageUrl;


    @Nullable
    public static SpecialPage parse(String content) throws ApiException {
        if (StringDateUtils.isBlankOrNull(content)) return null;

        // A non-success status is logged and thrown as ApiException before any field is parsed.
        ApiResult status = ErrorResult.fromJson(content);
        if (!status.isSuccess()) {
            LogUtil.e("服务器端接口返回错误,code:" + status.getCode().code + ",message: " + status.getMessage());
            throw ApiException.wrap(new RuntimeException(status.getMessage()));
        }

        try {
            final SpecialPage page = ArticleDetail.parseDetail(content, SpecialPage.class);

            // The body is parsed again here to read the special-specific fields under data.
            JSONObject object = new JSONObject(content);
            JSONObject data = object.optJSONObject("data");

            // A missing key yields an empty string, which fromValue turns into Normal.
            String value = data.optString("layout_style");
            page.layoutStyle = LayoutStyle.fromValue(value, LayoutStyle.Normal);

            // 专题背景
            String image = data.optString("special_background_image");
            page.setBackgroundImage(image);

            JSONArray array = data.optJSONArray("special_category_info");
            // Without special_category_info the page is returned with no categories.
            if (array == null) return page;

            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.optJSONObject(i);
                // Non-object entries are skipped.
                if (item == null) continue;

                SpecialCategory category = new SpecialCategory();
                // A missing id or special_id becomes 0; the item's own layout_style is parsed the
                // same way as the page's.
                category.setId(item.optInt("id"));
                category.setId2(item.optInt("special_id", 0));
                category.setTitle(item.optString("category_title"));
                category.setLayoutStyle(LayoutStyle.fromValue(item.optString("layout_style"), LayoutStyle.Normal));

                page.categories.add(category);
            }
            return page;
        } catch (final JSONException e) {
            e.printStackTrace();
            throw ApiException.wrap(new RuntimeException("解析列表页节点出错了:" + e.getMessage()));
        }
    }

    @Nullable
    public SpecialCategory findCategory(@IntRange(from = 0) int id) {
       for(SpecialCategory node : categories) {
            if (node.getId() == id) return node;
       }
       return null;
    }


    /**
     * 获取整页的布局类型
     */
    public LayoutStyle getLayoutStyle() {
        return layoutStyle;
    }

    /**
     * 获取分类列表节点
     */
    public List<SpecialCategory> getCategories() {
        return categories;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    /**
     * The background image read in parse is stored here and read back by getImageUrl.
     */
    public void setBackgroundImage(String imageUrl) {
        this.imageUrl = imageUrl;
    }

}
