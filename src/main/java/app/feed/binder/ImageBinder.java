/*
 * Fills a news row holder from an Article that is a short post. The holder's class decides how
 * many image slots exist, and each slot gets the post's image at the same index or is cleared.
 * When the item is also a PostInfo, new horizontal tag and like adapters are attached to the
 * holder's nested lists on every bind.
 */
package app.feed.binder;

import android.content.Context;
import android.widget.ImageView;

import androidx.recyclerview.widget.LinearLayoutManager;

import app.article.Article;
import app.article.ArticleCollection;
import app.feed.adapter.LikeAdapter;
import app.feed.adapter.TagAdapter;
import app.model2.PostInfo;
import binder.BaseRecyclerAdapter;
import user.User;
import viewholder.NewsImage2Holder;
import viewholder.NewsImage3Holder;
import viewholder.NewsImage4Holder;
import viewholder.NewsImage5Holder;
import viewholder.NewsImage6Holder;
import viewholder.NewsImage7Holder;
import viewholder.NewsImage8Holder;
import viewholder.NewsImage9Holder;
import viewholder.NewsViewHolder;

import cn.melrenia.qjm.common.IntentRouter;
import cn.melrenia.qjm.common.StringDateUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Binds a short post ("此刻") row: author header, text, up to nine pictures, counters, and the
 * like and tag lists. A tap on the row opens the post.
 */
public class ImageBinder extends BaseRecyclerAdapter<NewsViewHolder, ArticleCollection> {

    public ImageBinder(Context context) {
        super(context);
    }

    /**
     * The image views the holder class has, in order; each image-count holder extends the one
     * with one image less.
     */
    private List<ImageView> imageViews(NewsViewHolder holder) {
        // mainImage always comes first, so a plain NewsViewHolder yields one slot. A
        // NewsImage3Holder also passes the NewsImage2Holder check because it extends that class,
        // giving mainImage, image2 and image3.
        List<ImageView> views = new ArrayList<>();
        views.add(holder.mainImage);
        if (holder instanceof NewsImage2Holder) views.add(((NewsImage2Holder) holder).image2);
        if (holder instanceof NewsImage3Holder) views.add(((NewsImage3Holder) holder).image3);
        if (holder instanceof NewsImage4Holder) views.add(((NewsImage4Holder) holder).image4);
        if (holder instanceof NewsImage5Holder) views.add(((NewsImage5Holder) holder).image5);
        if (holder instanceof NewsImage6Holder) views.add(((NewsImage6Holder) holder).image6);
        if (holder instanceof NewsImage7Holder) views.add(((NewsImage7Holder) holder).image7);
        if (holder instanceof NewsImage8Holder) views.add(((NewsImage8Holder) holder).image8);
        if (holder instanceof NewsImage9Holder) views.add(((NewsImage9Holder) holder).image9);
        return views;
    }

    @Override
    public void bind(NewsViewHolder holder, ArticleCollection item) {
        // Items bound here must be Articles; any other ArticleCollection throws
        // ClassCastException.
        Article post = (Article) item;
        // getVideo returns the post's author as a User. Without an author, the header is emptied
        // so a recycled row shows no previous author.
        User author = post.getVideo();
        if (author != null) {
            holder.headerTitle.setText(author.getTitle());
            if (!StringDateUtils.isBlankOrNull(author.getPicture()))
                imageLoader.load(holder.headerPic, author.getPicture());
            else
                imageLoader.clear(holder.headerPic);
        } else {
            holder.headerTitle.setText("");
            imageLoader.clear(holder.headerPic);
        }
        holder.headerDate.setText(post.getFormattedTime());
        // A short post has no title; its text is the parsed "desc", kept in content.
        holder.title.setText(post.getContent());
        // Counters as the parser stores them: "hit" in praiseCount, "likeCount" in rank,
        // "shareCount" in likeCount.
        holder.views.setText(String.valueOf(post.getPraiseCount()));
        holder.likeCount.setText(String.valueOf(post.getRank()));
        holder.commentCount.setText(String.valueOf(post.getCommentCount()));
        holder.shareCount.setText(String.valueOf(post.getLikeCount()));

        // names holds the post's picture urls in display order.
        List<String> names = post.getNames();
        List<ImageView> views = imageViews(holder);
        // Example: a four-slot holder with two urls loads slots 0 and 1 and clears slots 2 and 3.
        // Urls beyond the last slot are not shown.
        for (int i = 0; i < views.size(); i++) {
            ImageView view = views.get(i);
            // A layout may lack a slot's view. Such slots are skipped, but they still use up their
            // index.
            if (view == null)
                continue;
            if (i < names.size()) {
                imageLoader.load(view, names.get(i));
            } else {
                imageLoader.clear(view);
            }
        }

        if (item instanceof PostInfo) {
            PostInfo postInfo = (PostInfo) item;
            if (holder.tagList != null) {
                // Creating the adapters again on every bind means a recycled row never shows the
                // previous post's tags or likes.
                TagAdapter tagAdapter = new TagAdapter();
                holder.tagList.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
                holder.tagList.setAdapter(tagAdapter);
                tagAdapter.setItems(postInfo.getTagList());
            }
            if (holder.likeList != null) {
                LikeAdapter likeAdapter = new LikeAdapter();
                holder.likeList.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
                holder.likeList.setAdapter(likeAdapter);
                likeAdapter.setItems(postInfo.getLikeList());
            }
        }
        // This replaces any listener left from an earlier bind.
        holder.itemView.setOnClickListener(v -> IntentRouter.openDetail(v.getContext(), post));
    }
}
