/*
 * Looks up the like text view once when the holder is created, so each bind reuses it without
 * searching the view tree.
 */
package viewholder;

import android.view.View;
import android.widget.TextView;

import app.base.holder.BaseViewHolder;

import cn.qjm.lpm.R;

/**
 * 话题点赞列表holder
 */
public class LikeHolder extends BaseViewHolder {
    public TextView likeText;
    public LikeHolder(View itemView) {
        super(itemView);
        likeText = itemView.findViewById(R.id.tv_like);
    }
}
