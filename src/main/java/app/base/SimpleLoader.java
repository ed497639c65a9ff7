/*
 * Adds nothing to AsyncLoader; subclasses still supply fetch, and the SavedStateHandle goes
 * straight to the parent.
 */
package app.base;

import androidx.lifecycle.SavedStateHandle;

import app.article.ArticleCollection;
import app.net.UrlBuilder;

public abstract class SimpleLoader<A extends UrlBuilder, T extends ArticleCollection> extends AsyncLoader<A, T> {

    public SimpleLoader(SavedStateHandle owner) {
        super(owner);
    }
}
