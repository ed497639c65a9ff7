/*
 * Base for pull-to-refresh article lists that can mix ads into the news items at fixed list
 * positions. loadData3 fetches through two callbacks: ListDataCallback fills the item buffers
 * (refreshItems for a refresh, loadMoreItems for a load-more), and RefreshCallback then pushes
 * those buffers into the adapter. When needsInfoObserver holds, each refresh also requests ads for
 * the Refresh space. Ads that target a position on the first page are inserted at once; others
 * wait in pendingItems until a load-more page covers their position.
 */
package cn.melrenia.qjm.ui.fragment.base;

import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import app.ads.Ad;
import app.ads.AdList;
import app.article.Article;
import app.article.ArticleWrapper;
import app.base.adapter.BaseListAdapter;

import cn.melrenia.qjm.R;
import cn.melrenia.qjm.arch.viewmodule.AdsViewModel;
import cn.melrenia.qjm.arch.viewmodule.news.NewsViewModel;
import cn.melrenia.qjm.common.StringDateUtils;
import cn.melrenia.qjm.ui.base.BasePullRefreshFragment;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseListFragment<T extends Article> extends BasePullRefreshFragment<T> {
    protected AdsViewModel viewModel;
    /**
     * Ads held back until a later page covers their 1-based list position.
     */
    protected List<Ad> pendingItems = new ArrayList<>();
    protected Observer<List<Ad>> observer;
    /**
     * Adapter size after the last completed load.
     */
    protected int itemCount;

    @Override
    protected Class getViewModelClass() {
        return NewsViewModel.class;
    }

    @Override
    protected void buildCacheKey() {
        // For example, logicId 5 and currentPage 2 give "newslist_5_pageIndex_2".
        cacheKey = "newslist_" + logicId + "_pageIndex_" + currentPage;
    }

    @Override
    protected void initAdapter() {
        super.initAdapter();
        adapter = createAdapter();
        recyclerView.setAdapter(adapter);

        // The ad view model is created only for lists that mix in ads; a null viewModel turns off
        // all ad handling below.
        if (needsInfoObserver()) {
            viewModel = new ViewModelProvider(this).get(AdsViewModel.class);
        }

    }

    @Override
    protected void loadData3() {
        fetchData(new RefreshCallback(this), new ListDataCallback(this));
    }

    protected void observeListData() {
        if (viewModel != null) {
            if (observer == null) {
                observer = new Observer<List<Ad>>() {
                    @Override
                    public void onChanged(List<Ad> adList) {
                        if (adList != null) {
                            // AdList.filterRanked picks the ads for this list's logicId. Each ad's
                            // getCategoryListPos is a 1-based list position, and values of 0 or
                            // less are ignored.
                            List<Ad> temp = AdList.filterRanked(adList, logicId);
                            if (!StringDateUtils.isEmpty(temp)) {
                                for (Ad item : temp) {
                                    int pos = item.getCategoryListPos();
                                    if (pos > 0) {
                                        //pos > itemCount ischeck validate in onLoadMoreData method
                                        if (firstPage) {
                                            // The pending queue is emptied for each ad received on
                                            // the first page.
                                            pendingItems.clear();
                                            //validate position
                                            if (pos <= adapter.getItemCount() + 1) {
                                                ((List) adapter.getItems()).add(pos - 1, item);
                                                // Example: pos 3 goes to adapter index 2. A pos up
                                                // to one past the current count is allowed, which
                                                // makes it the last item.
                                                adapter.notifyItemInserted(pos - 1);
                                            }
                                        } else {
                                            pendingItems.add(item);
                                        }
                                    }
                                }
                            }
                        }
                    }
                };
            }
            viewModel.getLiveData().observe(getViewLifecycleOwner(), observer);
            // The observer is registered before the load is requested, so the result is delivered
            // to it.
            viewModel.loadAdsBySpaces(Ad.AdSpace.Refresh.value);
        }
    }

    protected void updateLoadState(boolean loadMore) {
        if (!loadMore) {
            // A refresh replaces the adapter contents; a load-more appends to them.
            adapter.setItems(refreshItems);
        } else {
            adapter.appendItems(loadMoreItems);
        }
    }

    protected void onRefreshFinished(boolean loadMore, boolean success) {
        updateLoadState(loadMore);

        // After a successful refresh, while online, an expired cache entry for the current
        // cacheKey triggers another pull-refresh to fetch fresh data.
        if (!loadMore && appContext.networkConnected() && globalConfig.isCacheExpired(cacheKey) && success) {
            refreshLayout.autoRefresh();
        }

        itemCount = adapter.getItemCount();
    }

    protected void onRefreshData(ArticleWrapper<T> newsList) {
        refreshItems.clear();
        loadMoreItems.clear();
        refreshItems.addAll(newsList.getItems());
        // Ads are requested again on every refresh, and they are inserted once the observer
        // receives them.
        if (needsInfoObserver()) {
            observeListData();
        }
    }

    protected void onLoadMoreData(ArticleWrapper<T> newsList) {
        if (newsList != null && !StringDateUtils.isEmpty(newsList.getItems())) {
            refreshItems.clear();
            loadMoreItems.clear();
            loadMoreItems.addAll(newsList.getItems());

            // Example: with 20 items shown and a size2() of 10, newItemCount is 30. A pending ad
            // at pos 25 goes to index 25-1-20 = 4 of the new page, which is overall position 25.
            // pos 21 goes to index 0; pos 20 or 30 stays pending.
            if (needsInfoObserver() && !StringDateUtils.isEmpty(pendingItems)) {
                int oldItemCount = adapter.getItemCount();
                int newItemCount = oldItemCount + newsList.size2();
                for (int i = 0; i < pendingItems.size(); i++) {
                    int pos = pendingItems.get(i).getCategoryListPos();
                    if (pos > oldItemCount && pos < newItemCount) {
                        loadMoreItems.add(Math.abs(pos - 1 - oldItemCount), (T) pendingItems.remove(i));
                        // Removing the entry shifts the later entries down one slot, so the index
                        // steps back to avoid skipping the next one.
                        i--;
                    }
                }
            }
        } else {
            // An empty or null page clears both buffers, so updateLoadState then shows an empty
            // list after a refresh, or appends nothing after a load-more.
            refreshItems.clear();
            loadMoreItems.clear();
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.frame_main_news;
    }

    protected abstract BaseListAdapter<T> createAdapter();

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Removes the ad observer that observeListData attached.
        if (viewModel != null)
            viewModel.getLiveData().removeObserver(observer);
    }
}
