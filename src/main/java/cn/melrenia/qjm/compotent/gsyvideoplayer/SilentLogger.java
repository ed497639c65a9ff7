/*
 * Gives the video player a VideoAllCallBack that reacts to nothing, so it can be passed wherever a
 * callback is required without adding behaviour.
 */
package cn.melrenia.qjm.compotent.gsyvideoplayer;

import com.shuyu.gsyvideoplayer.listener.VideoAllCallBack;

/**
 * Accepts every VideoAllCallBack call and discards it, with tag and args ignored. Every method
 * must stay a no-op, and any method added to the interface needs a matching empty override here
 * for this class to compile.
 */
public class SilentLogger implements VideoAllCallBack {
    @Override
    public void onEnterSmallWidget(String tag, Object... args) {
    }

    @Override
    public void onClickStop(String tag, Object... args) {
    }

    @Override
    public void onClickBlankFullscreen(String tag, Object... args) {
    }

    @Override
    public void onStartPrepared(String tag, Object... args) {
    }

    @Override
    public void onTouchScreenSeekVolume(String tag, Object... args) {
    }

    @Override
    public void onClickSeekbar(String tag, Object... args) {
    }

    @Override
    public void onClickBlank(String tag, Object... args) {
    }

    @Override
    public void onTouchScreenSeekPosition(String tag, Object... args) {
    }

    @Override
    public void onTouchScreenSeekLight(String tag, Object... args) {
    }

    @Override
    public void onClickStartIcon(String tag, Object... args) {
    }

    /**
     * Completion reaches here and is dropped, so any reaction to a finished video has to come from
     * some other listener.
     */
    @Override
    public void onComplete(String tag, Object... args) {
    }

    @Override
    public void onClickStartError(String tag, Object... args) {
    }

    /**
     * Entering and quitting fullscreen both pass through with no effect.
     */
    @Override
    public void onEnterFullscreen(String tag, Object... args) {
    }

    @Override
    public void onQuitFullscreen(String tag, Object... args) {
    }

    @Override
    public void onQuitSmallWidget(String tag, Object... args) {
    }

    /**
     * Prepared events are dropped, so readiness to play is not signalled anywhere through this
     * object.
     */
    @Override
    public void onPrepared(String tag, Object... args) {
    }

    @Override
    public void onClickStartThumb(String tag, Object... args) {
    }

    @Override
    public void onClickResumeFullscreen(String tag, Object... args) {
    }

    @Override
    public void onAutoComplete(String tag, Object... args) {
    }

    @Override
    public void onClickResume(String tag, Object... args) {
    }

    @Override
    public void onClickSeekbarFullscreen(String tag, Object... args) {
    }

    @Override
    public void onClickStopFullscreen(String tag, Object... args) {
    }

    /**
     * Playback errors are discarded like every other event, so a failure leaves no trace through
     * this callback.
     */
    @Override
    public void onPlayError(String tag, Object... args) {
    }
}
