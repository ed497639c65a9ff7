/*
 * Shows Term items as hashtag labels: each row prefixes the term's name with '#' and, when tapped,
 * opens that tag through IntentRouter with its id and name.
 */
package app.feed.adapter;

import android.view.View;
import android.view.ViewGroup;

import app.base.adapter.BaseListAdapter;
import app.base.holder.BaseViewHolder;
import app.term.Term;
import viewholder.TagHolder;

import cn.qjm.lpm.R;
import cn.melrenia.qjm.common.IntentRouter;

public class TagAdapter extends BaseListAdapter<Term> {

    @Override
    public void onBindViewHolder(BaseViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        Term item = items.get(position);
        if (item != null) {
            TagHolder info = (TagHolder) holder;
            info.tagText.setText("#" + item.getName());
            // A new listener is set on every bind and captures this row's item, so a reused holder
            // opens the tag it now shows.
            info.tagText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    IntentRouter.openTag(context, item.getId(), item.getName());
                }
            });
        }
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view =
                inflater.inflate(R.layout.layout_now_info_tag_list_item, parent, false);
        TagHolder holder = new TagHolder(view);
        return holder;
    }
}
