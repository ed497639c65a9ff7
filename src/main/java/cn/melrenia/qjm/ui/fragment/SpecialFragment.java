/*
 * Shows one special page, identified by a post id taken from the fragment arguments, with a header
 * image, a description, optional category tabs and an item list. A pull-refresh calls cacheDetail,
 * and the view model publishes the page detail as LiveData. observeData feeds that detail into two
 * switchMap chains, and only one of them loads items for a given page. If the page has more than
 * one category, the chain loads the categories into a two-column grid and shows tabs that stay in
 * step with the scroll position. Otherwise the chain loads pages of news items into the page's own
 * layout style, and load-more keeps adding pages.
 */
package cn.melrenia.qjm.ui.fragment;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.arch.core.util.Function;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.Transformations;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

import app.feed.adapter.SpecialAdapter;
import app.article.Article;
import app.recycler.GroupDividerDecoration;
import app.news.model.NewsItem;
import app.news.model.NewsListResponse;
import special.CategoryPage;
import special.LayoutStyle;
import special.SpecialCategory;
import special.SpecialPage;

import cn.melrenia.qjm.R;
import cn.melrenia.qjm.arch.viewmodule.special.SpecialViewModel;
import cn.melrenia.qjm.common.ImageLoader;
import cn.melrenia.qjm.common.ImageUrlBuilder;
import cn.melrenia.qjm.common.IntentRouter;
import cn.melrenia.qjm.common.StorageUtils;
import cn.melrenia.qjm.common.StringDateUtils;
import cn.melrenia.qjm.compotent.smoothRefreshLayout.footer.BallPulseFooter;
import cn.melrenia.qjm.compotent.smoothRefreshLayout.header.CustomMateriaHeader;
import cn.melrenia.qjm.ui.DefaultFragmentActivity;
import cn.melrenia.qjm.ui.base.BaseFragment;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;
import com.tencent.bugly.crashreport.CrashReport;

import java.util.List;

import me.dkzwm.widget.srl.SmoothRefreshLayout;

//专辑
public class SpecialFragment extends BaseFragment {
    private SpecialViewModel viewModel;
    private SmoothRefreshLayout refreshLayout;
    private AppBarLayout appBar;
    private RecyclerView recyclerView;
    private TabLayout tabLayout;
    private ImageView titleImage;
    private TextView descView;
    /**
     * Created in initViews, but only attached to the RecyclerView in setLayoutType, once the
     * layout manager for the loaded page is known.
     */
    private SpecialAdapter adapter;
    private TabLayout.OnTabSelectedListener tabListener;
    private RecyclerView.OnScrollListener scrollListener;
    /**
     * The next page number to request. Pull-refresh resets it to 1, and it grows by one after each
     * non-empty page result, so it also decides whether a result replaces or extends the list.
     */
    private int pageIndex = 1;
    private int pageSize = 30;

    /**
     * Set in onCreate from the "post_id" argument or saved state; it stays 0 when neither has it.
     */
    private int postId;
    /**
     * The last non-null page detail, kept so the share button has something to share.
     */
    private SpecialPage special;

