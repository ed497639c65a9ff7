/*
 * Caches the nested RecyclerView for a topic-list item. This holder only finds the view and
 * configures nothing on it.
 */
package viewholder;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.base.holder.BaseViewHolder;

import cn.qjm.lpm.R;

public class TopicListHolder extends BaseViewHolder {
    public RecyclerView topicList;
    public TopicListHolder(View itemView) {
        super(itemView);
        topicList = itemView.findViewById(R.id.lv_list_topic);
    }
}
