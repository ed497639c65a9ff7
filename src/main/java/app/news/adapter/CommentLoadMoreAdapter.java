/*
 * Binds a "load more" row whose item is a SpecialCategory, and on tap fetches that category's next
 * page and splices the results into the owning SpecialAdapter's list. The click handler reads the
 * row's position and binding adapter at click time. It switches the label to a loading text and
 * disables clicks while the request is pending. On error the row's hasMore flag is set back and
 * the row redrawn; on success the flag follows whether items came back, and the category's page
 * counter advances.
 */
package app.news.adapter;

import android.content.Context;
import android.view.View;

import cn.melrenia.qjm.AppContext;
import cn.melrenia.qjm.common.IntentRouter;
import cn.melrenia.qjm.ui.command.special.SpecialTaskManager;

import app.feed.adapter.SpecialAdapter;
import app.net.ResponseCallback;
import app.news.model.NewsItem;
import app.news.model.NewsListResponse;

import holder.CommentLoadMoreHolder;

import binder.BaseRecyclerAdapter;

import org.xutils.common.Callback;
import org.xutils.http.request.UriRequest;

import special.SpecialCategory;

public class CommentLoadMoreAdapter extends BaseRecyclerAdapter<CommentLoadMoreHolder, NewsItem> {

    private final SpecialTaskManager loader;

    /**
     * Handle of the latest request from SpecialTaskManager.loadContentList; each click overwrites
     * it, and the success callback cancels it through this field.
     */
    private Callback.Cancelable loadCallback;

    public CommentLoadMoreAdapter(Context context) {
        super(context);
        loader = new SpecialTaskManager();
    }

    @Override
    public void bind(CommentLoadMoreHolder holder, NewsItem item) {
        holder.textView.setText(item.getTitle());
        // Every item bound here is cast to SpecialCategory, so a plain NewsItem in this adapter's
        // list would throw ClassCastException.
        SpecialCategory category = (SpecialCategory) item;
        // Clickability follows hasMore, so an exhausted category's row ignores taps even if a
        // recycled holder still carries an older listener.
        holder.textView.setClickable(category.isHasMore());
        if (category.isHasMore()) {
            holder.textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Position is read at click time rather than bind time because earlier inserts
                    // may have moved the row.
                    final int position = holder.getAdapterPosition();
                    final SpecialAdapter adapter = (SpecialAdapter) holder.getBindingAdapter();
                    holder.textView.setText("正在加载...");
                    holder.textView.setClickable(false);
                    final SpecialCategory target = (SpecialCategory) item;
                    int cata_id = target.getId();
                    // Requests the page after the last stored one, e.g. stored page 2 asks for 3;
                    // the counter is only saved on success, so a failed request retries the same
                    // page.
                    final int page = target.getPage() + 1;
                    loadCallback = loader.loadContentList(target.getId2(), cata_id, page, target.getPageSize(), true, new ResponseCallback<NewsListResponse>() {
                        @Override
                        public void onErr(String msg) {
                            IntentRouter.toast(AppContext.getInstance(), msg);
                            ((SpecialCategory) adapter.getDataList().get(position)).setHasMore(true);
                            adapter.notifyItemChanged(position);
                        }

                        @Override
                        public void onSucc(NewsListResponse data, UriRequest request) {
                            loadCallback.cancel();
                            if (data.getItemCount() <= 0) {//无更多数据
                                IntentRouter.toast(AppContext.getInstance(), "暂无更多相关资讯");
                            }

                            ((SpecialCategory) adapter.getDataList().get(position)).setHasMore(data.getItemCount() > 0);
                            adapter.notifyItemChanged(position);
                            // New items go in at the row's own index, pushing the row below them;
                            // e.g. row at 5 with 10 items returned puts the items at 5..14 and the
                            // row at 15. notifyItemChanged runs first so it still refers to the
                            // row before it moves.
                            adapter.getDataList().addAll(position, data.getItems());
                            adapter.notifyItemRangeInserted(position, data.getItemCount());

                            target.setPage(page);
                        }
                    });
                }
            });
        }
    }
}
