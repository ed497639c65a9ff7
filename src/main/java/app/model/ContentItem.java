/*
 * Contract for a content entry: its count of body items, article type and list names, a layout
 * mode it can set and read, plus style, text, URL and an optional target node.
 */
package app.model;

import androidx.annotation.Nullable;

import app.article.ArticleData;
import app.article.ArticleTag;

import java.util.List;

/**
 * 内容项目
 */
public interface ContentItem extends Identifiable {
    /**
     * 有多少条正文内容
     */
    int getCount();

    /**
     * 内容的类型
     */
    ArticleData.ArticleType getType();

    /**
     * 内容的列表名
     */
    List<String> getNames();

    /**
     * 内容的布局模式
     */
    void setMode(ArticleData.ArticleLayout mode);

    /**
     * 获取布局模式
     */
    ArticleData.ArticleLayout getMode();

    void setStyle(ArticleTag styleItem);

    void setTarget(ConfigNode<?> node);

    /**
     * Callers must handle a null target.
     */
    @Nullable
    ConfigNode<?> getTarget();

    void setText(String string);

    void setUrl(String url);
}
