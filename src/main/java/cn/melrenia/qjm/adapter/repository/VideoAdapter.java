/*
 * Binds VodInfo entries to VideoHolder rows that contain a CustomCoverVideoPlayer. Each row gets a
 * full-width 16:9 cover that opens the item when tapped, the title, and a play tag and position.
 * holder.bindVideo is then called with the vod id, position and item.
 */
package cn.melrenia.qjm.adapter.repository;

import android.content.Context;
import android.view.View;

import cn.melrenia.qjm.R;
import cn.melrenia.qjm.common.IntentRouter;
import cn.melrenia.qjm.compotent.gsyvideoplayer.CustomCoverVideoPlayer;

import binder.BaseRecyclerAdapter;
import model.video.VodInfo;
import viewholder.VideoHolder;

public class VideoAdapter extends ListNormalNewsRepo<VideoHolder, VodInfo> {

    public VideoAdapter(Context context) {
        super(context);

        // Example: screen 1080 and paddings 32 + 32 give width 1016 and height 1016 * 9 / 16 = 571
        // in integer math.
        int padding = this.context.getResources().getDimensionPixelSize(R.dimen.main_list_item_paddingleft)
                + this.context.getResources().getDimensionPixelSize(R.dimen.main_list_item_paddingright);

        imageWidth = BaseRecyclerAdapter.screenWidth - padding;
        imageHeight = imageWidth * 9 / 16;
    }

    @Override
    protected void bindImage(VideoHolder holder, VodInfo v) {
        int position = holder.getAdapterPosition();
        String vod_remarks = v.getPicture();
        String vod_id = v.getVodId();

        // The old cover is cleared first so a recycled row does not show the previous video's
        // image.
        holder.player.clearCoverImage();
        // The play tag and play position tie this player to its adapter row, which list-based
        // GSYVideoPlayer setups use to track the playing item.
        holder.player.setPlayTag(CustomCoverVideoPlayer.class.getName());
        holder.player.setPlayPosition(holder.getAdapterPosition());

        holder.player.setTitle(v.getTitle());

        // The cover URL is built at the full-width 16:9 size computed in the constructor.
        String coverUrl = BaseRecyclerAdapter.urlBuilder.buildUrl(vod_remarks, imageWidth, imageHeight);
        holder.player.loadCover(coverUrl, R.drawable.default_placeholder_pic, new View.OnClickListener() {
            @Override
            public void onClick(View v1) {
                IntentRouter.openItem(VideoAdapter.this.context, v);
            }
        });

        holder.bindVideo(vod_id, position, v);
    }
}
