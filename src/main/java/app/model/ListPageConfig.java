/*
 * Layout settings for a list page, parsed from one JSON object into four groups: a pinned top item
 * tag, per-content-type tags, a compact text block and a recommended-authors block. The instance
 * initializer sets defaults, and parse overrides a field only when its group and key are present,
 * so absent settings keep those defaults. The recommend position is stored as configured and
 * converted to a zero-based index when read.
 */
package app.model;

import androidx.annotation.Nullable;

import app.article.ArticleData;
import app.article.ArticleTag;
import app.article.TypedArticleItem;

import app.exception.ApiException;

import cn.melrenia.qjm.common.StringDateUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ListPageConfig extends BaseModel {
    private int compactLessThanOrder;
    private int compactCount;
    private int compactLineCount;
    private boolean hasCompactText = false;

    /**
     * recommendCount has no initializer, so it stays 0 unless the recommondAuthors object supplies
     * a count.
     */
    private boolean hasRecommendAuthors = false;
    private int recommendCount;
    private int recommendStart;
    private int recommendPosition;

    /**
     * Stays true unless the topItem object sets enable to false; it also decides whether the top
     * item style and order are replaced.
     */
    private boolean topItemEnabled = true;
    /**
     * Final list filled during parse; getTags hands out this same list instance.
     */
    private final List<TypedArticleItem> tags = new ArrayList<>();

    private int topItemOrder;
    private ArticleTag topItemStyle;

    {
        compactLessThanOrder = 5;
        compactCount = 4;
        compactLineCount = 4;

        recommendStart = 1;
        recommendPosition = 11;

        topItemOrder = 9;
        // Default top item style, kept when topItem is absent or disabled.
        topItemStyle = new ArticleTag(true);
    }

    @Nullable
    public static ListPageConfig parse(String string, int id) throws ApiException {
        ListPageConfig page = new ListPageConfig();
        page.setId(id);
        if (!StringDateUtils.isBlankOrNull(string)) {
            try {
                JSONObject item = new JSONObject(string);
                JSONObject compactText = item.optJSONObject("compactText");
                // The lookup key is recommondAuthors exactly as written, so the JSON must use that
                // spelling.
                JSONObject recommendAuthors = item.optJSONObject("recommondAuthors");
                JSONObject topItem = item.optJSONObject("topItem");
                JSONArray tags = item.optJSONArray("contentModelTag");

                // enable is read before the style, because a disabled top item keeps the default
                // style and order even when other keys are present.
                if (topItem != null) {
                    page.topItemEnabled = topItem.optBoolean("enable", page.topItemEnabled);
                }
                if (page.topItemEnabled && topItem != null) {
                    String defaultColor = "#ff5a5f";
                    String tagTextColor = topItem.optString("color", defaultColor);
                    page.topItemOrder = topItem.optInt("lessThanOrder", page.topItemOrder);
                    String tagText = topItem.optString("text", "置顶");
                    // optString without a default gives an empty string when backgroundColor is
                    // missing.
                    String tagBackground = topItem.optString("backgroundColor");
                    page.topItemStyle = new ArticleTag(page.isTopItemEnabled(), tagText, tagTextColor, tagBackground);
                }

                if (tags != null) {
                    for (int i = 0; i < tags.length(); i++) {
                        // Each array entry becomes one tag; its contentModel text goes to
                        // ArticleType.fromString with null as the fallback.
                        TypedArticleItem tag = new TypedArticleItem(false);
                        tag.setTop(tags.getJSONObject(i).optBoolean("enable", false));
                        tag.setType(ArticleData.ArticleType.fromString(
                                tags.getJSONObject(i).optString("contentModel"), null));
                        tag.setLabel(tags.getJSONObject(i).optString("text", ""));
                        tag.setTextColor(tags.getJSONObject(i).optString("color", "#ff5a5f"));
                        tag.setBackgroundColor(tags.getJSONObject(i).optString("backgroundColor"));
                        page.tags.add(tag);
                    }
                }

                // The presence of the compactText object alone turns the block on; its keys, such
                // as count, override the default of 4 only when present.
                page.hasCompactText = compactText != null;
                if (page.hasCompactText) {
                    page.compactLessThanOrder = compactText.optInt("lessThanOrder", page.compactLessThanOrder);
                    page.compactCount = compactText.optInt("count", page.compactCount);
                    page.compactLineCount = compactText.optInt("lineCount", page.compactLineCount);
                }

                // Likewise, the presence of recommondAuthors turns the block on, and the start and
                // position defaults of 1 and 11 stay unless overridden.
                page.hasRecommendAuthors = recommendAuthors != null;
                if (page.hasRecommendAuthors) {
                    page.recommendCount = recommendAuthors.optInt("count", page.recommendCount);
                    page.recommendStart = recommendAuthors.optInt("start", page.recommendStart);
                    page.recommendPosition = recommendAuthors.optInt("position", page.recommendPosition);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                throw ApiException.wrap(new RuntimeException("解析列表页节点出错了:" + e.getMessage()));
            }
            return page;
        }
        return null;
    }

    public int getCompactLineCount() {
        return compactLineCount;
    }

    public int getCompactLessThanOrder() {
        return compactLessThanOrder;
    }

    public int getCompactCount() {
        return compactCount;
    }

    public List<TypedArticleItem> getTags() {
        return tags;
    }

    public int getRecommendCount() {
        return recommendCount;
    }

    public int getRecommendStart() {
        return recommendStart;
    }

    public int getRecommendPosition() {
        // Converts the one-based configured position to a zero-based index clamped at 0, so the
        // default 11 gives 10 and 0 or a negative value gives 0.
        return Math.max(this.recommendPosition - 1, 0);
    }

    public ArticleTag getTopItemStyle() {
        return topItemStyle;
    }

    public int getTopItemOrder() {
        return topItemOrder;
    }

    public boolean hasCompactText() {
        return hasCompactText;
    }

    public boolean hasRecommendAuthors() {
        return hasRecommendAuthors;
    }

    public boolean isTopItemEnabled() {
        return topItemEnabled;
    }
}
