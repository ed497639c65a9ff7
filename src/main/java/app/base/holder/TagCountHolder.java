package app.base.holder;

import android.view.View;
import android.widget.TextView;

import cn.qjm.lpm.R;

/**
 * Tag row with its name and its discussion count.
 */
public class TagCountHolder extends BaseViewHolder {
    public TextView tagText;
    public TextView discussCount;

    public TagCountHolder(View itemView) {
        super(itemView);
        tagText = itemView.findViewById(R.id.tv_tag);
        discussCount = itemView.findViewById(R.id.tv_discuss_count);
    }
}
