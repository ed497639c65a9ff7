/*
 * Holds the title TextView of one category row, looked up once when the holder is built so binding
 * code can set its text directly.
 */
package holder;

import android.view.View;
import android.widget.TextView;

import app.base.holder.BaseViewHolder;

import cn.melrenia.qjm.R;

/**
 * Category title row of a special page.
 */
public class CatalogNameHolder extends BaseViewHolder {
    public TextView textView;

    public CatalogNameHolder(View itemView) {
        super(itemView);
        textView = itemView.findViewById(R.id.tv_catalog_name);
    }
}
