package cn.melrenia.qjm.compotent.gsyvideoplayer;

import android.content.Context;

import com.shuyu.gsyvideoplayer.video.StandardGSYVideoPlayer;

/**
 * The player inside FloatingVideoView. It shows no start button, so every touch reaches the
 * floating window, which drags, clicks and closes.
 */
public class FloatingVideoPlayer extends StandardGSYVideoPlayer {

    public FloatingVideoPlayer(Context context) {
        super(context);
    }

    @Override
    protected void onStateChanged() {
        super.onStateChanged();
        mStartButton.setVisibility(GONE);
    }
}
