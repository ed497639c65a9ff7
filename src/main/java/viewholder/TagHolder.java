/*
 * Caches the tag text view once per holder, so binding a tag item only sets the text and needs no
 * view lookup.
 */
package viewholder;

import android.view.View;
import android.widget.TextView;

import app.base.holder.BaseViewHolder;

import cn.qjm.lpm.R;

/**
 * 标签类型holder
 */
public class TagHolder extends BaseViewHolder {
    public TextView tagText;
    public TagHolder(View itemView) {
        super(itemView);
        tagText = itemView.findViewById(R.id.tv_tag);
    }
}
