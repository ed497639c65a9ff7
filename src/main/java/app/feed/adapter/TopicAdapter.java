/*
 * Fills the two-column topic grid that FeedAdapter builds for TermList rows, inflating each Term
 * into a TopicTitleHolder and binding it with a TopicBinder.
 */
package app.feed.adapter;

import android.view.View;
import android.view.ViewGroup;

import app.base.adapter.BaseListAdapter;
import app.base.holder.BaseViewHolder;
import app.feed.binder.TopicBinder;
import app.term.Term;
import viewholder.TopicTitleHolder;

import cn.qjm.lpm.R;

public class TopicAdapter extends BaseListAdapter<Term> {
    private TopicBinder topicBinder;

    @Override
    public void onBindViewHolder(BaseViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        Term item = items.get(position);
        if (item != null) {
            // The binder is made on the first non-null bind and reused for every later cell.
            if (topicBinder == null)
                topicBinder = new TopicBinder(context);
            this.topicBinder.bind((TopicTitleHolder) holder, item);
        }
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view =
                inflater.inflate(R.layout.layout_now_info_topic_item, parent, false);
        return new TopicTitleHolder(view);
    }
}
