/*
 * Fills the cells of a FeedAdapter grid row with XsqItem entries, binding each through one lazily
 * made XsqItemAdapter, and reports per-cell widths in spans that the grid's span lookup reads on
 * every layout.
 */
package app.feed.adapter;

import android.view.View;
import android.view.ViewGroup;

import app.base.adapter.BaseListAdapter;
import app.base.holder.BaseViewHolder;
import viewholder.GridTextHolder;
import xsq.XsqItem;
import app.xsq.model.XsqSpanInfo;

import cn.qjm.lpm.R;
import cn.melrenia.qjm.adapter.repository.XsqItemAdapter;
import cn.melrenia.qjm.common.StringDateUtils;

import java.util.List;

public class GridTextAdapter extends BaseListAdapter<XsqItem> {
    private XsqItemAdapter gridTextBinder;

    @Override
    public void setItems(List<XsqItem> items) {
        super.setItems(items);
    }

    @Override
    public void onBindViewHolder(BaseViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        XsqItem item = items.get(position);
        if (item != null) {
            if (gridTextBinder == null)
                gridTextBinder = new XsqItemAdapter(context);
            gridTextBinder.bind((GridTextHolder) holder, item);
        }
    }

    public int getSpanSize(int position) {
        // An empty list or a position past the end spans 1; otherwise the width is the span in the
        // item's extra, which must be an XsqSpanInfo or the cast throws. E.g. a span of 2 makes
        // that cell cover two columns.
        if (!StringDateUtils.isEmpty(items) && position < items.size()) {
            XsqItem item = items.get(position);
            XsqSpanInfo spanInfo = (XsqSpanInfo) item.getExtra();
            return spanInfo.getSpan();
        }
        return 1;
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view =
                inflater.inflate(R.layout.xsq_gridlayout_text_item, parent, false);
        GridTextHolder holder = new GridTextHolder(view);
        return holder;
    }


}
