package viewholder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.base.holder.BaseViewHolder;

import cn.melrenia.qjm.common.ImageLoader;

import cn.qjm.lpm.R;

/**
 * Holder for a plain news row: title, picture and date. An id missing from the layout leaves its
 * field null, so binders check before use.
 */
public class DefaultHolder extends BaseViewHolder {
    /**
     * 标题
     */
    public TextView title;
    /**
     * 主图
     */
    public ImageView image;
    /**
     * 日期
     */
    public TextView date;

    public DefaultHolder(View itemView) {
        super(itemView);
        title = itemView.findViewById(R.id.main_news_listitem_title);
        image = itemView.findViewById(R.id.main_news_listitem_image);
        date = itemView.findViewById(R.id.main_news_listitem_date);
    }

    /**
     * Cancels the picture load when the row is recycled, so a late image does not land in it.
     */
    public void recycle() {
        if (image != null)
            new ImageLoader(itemView.getContext()).clear(image);
    }
}
