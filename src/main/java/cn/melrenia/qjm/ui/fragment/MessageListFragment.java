/*
 * Shows the user's messages as a Message2 list with MessageAdapter, MessageViewModel and ListApi,
 * and gates it on login. refresh and loadData do nothing while logged out. When the login info
 * changes, refreshLoginState either disables refresh and load-more and shows the status view, or
 * re-enables them, hides the view and triggers an automatic refresh. The status view's action
 * button opens the login prompt.
 */
package cn.melrenia.qjm.ui.fragment;

import android.view.View;

import adapters.MessageAdapter;

import app.net.UrlBuilder;

import cn.melrenia.qjm.common.IntentRouter;
import cn.talrolor.ui.api.ListApi;
import cn.melrenia.qjm.ui.fragment.base.BaseListFragment;

import app.base.adapter.BaseListAdapter;

import message.Message2;

import viewmodel.MessageViewModel;

import login.LoginResult;

public class MessageListFragment extends BaseListFragment<Message2> {

    @Override
    protected Class getViewModelClass() {
        return MessageViewModel.class;
    }

    @Override
    protected void initAdapter() {
        super.initAdapter();
        statusView.setOnActionClickListener(this::onLoginButtonClick);
        statusView.setMessage("请登录后查看");
    }

    @Override
    protected BaseListAdapter createAdapter() {
        return new MessageAdapter();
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
            // autoRefresh runs only after refresh has been re-enabled just above, so messages load
            // right after login.
            refreshLayout.autoRefresh();
        }
    }

    private void onLoginButtonClick(View v) {
        IntentRouter.showLoginRequired(requireContext(), getChildFragmentManager());
    }

    @Override
    public void loadData() {
        // With refresh gated the same way, neither entry point requests messages while logged out.
        if (appContext.isLogin()) {
            super.loadData();
        }
    }

    @Override
    protected UrlBuilder createApi() {
        return new ListApi();
    }
}