    //region Tab
    private void setupTabListener() {
        // showTabs runs again on every refresh, so the previous listener is removed first to keep
        // exactly one listener registered.
        if (tabListener != null) {
            tabLayout.removeOnTabSelectedListener(tabListener);
            tabListener = null;
        }

        tabListener = new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Searches the adapter for the first SpecialCategory item whose title matches the
                // tab text, ignoring case, and scrolls only to that one.
                if (!StringDateUtils.isEmpty(adapter.getItems())) {
                    for (int i = 0; i < adapter.getItems().size(); i++) {
                        Article item = adapter.getItems().get(i);
                        if (item instanceof SpecialCategory) {
                            if (item.getTitle().equalsIgnoreCase((String) tab.getText())) {
                                //snap the matching category item to the start of the list
                                LinearSmoothScroller linearSmoothScroller = new LinearSmoothScroller(requireContext()) {
                                    @Override
                                    protected int getVerticalSnapPreference() {
                                        return SNAP_TO_START;
                                    }

                                    @Override
                                    protected int getHorizontalSnapPreference() {
                                        return SNAP_TO_START;
                                    }
                                };
                                linearSmoothScroller.setTargetPosition(i);
                                recyclerView.getLayoutManager().startSmoothScroll(linearSmoothScroller);
                                break;
                            }
                        }
                    }
                }
                // Collapses the app bar even when no item matched, so the list takes the freed
                // space.
                appBar.setExpanded(false, true);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }
        };

        tabLayout.addOnTabSelectedListener(tabListener);
    }

    /**
     * Tabs appear only when there are at least two categories; with zero or one category, or a
     * null list, the tab bar is hidden. Each tab's tag holds the category id, and the scroll
     * listener later matches on it.
     */
    private void showTabs(List<SpecialCategory> categories) {
        tabLayout.removeAllTabs();
        if (categories != null && categories.size() > 1) {
            tabLayout.setVisibility(View.VISIBLE);
            for (int i = 0; i < categories.size(); i++) {
                SpecialCategory sc = categories.get(i);
                TabLayout.Tab tabItem = tabLayout.newTab();
                tabItem.setText(sc.getTitle());
                tabItem.setTag(sc.getId());
                tabLayout.addTab(tabItem, i == 0 ? true : false);
            }
            // Removing the scroll listener before adding it keeps a single registration across
            // repeated refreshes.
            recyclerView.removeOnScrollListener(scrollListener);
            recyclerView.addOnScrollListener(scrollListener);
            // The tab listener is attached after the tabs are added, so the initial selection of
            // the first tab does not trigger a scroll.
            setupTabListener();
        } else {
            tabLayout.setVisibility(View.GONE);
        }
    }
    //endregion

    //region UI
    private void loadTitleImage(String image) {
        // Asks for an image sized to the screen width.
        new ImageLoader(requireContext()).load(titleImage, new ImageUrlBuilder().build(image, StorageUtils.getScreenWidth(), 0));
    }

    private void showDesc(String desc) {
        if (!StringDateUtils.isBlankOrNull(desc)) {
            descView.setVisibility(View.VISIBLE);
            descView.setText(desc);
        } else {
            descView.setVisibility(View.GONE);
        }
    }
    //endregion

    private void cacheDetail(boolean refresh) {
        // The cache key depends only on the post id; for example, post 42 gives
        // "special_id_42_detial".
        String cacheId = "special_id_" + postId + "_detial";
        viewModel.loadSpecialDetail(cacheId, postId, refresh);
    }

    private void setupFab() {
        FloatingActionButton fab = rootView.findViewById(R.id.fab);
        fab.setImageTintList(ColorStateList.valueOf(statusBarColor));
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (special != null) {
                    // Does nothing until a page detail has arrived.
                    IntentRouter.shareItem(special, null);
                }
            }
        });
    }

    /**
     * The Waterfall style gets a vertical grid with two columns; every other style gets a plain
     * vertical list. GridLayoutManager is a subclass of LinearLayoutManager, so the scroll
     * listener's instanceof check accepts both.
     */
    private void setLayoutType(LayoutStyle layoutStyle) {
        LinearLayoutManager layoutManager = null;
        if (layoutStyle == LayoutStyle.Waterfall) {
            layoutManager = new GridLayoutManager(getContext(), 2, GridLayoutManager.VERTICAL, false);
        } else {
            layoutManager = new LinearLayoutManager(getContext());
        }
        recyclerView.setLayoutManager(layoutManager);
        // The adapter is told about the new layout manager before it is attached, so it is
        // configured when the RecyclerView first binds items.
        adapter.attachLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
    }


    private void observeData() {
        // The detail observer updates the header and ends the refresh. The two switchMap chains
        // below both react to the same detail: the category chain handles pages with more than one
        // category, and the list chain handles all other non-null pages. So each detail starts
        // exactly one item load, or none when it is null.
        LiveData<SpecialPage> liveData = viewModel.getLiveData();
        Observer<SpecialPage> observer = new Observer<SpecialPage>() {
            @Override
            public void onChanged(@Nullable SpecialPage specialPage) {
                try {
                    if (specialPage != null) {
                        // Stored before any UI work, so sharing still works if a later step
                        // throws.
                        special = specialPage;
                        //set activity title
                        Activity a = requireActivity();
                        if (a instanceof DefaultFragmentActivity) {
                            ((DefaultFragmentActivity) a).windowTitleView.setText(specialPage.getTitle());
                        }
                        //show category tabs if it has multiple categories
                        showTabs(specialPage.getCategories());

                        //show title image
                        loadTitleImage(specialPage.getImageUrl());
                        //show desc
                        showDesc(specialPage.getContent());
                        // A null detail counts as a failed refresh, and the user sees a retry
                        // toast.
                        refreshLayout.refreshComplete(true);
                    } else {
                        refreshLayout.refreshComplete(false);
                        IntentRouter.toast(appContext, "获取数据失败,请重试.");
                    }
                } catch (Exception ex) {
                    // Any exception still ends the refresh animation. The exception is then
                    // reported to Bugly, not rethrown.
                    refreshLayout.refreshComplete();
                    ex.printStackTrace();
                    CrashReport.postCatchedException(ex);
                }
            }
        };

        // Bound to the view lifecycle, so the observer stops when the view is destroyed and is
        // added again when the view is recreated.
        liveData.observe(getViewLifecycleOwner(), observer);

        //region categories after success
        LiveData<CategoryPage> categoryPageLiveData = Transformations.switchMap(liveData, new Function<SpecialPage, LiveData<CategoryPage>>() {
            @Override
            public LiveData<CategoryPage> apply(SpecialPage input) {
                // Returning null from a switchMap function leaves the result with no source, so
                // pages that do not have several categories produce nothing here.
                if (input != null && input.getCategories() != null && input.getCategories().size() > 1) {
                    //load specific category
                    viewModel.loadSpecialList(input, 6, true);
                    // Category pages always use the two-column grid, whatever layout style the
                    // page declares.
                    setLayoutType(LayoutStyle.Waterfall);
                    return viewModel.getListResult();
                }
                return null;
            }
        });

        categoryPageLiveData.observe(getViewLifecycleOwner(), new Observer<CategoryPage>() {
            @Override
            public void onChanged(CategoryPage categoryPage) {
                // Category content arrives in one batch, so load-more stays off whether the result
                // is empty or not.
                refreshLayout.setDisableLoadMore(true);
                if (categoryPage != null && !StringDateUtils.isEmpty(categoryPage.getItems())) {
                    adapter.setItems(categoryPage.getItems());
                } else {
                    IntentRouter.toast(appContext, "没有获取到数据.");
                }
            }
        });
        //endregion

        //region specialPageLiveData
        LiveData<NewsListResponse<NewsItem>> specialPageLiveData = Transformations.switchMap(liveData, new Function<SpecialPage, LiveData<NewsListResponse<NewsItem>>>() {
            @Override
            public LiveData<NewsListResponse<NewsItem>> apply(SpecialPage input) {
                // This is the complement of the category chain: it handles pages with a null
                // category list or at most one category.
                if (input == null || (input.getCategories() != null && input.getCategories().size() > 1)) {
                    return null;
                }
                //load specific category
                viewModel.loadSpecialPage(input.getId(), 0, 1, pageSize, true);
                setLayoutType(input.getLayoutStyle());
                return viewModel.getPageResult();
            }
        });

        specialPageLiveData.observe(getViewLifecycleOwner(), new Observer<NewsListResponse<NewsItem>>() {
            @Override
            public void onChanged(NewsListResponse<NewsItem> newsListResponse) {
                // Load-more is enabled only while size2() of the response is positive.
                refreshLayout.setDisableLoadMore(newsListResponse.size2() > 0 ? false : true);
                if (!StringDateUtils.isEmpty(newsListResponse.getItems())) {
                    // Example: the first result arrives with pageIndex 1 and replaces the list;
                    // pageIndex becomes 2, so the next load-more asks for page 2 and appends it,
                    // and then pageIndex becomes 3. An empty result leaves pageIndex unchanged.
                    if (pageIndex > 1) {
                        adapter.appendItems(newsListResponse.getItems());
                    } else {
                        adapter.setItems(newsListResponse.getItems());
                    }
                    pageIndex++;
                }
                // Ends both a pull-refresh and a load-more, including when the page came back
                // empty.
                refreshLayout.refreshComplete();
            }
        });
        //endregion
    }

    @Override
    protected int getLayoutId() {
        return R.layout.special_main_fragment;
    }

    @Override
    protected void initViews(@Nullable Bundle saveInstanceState) {
        super.initViews(saveInstanceState);
        tabLayout = rootView.findViewById(R.id.tabBarLayout);
        titleImage = rootView.findViewById(R.id.title_image);
        descView = rootView.findViewById(R.id.desc);
        //修改加载更多刷新
        refreshLayout = rootView.findViewById(R.id.lvRefLayer);
        appBar = rootView.findViewById(R.id.appbar);
        // The footer shows the load-more animation. Load-more starts disabled and is only enabled
        // by the first non-empty page result.
        refreshLayout.setHeaderView(new CustomMateriaHeader(getContext(), themeEnabled));
        refreshLayout.setFooterView(new BallPulseFooter(requireContext(), themeEnabled));
        refreshLayout.setEnableInterceptEventWhileLoading(true);//在刷新时拦截触摸事件
        refreshLayout.setDisableLoadMoreWhenContentNotFull(true);//当内容不足以铺满一屏时禁止加载更多
        refreshLayout.setEnableAutoLoadMore(true);//设置自动加载更多
        refreshLayout.setDisableLoadMore(true);
        recyclerView = rootView.findViewById(R.id.lvList);
        recyclerView.addItemDecoration(new GroupDividerDecoration(this.getContext()));
        refreshLayout.setScrollTargetView(recyclerView);
        // A temporary linear layout manager; setLayoutType replaces it once the page style is
        // known.
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new SpecialAdapter();
        refreshLayout.setOnRefreshListener(new SmoothRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefreshing() {
                //下拉刷新
                pageIndex = 1;
                // Resetting pageIndex before the reload makes the next list result replace the
                // items instead of appending them.
                cacheDetail(true);
            }

            // Load-more requests the next page by postId and pageIndex. The result comes back
            // through the same page-result LiveData and is appended there.
            @Override
            public void onLoadingMore() {
                //上滑加载更多
                viewModel.loadSpecialPage(postId, 0, pageIndex, pageSize, true);
            }
        });

        adapter.setLoadMoreEnabled(false);

        // Keeps the selected tab in step with the category heading on screen. showTabs registers
        // this listener only when tabs are shown.
        scrollListener = new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(@NonNull RecyclerView view, int dx, int dy) {
                super.onScrolled(view, dx, dy);
                if (tabLayout.getVisibility() == View.VISIBLE) {
                    RecyclerView.LayoutManager rlm = recyclerView.getLayoutManager();
                    if (rlm instanceof LinearLayoutManager) {
                        // When scrolling down or standing still, the last visible item decides;
                        // when scrolling up, the first fully visible item decides.
                        int firstCompletelyVisiablePosition = dy >= 0 ? ((LinearLayoutManager) rlm).findLastVisibleItemPosition() : ((LinearLayoutManager) rlm).findFirstCompletelyVisibleItemPosition();

                        // Position 0 always selects the first tab.
                        if (firstCompletelyVisiablePosition == 0) {
                            tabLayout.setScrollPosition(0, 0, true, true);
                            return;
                        } else if (firstCompletelyVisiablePosition < adapter.getItemCount() && firstCompletelyVisiablePosition >= 0) {
                            NewsItem curItem = adapter.getItems().get(Math.max(firstCompletelyVisiablePosition, 0));
                            int curType = adapter.getItemViewType(firstCompletelyVisiablePosition);
                            // Only category heading rows move the indicator. The tab whose tag, a
                            // category id from showTabs, equals the heading item's id is chosen.
                            if (curType == R.layout.special_listitem_catalogname_item) {//catalog name
                                for (int i = 0; i < tabLayout.getTabCount(); i++) {
                                    TabLayout.Tab tab = tabLayout.getTabAt(i);
                                    if (tab != null && tab.getTag() != null) {
                                        int subCategoryId = (int) tab.getTag();
                                        if (curItem.getId() == subCategoryId) {
                                            tabLayout.setScrollPosition(tab.getPosition(), 0, true, true);
                                            return;
                                        }
                                    }
                                }
                            }

                        } else {
                            // Positions outside the adapter range, such as -1 when no item
                            // qualifies, move the indicator to index getItemCount() - 1.
                            tabLayout.setScrollPosition(adapter.getItemCount() - 1, 0, true, true);
                        }
                    }
                }
            }
        };

        // The share button is wired last, once rootView has been set up.
        setupFab();
    }

    @Override
    public void onCreate(@Nullable Bundle saveInstanceState) {
        super.onCreate(saveInstanceState);
        Bundle args = getArguments();
        // Arguments take precedence; saved state is read only when no arguments exist.
        if (args == null) {
            args = saveInstanceState;
        }
        if (args != null) {
            postId = args.getInt("post_id");
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Removes observers registered with the fragment itself as owner; the observers in
        // observeData are bound to the view lifecycle.
        viewModel.getLiveData().removeObservers(this);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle saveInstanceState) {
        super.onViewCreated(view, saveInstanceState);
        // The view model must exist before autoRefresh, because the refresh listener calls
        // cacheDetail, which uses it.
        viewModel = new ViewModelProvider(this).get(SpecialViewModel.class);
        observeData();
        // Starts the first load through the refresh listener, so it resets pageIndex and shows the
        // header animation.
        refreshLayout.autoRefresh();
    }
}
