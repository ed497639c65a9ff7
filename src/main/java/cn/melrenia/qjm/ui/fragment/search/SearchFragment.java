/*
 * Lists matching content items in a FeedAdapter, built on BaseListFragment with
 * ContentListViewModel and ContentApi. This class only supplies those pieces and the layout.
 * loadData is empty, so no request is started from here.
 */
package cn.melrenia.qjm.ui.fragment.search;

import cn.talrolor.ui.api.ContentApi;
import cn.melrenia.qjm.R;
import cn.melrenia.qjm.ui.fragment.base.BaseListFragment;

import app.feed.adapter.FeedAdapter;

import app.base.adapter.BaseListAdapter;

import app.news.model.NewsItem;

import viewmodel.ContentListViewModel;

/**
 * description 搜索话题列表
 * 查询文章.话题等内容
 */
public class SearchFragment extends BaseListFragment<NewsItem> {

    @Override
    protected Class getViewModelClass() {
        return ContentListViewModel.class;
    }

    @Override
    protected BaseListAdapter createAdapter() {
        return new FeedAdapter<>();
    }

    @Override
    public void loadData() {

    }

    @Override
    protected ContentApi createApi() {
        return new ContentApi();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.search_main_fragment;
    }
}
