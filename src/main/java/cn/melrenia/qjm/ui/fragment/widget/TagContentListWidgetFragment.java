/*
 * Shows posts for one or more tags in a list. onCreate splits the comma-separated "tag_ids"
 * argument into ids and reads the starting page. initViews builds the list, subscribes to the view
 * model's listResult and immediately issues the first load. Each newly delivered result replaces
 * the adapter's items and advances pageIndex, so a later loadTagList call fetches the next page.
 */
package cn.melrenia.qjm.ui.fragment.widget;

import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.article.ArticleWrapper;
import app.feed.adapter.FeedAdapter;

import cn.melrenia.qjm.R;
import cn.melrenia.qjm.arch.viewmodule.news.NewsViewModel;
import cn.melrenia.qjm.common.IntentRouter;
import cn.melrenia.qjm.ui.base.BaseFragment;

import org.xutils.common.util.LogUtil;

/**
 * TAG帖子列表
 */
public class TagContentListWidgetFragment extends BaseFragment {
    private NewsViewModel viewModel;
    private RecyclerView listView;
    private int pageIndex = 1;
    private int pageSize = 20;
    private String[] tagIds;
    private Observer<ArticleWrapper> listObserver;
    /**
     * Identity of the last result that moved pageIndex on.
     */
    private ArticleWrapper lastCountedWrapper;
    private FeedAdapter adapter;

    private void resetPageIndex() {
        // Adds one; it is called only for a result object not seen before.
        pageIndex = pageIndex + 1;
    }


    private void observeList() {
        listObserver = new Observer<ArticleWrapper>() {
            @Override
            public void onChanged(ArticleWrapper wrapper) {
                LogUtil.e("执行获取TAG信息列表:" + wrapper.getCount());
                adapter.setItems(wrapper.getItems());
                // A LiveData redelivery of the latest value, such as after view recreation,
                // refills the adapter but keeps the page. Example: starting at 1, the first result
                // gives 2 and the next new result gives 3.
                if (wrapper != lastCountedWrapper) {
                    lastCountedWrapper = wrapper;
                    resetPageIndex();
                }
            }
        };
        viewModel.listResult.observe(getViewLifecycleOwner(), listObserver);

        // Loading starts only after the observer is attached, using the pageIndex read in
        // onCreate.
        loadTagList();
    }


    @Override
    protected int getLayoutId() {
        return R.layout.layout_tag_content_list_widget;
    }

    @Override
    protected void initViews(@Nullable Bundle savedInstanceState) {
        super.initViews(savedInstanceState);
        final ViewModelProvider provider = new ViewModelProvider(this);
        viewModel = provider.get(NewsViewModel.class);

        listView = rootView.findViewById(R.id.rv_list);
        listView.setLayoutManager(new LinearLayoutManager(requireContext()));

        adapter = new FeedAdapter<>();
        listView.setAdapter(adapter);

        observeList();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();
        if (bundle == null && savedInstanceState != null)
            bundle = savedInstanceState;

        if (bundle != null) {
            String id = bundle.getString("tag_ids", null);
            // "3,5" gives two ids and "7" gives one. When the key is missing, tagIds stays null
            // and the check below warns.
            if (id != null && id.contains(",")) {
                this.tagIds = id.split(",");
            } else if (id != null) {
                this.tagIds = new String[]{id};
            }
            this.pageIndex = bundle.getInt("pageStartIndex", 1);
        }
        if (tagIds == null || tagIds.length == 0) {
            IntentRouter.toast(requireContext(), "没有获取到正确参数");
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (viewModel != null) {
            viewModel.listResult.removeObserver(listObserver);
        }
    }

    public void loadTagList() {
        // Public so a host can load more; each call uses pageIndex as advanced by the last new
        // result, with a fixed page size of 20.
        viewModel.loadTagPosts(true, pageIndex, pageSize, 0, tagIds);
    }
}
