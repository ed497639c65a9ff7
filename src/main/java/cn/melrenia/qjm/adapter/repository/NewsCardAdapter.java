/*
 * Binds SpecialContent cards. bindTitle shows either a full-width title banner image or the base
 * class's text title, then calls bindImages to fill up to two picture slots with their titles.
 * bindInfo and bindImage are empty overrides, so all image work runs through bindTitle. Each
 * loaded URL is also appended to the inherited imageUrls list.
 */
package cn.melrenia.qjm.adapter.repository;

import android.content.Context;
import android.view.View;

import cn.melrenia.qjm.R;
import cn.melrenia.qjm.common.StringDateUtils;

import binder.BaseRecyclerAdapter;
import com.bumptech.glide.request.RequestOptions;
import app.news.model.NewsItem;
import special.SpecialContent;
import viewholder.SpecialHolder;

import java.util.List;

public class NewsCardAdapter extends ListNormalNewsRepo<SpecialHolder, SpecialContent> {

    /**
     * Banner height is 2/25 of screen width in integer math. For example, 1080 px gives 2160 / 25
     * = 86 px.
     */
    private final int thumbHeight = BaseRecyclerAdapter.screenWidth * 2 / 25;


    public NewsCardAdapter(Context context) {
        super(context);
    }

    @Override
    protected void bindInfo(SpecialHolder holder, SpecialContent news) {

    }

    /**
     * Exactly one picture fills the first slot and hides the second. Two pictures fill both slots.
     * Any other count, zero or more than two, hides and clears both slots and their titles and
     * returns early.
     */
    private void bindImages(SpecialHolder holder, SpecialContent article) {
        List<NewsItem> refList = article.getPictures();
        // The one-picture branch is empty and falls through to the shared first-slot code after
        // this chain.
        if (refList.size() == 1) {
        } else if (refList.size() == 2) {
            holder.secondTitle.setVisibility(View.VISIBLE);
            holder.secondImage.setVisibility(View.VISIBLE);

            String path1 = refList.get(1).getPicture();

            // The second slot uses the inherited imageWidth and imageHeight. Its URL is added to
            // imageUrls like the first.
            String cachePath0 = BaseRecyclerAdapter.urlBuilder.buildUrl(path1, imageWidth, imageHeight);
            imageLoader.load(holder.secondImage, cachePath0);
            holder.secondTitle.setText(refList.get(1).getTitle());
            imageUrls.add(cachePath0);
        } else {
            holder.secondTitle.setVisibility(View.GONE);
            holder.secondImage.setVisibility(View.GONE);
            holder.firstTitle.setVisibility(View.GONE);
            holder.firstImage.setVisibility(View.GONE);
            // holder.image is cleared only when hidden; a visible banner was just loaded by
            // bindTitle before calling this method.
            if (holder.image.getVisibility() != View.VISIBLE) {
                imageLoader.clear(holder.image);
            }
            imageLoader.clear(holder.secondImage);
            imageLoader.clear(holder.firstImage);
            holder.firstTitle.setText("");
            holder.secondTitle.setText("");
            return;
        }
        // Hides a second slot that may still be visible from a recycled two-picture card.
        if (refList.size() == 1) {
            holder.secondTitle.setVisibility(View.GONE);
            holder.secondImage.setVisibility(View.GONE);
        }
        holder.firstTitle.setVisibility(View.VISIBLE);
        holder.firstImage.setVisibility(View.VISIBLE);

        String path0 = refList.get(0).getPicture();
        String cachePath1 = BaseRecyclerAdapter.urlBuilder.buildUrl(path0, imageWidth, imageHeight);
        imageLoader.load(holder.firstImage, cachePath1);
        holder.firstTitle.setText(refList.get(0).getTitle());
        imageUrls.add(cachePath1);
    }


    @Override
    protected void bindImage(SpecialHolder holder, SpecialContent news) {
    }

    @Override
    protected void bindTitle(SpecialHolder holder, SpecialContent special) {
        // A non-blank title image hides the text title and loads a centre-cropped banner at screen
        // width by thumbHeight, with a placeholder logo.
        if (!StringDateUtils.isBlankOrNull(special.getTitleImage())) {
            holder.titleLayout.setVisibility(View.GONE);
            holder.image.setVisibility(View.VISIBLE);
            RequestOptions requestOptions = RequestOptions.placeholderOf(R.drawable.default_specia_logo)
                    .centerCrop();
            String cachePath = BaseRecyclerAdapter.urlBuilder.buildUrl(special.getTitleImage(), BaseRecyclerAdapter.screenWidth, thumbHeight);
            imageLoader.loadWithOptions(holder.image, requestOptions, cachePath);
        } else {
            // With no title image, the banner is hidden and cleared so a recycled card shows no
            // old banner. The base class then binds the text title.
            holder.image.setVisibility(View.GONE);
            imageLoader.clear(holder.image);
            holder.titleLayout.setVisibility(View.VISIBLE);
            super.bindTitle(holder, special);
        }

        // Runs in both title modes, after the banner's visibility has been set.
        bindImages(holder, special);
    }

}
