/*
 * View holder that exposes one horizontally scrolling RecyclerView, found by id when the holder is
 * created, so a binder can set its adapter directly.
 */
package app.base.holder;

import android.view.View;

import cn.melrenia.qjm.compotent.recyclerViewLibrary.HorizontalScrollRecyclerView;

import cn.qjm.lpm.R;

/**
 * Holds the horizontal list of the recommended-author row.
 */
public class HorizontalListHolder extends BaseViewHolder {
    public HorizontalScrollRecyclerView horizontalList;

    public HorizontalListHolder(View itemView) {
        super(itemView);
        horizontalList = itemView.findViewById(R.id.rv_recommendAuthors);
    }
}
