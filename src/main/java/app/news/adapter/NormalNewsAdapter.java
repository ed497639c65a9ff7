/*
 * Binds thumbnails for normal news list items; the thumbnail size is fixed once from the screen
 * width in the constructor, and header and footer binding do nothing.
 */
package app.news.adapter;

import android.content.Context;

import cn.qjm.lpm.R;
import cn.melrenia.qjm.adapter.repository.ListNormalNewsRepo;
import cn.melrenia.qjm.common.ImageLoader;
import cn.melrenia.qjm.common.StringDateUtils;

import viewholder.DefaultHolder;

import binder.BaseRecyclerAdapter;

import app.news.model.NewsItem;

public class NormalNewsAdapter extends ListNormalNewsRepo<DefaultHolder,NewsItem> {
    /**
     * 加载 Repo 时的上下文
     */
    public NormalNewsAdapter(Context context) {
        super(context);
        // Total horizontal padding of a list item, left plus right.
        int padding = mContext.getResources().getDimensionPixelSize(R.dimen.main_list_item_paddingleft) + mContext.getResources().getDimensionPixelSize(R.dimen.main_list_item_paddingright);
        // Thumbnail is half of the padded screen width and 45/26 as tall; e.g. a 1080 px screen
        // with 40 px padding gives 520 × 900.
        thumbWidth = (BaseRecyclerAdapter.screenWidth - padding) / 2;
        thumbHeight = thumbWidth * 45 / 26;
    }

    @Override
    protected void bindHeader(DefaultHolder holder, NewsItem item) {

    }

    @Override
    protected void bindFooter(DefaultHolder holder, NewsItem item) {

    }

    @Override
    protected void bindImage(DefaultHolder holder, final NewsItem item) {
        // The thumbnail URL is taken from the item's summary field.
        String url = item.getSummary();
        if (!StringDateUtils.isBlankOrNull(url)) {
            //设置缩略图
            ImageLoader loader = new ImageLoader(mContext);
            loader.load(holder.image, BaseRecyclerAdapter.thumbUrlHelper.buildUrl(url, thumbWidth, thumbHeight));
        } else {
            // Clears the image when there is no URL so a recycled holder does not keep the
            // previous item's picture.
            imageHelper.clear(holder.image);
        }
    }
}
