/*
 * Binds a Term into a topic title cell and makes the whole cell open that topic's tag page, using
 * its id and title.
 */
package app.feed.binder;

import android.content.Context;

import app.term.Term;
import binder.BaseRecyclerAdapter;
import viewholder.TopicTitleHolder;

import cn.melrenia.qjm.common.IntentRouter;

/**
 * Topic cell: the topic title; a tap opens the topic.
 */
public class TopicBinder extends BaseRecyclerAdapter<TopicTitleHolder, Term> {

    public TopicBinder(Context context) {
        super(context);
    }

    @Override
    public void bind(TopicTitleHolder holder, Term item) {
        holder.titleText.setText(item.getTitle());
        // The binder's stored context is used here, not the tapped view's context.
        holder.itemView.setOnClickListener(v -> IntentRouter.openTag(context, item.getId(), item.getTitle()));
    }
}
