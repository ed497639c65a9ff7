/*
 * Lists users who match a keyword, built on BaseListFragment with MemberListViewModel and
 * UserAdapter. The keyword comes from the "keywords" argument, or an empty string if it is
 * missing. loadData does nothing, so this class only sends its own query when the login state
 * changes. That query runs as an xUtils background task, its result replaces the adapter's items,
 * and the task is cancelled in onDestroyView.
 */
package cn.melrenia.qjm.ui.fragment.search;

import android.os.Bundle;

import androidx.annotation.Nullable;

import app.feed.adapter.UserAdapter;
import app.net.UrlBuilder;
import cn.melrenia.qjm.R;
import cn.talrolor.ui.api.UserApi;
import cn.melrenia.qjm.ui.fragment.base.BaseListFragment;

import app.base.adapter.BaseListAdapter;

import org.xutils.common.task.AbsTask;
import org.xutils.x;

import member.JsonParser;
import user.User;

import login.LoginResult;

import viewmodel.MemberListViewModel;

/**
 * description 搜索用户
 */
public class MemberSearchFragment extends BaseListFragment<User> {
    private String keywords;
    /**
     * Holds the running background search so that onDestroyView can cancel it.
     */
    private AbsTask<JsonParser> searchTask;

    @Override
    protected Class getViewModelClass() {
        return MemberListViewModel.class;
    }

    @Override
    protected BaseListAdapter createAdapter() {
        BaseListAdapter adapter = new UserAdapter();
        return adapter;
    }

    @Override
    protected boolean needsListObserver() {
        return true;
    }

    @Override
    public void loadData() {

    }

    @Override
    protected int getLayoutId() {
        return R.layout.search_main_fragment;
    }

    @Override
    protected void onInfoChanged(LoginResult event) {
        // A new query is sent only when the list already shows users. An empty list stays empty
        // when the login state changes.
        if (adapter.getItemCount() > 0) {
            searchTask = x.task().start(new AbsTask<JsonParser>() {
                @Override
                protected void onError(Throwable ex, boolean isOnCallback) {
                    emptyLayout.showError();
                }

                @Override
                protected JsonParser doBackground() throws Throwable {
                    UserApi api = (UserApi) createApi();
                    // Queries the page that BaseListFragment currently holds, at its page size,
                    // using the stored keyword.
                    JsonParser parser = (JsonParser) api.searchUsers(currentPage, getPageSize(), keywords);
                    return parser;
                }

                @Override
                protected void onSuccess(JsonParser result) {
                    // Replaces the list rather than appending, so the current page is refreshed
                    // for the new login state.
                    adapter.setItems(result.getItems());
                }
            });
        }
    }

    @Override
    protected UrlBuilder createApi() {
        return new UserApi();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        keywords = getArguments().getString("keywords", "");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (searchTask != null) {
            searchTask.cancel();
        }
    }
}
