/*
 * ArticleTag badge that also carries an optional article type, which stays null until setType is
 * called.
 */
package app.article;

import androidx.annotation.Nullable;

public class TypedArticleItem extends ArticleTag {
    private ArticleData.ArticleType type;

    public TypedArticleItem(boolean top) {
        super(top);
    }

    @Nullable
    public ArticleData.ArticleType getType() {
        return type;
    }

    public void setType(ArticleData.ArticleType type) {
        this.type = type;
    }
}
