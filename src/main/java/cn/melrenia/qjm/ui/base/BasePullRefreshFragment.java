/*
 * Runs a paged article list with pull-to-refresh and automatic load-more, and scrolls embedded
 * horizontal lists along with the vertical scroll. onCreate reads the arguments: the logic id, the
 * layout style, the start page and the load state. onViewCreated then gets the loader view model,
 * calls loadData3 and gives the loader its API parameters. The refresh layout's listeners call
 * requestData, which records currentAction, sets the first-page and pull flags, builds the cache
 * key and asks the loader for currentPage. The observer added by fetchData uses currentAction to
 * pass each result to a DataCallback, and then to a LoadCallback that updates the empty view, ends
 * the refresh and advances currentPage.
 */
package cn.melrenia.qjm.ui.base;

import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.Observer;
import androidx.lifecycle.SavedStateViewModelFactory;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import cn.melrenia.qjm.R;
import cn.melrenia.qjm.common.ImageUrlBuilder;
import cn.melrenia.qjm.common.IntentRouter;
import cn.melrenia.qjm.common.StorageUtils;
import cn.melrenia.qjm.common.StringDateUtils;
import cn.melrenia.qjm.compotent.recyclerViewLibrary.HorizontalScrollRecyclerView;
import cn.melrenia.qjm.compotent.smoothRefreshLayout.footer.BallPulseFooter;
import cn.melrenia.qjm.compotent.smoothRefreshLayout.header.ad.BaseAdHeader;
import cn.melrenia.qjm.compotent.smoothRefreshLayout.header.ad.CustomLottieAdHeader;

import com.basics.ui.widget.statusview.HintLayout;
import com.bumptech.glide.Glide;
import com.tencent.bugly.crashreport.CrashReport;

import app.model.ConfigNode;
import app.model.LayoutStyle;
import app.model.LoadState;

import app.base.adapter.BaseListAdapter;

import app.ads.Ad;
import app.ads.AdList;

import androidx.recyclerview.widget.DefaultItemAnimator;

import app.article.Article;
import app.article.ArticleWrapper;

import app.base.SimpleLoader;

import app.exception.ApiException;

import app.net.UrlBuilder;

import app.recycler.GroupDividerDecoration;

import ezy.ui.layout.LoadingLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import me.dkzwm.widget.srl.SmoothRefreshLayout;
import me.dkzwm.widget.srl.extra.IRefreshView;

import org.xutils.common.util.LogUtil;

import me.dkzwm.widget.srl.indicator.IIndicator;

/**
 * 支持加载更多的列表页面
 */
public abstract class BasePullRefreshFragment<T extends Article> extends BaseFragment {

    protected int pageCount = 0;

    /**
     * Guards only the increment in incrementCurrentPage; the other writes to currentPage do not
     * take it.
     */
    private final Object lock = new Object();
    protected int pageStartIndex = 1; // 起始页
    protected int currentPage = 1; // 当前页
    protected final List<T> refreshItems = new ArrayList<>(); // 存储所有数据的集合
    protected final List<T> loadMoreItems = new ArrayList<>(); // 临时存储一页数据的集合
    /**
     * Read only through getPageSize, which replaces any value of 100 or more with 20.
     */
    private int pageSize = 20;
    /**
     * Taken from the "logicID" argument; it goes to the loader, picks the header ad and appears in
     * error messages.
     */
    protected int logicId = 0;

    /**
     * Set by requestData before each load and read again when the result arrives, to choose
     * between refresh and load-more handling.
     */
    private ListAction currentAction = ListAction.ACTION_INIT;

