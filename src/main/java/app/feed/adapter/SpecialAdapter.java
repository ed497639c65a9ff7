/*
 * Extends FeedAdapter for NewsItem lists that mix category headers with articles. SpecialCategory
 * entries become catalog-name rows, or load-more rows when the title is one of two fixed strings;
 * everything else follows FeedAdapter. attachLayoutManager switches grid mode, which gives plain
 * articles a grid-style layout, lets header and load-more rows span two columns, and makes the
 * default binder a NormalNewsAdapter.
 */
package app.feed.adapter;

import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.article.Article;
import app.article.ArticleData;
import binder.BaseRecyclerAdapter;
import app.base.holder.BaseViewHolder;
import app.news.adapter.CommentLoadMoreAdapter;
import app.news.adapter.NormalNewsAdapter;
import app.news.adapter.NewsTitleAdapter;
import holder.CatalogNameHolder;
import holder.CommentLoadMoreHolder;
import app.news.model.NewsItem;
import special.SpecialCategory;

import cn.qjm.lpm.R;
import cn.melrenia.qjm.common.StringDateUtils;

public class SpecialAdapter extends FeedAdapter<NewsItem> {
    private boolean gridMode = false;

    @Override
    public void onBindViewHolder(BaseViewHolder holder, int position) {
        int type = getItemViewType(position);
        if (type == 0)
            return;

        Article item = items.get(position);
        // The mode is changed before super.onBindViewHolder, which recomputes the view type and so
        // sees TYPE_DEFAULT.
        if (item.getType() == ArticleData.ArticleType.Video)
            item.setMode(ArticleData.ArticleLayout.TYPE_DEFAULT);

        // Header and load-more rows get a new binder on each bind and skip FeedAdapter's bind,
        // including its base-class call.
        if (type == R.layout.special_listitem_catalogname_item)
            new NewsTitleAdapter(context).bind((CatalogNameHolder) holder, items.get(position));
        else if (type == R.layout.special_listitem_loadmore_item)
            new CommentLoadMoreAdapter(context).bind((CommentLoadMoreHolder) holder, items.get(position));
        else
            super.onBindViewHolder(holder, position);
    }

    @Override
    protected BaseRecyclerAdapter createNormalNewsBinder() {
        // FeedAdapter calls this only while its normalBinder is null and keeps the result, so
        // gridMode at the first default-type bind decides the binder for good.
        if (gridMode)
            return new NormalNewsAdapter(context);
        else
            return super.createNormalNewsBinder();
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == R.layout.special_listitem_catalogname_item)
            return new CatalogNameHolder(inflater.inflate(viewType, parent, false));
        else if (viewType == R.layout.special_listitem_loadmore_item)
            return new CommentLoadMoreHolder(inflater.inflate(viewType, parent, false));
        return super.onCreateViewHolder(parent, viewType);
    }

    /**
     * Should be called before items are bound, since the mode set here changes view types, the
     * span lookup and the normal binder.
     */
    public void attachLayoutManager(RecyclerView.LayoutManager laytouManager) {
        if (laytouManager instanceof GridLayoutManager) {
            gridMode = true;
            GridLayoutManager gridLayoutManager = (GridLayoutManager) laytouManager;
            // Category titles and load-more rows take both columns
            gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int i) {
                    // Uses this adapter's own view types, so the lookup keeps up with headers and
                    // load-more rows added later.
                    int type = getItemViewType(i);
                    return (type == R.layout.special_listitem_catalogname_item
                            || type == R.layout.special_listitem_loadmore_item) ? 2 : 1;
                }
            });
        } else
            gridMode = false;
    }

    @Override
    public long getItemId(int position) {
        return super.getItemId(position);
    }

    @Override
    public int getItemViewType(int position) {
        if (StringDateUtils.isEmpty(items))
            return  super.getItemViewType(position);
        Article article = items.get(position);
        if (article instanceof SpecialCategory) {
            if (article.getTitle().equalsIgnoreCase("点击加载更多")
                    || article.getTitle().equalsIgnoreCase("暂无数据"))
                return R.layout.special_listitem_loadmore_item;
            return R.layout.special_listitem_catalogname_item;
        } else {
            // In grid mode plain articles bypass FeedAdapter's mapping; that layout has no case
            // there, so it gets a DefaultHolder and the normal binder.
            if (gridMode)
                return R.layout.special_listitem_grid_style_item;
        }
        return super.getItemViewType(position);
    }
}
