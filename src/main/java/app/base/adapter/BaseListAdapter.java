package app.base.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.base.holder.BaseViewHolder;
import app.model.ContentItem;
import app.article.ArticleData;

import cn.qjm.lpm.R;
import cn.melrenia.qjm.common.ImageLoader;
import cn.melrenia.qjm.common.StringDateUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Base of the list adapters. The adapters are created without a context; context, inflater and
 * imageLoader are set when the adapter is attached to its RecyclerView. Each bound row carries
 * its item in the tag R.id.rv_clicker_tag_obj_key, which the item click listener reads.
 */
public abstract class BaseListAdapter<T> extends RecyclerView.Adapter<BaseViewHolder> {

    /**
     * Receives a tap on a row; the row's item is in view.getTag(R.id.rv_clicker_tag_obj_key).
     */
    public interface OnItemClickListener extends View.OnClickListener {
    }

    protected Context context;
    protected LayoutInflater inflater;
    protected ImageLoader imageLoader;
    protected final List<T> items = new ArrayList<>();
    /**
     * The same list as items.
     */
    protected final List<T> data = items;
    /**
     * Urls of the images loaded for this list, cleared with the image memory cache.
     */
    public final Set<String> imageUrls = new HashSet<>();

    private OnItemClickListener onItemClickListener;
    private boolean animationEnable;
    private boolean loadMoreEnabled = true;

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        if (context == null) {
            context = recyclerView.getContext();
            inflater = LayoutInflater.from(context);
            imageLoader = new ImageLoader(context);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull BaseViewHolder holder, int position) {
        holder.itemView.setTag(R.id.rv_clicker_tag_obj_key, items.get(position));
        if (onItemClickListener != null)
            holder.itemView.setOnClickListener(onItemClickListener);
    }

    /**
     * With animation enabled, each row fades in as it is attached.
     */
    @Override
    public void onViewAttachedToWindow(@NonNull BaseViewHolder holder) {
        super.onViewAttachedToWindow(holder);
        if (animationEnable) {
            holder.itemView.setAlpha(0f);
            holder.itemView.animate().alpha(1f).setDuration(300).start();
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void setItems(List<T> newItems) {
        items.clear();
        if (!StringDateUtils.isEmpty(newItems))
            items.addAll(newItems);
        notifyDataSetChanged();
    }

    public void setList(List<T> newItems) {
        setItems(newItems);
    }

    /**
     * Adds to the end and rebinds the whole list (observers get onChanged).
     */
    public void addItems(List<T> newItems) {
        if (StringDateUtils.isEmpty(newItems))
            return;
        items.addAll(newItems);
        notifyDataSetChanged();
    }

    /**
     * Adds to the end as an inserted range, so only the new rows are bound.
     */
    public void appendItems(List<T> newItems) {
        if (StringDateUtils.isEmpty(newItems))
            return;
        int start = items.size();
        items.addAll(newItems);
        notifyItemRangeInserted(start, newItems.size());
    }

    public void clearItems() {
        int size = items.size();
        items.clear();
        notifyItemRangeRemoved(0, size);
    }

    public List<T> getItems() {
        return items;
    }

    public List<T> getDataList() {
        return items;
    }

    /**
     * Replaces the item at position; the new item is passed as the payload of the change.
     */
    public void setData(int position, T item) {
        items.set(position, item);
        notifyItemChanged(position, item);
    }

    /**
     * Null when the item is not a content item.
     */
    public ArticleData.ArticleType getArticleType(int position) {
        T item = items.get(position);
        return item instanceof ContentItem ? ((ContentItem) item).getType() : null;
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public void setAnimationEnable(boolean animationEnable) {
        this.animationEnable = animationEnable;
    }

    public void setLoadMoreEnabled(boolean loadMoreEnabled) {
        this.loadMoreEnabled = loadMoreEnabled;
    }

    /**
     * Resets the adapter to its initial, empty state.
     */
    public void onInit() {
        items.clear();
        imageUrls.clear();
    }
}
