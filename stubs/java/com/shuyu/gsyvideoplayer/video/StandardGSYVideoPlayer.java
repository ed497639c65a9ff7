// Stand-in for GSYVideoPlayer (com.shuyu.gsyvideoplayer.video.StandardGSYVideoPlayer), not served by
// the registry. It plays the URL it is given through the framework's VideoView (MediaPlayer), with
// GSY's play states, a cover (thumb) area, a title, a start button and a loading indicator.
package com.shuyu.gsyvideoplayer.video;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.shuyu.gsyvideoplayer.GSYVideoManager;
import com.shuyu.gsyvideoplayer.listener.VideoAllCallBack;
import com.shuyu.gsyvideoplayer.utils.GSYVideoType;

import java.io.File;
import java.util.Map;

public class StandardGSYVideoPlayer extends FrameLayout {

    public static final int CURRENT_STATE_NORMAL = 0;
    public static final int CURRENT_STATE_PREPAREING = 1;
    public static final int CURRENT_STATE_PLAYING = 2;
    /**
     * GSY also has a buffering state (3), which has no constant here and is never entered, so a
     * stalled stream still reports PLAYING.
     */
    public static final int CURRENT_STATE_PAUSE = 5;
    public static final int CURRENT_STATE_AUTO_COMPLETE = 6;
    public static final int CURRENT_STATE_ERROR = 7;

    // -1 until a URL is set up.
    protected int mCurrentState = -1;
    /**
     * GSY's manager uses the play position and tag to tell which list item is playing; here they
     * are only stored, and nothing but getPlayPosition reads them back.
     */
    protected int mPlayPosition = -22;
    protected String mPlayTag = "";
    protected String mUrl;
    protected String mTitle;
    protected Map<String, String> mMapHeadData;
    protected long mSeekOnStart;
    protected boolean mThumbPlay;
    protected boolean mNeedShowWifiTip = true;
    protected VideoAllCallBack mVideoAllCallBack;

    protected final VideoView mVideoView;
    protected final FrameLayout mThumbImageViewLayout;
    protected final TextView mTitleTextView;
    protected final ProgressBar mLoadingProgressBar;
    protected final ImageView mStartButton;

    private MediaPlayer mediaPlayer;
    private int pausedPosition;
    private int videoWidth;
    private int videoHeight;

    public StandardGSYVideoPlayer(Context context) {
        this(context, null);
    }

