/*
 * View holder for one page of the vertical live pager. It looks up the player and the four action
 * buttons once by id, so the binder can reach them without searching the view tree again.
 */
package app.live.holder;

import android.view.View;

import app.base.holder.BaseViewHolder;

import cn.melrenia.qjm.compotent.gsyvideoplayer.CustomCoverVideoPlayer;

import cn.qjm.lpm.R;

/**
 * Page of the vertical live pager: the player and the like, comment, room and share actions.
 */
public class LiveVerticalViewHolder extends BaseViewHolder {
    public CustomCoverVideoPlayer videoPlayer;
    public View likeView;
    public View commentView;
    public View roomView;
    public View shareView;

    public LiveVerticalViewHolder(View itemView) {
        super(itemView);
        // findViewById returns null for an id that is absent from the inflated layout, so each
        // field is null in a layout that lacks that view.
        videoPlayer = itemView.findViewById(R.id.live_video_player);
        likeView = itemView.findViewById(R.id.btn_like);
        commentView = itemView.findViewById(R.id.btn_comment);
        roomView = itemView.findViewById(R.id.btn_room);
        shareView = itemView.findViewById(R.id.btn_share);
    }
}
