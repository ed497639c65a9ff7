/*
 * Shows a feed of posts on top of the base list fragment, using PostListPresenter as the view
 * model, FeedAdapter for rows and ContentApi as the source. A local broadcast receiver listens for
 * "now_curd" intents from initViews until onDestroyView. The "now_delete" category drops the given
 * post from both the cached refresh items and the adapter, and "now_insert" starts a refresh. A
 * login change clears the rows and forces a reload.
 */
package cn.melrenia.qjm.ui.fragment.now;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import app.article.Article;
import app.feed.adapter.FeedAdapter;
import app.net.UrlBuilder;
import app.recycler.ListDividerDecoration;

import cn.melrenia.qjm.R;
import cn.melrenia.qjm.common.StringDateUtils;
import cn.melrenia.qjm.common.IntentRouter;
import cn.melrenia.qjm.ui.fragment.base.BaseListFragment;

import java.util.Iterator;

import postlist.PostListPresenter;

import login.LoginResult;

public class NowInfoListFragment extends BaseListFragment<Article> {
    private BroadcastReceiver receiver;
    private LocalBroadcastManager broadcastManager;
    @Override
    protected Class getViewModelClass() {
        return PostListPresenter.class;
    }

    @Override
    protected void buildCacheKey() {
        // There is one cache key per logicId, so logicId 2 gives
        // "index_now_info_list_pageIndex_2".
        cacheKey = "index_now_info_list_pageIndex_" + logicId;
    }

    @Override
    protected FeedAdapter createAdapter() {
        return new FeedAdapter();
    }

    @Override
    protected boolean needsListObserver() {
        return true;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.frame_main_nowinfo;
    }

    @Override
    protected void initViews(@Nullable Bundle savedInstanceState) {
        super.initViews(savedInstanceState);
        rootView.findViewById(R.id.btn_post).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                IntentRouter.publishNow(requireContext(), "0", null);
            }
        });
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Intents without an action are ignored. An intent carrying both categories
                // triggers both actions.
                if (intent == null || StringDateUtils.isBlankOrNull(intent.getAction())) {
                    return;
                }
                if (intent.hasCategory("now_delete")) {
                    int postId = intent.getIntExtra("post_id", -1);
                    // A missing extra gives -1 and is skipped, while ids of zero and up are
                    // removed.
                    if (postId >= 0) {
                        removePostFromList(postId);
                    }
                }

                if (intent.hasCategory("now_insert")) {
                    // No new refresh is started while one is already running.
                    if (!refreshLayout.isRefreshing()) {
                        refreshLayout.autoRefresh();
                    }
                }
            }
        };

        broadcastManager = LocalBroadcastManager.getInstance(appContext);
        IntentFilter filter = new IntentFilter("now_curd");
        filter.addCategory("now_delete");
        filter.addCategory("now_insert");
        broadcastManager.registerReceiver(receiver, filter);
    }


    @Override
    protected void onInfoChanged(LoginResult newLoginInfo) {
        // Clears the rows and forces a reload so the list matches the new login, unless a refresh
        // is already running.
        if (!refreshLayout.isRefreshing()) {
            this.adapter.clearItems();
            refreshLayout.forceRefresh();
        }
    }

    private void removePostFromList(int postId) {
        // Removes only the first match from refreshItems, but every match from the adapter,
        // notifying each removal. The index-- checks again the position that the next row shifted
        // into.
        Iterator<Article> iterator = refreshItems.iterator();
        while(iterator.hasNext()) {
            Article filterPost = iterator.next();
            if (filterPost.getId() == postId) {
                refreshItems.remove(filterPost);
                break;
            }
        }
        for (int index = 0;index < adapter.getItems().size();index++) {
            Article post = (Article)adapter.getItems().get(index);
            if (post.getId() == postId) {
                adapter.getItems().remove(post);
                adapter.notifyItemRemoved(index);
                index--;
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unregisters the receiver from the same manager it was registered with in initViews.
        if (broadcastManager != null && receiver != null) {
            broadcastManager.unregisterReceiver(receiver);
        }
    }

    @Override
    protected UrlBuilder createApi() {
        return new cn.talrolor.ui.api.ContentApi();
    }

    @Override
    protected RecyclerView.ItemDecoration[] createItemDecorations() {
        // One divider decoration, sized from the now_info_list_divider_size dimension.
        return new RecyclerView.ItemDecoration[]{new ListDividerDecoration(getContext(), 0, -1, getResources().getDimensionPixelSize(R.dimen.now_info_list_divider_size), false)};
    }
}
