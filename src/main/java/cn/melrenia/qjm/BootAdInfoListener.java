/*
 * Waits for the first rendered video frame, then clears the video view's background and starts the
 * display timer with the time captured by BootAdPreparedListener. Display time therefore counts
 * from visible playback, not from preparation, and every info event returns true.
 */
package cn.melrenia.qjm;

import android.graphics.Color;
import android.media.MediaPlayer;

class BootAdInfoListener implements MediaPlayer.OnInfoListener {
    final BootAdPreparedListener preparedListener;

    BootAdInfoListener(BootAdPreparedListener bootAdPreparedListener) {
        this.preparedListener = bootAdPreparedListener;
    }

    @Override
    public boolean onInfo(MediaPlayer mediaPlayer, int what, int extra) {
        if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
            this.preparedListener.loader.appStart.adVideoView.setBackgroundColor(Color.TRANSPARENT);
            this.preparedListener.loader.appStart.startAdVideoTimer(preparedListener.displayTime);
        }
        return true;
    }
}
