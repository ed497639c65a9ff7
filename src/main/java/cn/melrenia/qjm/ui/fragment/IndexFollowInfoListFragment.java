/*
 * Shows the logged-in user's followed-info feed as an Article list and gates it on login. refresh
 * and loadData do nothing while logged out. When the login info changes, refreshLoginState either
 * locks refresh and load-more and shows the status view, or unlocks them, hides the view and
 * starts an automatic refresh. The status view's action button opens the login prompt.
 */
package cn.melrenia.qjm.ui.fragment;

import android.view.View;

import app.article.Article;

import app.feed.adapter.FeedAdapter;

import app.net.UrlBuilder;

import cn.melrenia.qjm.common.IntentRouter;
import cn.talrolor.ui.api.ContentApi;
import cn.melrenia.qjm.ui.fragment.base.BaseListFragment;

import login.LoginResult;

public class IndexFollowInfoListFragment extends BaseListFragment<Article> {
    @Override
    protected void buildCacheKey() {
        // The user id in the key keeps one account from reading another's cached pages. For
        // example, user 42 on page 3 gives "index_follow_info_42_list_pageIndex_3".
        cacheKey = "index_follow_info_" + appContext.getLoginInfo().getUserId() + "_list_pageIndex_" + currentPage;
    }

    @Override
    protected void initAdapter() {
        super.initAdapter();
        statusView.setOnActionClickListener(this::onLoginButtonClick);
        statusView.setMessage("请登录后查看");
    }

    @Override
    protected FeedAdapter<Article> createAdapter() {
        return new FeedAdapter<>();
    }

    @Override
    protected boolean needsListObserver() {
        return true;
    }

    @Override
    public void refresh() {
        if (appContext.isLogin()) {
            super.refresh();
        }
    }

    @Override
    protected void onInfoChanged(LoginResult loginResult) {
        // Calls the base handler first, then applies the new login state to the list controls.
        super.onInfoChanged(loginResult);
        refreshLoginState();
    }

    private void refreshLoginState() {
        if(!appContext.isLogin()){
            refreshLayout.setDisableRefresh(true);
            refreshLayout.setDisableLoadMore(true);
            statusView.show();
        }else{
            refreshLayout.setDisableRefresh(false);
            refreshLayout.setDisableLoadMore(false);
            statusView.hide();
            // Refresh is unlocked before autoRefresh is requested, so the list reloads for the
            // newly logged-in user.
            refreshLayout.autoRefresh();
        }
    }

    private void onLoginButtonClick(View v) {
        IntentRouter.showLoginRequired(requireContext(), getChildFragmentManager());
    }

    @Override
    public void loadData() {
        if (appContext.isLogin()) {
            super.loadData();
        }
    }

    @Override
    protected UrlBuilder createApi() {
        return new ContentApi();
    }
}
