/*
 * Runs a search page with two panels: keyword chips from history and a result area. A search can
 * come from the keyboard action, the button, a chip or the autoExcute extra. It trims the key,
 * stores it in keywords, hides the keyboard and asks the executor to remove the history entry with
 * that keyword. It then swaps the panels and calls showResult. showResult puts a new fragment for
 * the selected tab into the result container, so switching tabs rebuilds the result with the same
 * key.
 */
package cn.melrenia.qjm.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import cn.melrenia.qjm.R;
import cn.melrenia.qjm.common.IntentRouter;
import cn.melrenia.qjm.common.StringDateUtils;
import cn.melrenia.qjm.database.executer.SearchHistoryExecutor;
import cn.melrenia.qjm.database.table.SearchHistory;
import cn.melrenia.qjm.ui.base.BaseActivity;
import cn.melrenia.qjm.ui.base.BaseFragment;
import cn.melrenia.qjm.ui.fragment.search.MemberSearchFragment;
import cn.melrenia.qjm.ui.fragment.search.SearchFragment;

import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.tabs.TabLayout;

import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

import java.util.List;

/**
 * 搜索
 * <p>
 * 参数 defaultKey 为默认关键词，autoExcute 为true时直接按默认关键词搜索。
 * 结果分为内容(SearchFragment)和用户(MemberSearchFragment)两个tab，由本页面按关键词创建。
 */
public class SearchActivity extends BaseActivity {

    @ViewInject(R.id.edt_search)
    private EditText searchInput;
    @ViewInject(R.id.search_history_layout)
    private View historyLayout;
    @ViewInject(R.id.search_history_group)
    private ChipGroup historyGroup;
    @ViewInject(R.id.search_result_layout)
    private View resultLayout;
    @ViewInject(R.id.search_tabs)
    private TabLayout searchTabs;

    /**
     * 当前搜索的关键词，未搜索时为null
     */
    private String keywords;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Tab order matters: showResult treats position 1 as the user tab and every other position
        // as the content tab.
        searchTabs.addTab(searchTabs.newTab().setText("内容"));
        searchTabs.addTab(searchTabs.newTab().setText("用户"));
        // A tab selected before any search does nothing, because showResult returns while keywords
        // is null.
        searchTabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                showResult();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
        // Only the search action is consumed. Other actions return false so the EditText handles
        // them as usual.
        searchInput.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                search(searchInput.getText().toString());
                return true;
            }
            return false;
        });

        String defaultKey = getIntent().getStringExtra("defaultKey");
        if (!StringDateUtils.isBlankOrNull(defaultKey)) {
            searchInput.setText(defaultKey);
            // Moves the cursor to the end of the prefilled key.
            searchInput.setSelection(defaultKey.length());
        }
        // History loads even when autoExcute follows, and the search then hides its panel.
        loadHistory();
        // Both conditions are needed. A blank default key with autoExcute shows the history panel
        // with no toast.
        if (getIntent().getBooleanExtra("autoExcute", false) && !StringDateUtils.isBlankOrNull(defaultKey)) {
            search(defaultKey);
        }
    }

    /**
     * 读取搜索记录，点击记录按该关键词搜索
     */
    private void loadHistory() {
        SearchHistoryExecutor.getInstance().loadSearchHistory((List<SearchHistory> histories) -> {
            // The chips are rebuilt from scratch on each load. A null list leaves the group empty.
            historyGroup.removeAllViews();
            if (histories == null) {
                return;
            }
            for (SearchHistory history : histories) {
                final String key = history.getKeywords();
                // Each chip captures its own key. A tap fills the input, moves the cursor to the
                // end and searches it.
                Chip chip = new Chip(this);
                chip.setText(key);
                chip.setOnClickListener(v -> {
                    searchInput.setText(key);
                    searchInput.setSelection(key.length());
                    search(key);
                });
                historyGroup.addView(chip);
            }
        }, 20);
    }

    /**
     * 保存搜索记录并显示搜索结果
     */
    private void search(String key) {
        // Null becomes empty and outer spaces are trimmed, so "  news " searches "news". A blank
        // key only shows a toast and leaves keywords and the current results as they were.
        key = key == null ? "" : key.trim();
        if (StringDateUtils.isBlankOrNull(key)) {
            IntentRouter.toast(this, "请输入搜索关键词");
            return;
        }
        keywords = key;
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // Uses the input's window token, so the keyboard opened for searchInput is closed.
            imm.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
        }
        // 同一关键词只保留最新的一条
        SearchHistory history = new SearchHistory();
        history.setKeywords(key);
        // The history object carries only the keyword, with id 0, so removal has to match on the
        // keyword.
        SearchHistoryExecutor.getInstance().removeSearchHistory(history);

        historyLayout.setVisibility(View.GONE);
        resultLayout.setVisibility(View.VISIBLE);
        showResult();
    }

    /**
     * 按选中的tab创建结果页，关键词通过参数 keywords 传入
     */
    private void showResult() {
        if (keywords == null) {
            return;
        }
        // Position 1 gives the user results. Any other position, including -1 when no tab is
        // selected, gives the content results.
        Class<? extends Fragment> clazz = searchTabs.getSelectedTabPosition() == 1 ? MemberSearchFragment.class : SearchFragment.class;
        Bundle args = new Bundle();
        args.putString("keywords", keywords);
        // commitNow replaces the old result fragment at once, so repeated searches never stack
        // fragments in the container.
        Fragment fragment = BaseFragment.instantiateFragment(fragmentManager, this, clazz, args);
        fragmentManager.beginTransaction()
                .replace(R.id.fragmentContent, fragment, "search_result_fragment")
                .commitNow();
    }

    @Event(R.id.btn_search)
    private void onSearchClick(View view) {
        search(searchInput.getText().toString());
    }

    @Event(R.id.btn_clear_history)
    private void onClearHistoryClick(View view) {
        SearchHistoryExecutor.getInstance().clearAll();
        // The chips are removed here instead of reloading, so the list empties right away.
        historyGroup.removeAllViews();
    }

    @Override
    public boolean isThemeEnabled() {
        return false;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.search_main;
    }
}
