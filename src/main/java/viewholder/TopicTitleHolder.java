/*
 * Caches the topic title text view once when the holder is created, so each bind only needs to set
 * its text.
 */
package viewholder;

import android.view.View;
import android.widget.TextView;

import app.base.holder.BaseViewHolder;

import cn.qjm.lpm.R;

/**
 * 文章主题
 */
public class TopicTitleHolder extends BaseViewHolder {
    public TextView titleText;
    public TopicTitleHolder(View itemView) {
        super(itemView);
        titleText = itemView.findViewById(R.id.tv_topic_title);//主题
    }
}