    protected BaseListAdapter<T> adapter;
    protected RecyclerView recyclerView;
    protected RecyclerView.OnScrollListener scrollListener;
    protected RecyclerView.LayoutManager layoutManager;
    protected LoadingLayout emptyLayout;
    protected HintLayout statusView;
    protected SmoothRefreshLayout refreshLayout;
    protected IRefreshView<IIndicator> refreshHeader;
    protected LayoutStyle layoutStyle = LayoutStyle.Normal;
    /**
     * Maps an adapter position to a horizontal list that scrolls with the page; it is filled and
     * emptied by the child attach listener and cleared in onDestroyView.
     */
    protected SparseArray<RecyclerView> recyclerViews = new SparseArray<>();
    protected String cacheKey; //缓存的key
    protected boolean firstPage; // 是否第一页
    protected boolean pullAction;  // pull刷新
    protected boolean videoEnabled;
    /**
     * Comes from the ConfigNode in onCreate; OutDate and Error stop requestData from loading
     * anything.
     */
    protected LoadState loadState = LoadState.Normal;
    protected SimpleLoader loader;
    protected SavedStateViewModelFactory stateProvider;

    protected abstract Class<? extends SimpleLoader> getViewModelClass();

    /**
     * 增加页码
     */
    private void incrementCurrentPage() {
        synchronized (lock) {
            currentPage += 1;
        }
    }

    /**
     * 分发Adapter的数据
     */
    private void dispatchData(ArticleWrapper<T> data, BasePullRefreshFragment<T>.DataCallback dataCallback) {
        // INIT, REFRESH and SCROLL_TAB replace the list through onRefresh, LOADMORE appends
        // through onLoadMore, and any other action drops the data.
        switch (currentAction) {
            case ACTION_INIT:
            case ACTION_REFRESH:
            case ACTION_SCROLL_TAB:
                if (data != null) {
                    dataCallback.onRefresh(data);
                }
                break;
            case ACTION_LOADMORE:
                if (data != null) {
                    dataCallback.onLoadMore(data);
                }
                break;
            default:
                break;
        }
    }

    protected int getPageSize() {
        // Example: a pageSize of 20 gives 20, and a pageSize of 150 also gives 20.
        return pageSize < 100 ? pageSize : 20;
    }

    protected void setPageStartIndex(int pageStartIndex) {
        this.pageStartIndex = pageStartIndex;
        // Keeps currentPage equal to the start page, so the next request counts as a first page.
        currentPage = pageStartIndex;
    }

    protected void setupRecyclerView() {
        recyclerView = rootView.findViewById(R.id.lvList);
        emptyLayout = rootView.findViewById(R.id.emptyLoading);
        statusView = rootView.findViewById(R.id.statusView);

        int accent = appContext.getColorCompat(getResources(), R.color.colorAccent);
        emptyLayout.setProgressColor(accent);
        emptyLayout.setmButtonColor(accent);
        RecyclerView.ItemAnimator animator = new DefaultItemAnimator();
        animator.setAddDuration(300);
        recyclerView.setItemAnimator(animator);

        refreshLayout = rootView.findViewById(R.id.lvRefLayer);
        refreshLayout.setEnableInterceptEventWhileLoading(true);
        refreshLayout.setDisableWhenAnotherDirectionMove(true);
        if (refreshLayout.getHeaderView() == null) {
            // refreshLayout is assigned before this call because createRefreshHeader binds the new
            // header to it.
            refreshLayout.setHeaderView(createRefreshHeader());
        }

        BallPulseFooter footer =  new BallPulseFooter(requireActivity(), this.themeEnabled);
        refreshLayout.setFooterView(footer);
        refreshLayout.setEnableAutoLoadMore(true);
        // Load-more starts on its own at the end of the list, but not while the items do not fill
        // the screen.
        refreshLayout.setDisableLoadMoreWhenContentNotFull(true);

        if (layoutStyle == LayoutStyle.Waterfall) {
            //2设置列数， 1设置方向为垂直
            layoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        } else {
            layoutManager = new LinearLayoutManager(requireContext());
        }

        RecyclerView.ItemDecoration[] decorations = createItemDecorations();
        if (decorations != null) {
            for (RecyclerView.ItemDecoration decoration : decorations) {
                recyclerView.addItemDecoration(decoration);
            }
        }
        // This also catches an override that returns null or an empty array, so the list always
        // ends up with at least one decoration.
        if (recyclerView.getItemDecorationCount() <= 0) {
            // 没有分割线时，设置一个默认的item decoration
            recyclerView.addItemDecoration(new GroupDividerDecoration(getContext()));
        }
        recyclerView.setLayoutManager(layoutManager);
        refreshLayout.setOnRefreshListener(new SmoothRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefreshing() {
                // Resetting to the start page makes requestData treat a pull-down as a first-page
                // request.
                currentPage = pageStartIndex;
                recyclerView.setTag(ListAction.ACTION_REFRESH);
                requestData(ListAction.ACTION_REFRESH);
            }

            @Override
            public void onLoadingMore() {
                recyclerView.setTag(ListAction.ACTION_LOADMORE);
                requestData(ListAction.ACTION_LOADMORE);
            }
        });

