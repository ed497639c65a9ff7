/*
 * Binds Article rows with up to three images side by side. The shared tile size is computed on the
 * first bind while imageWidth or imageHeight is still -1, then reused for every later row. Each
 * image URL is built for that size, loaded into its slot and added to imageUrls.
 */
package cn.melrenia.qjm.adapter.repository;

import android.content.Context;

import cn.melrenia.qjm.R;

import app.article.Article;
import binder.BaseRecyclerAdapter;
import viewholder.PictureGroupHolder;

import java.util.List;

public class PictureGroupAdapter extends ListNormalNewsRepo<PictureGroupHolder, Article> {


    public PictureGroupAdapter(Context context) {
        super(context);
    }

    @Override
    protected void bindImage(PictureGroupHolder holder, Article news) {

        boolean resetSize = false;
        // The first article that has images fixes the tile size for all rows, based on its image
        // count.
        if (imageWidth == -1 || imageHeight == -1) {
            resetSize = true;
        }

        if (resetSize) {

            float imageCount = news.getNames().size();
            // With no images and no size yet, it returns without touching the slots. The size
            // stays unset for the next row.
            if (imageCount <= 0) {
                return;
            }

            // Example: screen 1080, paddings 32 + 32, cut 8, three images. That gives 1080 - 64 -
            // 16 = 1000 and 1000 / 3 = 333.3, so width 333 and height round(222.2) = 222.
            float padding = context.getResources().getDimensionPixelSize(R.dimen.main_list_item_paddingleft)
                    + context.getResources().getDimensionPixelSize(R.dimen.main_list_item_paddingright);

            float cutoff = (imageCount - 1) * context.getResources().getDimensionPixelSize(R.dimen.main_list_picturegroup_cut);

            float screenWidht = (float) BaseRecyclerAdapter.screenWidth - padding - cutoff;
            float imageOneWidth = screenWidht / imageCount;

            imageHeight = Math.round(imageOneWidth / 1.5f);
            imageWidth = Math.round(imageOneWidth);
        }
        List<String> list = news.getNames();
        // Clears slots this article will not fill, so a recycled row shows no stale pictures.
        if (list.size() < 3) {
            imageLoader.clear(holder.thirdImage);
        }
        if (list.size() < 2) {
            imageLoader.clear(holder.secondImage);
        }

        // 按图片数量依次向下加载
        switch (list.size()) {
            case 3:
                String imgpath2 = list.get(2);
                String cachePath2 = urlBuilder.buildUrl(imgpath2, imageWidth, imageHeight);
                imageLoader.load(holder.thirdImage, cachePath2);
                imageUrls.add(cachePath2);
            case 2:
                String imgpath1 = list.get(1);
                String cachePath1 = urlBuilder.buildUrl(imgpath1, imageWidth, imageHeight);
                imageLoader.load(holder.secondImage, cachePath1);
                imageUrls.add(cachePath1);
            case 1:
                String imgpath0 = list.get(0);
                String cachePath0 = urlBuilder.buildUrl(imgpath0, imageWidth, imageHeight);
                imageLoader.load(holder.image, cachePath0);
                imageUrls.add(cachePath0);
                break;
            default:
                imageLoader.clear(holder.image);
                imageLoader.clear(holder.secondImage);
                imageLoader.clear(holder.thirdImage);
                break;

        }
    }


}
