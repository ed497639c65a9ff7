/*
 * A taxonomy term built from one JSON object by fromJson, plus a static helper that builds styled
 * label text. fromJson fills the parsed fields, and the selected and existing flags are left for
 * callers to set later through the setters.
 */
package app.term;

import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.article.Article;
import app.article.ArticleData;

import app.exception.ApiException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 标签/分类条目，由接口返回的 json 解析而来。
 */
public class Term extends Article<Term> {
    /**
     * Read from "relationship_count"; 0 when the key is missing.
     */
    private int relationshipCount;
    private boolean selected;

    private String slug;
    private TaxonomyType taxonomy;
    private RecommendState recommend;
    // 是否为已有的话题(从列表中选取)，新建的为false
    private boolean existing;


    /**
     * All spans cover the whole title, [0, length). INCLUSIVE_EXCLUSIVE means text later inserted
     * at the start takes the style and text appended at the end does not. zoom is relative, so
     * 1.2f draws the text 20% larger than its surroundings.
     */
    public static CharSequence buildLabel(@NonNull String title, @ColorInt int color, float zoom, @Nullable ClickableSpan clickableSpan) {
        SpannableStringBuilder spb = new SpannableStringBuilder();
        spb.append(title);
        ForegroundColorSpan span = new ForegroundColorSpan(color);
        int start = 0;
        int end = spb.length();
        spb.setSpan(new RelativeSizeSpan(zoom), start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        spb.setSpan(span, start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        if (clickableSpan != null) {
            spb.setSpan(clickableSpan, start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        }
        return spb;
    }

    @Nullable
    public static Term fromJson(String json) throws ApiException {
        try {
            JSONObject object = new JSONObject(json);
            Term pic = new Term();
            pic.id = object.optInt("id");
            pic.setTitle(object.optString("title"));
            pic.slug = object.optString("slug");
            pic.taxonomy = TaxonomyType.parse(object.optString("taxonomy"), TaxonomyType.Topic);
            pic.recommend = RecommendState.parse(object.optString("recommend"), RecommendState.Open);
            pic.relationshipCount = object.optInt("relationship_count");
            // The "parent_id" value is stored through setReadCount.
            pic.setReadCount(object.optInt("parent_id"));
            pic.setType(ArticleData.ArticleType.Tag);
            return pic;
        } catch (JSONException e) {
            e.printStackTrace();
            // A malformed object surfaces as an ApiException that wraps a RuntimeException
            // carrying the JSON error text.
            throw ApiException.wrap(new RuntimeException("解析出现错误：" + e.getMessage()));
        }
    }

    public int getRelationshipCount() {
        return relationshipCount;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setExisting(boolean existing) {
        this.existing = existing;
    }
}
