/*
 * Shows each topic as a checkable chip with a title wrapped in # marks, and writes each chip's
 * checked state back into the item's selected flag.
 */
package app.feed.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import app.base.adapter.BaseListAdapter;
import app.base.holder.BaseViewHolder;
import app.term.Term;

import cn.qjm.lpm.R;
import cn.melrenia.qjm.common.StringDateUtils;

import viewholder.TopicChipHolder;

/**
 *
 * 话题适配器
 */
public class TopicAdapter2 extends BaseListAdapter<Term> {

    @Override
    public void onInit() {
        super.onInit();
    }

    @Override
    public void onBindViewHolder(BaseViewHolder baseholder, int position) {
        super.onBindViewHolder(baseholder, position);
        Term item = data.get(position);
        TopicChipHolder holder = (TopicChipHolder) baseholder;

        if (item != null && !StringDateUtils.isBlankOrNull(item.getTitle())) {
            holder.topicChip.setVisibility(View.VISIBLE);
            // The listener is set before setChecked below, so restoring the checked state also
            // writes that same value back into the item.
            holder.topicChip.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Uses the holder's position at toggle time, so a chip toggled after rows
                    // shift updates the matching item.
                    data.get(holder.getPosition()).setSelected(isChecked);
                }
            });
            String title = item.getTitle();
            // A title without a leading # gets one on both sides: "news" becomes "#news#", while
            // "#news" stays unchanged.
            if (!title.startsWith("#"))
                title = "#" + title + "#";

            holder.topicChip.setText(title);

            holder.topicChip.setChecked(item.isSelected());
        } else {
            // The listener is cleared first, so unchecking a hidden chip changes no item's
            // selected flag.
            holder.topicChip.setOnCheckedChangeListener(null);
            holder.topicChip.setChecked(false);
            holder.topicChip.setVisibility(View.GONE);
            holder.topicChip.setOnClickListener(null);
        }
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout
                .layout_post_now_info_topic_item, parent, false);
        return new TopicChipHolder(view);
    }
}
