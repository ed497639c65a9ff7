/*
 * Shows the comments of one target in a list and switches to an empty view when there are none.
 * onCreate reads the target id and starting page from the arguments. initViews builds the list and
 * subscribes to the view model's result. refresh requests one page. Each non-null result sets the
 * empty view and replaces the adapter's items.
 */
package cn.melrenia.qjm.ui.fragment.widget;

import android.os.Bundle;
import android.widget.ViewSwitcher;

import androidx.annotation.Nullable;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.news.model.CommentListResponse;

import cn.melrenia.qjm.R;
import cn.melrenia.qjm.adapter.comment.CommentAdapter;
import cn.melrenia.qjm.arch.viewmodule.DetailViewModel;
import cn.melrenia.qjm.common.IntentRouter;
import cn.melrenia.qjm.ui.base.BaseFragment;

/**
 * 评论列表界面
 */
public class CommentListFragment extends BaseFragment {
    private DetailViewModel viewModel;
    private int targetId;
    private RecyclerView listView;
    private CommentAdapter adapter;
    /**
     * Kept in a field so onDestroyView can remove the exact instance that was registered.
     */
    private Observer<CommentListResponse> listObserver;
    private int pageIndex = 1;
    /**
     * Fixed at 20; no argument changes it.
     */
    private int pageSize = 20;
    private ViewSwitcher switcher;

    private void observeList() {
        listObserver = new Observer<CommentListResponse>() {
            @Override
            public void onChanged(CommentListResponse wrapper) {
                // A failed load delivers null.
                if (wrapper == null) {
                    return;
                }
                // The reported count, not the item list, decides the displayed child. A count of 0
                // shows the empty view even though the adapter still receives the items.
                toggleEmptyView(wrapper.getCount());
                adapter.setItems(wrapper.getItems());
            }
        };
        // Registered against the fragment's own lifecycle, not the view's. onDestroyView therefore
        // removes it explicitly, so results stop reaching a torn-down view's switcher and adapter.
        viewModel.getDetailResult().observe(this, listObserver);
    }

    /**
     * 根据是否有数据显示空布局
     */
    private void toggleEmptyView(int size) {
        // The switcher shows the empty view when the count is zero or less, and the list otherwise.
        switcher.setDisplayedChild(size <= 0 ? 1 : 0);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.layout_comment_list_widget;
    }

    @Override
    protected void initViews(@Nullable Bundle savedInstanceState) {
        super.initViews(savedInstanceState);
        // Looked up before observeList, since a delivered result toggles it.
        switcher = rootView.findViewById(R.id.vs);
        final ViewModelProvider provider = new ViewModelProvider(this);
        viewModel = provider.get(DetailViewModel.class);


        listView = rootView.findViewById(R.id.rv_list);
        listView.setLayoutManager(new LinearLayoutManager(requireContext()));

        adapter = new CommentAdapter();
        listView.setAdapter(adapter);
        observeList();
    }

    @Override
    public void refresh() {
        super.refresh();
        // The key is built from the id; for example, targetId 42 gives "comment_list_42".
        // pageIndex is not advanced in this class, so repeated refreshes ask for the same page.
        viewModel.fetchDetailTask(targetId, "comment_list_" + targetId, pageIndex, pageSize, true);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle == null && savedInstanceState != null)
            bundle = savedInstanceState;

        if (bundle != null) {
            this.targetId = bundle.getInt("targetId", 0);
            this.pageIndex = bundle.getInt("pageStartIndex", 1);
        }

        if (targetId <= 0) {
            // Only warns; refresh still sends the id as read.
            IntentRouter.toast(requireContext(), "没有获取到正确参数");
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (viewModel != null) {
            viewModel.getDetailResult().removeObserver(listObserver);
        }
    }
}
