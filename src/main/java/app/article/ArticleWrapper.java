/*
 * List of child articles, inherited from ListContainer, that carries its own ArticleData for
 * collection-level fields such as title, layout, type and tags. This lets it satisfy
 * ArticleCollection the same way a single Article does. Article keeps one instance for its
 * pictures, its items and its reply count.
 */
package app.article;

import app.model.ConfigNode;
import app.model.ListContainer;

import java.util.List;

public class ArticleWrapper<T extends Article> extends ListContainer<T> implements ArticleCollection<T> {
    /**
     * Separate from the owning Article's data, so a title or layout set here is not seen through
     * the Article's getters.
     */
    private ArticleData data = new ArticleData();

    @Override
    public void setStyle(ArticleTag style) {
        this.data.style = style;
    }

    @Override
    public int getCount() {
        return data.position;
    }

    @Override
    public void setText(String text) {
        data.timestamp = text;
    }

    @Override
    public ConfigNode<?> getTarget() {
        return this.data.payload;
    }

    @Override
    public void setTarget(ConfigNode<?> target) {
        this.data.payload = target;
    }

    @Override
    public void setUrl(String url) {
        this.data.summary = url;
    }

    @Override
    public ArticleData.ArticleType getType() {
        return data.type;
    }

    @Override
    public void setMode(ArticleData.ArticleLayout mode) {
        this.data.layout = mode;
    }

    @Override
    public ArticleData.ArticleLayout getMode() {
        return this.data.layout;
    }

    @Override
    public List<String> getNames() {
        return this.data.tags;
    }

    public String getTitle() {
        return this.data.title;
    }

    public void setTitle(String title) {
        this.data.title = title;
    }

    @Override
    public int getItemCount() {
        // The count comes from ListContainer's size2, not from any field in data.
        return size2();
    }

}
