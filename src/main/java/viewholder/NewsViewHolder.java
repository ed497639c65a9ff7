/*
 * Finds the views shared by news list items once, when the holder is created: the images, the
 * title, the header, the counters, and the like and tag lists. findViewById returns null for any
 * id missing from the inflated layout. A layout without rv_tag, for example, leaves tagList null,
 * so binders must check before use. The numbered image holders build on this class by adding
 * further images.
 */
package viewholder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.base.holder.BaseViewHolder;

import cn.qjm.lpm.R;

public class NewsViewHolder extends BaseViewHolder {
    /**
     * 主图
     */
    public ImageView mainImage;
    /**
     * 主要标题
     */
    public TextView title;
    /**
     * 头部标题
     */
    public TextView headerTitle;
    /**
     * 文章阅读量
     */
    public TextView views;
    /**
     * 文章点赞量
     */
    public TextView likeCount;
    /**
     * 文章评论量
     */
    public TextView commentCount;
    /**
     * 文章转发量
     */
    public TextView shareCount;
    /**
     * 头部日期
     */
    public TextView headerDate;
    /**
     * 头部图标
     */
    public ImageView headerPic;
    /**
     * 渲染点赞列表的组件
     */
    public RecyclerView likeList;

    /**
     * 渲染分类列表的组件
     */
    public RecyclerView tagList;

    /**
     * 点赞图标
     */
    public ImageView likeIcon;

    public NewsViewHolder(View itemView) {
        super(itemView);
        // im_image1 is stored as mainImage, and the numbered subclasses continue from im_image2.
        mainImage = itemView.findViewById(R.id.im_image1);
        title = itemView.findViewById(R.id.main_news_listitem_title);
        headerTitle = itemView.findViewById(R.id.header_title);
        views = itemView.findViewById(R.id.tv_views);
        likeCount = itemView.findViewById(R.id.tv_like);
        commentCount = itemView.findViewById(R.id.tv_comment);
        shareCount = itemView.findViewById(R.id.tv_share);
        headerDate = itemView.findViewById(R.id.header_date);
        headerPic = itemView.findViewById(R.id.header_pic);
        likeList = itemView.findViewById(R.id.rv_like);
        tagList = itemView.findViewById(R.id.rv_tag);
        likeIcon = itemView.findViewById(R.id.im_like_icon);
    }
}
