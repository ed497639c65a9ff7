/*
 * Sizes the video ad once the player is prepared. It scales the video to the screen width and
 * hides the bottom bar when the scaled height exceeds the video view's height. It then installs
 * BootAdInfoListener with the display time. Example: a 1080×1920 video on a 1080-wide screen gives
 * a height of 1920, so with a 1700-pixel view the bar is hidden.
 */
package cn.melrenia.qjm;

import android.media.MediaPlayer;
import android.view.View;
import android.view.ViewGroup;

import cn.melrenia.qjm.common.StorageUtils;

class BootAdPreparedListener implements MediaPlayer.OnPreparedListener {
    final BootAdLoader loader;
    final ViewGroup group;
    final int displayTime;

    BootAdPreparedListener(BootAdLoader bootAdLoader, ViewGroup bottomBar, int finalDisplayTime) {
        this.loader = bootAdLoader;
        this.group = bottomBar;
        this.displayTime = finalDisplayTime;
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        int videoViewHeight = this.loader.appStart.adVideoView.getHeight();
        float videoWidth = mediaPlayer.getVideoWidth();
        float videoHeight = mediaPlayer.getVideoHeight();
        float screenWidth = StorageUtils.getScreenWidth();
        // 根据屏幕宽度和视频的宽高比计算视频的高度
        float calculatedVideoHeight = (videoHeight * screenWidth) / videoWidth;
        //根据算出的视频高度决定是否显示底部栏
        if (calculatedVideoHeight > videoViewHeight) {
            this.group.setVisibility(View.GONE);
        }
        this.loader.appStart.adVideoView.setVideoSize(Math.round(screenWidth), Math.round(calculatedVideoHeight));
        // 视频开始渲染后去掉背景色并开始计时
        mediaPlayer.setOnInfoListener(new BootAdInfoListener(this));

    }
}
