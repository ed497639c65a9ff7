/*
 * Searches posts by the keyword saved under "keywords" in the state handle. Each fetch asks the
 * ContentApi in params for the current page and page size and hands the result straight to the
 * loader's callback.
 */
package viewmodel;

import androidx.lifecycle.SavedStateHandle;

import app.article.ArticleWrapper;
import app.base.AsyncLoader;
import app.base.SimpleLoader;
import app.exception.ApiException;

import cn.talrolor.ui.api.ContentApi;

/**
 * 按关键词搜索文章、话题等内容
 */
public class ContentListViewModel extends SimpleLoader<ContentApi, ArticleWrapper> {

    public ContentListViewModel(SavedStateHandle handle) {
        super(handle);
        keyword = handle.get("keywords");
    }

    @Override
    protected void fetch(boolean force, AsyncLoader<ContentApi, ArticleWrapper>.ResultCallback callback) throws ApiException {
        callback.onLoaded(params.searchPosts(page, pageSize, keyword, null));
    }
}
