package cn.melrenia.qjm.adapter.repository;

import android.content.Context;

import cn.melrenia.qjm.common.ImageLoader;
import cn.melrenia.qjm.common.IntentRouter;
import cn.melrenia.qjm.common.StringDateUtils;

import app.article.Article;
import binder.BaseRecyclerAdapter;
import viewholder.DefaultHolder;

import java.util.HashSet;
import java.util.Set;

/**
 * Binder for a news row, in steps: header, title, image, info, footer. Subclasses replace the
 * steps their layout needs. A tap on the row opens the item.
 */
public class ListNormalNewsRepo<VH extends DefaultHolder, T extends Article> extends BaseRecyclerAdapter<VH, T> {
    /**
     * -1 until a subclass sets them.
     */
    protected int imageWidth = -1;
    protected int imageHeight = -1;
    /**
     * Size of the single-picture thumbnail: a third of the screen width, 3:2.
     */
    protected int thumbWidth = BaseRecyclerAdapter.screenWidth / 3;
    protected int thumbHeight = thumbWidth * 2 / 3;
    protected Context mContext;
    protected ImageLoader imageHelper;
    protected Set<String> imageUrls = new HashSet<>();

    public ListNormalNewsRepo(Context context) {
        super(context);
        mContext = context;
        imageHelper = imageLoader;
    }

    @Override
    public void bind(VH holder, T item) {
        bindHeader(holder, item);
        bindTitle(holder, item);
        bindImage(holder, item);
        bindInfo(holder, item);
        bindFooter(holder, item);
        holder.itemView.setOnClickListener(v -> IntentRouter.openDetail(v.getContext(), item));
    }

    protected void bindHeader(VH holder, T item) {
    }

    protected void bindTitle(VH holder, T item) {
        if (holder.title != null)
            holder.title.setText(item.getTitle());
    }

    /**
     * The thumbnail is the item's first picture, which the parser stores in the summary.
     */
    protected void bindImage(VH holder, T item) {
        if (holder.image == null)
            return;
        String url = item.getSummary();
        if (!StringDateUtils.isBlankOrNull(url)) {
            String cachePath = urlBuilder.build(url, thumbWidth, thumbHeight);
            imageLoader.load(holder.image, cachePath);
            imageUrls.add(cachePath);
        } else {
            imageLoader.clear(holder.image);
        }
    }

    protected void bindInfo(VH holder, T item) {
        if (holder.date != null)
            holder.date.setText(item.getFormattedTime());
    }

    protected void bindFooter(VH holder, T item) {
    }
}
