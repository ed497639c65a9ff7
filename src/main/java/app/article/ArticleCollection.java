/*
 * Article contract that adds a count of child items to ContentItem.
 */
package app.article;

import app.model.ContentItem;

public interface ArticleCollection<T> extends ContentItem {
    int getItemCount();
}
