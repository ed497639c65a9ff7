/*
 * When a video ad fails to play, falls back to a 4-second exit through startAdVideoTimer and logs
 * the error codes; returning false leaves the error unhandled.
 */
package cn.melrenia.qjm;

import android.media.MediaPlayer;

import org.xutils.common.util.LogUtil;

class BootAdErrorListener implements MediaPlayer.OnErrorListener {
    final BootAdLoader loader;

    BootAdErrorListener(BootAdLoader bootAdLoader) {
        this.loader = bootAdLoader;
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        this.loader.appStart.startAdVideoTimer(4000);
        LogUtil.e("视频广告播放错误:" + what + ",extra:" + extra);
        return false;
    }
}
