/*
 * Shows a searchable, paged tag list in a bottom sheet and reports the user's choice through
 * selectedTagLiveData. Searching or clearing sets keyword and reloads page 1, and reaching the end
 * asks for pageIndex + 1. A single observer on tagViewModel's LiveData uses
 * refreshLayout.isLoadingMore() to decide whether a page is appended or replaces the list. When a
 * keyword finds nothing, a button creates that tag through tagViewModel.addTag. A picked tag is
 * marked existing and a created one not; either way it is posted and the sheet closes.
 */
package cn.melrenia.qjm.ui.fragment.bottomsheet;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.base.adapter.BaseListAdapter;
import app.feed.adapter.TagCountAdapter;
import message.MessageUtils;
import app.net.ResponseCallback;
import app.recycler.SimpleDividerDecoration;
import app.term.Term;
import app.term.TermList;

import cn.melrenia.qjm.R;
import cn.melrenia.qjm.arch.viewmodule.tag.TagViewModel;
import cn.melrenia.qjm.common.StorageUtils;
import cn.melrenia.qjm.common.StringDateUtils;
import cn.melrenia.qjm.compotent.smoothRefreshLayout.footer.BallPulseFooter;
import cn.melrenia.qjm.ui.fragment.base.BaseBottomSheetDialogFragment;

import ezy.ui.layout.LoadingLayout;

import me.dkzwm.widget.srl.SmoothRefreshLayout;

import org.xutils.http.request.UriRequest;

public class ListTagBottomSheetFragment extends BaseBottomSheetDialogFragment {
    /**
     * Created with the fragment rather than its view, so a caller can observe it through
     * getSelectedTagLiveData before the sheet's view exists.
     */
    private final MutableLiveData<Term> selectedTagLiveData = new MutableLiveData<Term>();
    private RecyclerView recyclerView;
    private LoadingLayout loadingLayout;
    private SmoothRefreshLayout refreshLayout;
    private TagViewModel tagViewModel;
    private TagCountAdapter tagAdapter;
    private EditText searchEdit;
    private Button searchButton;
    private ImageButton clearButton;
    private Button addTagButton;
    /**
     * Last page confirmed by a response; load-more requests pageIndex + 1, and only observeTags
     * changes this value.
     */
    private int pageIndex = 1;
    /**
     * Current search text; blank or null means an unfiltered list and makes an empty result show
     * the empty view instead of the create button.
     */
    private String keyword;
    private Bundle arguments;

    /**
     * Requests one page of 20 for keyword. Every call re-enables load-more and hides the create
     * button; observeTags turns load-more off again when a page comes back short. clear only
     * decides whether loadingLayout.showLoading() runs.
     */
    private void loadTags(int pageIndex, boolean clear) {
        if (clear) {
            loadingLayout.showLoading();
        }
        setLoadMoreEnabled(true);
        addTagButton.setVisibility(View.GONE);
        refreshLayout.setVisibility(View.VISIBLE);
        tagViewModel.loadTagListPage(keyword, pageIndex, 20, true);
    }

    private void observeTags() {
        tagViewModel.getLiveData().observe(getViewLifecycleOwner(), new Observer<TermList>() {
            @Override
            public void onChanged(@Nullable TermList result) {
                // Null or empty page: with no keyword, loadingLayout.showEmpty() is called; with a
                // keyword, the list is hidden and a button offers to create that tag. An empty
                // load-more page only ends load-more and keeps the loaded list.
                if (result == null || result.getItems().isEmpty()) {
                    // Page-1 loads and load-more pages arrive through the same LiveData, so
                    // isLoadingMore is what tells them apart here.
                    if (refreshLayout.isLoadingMore()) {
                        setLoadMoreEnabled(false);
                        refreshLayout.refreshComplete();
                        return;
                    }
                    if (StringDateUtils.isBlankOrNull(keyword)) {
                        loadingLayout.showEmpty();
                    } else {
                        refreshLayout.setVisibility(View.GONE);
                        addTagButton.setVisibility(View.VISIBLE);
                        String btnText = String.format("点击创建 #%s 话题", keyword);
                        addTagButton.setText(btnText);
                    }
                    return;
                }
                // A page shorter than 20 items is taken as the last one, so load-more is turned
                // off. For example, 13 items disable it, while a full 20 keep it on.
                if (result.getItemCount() < 20) {
                    setLoadMoreEnabled(false);
                }

                loadingLayout.showContent();
                // If refreshLayout.isLoadingMore() is true the page is appended and pageIndex advances;
                // otherwise the list is replaced and pageIndex goes back to 1.
                if (refreshLayout.isLoadingMore()) {
                    tagAdapter.addItems(result.getItems());
                    pageIndex++;
                    refreshLayout.refreshComplete();
                } else {
                    tagAdapter.setItems(result.getItems());
                    // Resetting to 1 matches the page-1 request that every non-load-more loadTags
                    // call makes.
                    pageIndex = 1;
                    refreshLayout.refreshComplete();
                }

            }
        });
    }

