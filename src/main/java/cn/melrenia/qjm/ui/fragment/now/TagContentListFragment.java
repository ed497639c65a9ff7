/*
 * Shows the posts filed under one tag, identified by the post_id argument, as a paged list.
 * onCreate reads the id, the tag name and a start page from the arguments, with saved state as a
 * fallback. initViews registers the observer on NewsViewModel.listResult before it sends the first
 * page request. Each later request goes through loadPage, and its result comes back only through
 * that observer. The observer replaces or appends items and advances pageIndex only after a
 * load-more result has been appended. onDestroyView removes the observer that observeResults
 * created.
 */
package cn.melrenia.qjm.ui.fragment.now;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.feed.adapter.FeedAdapter;
import app.article.ArticleWrapper;
import app.article.Article;
import app.article.ArticleData;
import app.news.model.NewsItem;
import app.recycler.GroupDividerDecoration;
import cn.melrenia.qjm.R;
import cn.melrenia.qjm.arch.viewmodule.news.NewsViewModel;
import cn.melrenia.qjm.common.IntentRouter;
import cn.melrenia.qjm.common.StringDateUtils;
import cn.melrenia.qjm.compotent.smoothRefreshLayout.footer.BallPulseFooter;
import cn.melrenia.qjm.compotent.smoothRefreshLayout.header.CustomMateriaHeader;
import cn.melrenia.qjm.ui.base.BaseFragment;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import ezy.ui.layout.LoadingLayout;

import message.MessageUtils;

import me.dkzwm.widget.srl.SmoothRefreshLayout;

/**
 * description 帖子标签搜索结果列表
 */
public class TagContentListFragment extends BaseFragment {
    private TextView tagNameView;
    private MaterialButton shareButton;
    private LoadingLayout loadingLayout;
    private SmoothRefreshLayout refreshLayout;
    private RecyclerView recyclerView;
    private FeedAdapter adapter;


    /**
     * Sent to the view model as a string and used as the share id. Only load-more requests check
     * that it is above 0.
     */
    private int postId;//话题(标签)搜索
    private String tagName;
    /**
     * The last page that has been appended. A load-more request asks for pageIndex + 1, and the
     * observer only commits that number once items arrive.
     */
    private int pageIndex = 1;
    private int pageSize = 20;
    private NewsViewModel viewModel;

    /**
     * Wraps the tag in '#' on both sides. For example, "java" becomes "#java#" and "#java" becomes
     * "#java#". A blank or null tag is returned as it is, and "#" stays "#" because its first and
     * last characters already match.
     */
    private String normalizeTag(String tagName) {
        //补全#前后缀
        if (!StringDateUtils.isBlankOrNull(tagName)) {
            String _end = "#";
            if (tagName.charAt(tagName.length() - 1) != '#') {
                tagName = tagName + _end;
            }
            if (tagName.charAt(0) != '#') {
                tagName = _end + tagName;
            }
        }
        return tagName;
    }

    /**
     * Shows the loading view first, and the observer later switches it back. If a load-more comes
     * back empty, pageIndex stays the same, so the next load-more asks for the same page again.
     * For example, with pageIndex at 1 the request asks for page 2, and pageIndex becomes 2 only
     * after the append.
     */
    private void loadPage(boolean loadMore, String... postId) {
        loadingLayout.showLoading();
        viewModel.loadTagPosts(true, loadMore ? pageIndex + 1 : pageIndex, pageSize, 0, postId);
    }

    private void observeResults() {
        // A null or empty result leaves the adapter untouched. Unless loading more, the
        // result replaces the list. Otherwise it is appended and pageIndex moves on. Every path
        // that returns normally ends with refreshLayout.refreshComplete().
        observer = new Observer<ArticleWrapper>() {
            @Override
            public void onChanged(ArticleWrapper data) {
                try {
                    loadingLayout.showContent();
                    //empty views
                    if (data == null || data.getItemCount() == 0) {
                        if (!refreshLayout.isLoadingMore()) {
                            loadingLayout.showEmpty();
                        }
                        refreshLayout.refreshComplete();
                        return;
                    }
                    //refresh then empty
                    if (refreshLayout.isRefreshing() && (data.getItemCount() == 0)) {
                        loadingLayout.showEmpty();
                        refreshLayout.refreshComplete();
                        return;
                    }
                    if (!refreshLayout.isLoadingMore()) {
                        adapter.setItems(data.getItems());
                    } else {
                        adapter.addItems(data.getItems());
                        pageIndex++;
                    }
                    refreshLayout.refreshComplete();
                } catch (Exception e) {
                    e.printStackTrace();
                    MessageUtils.showError(requireActivity(),
                            "获取信息出错:" + e.getMessage());
                }
            }
        };
        viewModel.listResult.observe(getViewLifecycleOwner(), observer);
    }

