/*
 * Shows a NewsItem's title in a CatalogNameHolder, hiding the text view entirely when the title is
 * blank or null.
 */
package app.news.adapter;

import android.content.Context;
import android.view.View;

import cn.melrenia.qjm.common.StringDateUtils;

import holder.CatalogNameHolder;

import binder.BaseRecyclerAdapter;

import app.news.model.NewsItem;

public class NewsTitleAdapter extends BaseRecyclerAdapter<CatalogNameHolder, NewsItem> {

    public NewsTitleAdapter(Context context) {
        super(context);
    }

    @Override
    public void bind(CatalogNameHolder holder, NewsItem item) {
        String text = item.getTitle();
        if (!StringDateUtils.isBlankOrNull(text)) {
            holder.textView.setVisibility(View.VISIBLE);
            holder.textView.setText(text);
        } else {
            // GONE rather than INVISIBLE so an empty title takes no layout space.
            holder.textView.setVisibility(View.GONE);
        }
    }
}