    private void setLoadMoreEnabled(boolean enabled) {
        // The auto flag and the disable flag are set from one value so they never disagree.
        refreshLayout.setEnableAutoLoadMore(enabled);
        refreshLayout.setDisableLoadMore(!enabled);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        arguments = getArguments();
        // Falls back to the saved state bundle when the fragment was given no arguments.
        if (arguments == null && savedInstanceState != null) {
            arguments = savedInstanceState;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears keyword so the next initViews loads the full list; any exception in these steps
        // is caught and ignored.
        try {
            tagViewModel.getLiveData().removeObservers(this);
            keyword = "";
            selectedTagLiveData.removeObservers(getViewLifecycleOwner());
        } catch (Exception allExp) {

        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (behavior != null) {
            // Turns off dragging the sheet by touch; behavior comes from the base class and may be
            // null.
            behavior.setDraggable(false);
        }
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.layout_tag_list;
    }

    @Override
    protected void initViews(@Nullable Bundle savedInstanceState) {
        super.initViews(savedInstanceState);
        // Scoped to this fragment through ViewModelProvider, and observed right away so the first
        // load's result is caught.
        tagViewModel = new ViewModelProvider(this).get(TagViewModel.class);
        observeTags();
        recyclerView = (RecyclerView) rootView.findViewById(R.id.lvList);
        tagAdapter = new TagCountAdapter();
        recyclerView.setAdapter(tagAdapter);
        tagAdapter.setOnItemClickListener(new BaseListAdapter.OnItemClickListener() {
            @Override
            public void onClick(View view) {
                // Clicks whose view holds no Term under rv_clicker_tag_obj_key are ignored.
                Object tag = view.getTag(R.id.rv_clicker_tag_obj_key);
                if (tag instanceof Term) {
                    Term category = (Term) tag;
                    // Marked as existing, the reverse of the tag made in the add-tag callback,
                    // before it is posted and the sheet closes.
                    category.setExisting(true);
                    selectedTagLiveData.setValue(category);
                    closeButton.performClick();
                }
            }
        });
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.addItemDecoration(new SimpleDividerDecoration(getContext(), 1));

        loadingLayout = (LoadingLayout) rootView.findViewById(R.id.emptyLoading);
        searchEdit = (EditText) rootView.findViewById(R.id.edt_search);
        searchButton = (Button) rootView.findViewById(R.id.btn_search);
        clearButton = (ImageButton) rootView.findViewById(R.id.btn_clear);
        addTagButton = (Button) rootView.findViewById(R.id.btn_add_tag);
        addTagButton.setVisibility(View.GONE);

        refreshLayout = rootView.findViewById(R.id.lvRefLayer);
        refreshLayout.setFooterView(new BallPulseFooter(requireContext(), false));
        // While the content does not fill the view, load-more stays off.
        refreshLayout.setDisableLoadMoreWhenContentNotFull(true);
        refreshLayout.setOnRefreshListener(new SmoothRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefreshing() {

            }

            @Override
            public void onLoadingMore() {
                // Asks for the page after the last one received; pageIndex itself only moves when
                // that page arrives in observeTags.
                loadTags(pageIndex + 1, false);
            }
        });
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty field still searches: keyword becomes "" and page 1 reloads unfiltered.
                if (searchEdit.getText() != null) {
                    keyword = String.valueOf(searchEdit.getText());
                    loadTags(1, true);
                }
            }
        });
        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any edit hides the create button, since its text names the earlier keyword.
                addTagButton.setVisibility(View.GONE);
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s != null && s.length() > 0) {
                    clearButton.setVisibility(View.VISIBLE);
                } else {
                    clearButton.setVisibility(View.GONE);
                    // Emptying the field reloads the unfiltered list only if a keyword was active,
                    // so nothing reloads when no filter was set.
                    if (!StringDateUtils.isBlankOrNull(keyword)) {
                        keyword = "";
                        loadTags(1, true);
                    }
                }
            }
        });
        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The search action is always handled, IME_NULL only when a KeyEvent comes with it;
                // returning false leaves other actions to default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH || (actionId == EditorInfo.IME_NULL && event != null)) {
                    // 先隐藏键盘
                    StorageUtils.hideKeyboard(requireContext(), searchEdit);
                    searchButton.performClick();
                    return true;
                }
                return false;
            }
        });
        clearButton.setVisibility(View.GONE);
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // setText(null) also fires the TextWatcher, which clears keyword and reloads if
                // one was set. The check below then finds keyword empty and skips a second load.
                searchEdit.setText(null);
                clearButton.setVisibility(View.GONE);
                if (!StringDateUtils.isBlankOrNull(keyword)) {
                    keyword = "";
                    loadTags(1, true);
                }
            }
        });
        addTagButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The sheet stays open until the answer: a success closes it in the callback, an
                // error is shown over it.
                addTagButton.setVisibility(View.GONE);
                tagViewModel.addTag(keyword, new ResponseCallback<Term>() {
                    @Override
                    public void onErr(String msg) {
                        // Shows the button again so the user can retry.
                        addTagButton.setVisibility(View.VISIBLE);
                        MessageUtils.showError(requireActivity(), "创建话题失败:" + msg);
                    }

                    @Override
                    public void onSucc(Term t, UriRequest request) {
                        // A success with no Term is reported as a failure, and the sheet stays
                        // open.
                        if (t != null) {
                            // Marked not existing, the reverse of a tag picked from the list.
                            t.setExisting(false);
                            selectedTagLiveData.setValue(t);
                            closeButton.performClick();
                            MessageUtils.showInfo(requireActivity(), "创建成功!");
                        } else {
                            MessageUtils.showInfo(requireActivity(), "创建话题失败!");
                        }
                    }
                });
            }
        });
        // First load shows the loading view for page 1 with the current keyword, which is null on
        // first show and "" after onDestroyView.
        loadTags(1, true);
    }

    /**
     * Callers observe this to receive the picked or created Term; values are set with setValue, so
     * on the main thread.
     */
    public MutableLiveData<Term> getSelectedTagLiveData() {
        return selectedTagLiveData;
    }
}
