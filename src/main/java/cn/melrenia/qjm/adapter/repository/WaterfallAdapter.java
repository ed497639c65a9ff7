/*
 * Binds Article rows with a single image. The width is the screen width minus the item's side
 * paddings, halved for items whose target uses the waterfall layout, and 0 is passed as the height
 * to the URL builder.
 */
package cn.melrenia.qjm.adapter.repository;

import android.content.Context;

import cn.melrenia.qjm.R;
import cn.melrenia.qjm.common.StringDateUtils;

import app.article.Article;
import binder.BaseRecyclerAdapter;
import app.model.LayoutStyle;
import viewholder.DefaultHolder;

import java.util.HashMap;
import java.util.Map;

public class WaterfallAdapter extends ListNormalNewsRepo<DefaultHolder, Article> {

    /**
     * Static, so it is shared by all instances and emptied whenever any WaterfallAdapter is
     * constructed.
     */
    public final static Map<String, Integer> widthCache = new HashMap<>();

    public WaterfallAdapter(Context context) {
        super(context);
        widthCache.clear();
        int padding = this.context.getResources().getDimensionPixelSize(R.dimen.main_list_item_paddingleft)
                + this.context.getResources().getDimensionPixelSize(R.dimen.main_list_item_paddingright);
        // Unlike the other list adapters, only the width is fixed here.
        imageWidth = BaseRecyclerAdapter.screenWidth - padding;
    }

    @Override
    protected void bindImage(DefaultHolder holder, Article news) {
        String imgpath = news.getPicture();
        // The local copy shadows the field, so halving affects only this bind. For example, 1016
        // becomes 508 for waterfall items.
        int imageWidth = this.imageWidth;

        // 瀑布流布局时图片宽度减半
        if (news.getTarget() != null && LayoutStyle.Waterfall == news.getTarget().getLayoutStyle()) {
            imageWidth = this.imageWidth / 2;
        }

        if (!StringDateUtils.isBlankOrNull(imgpath)) {
            String cachePath = urlBuilder.buildUrl(imgpath, imageWidth, 0);
            imageLoader.load(holder.image, cachePath);
        } else {
            // A blank picture clears the image so a recycled row shows nothing stale.
            imageLoader.clear(holder.image);
        }
    }
}
