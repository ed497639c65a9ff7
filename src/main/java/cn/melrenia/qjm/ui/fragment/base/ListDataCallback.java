/*
 * Forwards the data stage of a BaseListFragment fetch to the fragment's onRefreshData or
 * onLoadMoreData, which fill the item buffers.
 */
package cn.melrenia.qjm.ui.fragment.base;

import cn.melrenia.qjm.ui.base.BasePullRefreshFragment;

import app.article.ArticleWrapper;

class ListDataCallback extends BasePullRefreshFragment.DataCallback {
    final BaseListFragment owner;

    ListDataCallback(BaseListFragment owner) {
        // The qualified super call binds this DataCallback, an inner class of
        // BasePullRefreshFragment, to the owner fragment.
        owner.super();
        this.owner = owner;
    }

    @Override
    protected void onLoadMore(ArticleWrapper newsList) {
        owner.onLoadMoreData(newsList);
    }

    @Override
    protected void onRefresh(ArticleWrapper newsList) {
        owner.onRefreshData(newsList);
    }
}
