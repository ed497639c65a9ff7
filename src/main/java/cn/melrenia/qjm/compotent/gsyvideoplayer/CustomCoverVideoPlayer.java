package cn.melrenia.qjm.compotent.gsyvideoplayer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.shuyu.gsyvideoplayer.video.StandardGSYVideoPlayer;

import java.util.Map;

/**
 * List video player with a cover image that shows until the video plays. Tapping the cover runs
 * the listener given to loadCover; the start button plays.
 */
public class CustomCoverVideoPlayer extends StandardGSYVideoPlayer {
    private final ImageView coverImage;

    public CustomCoverVideoPlayer(Context context) {
        this(context, null);
    }

    public CustomCoverVideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        coverImage = new ImageView(context);
        coverImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        mThumbImageViewLayout.addView(coverImage, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        onStateChanged();
    }

    public void loadCover(String url, int placeholderResId, View.OnClickListener listener) {
        Glide.with(coverImage).load(url).placeholder(placeholderResId).into(coverImage);
        coverImage.setOnClickListener(listener);
    }

    public void clearCoverImage() {
        Glide.with(coverImage).clear(coverImage);
        coverImage.setImageDrawable(null);
    }

    public void setTitle(String title) {
        mTitleTextView.setText(title);
    }

    /**
     * Sets up the URL and plays it at once, starting at seekOnStart milliseconds.
     */
    public void playUrl(String url, long seekOnStart, Map<String, String> headers) {
        setUp(url, false, null, headers, "");
        setSeekOnStart(seekOnStart);
        startPlayLogic();
    }
}