        scrollListener = new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Glide requests are resumed when scrolling stops and paused while it moves, and
                // only once the fragment is at least STARTED.
                if (newState == RecyclerView.SCROLL_STATE_IDLE
                        && getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
                    // 开启Glide自动加载图片
                    Glide.with(BasePullRefreshFragment.this).resumeRequests();
                } else if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
                    // 暂停Glide自动加载图片
                    Glide.with(BasePullRefreshFragment.this).pauseRequests();
                }

                //停止滚动的时候，逐个处理记录下来的横滑列表
                if (newState == RecyclerView.SCROLL_STATE_IDLE && recyclerViews != null) {
                    // Stops any fling still running in the registered horizontal lists, so they
                    // stay in line with the now idle page.
                    for (int i = 0; i < recyclerViews.size(); i++) {
                        recyclerViews.valueAt(i).stopScroll();
                    }
                }
            }

            /**
             * 当屏幕滚动的时候，按纵向滚动距离横向滚动可见的横滑控件（例如展现推荐作者的列表）
             */
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Visible positions can only be read from a LinearLayoutManager, so the staggered
                // waterfall layout skips the syncing.
                if (!(layoutManager instanceof LinearLayoutManager)) {
                    return;
                }
                int first = ((LinearLayoutManager) layoutManager).findFirstVisibleItemPosition();
                int last = ((LinearLayoutManager) layoutManager).findLastVisibleItemPosition();
                if (recyclerViews != null) {
                    for (int i = 0; i < recyclerViews.size(); i++) {
                        int position = recyclerViews.keyAt(i);
                        // Only lists whose key lies between the first and last visible positions
                        // move: with dy = 30, each one scrolls 30 pixels sideways.
                        if (position >= first && position <= last)
                            recyclerViews.valueAt(i).scrollBy(dy, 0);
                    }
                }
            }
        };
        recyclerView.addOnScrollListener(scrollListener);

        recyclerView.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewDetachedFromWindow(@NonNull View view) {
                // Only items that contain a HorizontalScrollRecyclerView with this id are tracked;
                // on detach, the entry is removed under the position the inner list reports.
                RecyclerView rv = view.findViewById(R.id.rv_recommendAuthors);
                if (rv instanceof HorizontalScrollRecyclerView) {
                    int position = rv.getChildAdapterPosition(view);
                    removeRecyclerView(position);
                }
            }

            @Override
            public void onChildViewAttachedToWindow(@NonNull View view) {
                RecyclerView rv = view.findViewById(R.id.rv_recommendAuthors);
                if (rv instanceof HorizontalScrollRecyclerView) {
                    // A list joins the map only if its scroll sync is switched on.
                    if (((HorizontalScrollRecyclerView) rv).isScrollSyncEnabled()) {
                        int position = rv.getChildAdapterPosition(view);
                        putRecyclerView(position, rv);
                    }
                }
            }
        });
    }

    protected void bindLoader() {
        // The loader has to have its parameters before requestData calls load, which is why
        // onViewCreated calls this right after getting the loader.
        loader.setParams(this.createApi());
    }

    protected abstract UrlBuilder createApi();

    protected abstract void buildCacheKey();

    /**
     * This is synchronized on the fragment, so refresh and load-more triggers cannot change
     * currentAction and the key at the same time.
     */
    protected synchronized void requestData(ListAction action) {
        switch (loadState) {
            case OutDate:
                // With an outdated or failed state, no request is made: the spinner ends as failed
                // and the empty layout shows the state text or the error.
                refreshLayout.refreshComplete(false);
                emptyLayout.showText(loadState.text);
                break;
            case Error:
                refreshLayout.refreshComplete(false);
                emptyLayout.showError();
                break;
            default:
                if (!appContext.isNetworkConnected()) {
                    IntentRouter.toastWithDuration(appContext, getResources().getString(R.string.network_not_connected), 3000);
                    refreshLayout.refreshComplete();
                }
                currentAction = action;
                // Example: with a start page of 1, a refresh resets currentPage to 1, so this is
                // true; after one success currentPage is 2, so a load-more gives false.
                firstPage = currentPage == pageStartIndex;
                // True only for user pulls; INIT and SCROLL_TAB loads pass false.
                pullAction = action == ListAction.ACTION_REFRESH || action == ListAction.ACTION_LOADMORE;
                buildCacheKey();
                loader.load(logicId, cacheKey, currentPage, getPageSize(), firstPage, pullAction);
                break;
        }
    }

    /**
     * Each call adds another observer to the loader's LiveData, tied to the view lifecycle. The
     * observers are removed in onDestroyView.
     */
    protected void fetchData(BasePullRefreshFragment<T>.LoadCallback callback, DataCallback dataCallback) {
        Observer<ArticleWrapper<T>> observer = new Observer<ArticleWrapper<T>>() {

            @Override
            public void onChanged(@Nullable ArticleWrapper<T> data) {
                try {
                    if (data != null) {
                        dispatchData(data, dataCallback);
                        // The flags are worked out from currentAction when the data arrives, not
                        // from the action that started the request.
                        callback.onSuccess(currentAction == ListAction.ACTION_LOADMORE, currentAction == ListAction.ACTION_INIT);
                    } else {
                        // A null value counts as a failed load; its message carries the logic id
                        // and the cache key.
                        callback.onError(ApiException.wrap(new RuntimeException("无法连接到服务器，请检查网络连接或者稍后再试\n详细信息：.编号：" + logicId + "，CacheKey: " + cacheKey)));
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    LogUtil.e("刷新数据时发生未知错误:" + ex.getMessage());
                    CrashReport.postCatchedException(ex);
                    callback.onError(ApiException.wrap(new RuntimeException("未知错误，请重试或者重新安装App，编号: " + logicId)));
                }
            }
        };
        loader.getLiveData().observe(this.getViewLifecycleOwner(), observer);
    }

    /**
     * An inner class, so that implementations can reach the fragment's item lists and adapter.
     */
    public abstract class DataCallback {
        protected DataCallback() {
        }

        protected abstract void onRefresh(ArticleWrapper<T> data);

        protected abstract void onLoadMore(ArticleWrapper<T> data);

    }

    public abstract class LoadCallback {

        /**
         * The page number is bumped by one on every success. Example with a start page of 1: a
         * refresh resets it to 1 and then bumps it to 2, and the next load-more then asks for page
         * 2 and leaves 3.
         */
        public void onSuccess(boolean isLoadMore, boolean isInit) {
            LogUtil.e("--------------------onSuccess----------------- isLoadMore:" + isLoadMore);
            if (!isLoadMore) { //如果不是加载更多是下拉刷新
                currentPage = pageStartIndex; //重置页码
                // The empty view is chosen from refreshItems, so the DataCallback must have filled
                // it earlier during dispatchData.
                if (StringDateUtils.isEmpty(refreshItems)) { //列表为空，显示空视图
                    emptyLayout.showEmpty();
                } else {
                    emptyLayout.showContent();
                }
            }
            SmoothRefreshLayout pullToRefreshLayout = refreshLayout;
            if (pullToRefreshLayout != null)
                pullToRefreshLayout.refreshComplete(true);
            incrementCurrentPage(); //加载完成后增加页码
        }

        public void onError(Throwable error) {
            LogUtil.e("--------------------onError-----------------");
            SmoothRefreshLayout pullToRefreshLayout = refreshLayout;
            // The error view and the toast appear only while the layout is still refreshing.
            if (pullToRefreshLayout != null && pullToRefreshLayout.isRefreshing()) {
                refreshLayout.refreshComplete(false, 1000);
                // A full error page appears only when there are no items and the error is an
                // ApiException; otherwise a toast is shown if items already exist.
                if (emptyLayout != null && StringDateUtils.isEmpty(refreshItems) && error instanceof ApiException) {
                    //只有当列表中没有数据时才显示错误布局，点击重试时重新刷新列表
                    emptyLayout.setRetryListener(v -> {
                        // Retry goes through autoRefresh, which runs the refresh listener and so
                        // resets the page to the start.
                        refreshLayout.autoRefresh();
                        emptyLayout.showContent();
                    });

                    emptyLayout.setErrorText("Opps...有错误发生了,我们会在第一时间检查该问题.");
                    emptyLayout.showError();
                    CrashReport.postCatchedException(error);
                } else if (refreshItems.size() > 0) {
                    IntentRouter.toastWithDuration(appContext, "获取远程数据失败: " + error.getMessage(), 4000);
                    error.printStackTrace();
                    CrashReport.postCatchedException(error);
                }
            }

            // 请求数据失败后，应该隐藏下拉刷新或者上拉加载更多视图
            SmoothRefreshLayout pullToRefreshLayouts = refreshLayout;
            // The refresh is ended as failed in every case, including when the branch above
            // already ended it with a delay.
            if (pullToRefreshLayouts != null) {
                pullToRefreshLayouts.refreshComplete(false);
            }
        }
    }

    @Override
    protected void initViews(@Nullable Bundle savedInstanceState) {
        setupRecyclerView();
        // The views are set up before the adapter, so initAdapter can attach to recyclerView.
        initAdapter();
    }

    protected void initAdapter() {}

    protected abstract void loadData3();

    @Override
    public boolean isRefreshOnResume() {
        // Adapter为空或者Adapter中没有数据时，才在onResume的时候刷新数据
        return adapter == null || StringDateUtils.isEmpty(((BaseListAdapter) adapter).getItems());
    }

    @Override
    public void refresh() {
        emptyLayout.showLoading();
        // The key has to be current before hasCache can check it.
        buildCacheKey();

        //如果之前已经加载过，直接触发刷新
        if (globalConfig.hasCache(cacheKey)) {
            if (refreshLayout != null) {
                // autoRefresh goes through the refresh listener, which resets the page and
                // requests REFRESH. With no cache, the first load is made as INIT.
                refreshLayout.autoRefresh();
            } else {
                requestData(ListAction.ACTION_REFRESH);
            }
        } else {
            requestData(ListAction.ACTION_INIT);
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The factory built in onCreate gives the view model the arguments as its saved state.
        loader = (new ViewModelProvider(this, stateProvider)).get(getViewModelClass());
        loadData3();
        bindLoader();
    }

    @Override
    protected boolean needsInfoObserver() {
        return true;
    }

    @Override
    protected void onListLoaded(List<Ad> adList) {
        //加载广告数据后，根据adList和logicId设置下拉头的广告地址
        if (StringDateUtils.isEmpty(adList)) return;
        // Uses the first unranked ad that matches this list's logic id; with no match, the header
        // is left as it is.
        Ad ad = AdList.findFirstUnranked(adList, logicId);

        if (refreshHeader instanceof BaseAdHeader && ad != null) {
            BaseAdHeader<IIndicator> mAdHeader = (BaseAdHeader) refreshHeader;
            String localPath = ad.getLocalPath();
            // A local file path is used first. Otherwise the remote image is sized to the screen
            // width, with 0 for the height.
            if (!StringDateUtils.isBlankOrNull(localPath)) {
                mAdHeader.setAdUrl(localPath);
            } else {
                mAdHeader.setAdUrl(new ImageUrlBuilder().build(ad.getResourceUrl(), StorageUtils.getScreenWidth(), 0));
            }
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The arguments are used when present. If the arguments are null and a saved state exists,
        // the saved state is used. With both null, args is null and the defaults stay.
        Bundle args = getArguments() != null || savedInstanceState == null ? getArguments() : savedInstanceState;
        if (args != null) {
            logicId = args.getInt("logicID");
            ConfigNode configNode = (ConfigNode) StorageUtils.getSerializable(args, "_object", ConfigNode.class);
            if (configNode != null) {
                layoutStyle = configNode.getLayoutStyle();
                videoEnabled = configNode.isShowMedia();
                // Through setPageStartIndex, so that currentPage follows the configured start
                // page.
                setPageStartIndex(configNode.getPageStartIndex());
                loadState = configNode.getState();
            } else {
                // Without a config node, the start page comes from "pageStartIndex", or the
                // current value when that key is missing.
                setPageStartIndex(args.getInt("pageStartIndex", pageStartIndex));
            }
        }
        // Built even when args is null.
        stateProvider = new SavedStateViewModelFactory(appContext, this, args);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        //必须把数据清空
        try {
            loadMoreItems.clear();
            refreshItems.clear();

            Set<String> imgSet = adapter.imageUrls;
            Glide.get(requireActivity()).clearMemory();
            imgSet.clear();
            recyclerView.removeOnScrollListener(scrollListener);
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (recyclerViews != null)
            recyclerViews.clear();
        // Removes the observers that fetchData added for this view's lifecycle.
        loader.getLiveData().removeObservers(this.getViewLifecycleOwner());
    }

    @Override
    public void loadData() {
        super.loadData();
        if (!appContext.isNetworkConnected())
            return;
        // An automatic refresh needs network access, cached data and needsAutoRefresh() returning
        // true. A page restored with its loader's list has not built its key yet.
        buildCacheKey();
        if (globalConfig.hasCache(cacheKey) && needsAutoRefresh()) {
            LogUtil.e("执行自动刷新" + cacheKey);
            // A refresh or load-more that is already running is not restarted; the user gets a
            // toast instead.
            if (!refreshLayout.isRefreshing() && !refreshLayout.isLoadingMore()) {
                refreshLayout.autoRefresh();
            } else {
                IntentRouter.toastWithDuration(appContext, "正在加载中，请稍候...", 4000);
            }
        }
    }

    public void putRecyclerView(int position, RecyclerView recyclerView) {
        if (recyclerView != null) {
            // A null list is ignored. An existing key is replaced, since append acts like put
            // unless the key is larger than all others.
            recyclerViews.append(position, recyclerView);
        }
    }

    public void removeRecyclerView(int position) {
        //position小于0时清空全部
        if (recyclerViews != null) {
            // A negative position clears every entry.
            if (position < 0)
                recyclerViews.clear();
            else
                recyclerViews.remove(position);
        }
    }

    protected boolean needsAutoRefresh() {
        //loadData会根据此方法决定是否执行自动刷新
        return true;
    }

    protected IRefreshView createRefreshHeader() {
        // The header is made only once and cached in refreshHeader, so later calls return the same
        // header.
        if (refreshHeader == null) {
            BaseAdHeader<IIndicator> header = new CustomLottieAdHeader(getContext(), this.themeEnabled);
            refreshHeader = header;
            header.bindRefreshLayout(refreshLayout);
        }
        return refreshHeader;
    }

    protected RecyclerView.ItemDecoration[] createItemDecorations() {
        // 子类可以重写此方法实现自己的items分割线
        return new RecyclerView.ItemDecoration[]{new GroupDividerDecoration(getContext())};
    }
}
