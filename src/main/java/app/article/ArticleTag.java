/*
 * Display badge for an article: a pinned flag plus the label and colour strings used to draw it.
 * The one-argument constructor keeps the default label and colours, and the four-argument one
 * replaces all of them.
 */
package app.article;

import app.model.BaseModel;

public class ArticleTag extends BaseModel {
    protected boolean top;
    /**
     * Default label and colours apply when the one-argument constructor is used.
     */
    protected String label = "置顶";
    protected String textColor = "#FFFFFF";
    protected String backgroundColor = "#ff5a5f";

    /**
     * The argument becomes the pinned flag; label and colours keep their defaults.
     */
    public ArticleTag(boolean viewPortrait) {
        top = viewPortrait;
    }

    /**
     * 修饰参数
     *
     * @param top             是否置顶
     * @param label           显示文字
     * @param backgroundColor 背景颜色
     * @param textColor       文字颜色
     */
    public ArticleTag(boolean top, String label, String backgroundColor, String textColor) {
        // Note the argument order: background colour comes before text colour.
        this.top = top;
        this.label = label;
        this.backgroundColor = backgroundColor;
        this.textColor = textColor;
    }

    public String getTextColor() {
        return textColor;
    }

    public String getBackgroundColor() {
        return backgroundColor;
    }

    public String getLabel() {
        return label;
    }

    public boolean isTop() {
        return top;
    }

    public void setTextColor(String textColor) {
        this.textColor = textColor;
    }

    public void setBackgroundColor(String backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public void setTop(boolean top) {
        this.top = top;
    }

    public void setLabel(String label) {
        this.label = label;
    }
}
