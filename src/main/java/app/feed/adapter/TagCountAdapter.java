/*
 * Shows Term items as '#'-prefixed names next to their relationship count, with no click handling.
 */
package app.feed.adapter;

import android.view.View;
import android.view.ViewGroup;

import app.base.adapter.BaseListAdapter;
import app.base.holder.BaseViewHolder;
import app.base.holder.TagCountHolder;
import app.term.Term;

import cn.qjm.lpm.R;

public class TagCountAdapter extends BaseListAdapter<Term> {

    @Override
    public void onBindViewHolder(BaseViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        Term item = items.get(position);
        if (item != null) {
            TagCountHolder info = (TagCountHolder) holder;
            info.tagText.setText("#" + item.getName());
            // The int count becomes text by concatenation with a fixed suffix, e.g. 12 then the
            // suffix; an int passed alone to setText would be read as a resource id.
            info.discussCount.setText(item.getRelationshipCount() + "讨论");
        }
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view =
                inflater.inflate(R.layout.layout_tag_list_item, parent, false);
        TagCountHolder holder = new TagCountHolder(view);
        return holder;
    }
}