    public StandardGSYVideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.BLACK);

        mVideoView = new VideoView(context);
        addView(mVideoView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
        mThumbImageViewLayout = new FrameLayout(context);
        addView(mThumbImageViewLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mTitleTextView = new TextView(context);
        mTitleTextView.setTextColor(Color.WHITE);
        mTitleTextView.setShadowLayer(2, 0, 1, Color.BLACK);
        mTitleTextView.setSingleLine(true);
        int padding = dp(10);
        mTitleTextView.setPadding(padding, padding, padding, padding);
        addView(mTitleTextView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.TOP));
        mLoadingProgressBar = new ProgressBar(context);
        addView(mLoadingProgressBar, new LayoutParams(dp(40), dp(40), Gravity.CENTER));
        mStartButton = new ImageView(context);
        mStartButton.setImageResource(android.R.drawable.ic_media_play);
        mStartButton.setBackgroundColor(0x66000000);
        addView(mStartButton, new LayoutParams(dp(48), dp(48), Gravity.CENTER));

        mStartButton.setOnClickListener(v -> clickStartIcon());
        mThumbImageViewLayout.setOnClickListener(v -> {
            if (mThumbPlay) {
                if (mVideoAllCallBack != null) {
                    mVideoAllCallBack.onClickStartThumb(mUrl, mTitle, this);
                }
                startPlayLogic();
            }
        });
        // A tap on the playing video pauses it (setIsTouchWiget(false) turns this off).
        setOnClickListener(v -> {
            if (mCurrentState == CURRENT_STATE_PLAYING) {
                if (mVideoAllCallBack != null) {
                    mVideoAllCallBack.onClickStop(mUrl, mTitle, this);
                }
                onVideoPause();
            }
        });

        mVideoView.setOnPreparedListener(mp -> {
            mediaPlayer = mp;
            videoWidth = mp.getVideoWidth();
            videoHeight = mp.getVideoHeight();
            requestLayout();
            applyMute();
            if (mSeekOnStart > 0) {
                mVideoView.seekTo((int) mSeekOnStart);
                mSeekOnStart = 0;
            }
            if (mCurrentState == CURRENT_STATE_PREPAREING) {
                setState(CURRENT_STATE_PLAYING);
            }
            if (mVideoAllCallBack != null) {
                mVideoAllCallBack.onPrepared(mUrl, mTitle, this);
            }
        });
        mVideoView.setOnCompletionListener(mp -> {
            mediaPlayer = null;
            GSYVideoManager.instance().clearCurrentPlayer(this);
            setState(CURRENT_STATE_AUTO_COMPLETE);
            if (mVideoAllCallBack != null) {
                mVideoAllCallBack.onAutoComplete(mUrl, mTitle, this);
            }
        });
        mVideoView.setOnErrorListener((mp, what, extra) -> {
            mediaPlayer = null;
            mVideoView.stopPlayback();
            GSYVideoManager.instance().clearCurrentPlayer(this);
            setState(CURRENT_STATE_ERROR);
            if (mVideoAllCallBack != null) {
                mVideoAllCallBack.onPlayError(mUrl, mTitle, this);
            }
            // Handled here, so VideoView shows no dialog of its own.
            return true;
        });
        onStateChanged();
    }

    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    public boolean setUp(String url, boolean cacheWithPlay, File cachePath, Map<String, String> mapHeadData, String title) {
        // The stand-in streams without a cache, so cacheWithPlay and cachePath play no part.
        release();
        mUrl = url;
        mMapHeadData = mapHeadData;
        mTitle = title;
        mTitleTextView.setText(title);
        setState(CURRENT_STATE_NORMAL);
        return true;
    }

    // GSY's lazy set-up defers preparing to the first play; setUp here never prepares anyway.
    public boolean setUpLazy(String url, boolean cacheWithPlay, File cachePath, Map<String, String> mapHeadData, String title) {
        return setUp(url, cacheWithPlay, cachePath, mapHeadData, title);
    }

    public void startPlayLogic() {
        GSYVideoManager.instance().setCurrentPlayer(this);
        mediaPlayer = null;
        setState(CURRENT_STATE_PREPAREING);
        if (mVideoAllCallBack != null) {
            mVideoAllCallBack.onStartPrepared(mUrl, mTitle, this);
        }
        mVideoView.setVideoURI(Uri.parse(mUrl), mMapHeadData);
        // VideoView starts playing as soon as the video is prepared.
        mVideoView.start();
    }

    // VideoView already starts once prepared; this only makes sure a preparing video is set to play.
    public void startAfterPrepared() {
        if (mCurrentState == CURRENT_STATE_PREPAREING) {
            mVideoView.start();
        }
    }

    public void onVideoPause() {
        if (mCurrentState == CURRENT_STATE_PLAYING) {
            pausedPosition = mVideoView.getCurrentPosition();
            mVideoView.pause();
            setState(CURRENT_STATE_PAUSE);
        }
    }

    public void onVideoResume(boolean seek) {
        if (mCurrentState == CURRENT_STATE_PAUSE) {
            if (seek) {
                mVideoView.seekTo(pausedPosition);
            }
            mVideoView.start();
            setState(CURRENT_STATE_PLAYING);
        }
    }

    public void release() {
        boolean active = mCurrentState == CURRENT_STATE_PREPAREING || mCurrentState == CURRENT_STATE_PLAYING
                || mCurrentState == CURRENT_STATE_PAUSE;
        mVideoView.stopPlayback();
        mediaPlayer = null;
        GSYVideoManager.instance().clearCurrentPlayer(this);
        if (active) {
            setState(CURRENT_STATE_NORMAL);
            if (mVideoAllCallBack != null) {
                mVideoAllCallBack.onComplete(mUrl, mTitle, this);
            }
        }
    }

    /** Applies GSYVideoManager's mute setting to the prepared video. */
    public void applyMute() {
        if (mediaPlayer != null) {
            float volume = GSYVideoManager.instance().isNeedMute() ? 0f : 1f;
            mediaPlayer.setVolume(volume, volume);
        }
    }

    private void clickStartIcon() {
        switch (mCurrentState) {
            case CURRENT_STATE_PLAYING:
                if (mVideoAllCallBack != null) {
                    mVideoAllCallBack.onClickStop(mUrl, mTitle, this);
                }
                onVideoPause();
                break;
            case CURRENT_STATE_PAUSE:
                if (mVideoAllCallBack != null) {
                    mVideoAllCallBack.onClickResume(mUrl, mTitle, this);
                }
                onVideoResume(true);
                break;
            case CURRENT_STATE_ERROR:
                if (mVideoAllCallBack != null) {
                    mVideoAllCallBack.onClickStartError(mUrl, mTitle, this);
                }
                startPlayLogic();
                break;
            case CURRENT_STATE_PREPAREING:
                break;
            default:
                if (mUrl == null) {
                    return;
                }
                if (mNeedShowWifiTip && !mUrl.startsWith("file") && !isWifiConnected()) {
                    new AlertDialog.Builder(getContext())
                            .setMessage("当前为非WiFi网络，是否继续播放？")
                            .setPositiveButton("继续播放", (dialog, which) -> startFromIcon())
                            .setNegativeButton("取消", null)
                            .show();
                } else {
                    startFromIcon();
                }
                break;
        }
    }

    private void startFromIcon() {
        if (mVideoAllCallBack != null) {
            mVideoAllCallBack.onClickStartIcon(mUrl, mTitle, this);
        }
        startPlayLogic();
    }

    private boolean isWifiConnected() {
        ConnectivityManager manager = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities capabilities = manager.getNetworkCapabilities(manager.getActiveNetwork());
        return capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
    }

    private void setState(int state) {
        mCurrentState = state;
        onStateChanged();
    }

    /** Shows the controls that fit the current state. */
    protected void onStateChanged() {
        boolean playing = mCurrentState == CURRENT_STATE_PLAYING || mCurrentState == CURRENT_STATE_PAUSE;
        mThumbImageViewLayout.setVisibility(!playing && mThumbImageViewLayout.getChildCount() > 0 ? VISIBLE : GONE);
        mLoadingProgressBar.setVisibility(mCurrentState == CURRENT_STATE_PREPAREING ? VISIBLE : GONE);
        mStartButton.setVisibility(mCurrentState == CURRENT_STATE_PREPAREING || mCurrentState == CURRENT_STATE_PLAYING ? GONE : VISIBLE);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        LayoutParams params = (LayoutParams) mVideoView.getLayoutParams();
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        if (GSYVideoType.getShowType() == GSYVideoType.SCREEN_TYPE_FULL && videoWidth > 0 && videoHeight > 0
                && width > 0 && height > 0) {
            // Covers the player and crops what overflows, keeping the video's aspect ratio.
            float scale = Math.max(width / (float) videoWidth, height / (float) videoHeight);
            params.width = Math.round(videoWidth * scale);
            params.height = Math.round(videoHeight * scale);
        } else {
            // VideoView fits itself inside, keeping the aspect ratio.
            params.width = LayoutParams.MATCH_PARENT;
            params.height = LayoutParams.MATCH_PARENT;
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public int getCurrentState() {
        return mCurrentState;
    }

    public int getPlayPosition() {
        return mPlayPosition;
    }

    public void setPlayPosition(int playPosition) {
        mPlayPosition = playPosition;
    }

    public void setPlayTag(String playTag) {
        mPlayTag = playTag;
    }

    public void setSeekOnStart(long seekOnStart) {
        mSeekOnStart = seekOnStart;
    }

    public View getStartButton() {
        return mStartButton;
    }

    public void setVideoAllCallBack(VideoAllCallBack videoAllCallBack) {
        mVideoAllCallBack = videoAllCallBack;
    }

    public void setThumbPlay(boolean thumbPlay) {
        mThumbPlay = thumbPlay;
    }

    public void setNeedShowWifiTip(boolean needShowWifiTip) {
        mNeedShowWifiTip = needShowWifiTip;
    }

    // Off, taps on the video reach the views behind the player.
    public void setIsTouchWiget(boolean isTouchWiget) {
        setClickable(isTouchWiget);
    }
}
