/*
 * Adds BaseListFragment.onRefreshFinished to the fetch's completion step, so buffered items reach
 * the adapter after the base handling runs.
 */
package cn.melrenia.qjm.ui.fragment.base;

import cn.melrenia.qjm.ui.base.BasePullRefreshFragment;

class RefreshCallback extends BasePullRefreshFragment.LoadCallback {
    final BaseListFragment owner;

    RefreshCallback(BaseListFragment owner) {
        // The qualified super call binds this LoadCallback, an inner class of
        // BasePullRefreshFragment, to the owner fragment.
        owner.super();
        this.owner = owner;
    }

    @Override
    public void onSuccess(boolean loadMore, boolean success) {
        super.onSuccess(loadMore, success);
        // Runs after the base handling, with the same loadMore and success flags.
        owner.onRefreshFinished(loadMore, success);
    }

    @Override
    public void onError(Throwable ex) {
        super.onError(ex);
    }
}
