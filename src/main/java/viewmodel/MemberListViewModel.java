/*
 * Searches users by the keyword saved under "keywords". Each fetch calls searchUsers with the
 * current page, page size and keyword; the force flag is not passed on.
 */
package viewmodel;

import androidx.lifecycle.SavedStateHandle;

import app.article.ArticleWrapper;
import app.base.AsyncLoader;
import app.base.SimpleLoader;
import app.exception.ApiException;

import cn.talrolor.ui.api.UserApi;

/**
 * 按关键词搜索用户
 */
public class MemberListViewModel extends SimpleLoader<UserApi, ArticleWrapper> {

    public MemberListViewModel(SavedStateHandle handle) {
        super(handle);
        keyword = handle.get("keywords");
    }

    @Override
    protected void fetch(boolean force, AsyncLoader<UserApi, ArticleWrapper>.ResultCallback callback) throws ApiException {
        callback.onLoaded(params.searchUsers(page, pageSize, keyword));
    }
}
