package holder;

import android.view.View;
import android.widget.TextView;

import app.base.holder.BaseViewHolder;

import cn.melrenia.qjm.R;

/**
 * "Load more" row, used by the special page categories and by the comment list.
 */
public class CommentLoadMoreHolder extends BaseViewHolder {
    public TextView textView;

    public CommentLoadMoreHolder(View itemView) {
        super(itemView);
        textView = itemView.findViewById(R.id.tv_load_more);
    }
}