    /**
     * Kept in a field so that onDestroyView removes exactly the instance that observeResults
     * registered.
     */
    private Observer<ArticleWrapper> observer;

    @Override
    protected int getLayoutId() {
        return R.layout.layout_tag_detail_list;
    }

    @Override
    protected void initViews(@Nullable Bundle savedInstanceState) {
        super.initViews(savedInstanceState);

        // The view model is scoped to this fragment, so its listResult is not shared with other
        // screens.
        viewModel = new ViewModelProvider(this).get(NewsViewModel.class);
        // Registered before any request is sent, so that the first page's result has an observer
        // to receive it.
        observeResults();

        shareButton = rootView.findViewById(R.id.btn_share);
        FloatingActionButton postButton = rootView.findViewById(R.id.btn_post);
        ImageButton backButton = rootView.findViewById(R.id.head_back);

        tagNameView = rootView.findViewById(R.id.tv_tag_name);
        loadingLayout = (LoadingLayout) rootView.findViewById(R.id.loadingLayout);
        refreshLayout = rootView.findViewById(R.id.lvRefLayer);
        refreshLayout.setFooterView(new BallPulseFooter(requireContext(), false));

        recyclerView = rootView.findViewById(R.id.rv_list);
        adapter = new FeedAdapter();
        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        recyclerView.addItemDecoration(new GroupDividerDecoration(requireContext()));
        recyclerView.setAdapter(adapter);

        //header footer
        refreshLayout.setEnableInterceptEventWhileLoading(true);
        if (refreshLayout.getHeaderView() == null) {
            refreshLayout.setHeaderView(new CustomMateriaHeader(requireContext(), false));
        }

        BallPulseFooter footer = new BallPulseFooter(requireActivity(), themeEnabled);
        refreshLayout.setFooterView(footer);
        refreshLayout.setEnableAutoLoadMore(true);
        refreshLayout.setDisableLoadMore(false);
        // Pull-to-refresh is turned off while load-more stays on. The onRefreshing branch below
        // therefore only runs if some other code starts a refresh.
        refreshLayout.setDisableRefresh(true);
        refreshLayout.setDisablePerformRefresh(true);
        refreshLayout.setDisableLoadMoreWhenContentNotFull(true);

        refreshLayout.setOnPerformAutoLoadMoreCallBack(new SmoothRefreshLayout.OnPerformAutoLoadMoreCallBack() {
            @Override
            public boolean canAutoLoadMore(SmoothRefreshLayout ptrFrameLayout, @Nullable View content) {
                return false;
            }
        });
        refreshLayout.setOnRefreshListener(new SmoothRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefreshing() {
                // Resets to page 1 and empties the adapter so that the next result is not treated
                // as an append.
                pageIndex = 1;
                adapter.clearItems();
                loadPage(false, String.valueOf(TagContentListFragment.this.postId));
            }

            @Override
            public void onLoadingMore() {
                // Without a valid id there is nothing to page through, so load-more requests
                // nothing.
                if (postId > 0) {
                    loadPage(true, String.valueOf(TagContentListFragment.this.postId));
                }
            }
        });

        tagNameView.setText(tagName);

        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NewsItem item = new NewsItem();
                item.setId(postId);
                // Strips every '#', so the stored tag "#java#" is shared with the title "java".
                item.setTitle(tagName.replaceAll("#", ""));
                item.setType(ArticleData.ArticleType.Tag);
                item.setUrl(Article.buildWebUrl(postId, ArticleData.ArticleType.Tag, null));
                IntentRouter.shareItem(item, null);
            }
        });
        postButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                IntentRouter.publishNow(requireActivity(), String.valueOf(TagContentListFragment.this.postId), null);
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requireActivity().finish();
            }
        });

        // The first request always asks for page 1, whatever value onCreate read from
        // pageStartIndex.
        pageIndex = 1;
        adapter.clearItems();
        loadPage(false, String.valueOf(TagContentListFragment.this.postId));
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments take priority. The saved state is read only when the fragment has no
        // arguments. The defaults are post id 0, an empty tag name and start page 1.
        Bundle bundle = getArguments();
        if (bundle == null && savedInstanceState != null) {
            bundle = savedInstanceState;
        }
        if (bundle != null) {
            postId = bundle.getInt("post_id", 0);
            tagName = bundle.getString("tag_name", "");
            tagName = normalizeTag(tagName);
            pageIndex = bundle.getInt("pageStartIndex", 1);
        }
        // A missing or invalid id only shows a toast. The screen still opens and still sends its
        // first request with id "0".
        if (postId <= 0) {
            IntentRouter.toast(requireContext(), "没有获取到正确参数");
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // viewModel is null if initViews never ran, so the check avoids removing an observer from
        // a view model that was never created.
        if (viewModel != null) {
            viewModel.listResult.removeObserver(observer);
        }
    }
}
