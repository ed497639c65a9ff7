/*
 * Shows one author's posts in a vertical list. onCreate reads the author id, content type, publish
 * status, starting page, excluded id and page size from the arguments. initViews builds the list
 * and subscribes to the view model's list data. loadData asks the view model for the page at
 * pageIndex. Each newly delivered result replaces the adapter's items and advances pageIndex, so
 * the next loadData call requests the following page.
 */
package cn.melrenia.qjm.ui.fragment.widget;

import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.article.ArticleData;
import app.article.ArticleWrapper;
import app.feed.adapter.FeedAdapter;

import cn.melrenia.qjm.R;
import cn.melrenia.qjm.arch.viewmodule.news.NewsViewModel;
import cn.melrenia.qjm.common.IntentRouter;
import cn.melrenia.qjm.ui.base.BaseFragment;

import org.xutils.common.util.LogUtil;

/**
 * 作者所发的内容帖子
 */
public class AuthorContentListWidgetFragment extends BaseFragment {
    /**
     * Author whose posts are requested; a value of zero or less only triggers a warning toast in
     * onCreate.
     */
    private int authorId;
    private int pageIndex = 1;
    private RecyclerView listView;
    private NewsViewModel viewModel;
    private FeedAdapter adapter;
    private Observer<ArticleWrapper> listObserver;
    /**
     * Last result object that advanced pageIndex, compared by identity rather than content.
     */
    private ArticleWrapper lastCountedWrapper;
    /**
     * Stays null when onCreate finds no bundle; otherwise a parsed type, with Article as the
     * fallback.
     */
    private ArticleData.ArticleType contentModel = null;
    private ArticleData.PublishMode contentStatus = null;
    private int excludeId = 0;
    /**
     * Page size sent with each request: 20 unless the arguments set "maxItem".
     */
    private int maxItem = 20;

    private void observeList() {
        listObserver = new Observer<ArticleWrapper>() {
            @Override
            public void onChanged(ArticleWrapper wrapper) {
                LogUtil.e("执行获取作者所发信息列表：" + wrapper.getCount());
                adapter.setItems(wrapper.getItems());
                // LiveData hands its latest value again to an observer that becomes active, for
                // example after the view is recreated. The identity check keeps that redelivery
                // from counting as a new page. Example: pageIndex 1, first result arrives → 2;
                // same object redelivered → still 2.
                if (wrapper != lastCountedWrapper) {
                    lastCountedWrapper = wrapper;
                    pageIndex++;
                }
            }
        };
        viewModel.getLiveData().observe(getViewLifecycleOwner(), listObserver);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.layout_author_content_list_widget;
    }

    @Override
    protected void initViews(@Nullable Bundle savedInstanceState) {
        super.initViews(savedInstanceState);
        // Scoped to the fragment rather than its view, so loaded data survives view recreation.
        final ViewModelProvider provider = new ViewModelProvider(this);
        viewModel = provider.get(NewsViewModel.class);

        listView = rootView.findViewById(R.id.rv_list);
        listView.setLayoutManager(new LinearLayoutManager(requireContext()));

        adapter = new FeedAdapter<>();
        listView.setAdapter(adapter);
        // Runs after the adapter is set, because the observer writes into it.
        observeList();
    }

    @Override
    public void refresh() {
        super.refresh();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();
        // Arguments take priority; saved state is read only when no arguments were given.
        if (bundle == null && savedInstanceState != null)
            bundle = savedInstanceState;

        if (bundle != null) {
            this.authorId = bundle.getInt("author_id", 0);
            String tmp = bundle.getString("content_model", ArticleData.ArticleType.Article.getValue());
            if (tmp != null) {
                contentModel = ArticleData.ArticleType.fromString(tmp, ArticleData.ArticleType.Article);
            }
            String status = bundle.getString("content_status", ArticleData.PublishMode.Publish.getValue());
            if (tmp != null) {
                contentStatus = ArticleData.PublishMode.fromString(status, ArticleData.PublishMode.Publish);
            }
            // Lets a host start from a later page; the default is 1.
            this.pageIndex = bundle.getInt("pageStartIndex", 1);
            this.excludeId = bundle.getInt("excludeId", 0);
            this.maxItem = bundle.getInt("maxItem", 20);
        }
        // Only warns; onCreate continues and loadData still sends the id as read.
        if (authorId <= 0) {
            IntentRouter.toast(requireContext(), "没有获取到正确参数");
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (viewModel != null) {
            viewModel.getLiveData().removeObserver(listObserver);
        }
    }

    @Override
    public void loadData() {
        super.loadData();
        // Requests the page at pageIndex. That value starts at the argument value and rises by one
        // for each new result that observeList receives.
        viewModel.loadPostsBySid(authorId, contentModel, contentStatus, excludeId, maxItem, pageIndex, true);
    }
}
